/*
 * Robolectric tests of the settings screen and what it drives. They cover the checks and titles on
 * the edited fields, the reset, and the night-mode result code after a rotation. They also cover
 * the daily update job that moves a saved alert and its alarm, the night theme reaching the list
 * and launcher screens, and debug mode's log and page files with or without the storage
 * permission.
 */
package com.seltevia.predisatlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobService;
import com.seltevia.predisatlib.data.Event;
import com.seltevia.predisatlib.data.EventPass;
import com.seltevia.predisatlib.service.ScheduleUtil;
import com.seltevia.predisatlib.service.UpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Before
	public void setUp() {
		Host.startProcess();
		Host.chooseZone("GMT", 0);
	}

	/**
	 * Reads a setting as text, null if it is unset; the edited fields store strings, so "" and
	 * "10" below are the values as kept.
	 */
	private static String text(int keyId) {
		return App.getPrefs().getString(App.getAppContext().getString(keyId), null);
	}

	@Test
	public void settingsCorrectPassDaysRefuseZeroExpiryTitleTheAlertMinutesAndReset() {
		final PreferencesActivity activity = Robolectric.setupActivity(PreferencesActivity.class);
		final PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
		final EditTextPreference passDays = (EditTextPreference) fragment.findPreference(activity.getString(R.string.key_passDays));
		// Zero is refused: the stored text becomes empty and the cannot_zero toast is shown.
		passDays.setText("0");
		Host.waitForBackground();
		assertEquals("", text(R.string.key_passDays));
		assertEquals(activity.getString(R.string.cannot_zero), ShadowToast.getTextOfLatestToast());
		// A value above ten is not refused but stored as 10, with its own toast.
		passDays.setText("12");
		Host.waitForBackground();
		assertEquals("10", text(R.string.key_passDays));
		assertEquals(activity.getString(R.string.cannot_above_ten), ShadowToast.getTextOfLatestToast());

		final EditTextPreference expiry = (EditTextPreference) fragment.findPreference(activity.getString(R.string.key_cache_expire));
		// The cache expiry also turns 0 into empty text; no toast is checked here.
		expiry.setText("0");
		Host.waitForBackground();
		assertEquals("", text(R.string.key_cache_expire));

		final EditTextPreference alert = (EditTextPreference) fragment.findPreference(activity.getString(R.string.key_prefAlert));
		final String title = activity.getString(R.string.pref_alert);
		// The alert title shows the stored minutes, 10 by default. Blank text shows disabled and
		// is stored empty, and two values such as "5 10" show multiple.
		assertEquals(title + " = 10", alert.getTitle());
		alert.setText("15");
		assertEquals(title + " = 15", alert.getTitle());
		alert.setText(" ");
		assertEquals(title + " = " + activity.getString(R.string.disabled), alert.getTitle());
		assertEquals("", text(R.string.key_prefAlert));
		alert.setText("5 10");
		assertEquals(title + " = " + activity.getString(R.string.multiple), alert.getTitle());

		// Reset restores the defaults and closes the screen.
		((Preference.OnPreferenceClickListener) fragment).onPreferenceClick(
				fragment.findPreference(activity.getString(R.string.key_reset_prefs)));
		// The reset is called on the fragment as its own click listener. Its work is let finish
		// before checking that the screen closes and that the alert minutes and pass days are back
		// to 10 and 2.
		Host.waitForBackground();
		assertTrue(activity.isFinishing());
		assertEquals("10", text(R.string.key_prefAlert));
		assertEquals("2", text(R.string.key_passDays));
	}

	@Test
	public void settingsRecreatedByARotationStillReportNightMode() {
		final ActivityController<PreferencesActivity> settings = Robolectric.buildActivity(PreferencesActivity.class).setup();
		// Night mode is switched on only after recreate(), so the result code must come from the
		// instance the rotation made.
		settings.recreate();
		App.getPrefs().edit().putBoolean(App.getAppContext().getString(R.string.key_prefNight), true).commit();
		settings.get().finish();
		assertEquals(PreferencesActivity.FLAG_NIGHT_MODE, shadowOf(settings.get()).getResultCode());
	}

	@Test
	public void updateJobMovesTheSavedAlertAndItsAlarm() {
		final Instant start = Host.inMinutes(60);
		ListSavedActivity.addSave(Common.SaveType.ALERT, SavedAlertsTest.pass("ISS", start));
		Host.serve(Host.pass(25544, "ISS", -3.4f, start.plusSeconds(300)));
		// The update job is scheduled on Android versions before Oreo only.
		final int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is set to 25 only for this call and put back in finally, so later code sees the
		// real level even if scheduling throws.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
		try {
			ScheduleUtil.scheduleJob(true);
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		// GooglePlayDriver keeps scheduled jobs in its SCHEDULED map. The first one kept must have
		// a window starting 24 × 3600 = 86 400 seconds, one day, after scheduling.
		final Job job = GooglePlayDriver.SCHEDULED.values().iterator().next();
		assertEquals(24 * 3600, job.getTrigger().windowStart);

		// Run the job as the dispatcher would, then the service it starts.
		final JobService jobService = Robolectric.buildService(job.getService()).create().get();
		// The job service returns false and starts UpdateService; that intent is then used to
		// build the service.
		assertFalse(jobService.onStartJob(job));
		final Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), started.getComponent().getClassName());
		// LocalBroadcastManager's private receiver map is sized before the service runs and must
		// be the same size once the service is bound, unbound and destroyed.
		final Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(App.getAppContext()), "mReceivers");
		final int registered = receivers.size();
		final ServiceController<UpdateService> update = Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);
		Host.waitForBackground();
		final EventPass alert = ListSavedActivity.<EventPass>getList(Common.SaveType.ALERT, Event.Type.PASS).get(0);
		// The saved alert takes the served start, 300 s later. Its alarm moves to 300 − 600 = −300
		// s from the old start, which is 10 minutes before the new one.
		assertEquals(start.plusSeconds(300).toEpochMilli(), alert.calStart.getTimeInMillis());
		final AlarmManager am = App.getAppContext().getSystemService(AlarmManager.class);
		assertEquals(start.plusSeconds(300 - 600).toEpochMilli(), shadowOf(am).peekNextScheduledAlarm().getTriggerAtMs());

		// A list screen binds and leaves while the service runs; once stopped it leaves no receiver.
		update.bind().unbind().destroy();
		assertEquals(registered, receivers.size());
	}

	@Test
	public void nightModeRestartsTheListAndTheLauncherDark() {
		final MainActivity main = Robolectric.setupActivity(MainActivity.class);
		final Intent toList = new Intent(main, ListActivity.class).putExtra("type", Event.Type.FLARE);
		final ListActivity list = Robolectric.buildActivity(ListActivity.class, toList).setup().get();
		Host.waitForBackground();
		// Night mode from the list's menu finishes the list with FLAG_NIGHT_MODE and starts the
		// list again.
		shadowOf(list).clickMenuItem(R.id.menu_night);
		assertTrue(list.isFinishing());
		assertEquals(PreferencesActivity.FLAG_NIGHT_MODE, shadowOf(list).getResultCode());
		final Intent restarted = shadowOf(list).getNextStartedActivity();
		assertEquals(ListActivity.class.getName(), restarted.getComponent().getClassName());

		// The launcher gets that result as if back from the list and finishes. The screen it
		// starts is then built, and its textColorPrimary must be red.
		shadowOf(main).receiveResult(toList, shadowOf(list).getResultCode(), null);
		assertTrue(main.isFinishing());
		final MainActivity dark = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		final TypedArray colors = dark.getTheme().obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		assertEquals(dark.getResources().getColor(R.color.red), colors.getColor(0, 0));
		colors.recycle();

		((EditText) dark.findViewById(R.id.latitude)).setText("");
		dark.findViewById(R.id.btnFlares).performClick();
		Host.waitForBackground();
		// The dark launcher's toast text is red as well; ShadowTextToast gives the toast the
		// message view read here.
		final TextView message = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
		assertEquals(dark.getString(R.string.invalid_location), message.getText().toString());
		assertEquals(dark.getResources().getColor(R.color.red), message.getCurrentTextColor());
	}

	@Test
	public void debugModeWritesLogAndPagesWithStoragePermissionOnly() throws Exception {
		final var app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		App.getPrefs().edit().putBoolean(app.getString(R.string.key_debug_mode), true).commit();
		ListActivityTest.open(Event.Type.FLARE);
		final File folder = ReflectionHelpers.getStaticField(Debug.class, "filePath");
		// The log line names the URL given by the predisat.site system property; the saved page is
		// found by its flares_ prefix and .html suffix.
		assertTrue(Files.readString(new File(folder, "debug.log").toPath()).contains("D - Downloader.fetchFlares - Loading URL: " + System.getProperty("predisat.site")));
		final String[] pages = folder.list((dir, name) -> name.startsWith("flares_") && name.endsWith(".html"));
		assertTrue(Files.readString(new File(folder, pages[0]).toPath()).contains("Heavens-Above"));

		// Turned on from the settings with the permission refused, the setting turns itself off.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final PreferencesActivity settings = Robolectric.setupActivity(PreferencesActivity.class);
		// A denied permission in the result turns debug mode off; true as the default makes the
		// check fail if the key were removed instead.
		settings.onRequestPermissionsResult(102, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertFalse(App.getPrefs().getBoolean(app.getString(R.string.key_debug_mode), true));
	}
}
