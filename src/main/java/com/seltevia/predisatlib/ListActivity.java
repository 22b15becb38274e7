/*
 * Shows the pass or flare events for one event type and lets the user act on them. The type comes
 * from the launching intent and picks the layout, the list view, which saved lists are checked and
 * which broadcasts are handled. An UpdateService is bound while the activity is resumed and asked
 * to refresh the list; it reports back through local broadcasts that drive a progress dialog,
 * reload the adapter, open a countdown timer or close the activity. Long-pressing an event opens a
 * context menu whose items depend on saved alerts, saved sightings, ten-day ids and whether the
 * version is Pro.
 */
package com.seltevia.predisatlib;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.seltevia.predisatlib.data.Event;
import com.seltevia.predisatlib.data.EventFlare;
import com.seltevia.predisatlib.data.EventPass;
import com.seltevia.predisatlib.data.Utils;
import com.seltevia.predisatlib.service.AlertBuilder;
import com.seltevia.predisatlib.service.UpdateService;

import java.util.Calendar;
import java.util.List;

public class ListActivity extends AppCompatActivity implements ServiceConnection {

	private ListView lv;
	/**
	 * Set once in onCreate from the "type" extra; every lookup of lists, layouts and broadcasts is
	 * keyed by it.
	 */
	private Event.Type eventType;
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected, so callers must check it
	 * for null.
	 */
	private UpdateService updateService;
	private final UpdateReceiver receiver = new UpdateReceiver();
	private ProgressDialog progress;
	/**
	 * Created lazily by the first updateAdapter call and reused after that.
	 */
	private Adapter adapter;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Common.init(this);
		eventType = (Event.Type) getIntent().getSerializableExtra("type");
		// Only PASS and FLARE choose a layout, and buildListView relies on the same choice to find
		// the matching list view.
		switch(eventType) {
			case PASS:  setContentView(R.layout.list_pass);  break;
			case FLARE: setContentView(R.layout.list_flare); break;
		}
		buildListView();
		progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setCancelable(true);
		setProgMsg("");
		// The volume keys adjust the music stream when the TTS preference is on and the
		// notification stream otherwise.
		if(App.getPrefs().getBoolean(getString(R.string.key_prefTTS), false))
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		else
			setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The receiver is registered from onStart to onStop, so broadcasts sent while the activity
		// is stopped are not seen.
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.seltevia.predisat.UPDATE"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The service is bound from onResume to onPause, so it is rebound, and the list refreshed,
		// each time the activity comes back to the front.
		bindService(new Intent(this, UpdateService.class), this, BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		unbindService(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onStop();
	}

	public void onServiceConnected(ComponentName name, IBinder binder) {
		Debug.d("ListActivity: Service connected");
		updateService = ((UpdateService.ServiceBinder)binder).getService();
		// The false argument is used here; the refresh menu item passes true.
		updateService.refreshList(eventType, false);
	}

	public void onServiceDisconnected(ComponentName name) {
		updateService = null;
	}

	/** This method is called when PreferencesActivity has finished.
	 *  Restart ListActivity to apply changes. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the night mode bit of resultCode asks for a restart. Passing the code on with
		// setResult lets this activity's own caller restart as well.
		if((resultCode & PreferencesActivity.FLAG_NIGHT_MODE) == PreferencesActivity.FLAG_NIGHT_MODE) {
			setResult(resultCode);
			finish();
			startActivity(getIntent());
			overridePendingTransition(R.anim.fade_in_night, R.anim.delay_transition_night);
		}
	}

	private void buildListView() {
		switch(eventType) {
			case PASS:  lv = findViewById(R.id.passes);  break;
			case FLARE: lv = findViewById(R.id.flares);  break;
		}
		// Needed so a long press opens the menu built in onCreateContextMenu.
		registerForContextMenu(lv);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			/**
			 * When an event is clicked, open the CDTimer (Countdown Timer) for it.
			 */
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Event event = (Event)parent.getItemAtPosition(position);
				new Common.CDTimer(ListActivity.this, event);
			}
		});
	}

	/** Update the event list.
	 *  Create the adapter if it does not exist, then load the current list into it.
	 */
	private void updateAdapter() {
		runOnUiThread(new Runnable() {
			public void run() {
				// The adapter is built and attached to the list view only once; later calls just
				// replace its data with the current list held by UpdateService.
				if (adapter == null) {
					adapter = new Adapter(ListActivity.this, eventType);
					lv.setAdapter(adapter);
				}
				adapter.setData(UpdateService.getList(eventType));
			}
		});
	}

	private void showProgress(final boolean show, final boolean indeterminate) {
		runOnUiThread(new Runnable() {
			public void run() {
				// Indeterminate must be set before show, so the dialog opens in the requested
				// mode.
				progress.setIndeterminate(indeterminate);
				if (show) progress.show();
				else      progress.dismiss();
			}
		});
	}

	private void setProgMsg(final String prog) {
		runOnUiThread(new Runnable() {
			public void run() {
				progress.setMessage(prog);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		if(mi.getItemId() == R.id.menu_refresh) {
			// Ignored when the service is not bound, for example between onPause and the next
			// connection.
			if (updateService != null) updateService.refreshList(eventType, true);
			return true;
		} else if(mi.getItemId() == R.id.menu_prefs) {
			// Request code 1; onActivityResult reacts to resultCode only.
			startActivityForResult(new Intent(ListActivity.this, PreferencesActivity.class), 1);
		} else if(mi.getItemId() == R.id.menu_night) {
			SharedPreferences prefs = App.getPrefs();
			// commit writes the toggled flag synchronously, so the restarted activity reads the
			// new value.
			prefs.edit().putBoolean(getString(R.string.key_prefNight), !prefs.getBoolean(getString(R.string.key_prefNight), false)).commit();
			// A caller that checks results as onActivityResult does will restart too and pick up
			// the night setting.
			setResult(PreferencesActivity.FLAG_NIGHT_MODE);
			finish();
			startActivity(getIntent());
			overridePendingTransition(R.anim.fade_in_night, R.anim.delay_transition_night);
		}
		// Only the refresh item reports the event as handled; the prefs and night items fall
		// through to false.
		return false;
	}

	/** 
	 * This creates an options menu for the long click context menu
	 * @param menu: Menu to be added to
	 * @param view: View clicked
	 * @param info: Information about what's clicked
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, view, info);
		getMenuInflater().inflate(R.menu.context_menu, menu);
		Event event = (Event)lv.getItemAtPosition(((AdapterView.AdapterContextMenuInfo)info).position);
		// Remove alert is offered for an event that is already an alert; add alert is offered only
		// if its start is still in the future. A past event with no alert gets neither.
		if(ListSavedActivity.getList(Common.SaveType.ALERT, eventType).contains(event)) {
			menu.findItem(R.id.ctxtRmAlert).setVisible(true);
		} else if(event.getCalendarStart().after(Calendar.getInstance())) {
			menu.findItem(R.id.ctxtAddAlert).setVisible(true);
		}
		if(event instanceof EventPass) {
			menuTenDay(menu, event);
		} else if(event instanceof EventFlare) {
			// Flares hide the three browser items, which are offered only for passes.
			menu.findItem(R.id.ctxtEventDet).setVisible(false);
			menu.findItem(R.id.ctxtSatDet).setVisible(false);
			menu.findItem(R.id.ctxtHeight).setVisible(false);
		}
		menuSighting(menu, event);
	}

	private void menuSighting(ContextMenu menu, Event event) {
		if(Common.isPro()) {
			// Any index other than -1 shows Remove sighting; only a non-negative index also
			// overwrites the saved sighting at that position with the clicked event.
			int index = Common.checkEventExist(event, Common.SaveType.SIGHT, eventType);
			List<Event> list = ListSavedActivity.getList(Common.SaveType.SIGHT, eventType);
			if(index >= 0) {
				if(event instanceof EventPass)
					list.set(index, (EventPass)event);
				else if(event instanceof EventFlare)
					list.set(index, (EventFlare)event);
			}
			if(index != -1) {
				menu.findItem(R.id.ctxtRmSighting).setVisible(true);
				if(index >= 0) {
					if(event instanceof EventPass)
						list.set(index, (EventPass)event);
					else if(event instanceof EventFlare)
						list.set(index, (EventFlare)event);
				}
			} else if(System.currentTimeMillis() > event.getCalendarStart().getTimeInMillis() - 2 * 60 * 1000L) {
				// Sightings can be added from two minutes before the event starts
				menu.findItem(R.id.ctxtAddSighting).setVisible(true);
				// When the event is already an alert, the item is retitled, because
				// onContextItemSelected also removes the alert when the sighting is added.
				if(ListSavedActivity.getList(Common.SaveType.ALERT, eventType).contains(event)) {
					menu.findItem(R.id.ctxtAddSighting).setTitle(R.string.move_alert_to_sight);
				}
			}
		}
	}

	private void menuTenDay(ContextMenu menu, Event event) {
		// Membership in the saved ten-day ids decides which of the add and remove items is shown.
		if(Utils.getTenDayIds().contains(event.getUsscId())) {
			menu.findItem(R.id.ctxtRm10day).setVisible(true);
		} else {
			menu.findItem(R.id.ctxtAdd10day).setVisible(true);
		}
		if(Common.isPro())
			menu.findItem(R.id.ctxtAdd10day).setTitle(R.string.add_10day);
	}

	private void addTenDay(int usscId, String name) {
		// Pro keeps a list of ids and appends an id only if it is missing; the free version stores
		// a single id string, so adding one replaces the previous id.
		if(Common.isPro()) {
			List<Integer> tenDays = Utils.getTenDayIds();
			if(!tenDays.contains(usscId)) {
				tenDays.add(usscId);
				Utils.saveTenDayIds(tenDays);
				Common.toast(getString(R.string.added_10day_s1_d2, name, usscId), Toast.LENGTH_LONG);
			}
		} else { // Replace 10-Day Pass limit for FREE version
			App.getPrefs().edit().putString(getString(R.string.key_passTenDays), Integer.toString(usscId)).apply();
			Common.toast(getString(R.string.changed_10day_s1_d2, name, usscId), Toast.LENGTH_LONG);
		}
	}

	private void remTenDay(int usscId, String name) {
		if(Common.isPro()) { // PRO
			List<Integer> tenDays = Utils.getTenDayIds();
			// Removes every copy of the id and shows one toast per copy removed; if the id is
			// absent, no toast appears, but the list is still saved.
			while(tenDays.contains(usscId)) {
				tenDays.remove(Integer.valueOf(usscId));
				Common.toast(getString(R.string.removed_10day_s1_d2, name, usscId), Toast.LENGTH_LONG);
			}
			Utils.saveTenDayIds(tenDays);
		} else { // FREE
			// The free version clears its single stored id by writing an empty string.
			App.getPrefs().edit().putString(getString(R.string.key_passTenDays), "").apply();
			Common.toast(getString(R.string.removed_10day_s1_d2, name, usscId), Toast.LENGTH_LONG);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem mi){
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)mi.getMenuInfo();
		Event event = (Event)lv.getItemAtPosition(info.position);
		if(mi.getItemId() == R.id.ctxtEventDet) 
			BrowserActivity.launchBrowserActivity(this, event.getUri());
		else if(mi.getItemId() == R.id.ctxtSatDet)
			BrowserActivity.launchBrowserActivity(this, event.getSatUri());
		else if(mi.getItemId() == R.id.ctxtHeight) 
			BrowserActivity.launchBrowserActivity(this, event.getUrlHeight());
		else if(mi.getItemId() == R.id.ctxtAdd10day) 
			addTenDay(event.getUsscId(), event.name);
		else if(mi.getItemId() == R.id.ctxtRm10day) 
			remTenDay(event.getUsscId(), event.name);
		else if(mi.getItemId() == R.id.ctxtAddAlert) {
			// An AlertBuilder is built from this activity after each change to the alert list; the
			// instance is not kept.
			ListSavedActivity.addSave(Common.SaveType.ALERT, event);
			new AlertBuilder(this);
			Common.toast(getString(R.string.alert_added_s1, event.name), Toast.LENGTH_LONG);
		} else if(mi.getItemId() == R.id.ctxtRmAlert) {
			ListSavedActivity.removeSave(Common.SaveType.ALERT, event);
			new AlertBuilder(this);
			Common.toast(getString(R.string.alert_removed_s1, event.name), Toast.LENGTH_LONG);
		} else if(mi.getItemId() == R.id.ctxtAddSighting) {
			ListSavedActivity.addSave(Common.SaveType.SIGHT, event);
			// Adding a sighting also drops any alert for the same event, and the toast reports a
			// move only when that removal returned true.
			boolean alert = ListSavedActivity.removeSave(Common.SaveType.ALERT, event);
			if(alert) {
				new AlertBuilder(this);
				Common.toast(getString(R.string.alert_moved_to_sight_s1, event.name), Toast.LENGTH_LONG);
			} else Common.toast(getString(R.string.sight_added_s1, event.name), Toast.LENGTH_LONG);
		} else if(mi.getItemId() == R.id.ctxtRmSighting) {
			ListSavedActivity.removeSave(Common.SaveType.SIGHT, event);
			Common.toast(getString(R.string.sight_removed_s1, event.name), Toast.LENGTH_LONG);
		} else return super.onContextItemSelected(mi);
		return true;
	}

	/**
	 * A broadcast may carry several keys, and they are handled in this fixed order, so finish runs
	 * after any progress or adapter update in the same intent.
	 */
	private class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			// Broadcasts sent for the other event type are ignored.
			if(extras.getSerializable("eventType") != eventType) return;
			if (extras.containsKey("showProgress")) {
				// The array holds show in element 0 and indeterminate in element 1.
				boolean[] values = extras.getBooleanArray("showProgress");
				if(values != null) showProgress(values[0], values[1]);
			}
			if (extras.containsKey("setProgressMessage"))
				setProgMsg(extras.getString("setProgressMessage"));
			if (extras.containsKey("resetProgress")) {
				// The progress is reset to 0 before the new maximum is set, so the bar starts
				// empty for the next run.
				progress.setProgress(0);
				progress.setMax(extras.getInt("resetProgress"));
			}
			if (extras.containsKey("incrementProgress"))
				progress.incrementProgressBy(extras.getInt("incrementProgress"));
			if (extras.containsKey("eventTimer"))
				new Common.CDTimer(ListActivity.this, (Event)extras.getSerializable("eventTimer"));
			if (extras.containsKey("updateAdapter"))
				updateAdapter();
			if (extras.containsKey("finish"))
				finish();
		}
	}

}
