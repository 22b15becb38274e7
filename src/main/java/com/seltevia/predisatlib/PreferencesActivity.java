/*
 * Runs the app's settings screen. The activity places a preference fragment in its content area,
 * and that fragment reacts to clicks and stored-preference changes by rescheduling jobs, reloading
 * caches and rebuilding alerts. A static reference to the live activity lets openPreference jump
 * to a nested screen in the open instance instead of starting a new one. Export and import first
 * pass a storage permission check; when the permission must be requested,
 * onRequestPermissionsResult resumes the work on the fragment. Exports copy the events database
 * and write tab-separated files of saved sightings to an external-storage folder, and import
 * copies a chosen backup over the database.
 */
package com.seltevia.predisatlib;

import android.Manifest;
import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TimePicker;
import android.widget.Toast;

import com.opencsv.CSVWriter;
import com.seltevia.predisatlib.data.Database;
import com.seltevia.predisatlib.data.Event;
import com.seltevia.predisatlib.data.EventFlare;
import com.seltevia.predisatlib.data.EventPass;
import com.seltevia.predisatlib.service.AlertBuilder;
import com.seltevia.predisatlib.service.ScheduleUtil;
import com.seltevia.predisatlib.service.UpdateService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class PreferencesActivity extends AppCompatActivity {
	/**
	 * Set in onCreate and cleared in finish. While it is non-null, openPreference sends the key to
	 * this instance's fragment instead of starting a new activity.
	 */
	private static PreferencesActivity runningInstance = null;
	private PreferencesActivity.PreferencesFragment fragment;
	private static final String EXTRA_OPEN_PREF = "openPref";
	/**
	 * These request codes are passed to Common.checkPermission and come back in
	 * onRequestPermissionsResult to choose what to resume.
	 */
	private static final int REQUEST_PERMISSION_EXPORT = 100;
	private static final int REQUEST_PERMISSION_IMPORT = 101;
	private static final int REQUEST_PERMISSION_DEBUG = 102;

	/**
	 * Bit in the result code that finish sets when the night preference differs from the value
	 * read when the fragment was created.
	 */
	static final int FLAG_NIGHT_MODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		runningInstance = this;
		super.onCreate(savedInstanceState);
		// A fragment is added only on first creation. After recreation the fragment manager has
		// already restored it, so it is looked up instead, which keeps a second fragment from
		// being stacked in the content view.
		if (savedInstanceState == null) {
			fragment = new PreferencesFragment();
			getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		} else {
			fragment = (PreferencesFragment) getFragmentManager().findFragmentById(android.R.id.content);
		}
	}

	@Override
	public void finish() {
		if (fragment != null) {
			// The result code is the bitmask of changed settings, and it is 0 when nothing tracked
			// changed.
			setResult(fragment.getChangedPreferenceFlags());
		}
		runningInstance = null;
		super.finish();
	}

	/**
	 * If no instance is running, the key travels as an intent extra and is read back in the
	 * fragment's onActivityCreated.
	 */
	static void openPreference(Activity activity, String prefKey) {
		if (runningInstance != null)
			runningInstance.fragment.openPreference(prefKey);
		else
			activity.startActivity(new Intent(activity, PreferencesActivity.class)
					.putExtra(EXTRA_OPEN_PREF, prefKey));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only the first grant result is checked. A granted export writes both the database copy
		// and the CSV files, the same as a click when permission is already held.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case REQUEST_PERMISSION_EXPORT:
					fragment.exportDatabase();
					fragment.exportCSV();
					break;
				case REQUEST_PERMISSION_IMPORT:
					fragment.showImportList();
					break;
			}
		} else if (requestCode == REQUEST_PERMISSION_DEBUG) {
			// A denied debug request turns debug mode back off. Denied export or import requests
			// leave everything as it was.
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putBoolean(getString(R.string.key_debug_mode), false).apply();
		}
	}

	public static class PreferencesFragment extends PreferenceFragment
	implements Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
		private ListPreference prefTz;
		private EditTextPreference prefAlert;
		/**
		 * openPref is the key passed in by intent, and the activity finishes once that preference
		 * changes. alertTime is the last alert text seen, used to skip rebuilding alerts when the
		 * value has not changed.
		 */
		private String openPref, alertTitle, alertTime;
		/**
		 * Quiet hours are kept as minutes since midnight; for example, 22:30 is stored as 22 * 60
		 * + 30 = 1350.
		 */
		private int quietStart, quietEnd;
		/**
		 * Night-mode value at creation, which getChangedPreferenceFlags compares against.
		 */
		private Boolean night;
		/**
		 * Folder that exports are written to and that the import list is read from.
		 */
		private final File filePath = new File(Environment.getExternalStorageDirectory() + "/predisat");
		private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy d MMM HH:mm:ss zzz", Locale.ENGLISH);
		/**
		 * Produces 12 digits, which match the events_ pattern in loadFileList, so sorting the file
		 * names also sorts them by time.
		 */
		private final SimpleDateFormat sdfFile = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);

		@Override
		public void onCreate(Bundle savedInstanceState) {
			Common.init(getActivity());
			super.onCreate(savedInstanceState);
			final SharedPreferences prefs = App.getPrefs();
			addPreferencesFromResource(R.xml.preferences);
			prefTz = (ListPreference)findPreference(getString(R.string.key_prefTz));
			prefAlert = (EditTextPreference)findPreference(getString(R.string.key_prefAlert));
			// The XML title is stored once so that setAlertTitle can append the current value each
			// time without piling up suffixes.
			alertTitle = String.valueOf(prefAlert.getTitle());
			setAlertTitle();
			alertTime = prefs.getString(getString(R.string.key_prefAlert), null);
			quietStart = prefs.getInt(getString(R.string.key_quietStart), 0);
			quietEnd = prefs.getInt(getString(R.string.key_quietEnd), 0);
			night = prefs.getBoolean(getString(R.string.key_prefNight), false);

			findPreference(getString(R.string.key_prefTzAuto)).setOnPreferenceClickListener(this);
			findPreference(getString(R.string.key_prefQuietStart)).setOnPreferenceClickListener(this);
			findPreference(getString(R.string.key_prefQuietEnd)).setOnPreferenceClickListener(this);
			findPreference(getString(R.string.key_cache_clear)).setOnPreferenceClickListener(this);
			findPreference(getString(R.string.key_reset_prefs)).setOnPreferenceClickListener(this);
			if (Common.isPro()) {
				findPreference(getString(R.string.key_export)).setOnPreferenceClickListener(this);
				findPreference(getString(R.string.key_import)).setOnPreferenceClickListener(this);
			}
			final EditText etAlert = prefAlert.getEditText();
			// Cleans the alert text as it is typed. Leading whitespace is removed and runs of two
			// or more whitespace characters become one space, so "  10  5" becomes "10 5".
			// Trailing whitespace is left here and trimmed in onSharedPreferenceChanged.
			etAlert.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}

				@Override
				public void afterTextChanged(Editable s) {
					String str_new = s.toString().replaceAll("^\\s+", "").replaceAll("\\s{2,}", " ");
					// The replace is done only when the text changed, because replace triggers
					// afterTextChanged again; with an unconditional replace the watcher would keep
					// calling itself.
					if(!str_new.equals(s.toString()))
						s.replace(0, s.length(), str_new);
				}
			});
		}

		@Override
		public void onActivityCreated(@Nullable Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// The extra is null for a normal launch, and openPreference then returns at once.
			openPref = getActivity().getIntent().getStringExtra(EXTRA_OPEN_PREF);
			openPreference(openPref);
		}

		@Override
		public void onResume() {
			super.onResume();
			// The listener is registered only while the fragment is resumed and is removed in
			// onPause, so changes made while paused do not reach onSharedPreferenceChanged.
			getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onPause() {
			getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			super.onPause();
		}

		/** Opens the preference screen that contains the preference with the given key. */
		private void openPreference(String prefKey) {
			if (prefKey == null) return;
			PreferenceScreen preferenceScreen = findPreferenceScreenForPreference(prefKey, null);
			if (preferenceScreen != null) {
				// Clicks the item in the containing screen whose list position equals the
				// preference's order value. For a nested screen, that click opens it.
				preferenceScreen.onItemClick(null, null, findPreference(prefKey).getOrder(), 0);
			}
		}

		/**
		 * Searches depth-first through each screen's root adapter and returns the first screen
		 * whose own items include the key, or null if none does. It recurses only into items whose
		 * class is exactly PreferenceScreen, and it casts every adapter item to Preference.
		 */
		private PreferenceScreen findPreferenceScreenForPreference(String prefKey, PreferenceScreen prefScreen) {
			if (prefScreen == null)
				prefScreen = getPreferenceScreen();
			ListAdapter ai = prefScreen.getRootAdapter();
			Object o;
			for (int i = 0; i < ai.getCount(); i++) {
				o = ai.getItem(i);
				String key = ((Preference)o).getKey();
				if (key != null && key.equals(prefKey)) {
					return prefScreen;
				}
				if (o.getClass().equals(PreferenceScreen.class)) {
					PreferenceScreen returnedPS = findPreferenceScreenForPreference(prefKey, (PreferenceScreen)o);
					if (returnedPS != null) {
						return returnedPS;
					}
				}
			}
			return null;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			String key = preference.getKey();
			// Only the preferences registered in onCreate reach this method, and export and import
			// are registered only for pro. Returning false for any other key leaves the click to
			// default handling.
			if (key.equals(getString(R.string.key_prefTzAuto))) {
				Common.initTimezone(true, getActivity());
				return true;
			} else if (key.equals(getString(R.string.key_prefQuietStart))) {
				boolean is24h = DateFormat.is24HourFormat(App.getAppContext());
				int quietTime = App.getPrefs().getInt(getString(R.string.key_quietStart), 0);
				(new TimePickerDialog(getActivity(), sTimeSetListener,
						quietTime / 60, quietTime % 60, is24h)).show();
				return true;
			} else if (key.equals(getString(R.string.key_prefQuietEnd))) {
				boolean is24h = DateFormat.is24HourFormat(App.getAppContext());
				int quietTime = App.getPrefs().getInt(getString(R.string.key_quietEnd), 0);
				(new TimePickerDialog(getActivity(), eTimeSetListener,
						quietTime / 60, quietTime % 60, is24h)).show();
				return true;
			} else if (key.equals(getString(R.string.key_cache_clear))) {
				// The cache is cleared right away, and then the user is asked whether saved alerts
				// should also be cleared.
				UpdateService.clearCache();
				Common.toast(R.string.cache_cleared, Toast.LENGTH_SHORT);
				clearAlertsDialog();
				return true;
			} else if (key.equals(getString(R.string.key_reset_prefs))) {
				Context context = getActivity().getBaseContext();
				Common.toast(R.string.prefs_reset, Toast.LENGTH_LONG);
				// commit writes synchronously, so the clear is stored before setDefaultValues,
				// with readAgain true, writes the XML defaults back.
				App.getPrefs().edit().clear().commit();
				PreferenceManager.setDefaultValues(context, R.xml.preferences, true);
				// Finished after the reset, so the result flags compare the reset values.
				getActivity().finish();
				return true;
			} else if (key.equals(getString(R.string.key_export))) {
				// Already granted exports now; otherwise it runs from onRequestPermissionsResult.
				if (Common.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION_EXPORT)) {
					exportDatabase();
					exportCSV();
				}
				return true;
			} else if (key.equals(getString(R.string.key_import))) {
				if (Common.checkPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_PERMISSION_IMPORT))
					showImportList();
				return true;
			}
			return false;
		}

		/**
		 * Saves a new quiet start in minutes and rebuilds alerts. Picking the same time returns
		 * early, so no rebuild happens. The AlertBuilder is created only for the work its
		 * constructor does, and the instance is not kept.
		 */
		private final TimePickerDialog.OnTimeSetListener sTimeSetListener =
		new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				int quietTime = hourOfDay * 60 + minute;
				if (quietTime == quietStart) return;
				quietStart = quietTime;
				App.getPrefs().edit().putInt(getString(R.string.key_quietStart), quietStart).commit();
				new AlertBuilder(getActivity());
			}
		};

		/**
		 * Same as the start listener, for the end of quiet hours.
		 */
		private final TimePickerDialog.OnTimeSetListener eTimeSetListener =
		new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				int quietTime = hourOfDay * 60 + minute;
				if (quietTime == quietEnd) return;
				quietEnd = quietTime;
				App.getPrefs().edit().putInt(getString(R.string.key_quietEnd), quietEnd).commit();
				new AlertBuilder(getActivity());
			}
		};

		/**
		 * The title shows the stored alert value: the disabled text when it is empty, the multiple
		 * text when it contains a space, otherwise the value itself, so "15" gives the title
		 * followed by " = 15".
		 */
		private void setAlertTitle() {
			String summary = App.getPrefs().getString(getString(R.string.key_prefAlert), "");
			if (summary.isEmpty()) summary = getString(R.string.disabled);
			else if (summary.contains(" ")) summary = getString(R.string.multiple);
			prefAlert.setTitle(alertTitle + " = " + summary);
		}

		/**
		 * Only night mode is tracked; its current stored value is compared with the one read in
		 * onCreate.
		 */
		int getChangedPreferenceFlags() {
			int flags = 0;
			if (App.getPrefs().getBoolean(getString(R.string.key_prefNight), false) != night) {
				flags |= FLAG_NIGHT_MODE;
			}
			Debug.d("PreferencesFragment.getChangedPreferenceFlags: " + flags);
			return flags;
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// A timezone or manual DST change reinitialises the timezone and syncs the list's
			// shown value. It then reloads the update cache and the saved lists so that times are
			// shown in the new zone.
			if (key.equals(getString(R.string.key_prefTz)) || key.equals(getString(R.string.key_manual_dst))) {
				Common.initTimezone(false, getActivity());
				prefTz.setValue(sharedPreferences.getString(getString(R.string.key_prefTz), null));
				UpdateService.loadCache(true);
				ListSavedActivity.loadData(true);
			} else if (key.equals(getString(R.string.key_prefAlert))) {
				// setText with the trimmed value stores the preference again and so calls this
				// method a second time. The return skips the rest of the first pass, so the work
				// runs once, on the clean value; for example, "10 5 " is rewritten to "10 5" and
				// then handled.
				final String aTime = prefAlert.getText().trim();
				if (!aTime.equals(prefAlert.getText())) {
					prefAlert.setText(aTime);
					return;
				}
				// An empty alert cancels the scheduled job; any other value schedules it.
				if (aTime.isEmpty()) ScheduleUtil.cancelJob();
				else ScheduleUtil.scheduleJob(false);
				setAlertTitle();
				// Alerts are rebuilt only when the text differs from the last one seen, so
				// re-saving the same value does nothing more.
				if (!aTime.equals(alertTime)) {
					alertTime = aTime;
					new AlertBuilder(getActivity());
				}
			} else if (key.equals(getString(R.string.key_passDays))) {
				final EditTextPreference passDaysPref = (EditTextPreference)findPreference(getString(R.string.key_passDays));
				// -1 stands for a blank, missing or non-numeric value (parseInt throws
				// NumberFormatException for null), and such values are left as they are. 0 is
				// cleared and values above 10 are capped, so "15" becomes "10". Each setText calls
				// this method again with the corrected value, and that value passes.
				int numDays = -1;
				try { numDays = Integer.parseInt(sharedPreferences.getString(getString(R.string.key_passDays), null)); }
				catch (NumberFormatException ignored) {}
				if (numDays == 0) { // Zero is not allowed, clear it
					passDaysPref.setText("");
					Common.toast(R.string.cannot_zero, Toast.LENGTH_SHORT);
				} else if (numDays > 10) { // Restrict to 10 days max.
					passDaysPref.setText("10");
					Common.toast(R.string.cannot_above_ten, Toast.LENGTH_SHORT);
				}
			} else if (key.equals(getString(R.string.key_cache_expire))) {
				final EditTextPreference cacheExpirePref = (EditTextPreference)findPreference(getString(R.string.key_cache_expire));
				// "0+" matches any string made only of zeros, such as "000", and such a value is
				// cleared. An empty value cancels the scheduled job.
				if (cacheExpirePref.getText().matches("0+")) {
					cacheExpirePref.setText("");
					Common.toast(R.string.cannot_zero, Toast.LENGTH_SHORT);
					return;
				} else {
					if (cacheExpirePref.getText().isEmpty()) ScheduleUtil.cancelJob();
					else ScheduleUtil.scheduleJob(false);
				}
			} else if (key.equals(getString(R.string.key_debug_mode))) {
				// Storage permission is requested whenever the debug key changes; on denial, the
				// activity switches debug mode back off.
				Common.checkPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION_DEBUG);
			}
			// When the activity was opened for one preference, changing that preference closes it.
			// Earlier returns skip this line, but the call that follows with the corrected value
			// reaches it.
			if (key.equals(openPref)) getActivity().finish();
		}

		/**
		 * Confirming empties saved pass and flare alerts from both the in-memory lists and the
		 * database, then rebuilds alerts so scheduled notifications match.
		 */
		private void clearAlertsDialog() {
			new AlertDialog.Builder(getActivity())
			.setMessage(R.string.clear_alerts_dialog_msg)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ListSavedActivity.getList(Common.SaveType.ALERT, Event.Type.PASS).clear();
					Database.getInstance().clearEvents(Common.SaveType.ALERT, Event.Type.PASS);
					ListSavedActivity.getList(Common.SaveType.ALERT, Event.Type.FLARE).clear();
					Database.getInstance().clearEvents(Common.SaveType.ALERT, Event.Type.FLARE);
					new AlertBuilder(getActivity());
					Common.toast(R.string.alerts_cleared, Toast.LENGTH_SHORT);
				}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}).show();
		}

		/**
		 * loadFileList returns null when the folder is missing, and that case is reported with a
		 * toast. An empty array still opens the dialog, with no items. The names array is built in
		 * file order, so the clicked index selects the matching file.
		 */
		private void showImportList() {
			final File[] importableFiles = loadFileList();
			if (importableFiles != null) {
				String[] fileNames = new String[importableFiles.length];
				for (int i = 0; i < fileNames.length; i++) {
					fileNames[i] = importableFiles[i].getName();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.import_dialog_title));
				builder.setItems(fileNames, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						importDatabase(importableFiles[which]);
					}
				});
				builder.show();
			} else {
				String toastMsg = getString(R.string.path_not_found, filePath);
				Debug.w(toastMsg);
				Common.toast(toastMsg, Toast.LENGTH_LONG);
			}
		}

		/**
		 * Writes saved pass sightings to a tab-separated file: a header row of column names, then
		 * one row per pass. The TreeMap keeps its keys sorted, so keySet and values come out in
		 * the same order and each value stays under its header. The first pass only fills the map
		 * to get the column names, and the loop overwrites every key for each row.
		 */
		private void exportPasses() {
			final List<Event> retainedPasses = ListSavedActivity.getList(Common.SaveType.SIGHT, Event.Type.PASS);
			if (retainedPasses.isEmpty()) {
				Common.toast(R.string.pass_sight_export_empty, Toast.LENGTH_LONG);
				return;
			}
			Event ev = retainedPasses.get(0);
			if (!(ev instanceof EventPass)) {
				throw new ClassCastException("This should never happen!");
			}
			EventPass ep = (EventPass)ev;
			final Map<String, String> mapExports = new TreeMap<>();
			mapExports.put("name", ep.name);
			// A NaN magnitude is written as "?".
			mapExports.put("magnitude", Float.isNaN(ep.magnitude) ? "?" : Float.toString(ep.magnitude));
			mapExports.put("start_time", sdf.format(ep.calStart.getTime()));
			mapExports.put("start_elevation", Integer.toString(ep.sAlt) + "°");
			mapExports.put("start_azimuth", ep.sAz);
			mapExports.put("max_time", sdf.format(ep.calMax.getTime()));
			mapExports.put("max_elevation", Integer.toString(ep.mAlt) + "°");
			mapExports.put("max_azimuth", ep.mAz);
			mapExports.put("end_time", sdf.format(ep.calEnd.getTime()));
			mapExports.put("end_elevation", Integer.toString(ep.eAlt) + "°");
			mapExports.put("end_azimuth", ep.eAz);
			mapExports.put("url_pass", "https://heavens-above.com/" + ep.getUri());
			mapExports.put("url_satellite", "https://heavens-above.com/" + ep.getSatUri());
			Object[] objectArrayColumns = mapExports.keySet().toArray();
			// The name includes a timestamp to the minute, so two exports in the same minute use
			// the same file name. createNewFile leaves an existing file in place, and FileWriter
			// then overwrites its content.
			File fileExportPasses = new File(filePath, "sightings_passes_" +
					sdfFile.format(Calendar.getInstance().getTime()) + ".csv");
			try {
				fileExportPasses.createNewFile();
				CSVWriter csvFilePasses = new CSVWriter(new FileWriter(fileExportPasses), '\t');
				csvFilePasses.writeNext(Arrays.asList(objectArrayColumns).toArray(new String[objectArrayColumns.length]));
				for (Event _ev: retainedPasses) {
					if (!(_ev instanceof EventPass)) {
						throw new ClassCastException("This should never happen!");
					}
					ep = (EventPass)_ev;
					mapExports.put("name", ep.name);
					mapExports.put("magnitude", Float.isNaN(ep.magnitude) ? "?" : Float.toString(ep.magnitude));
					mapExports.put("start_time", sdf.format(ep.calStart.getTime()));
					mapExports.put("start_elevation", Integer.toString(ep.sAlt) + "°");
					mapExports.put("start_azimuth", ep.sAz);
					mapExports.put("max_time", sdf.format(ep.calMax.getTime()));
					mapExports.put("max_elevation", Integer.toString(ep.mAlt) + "°");
					mapExports.put("max_azimuth", ep.mAz);
					mapExports.put("end_time", sdf.format(ep.calEnd.getTime()));
					mapExports.put("end_elevation", Integer.toString(ep.eAlt) + "°");
					mapExports.put("end_azimuth", ep.eAz);
					mapExports.put("url_pass", "https://heavens-above.com/" + ep.getUri());
					mapExports.put("url_satellite", "https://heavens-above.com/" + ep.getSatUri());
					Object[] objectArrayValues = mapExports.values().toArray();
					csvFilePasses.writeNext(Arrays.asList(objectArrayValues).toArray(new String[objectArrayValues.length]));
				}
				csvFilePasses.flush();
				csvFilePasses.close();
				// Registers the new file with the media scanner so other apps can see it.
				MediaScannerConnection.scanFile(getActivity(), new String[]{fileExportPasses.getAbsolutePath()}, null, null);
				Common.toast(R.string.pass_sight_exported, Toast.LENGTH_SHORT);
			} catch (IOException e) {
				Common.toast(R.string.pass_sight_export_fail, Toast.LENGTH_LONG);
				Debug.e(getString(R.string.pass_sight_export_fail) + ": " + fileExportPasses.getAbsolutePath());
				e.printStackTrace();
			}
		}

		/**
		 * Same layout as exportPasses, with flare columns and one row per saved flare.
		 */
		private void exportFlares() {
			List<Event> retainedFlares = ListSavedActivity.getList(Common.SaveType.SIGHT, Event.Type.FLARE);
			if (retainedFlares.isEmpty()) {
				Common.toast(R.string.flare_sight_export_empty, Toast.LENGTH_LONG);
				return;
			}
			Event ev = retainedFlares.get(0);
			if (!(ev instanceof EventFlare)) {
				throw new ClassCastException("This should never happen!");
			}
			EventFlare ef = (EventFlare)ev;
			final Map<String, String> mapExports = new TreeMap<>();
			mapExports.put("name", ef.name);
			// The flare magnitude goes through Common.DF_MAG, while the magnitude at center uses
			// plain Float.toString.
			mapExports.put("magnitude", Common.DF_MAG.format(ef.magnitude));
			mapExports.put("time", sdf.format(ef.cal.getTime()));
			mapExports.put("elevation", Integer.toString(ef.alt) + "°");
			mapExports.put("direction", ef.dir);
			mapExports.put("magnitude_at_center", Float.toString(ef.magCenter));
			mapExports.put("distance_to_center", ef.distToCenter);
			mapExports.put("url_flare", "https://heavens-above.com/" + ef.getUri());
			mapExports.put("url_satellite", "https://heavens-above.com/" + ef.getSatUri());
			Object[] objectArrayColumns = mapExports.keySet().toArray();
			File fileExportFlares = new File(filePath, "sightings_flares_" +
					sdfFile.format(Calendar.getInstance().getTime()) + ".csv");
			try {
				fileExportFlares.createNewFile();
				CSVWriter csvFileFlares = new CSVWriter(new FileWriter(fileExportFlares), '\t');
				csvFileFlares.writeNext(Arrays.asList(objectArrayColumns).toArray(new String[objectArrayColumns.length]));
				for (Event _ev: retainedFlares) {
					if (!(_ev instanceof EventFlare)) {
						throw new ClassCastException("This should never happen!");
					}
					ef = (EventFlare)_ev;
					mapExports.put("name", ef.name);
					mapExports.put("magnitude", Common.DF_MAG.format(ef.magnitude));
					mapExports.put("time", sdf.format(ef.cal.getTime()));
					mapExports.put("elevation", Integer.toString(ef.alt) + "°");
					mapExports.put("direction", ef.dir);
					mapExports.put("magnitude_at_center", Float.toString(ef.magCenter));
					mapExports.put("distance_to_center", ef.distToCenter);
					mapExports.put("url_flare", "https://heavens-above.com/" + ef.getUri());
					mapExports.put("url_satellite", "https://heavens-above.com/" + ef.getSatUri());
					Object[] objectArrayValues = mapExports.values().toArray();
					csvFileFlares.writeNext(Arrays.asList(objectArrayValues).toArray(new String[objectArrayValues.length]));
				}
				csvFileFlares.flush();
				csvFileFlares.close();
				MediaScannerConnection.scanFile(getActivity(), new String[]{fileExportFlares.getAbsolutePath()}, null, null);
				Common.toast(R.string.flare_sight_exported, Toast.LENGTH_SHORT);
			} catch (IOException e) {
				Debug.e(getString(R.string.flare_sight_export_fail) + ": " + fileExportFlares.getAbsolutePath());
				e.printStackTrace();
				Common.toast(R.string.flare_sight_export_fail, Toast.LENGTH_LONG);
			}
		}

		private void exportCSV() {
			// Saved lists are loaded before the export reads them. mkdir creates only the last
			// folder level.
			ListSavedActivity.loadData(false);
			filePath.mkdir();
			exportPasses();
			exportFlares();
		}

		/**
		 * Copies the app's events.db into the export folder under a timestamped name, creating the
		 * folder with all missing parents first.
		 */
		private void exportDatabase() {
			final File fileSrc = App.getAppContext().getDatabasePath("events.db");
			if (!filePath.exists()) {
				filePath.mkdirs();
			}
			final File fileDst = new File(filePath, "events_" +
					sdfFile.format(Calendar.getInstance().getTime()) + ".db");
			try {
				fileDst.createNewFile();
				copyFile(fileSrc, fileDst);
				Common.toast(R.string.database_exported, Toast.LENGTH_SHORT);
			} catch (IOException e) {
				Debug.e(getString(R.string.database_export_fail) + ": " + fileDst.getAbsolutePath());
				e.printStackTrace();
				Common.toast(R.string.database_export_fail, Toast.LENGTH_LONG);
			}
			MediaScannerConnection.scanFile(getActivity(),
					new String[]{fileDst.getAbsolutePath()}, null, null);
		}

		/**
		 * Copies the chosen backup over the live database. The cache and saved lists are then
		 * reloaded on a background thread. Alerts are rebuilt straight away on the calling thread,
		 * without waiting for that reload.
		 */
		private void importDatabase(File fileSrc) {
			final File fileDst = App.getAppContext().getDatabasePath("events.db");
			try {
				copyFile(fileSrc, fileDst);
			} catch (IOException e) {
				e.printStackTrace();
				// A failed copy is reported, and nothing is reloaded.
				Common.toast(R.string.database_import_fail, Toast.LENGTH_LONG);
				return;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					UpdateService.loadCache(true);
					ListSavedActivity.loadData(true);
				}
			}).start();
			new AlertBuilder(getActivity());
		}

		private void copyFile(File fileSrc, File fileDst) throws IOException {
			// Both channels are closed in finally. A failed transfer, like a failed open or close,
			// reaches the caller.
			final FileChannel srcChannel = new FileInputStream(fileSrc).getChannel();
			final FileChannel dstChannel = new FileOutputStream(fileDst).getChannel();
			try {
				// The whole source is transferred from position 0 in a single transferTo call.
				srcChannel.transferTo(0, srcChannel.size(), dstChannel);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				srcChannel.close();
				dstChannel.close();
			}
		}

		/**
		 * Returns null when the folder does not exist. Otherwise it returns the files directly in
		 * the folder whose names follow the events_ pattern with 12 digits. Those names differ
		 * only in their timestamp digits, so the reverse sort puts the newest export first.
		 */
		private File[] loadFileList() {
			if (!filePath.exists()) {
				return null;
			}
			File[] files = filePath.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return dir.equals(filePath) && name.matches("^events_\\d{12}.db$");
				}
			});
			if (files != null && files.length > 1)
				Arrays.sort(files, Collections.<File>reverseOrder());
			return files;
		}
	}
}
