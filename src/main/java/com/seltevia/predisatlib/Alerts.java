/*
 * Shows stored pass and flare events in two lists and lets the user clear them, remove them or
 * move them to sightings. The intent extra savetype picks the store: 1 for alerts and 2 for
 * sightings, and every read and write goes through Common with that number. Each list's adapter is
 * built on the same ArrayList held in pFillMaps or fFillMaps, so edits to those fields followed by
 * notifyDataSetChanged update the screen. A long press records the pressed list in ctxtView and
 * eventType, and the context item handler depends on both. Subclasses supply their Common through
 * newCommon and can add sighting menu items through menuSighting.
 */
package com.seltevia.predisatlib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimerTask;

public class Alerts extends Activity {
private SharedPreferences prefs;
/**
 * Backing list of the pass adapter; createList replaces it with the list read from storage, so
 * removals here show in the pass list after notifyDataSetChanged.
 */
private ArrayList<HashMap<String, Object>> pFillMaps = new ArrayList<HashMap<String, Object>>();
private ArrayList<HashMap<String, Object>> fFillMaps = new ArrayList<HashMap<String, Object>>();
	private ListView pLV, fLV, ctxtView;
private SimpleAdapter pAdapter, fAdapter;
/**
 * Saved sightings of the long-pressed event type, reloaded from store 2 each time a context menu
 * opens.
 */
protected ArrayList<HashMap<String, Object>> sightingList;
/**
 * 1 when showing alerts and 2 when showing sightings; defaults to 1 when the intent has no
 * savetype extra.
 */
protected int saveType;
	private TextView txtTime;
	/**
	 * Countdown started by tapping an alert; it is cancelled before a new one starts and in
	 * finish.
	 */
	private CountDownTimer timr;
	private TimerTask clock;

	protected Common newCommon() {
		return new Common(this);
	}

public void onCreate(Bundle savedInstanceState) {
		// Common comes from the overridable newCommon so that a subclass can supply its own; TAG
		// and prefs are read from it.
		common = newCommon();
		TAG = common.TAG;
	super.onCreate(savedInstanceState);
	setContentView(R.layout.list_alert);
		common.setHeaderColor(null);
	saveType = getIntent().getIntExtra("savetype", 1);
	// Both lists are built here, and createList reads saveType, so saveType must be set first.
	createList(passType);
	createList(flareType);
		txtTime = (TextView) findViewById(R.id.textTime);
		txtTime.setVisibility(View.GONE);
		clock = common.new Clock();
	prefs = common.prefs;
	// With text-to-speech on, the volume keys adjust the music stream; otherwise they adjust the
	// notification stream.
	if (prefs.getBoolean("prefTTS", false)) setVolumeControlStream(AudioManager.STREAM_MUSIC);
	else setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
	common.ad();
}

public boolean onCreateOptionsMenu(Menu menu) {
	getMenuInflater().inflate(R.menu.alerts, menu);
		// In sighting mode the two clear items are relabeled to clear sightings.
		if (saveType == 2) {
		menu.findItem(R.id.menu_clearpass).setTitle(R.string.clr_pass_sight);
		menu.findItem(R.id.menu_clearflare).setTitle(R.string.clr_flare_sight);
	}
	menu.removeItem(R.id.menu_night);
	return true;
}

public boolean onOptionsItemSelected(MenuItem item) {
	switch (item.getItemId()) {
			case R.id.menu_clearpass:
			pFillMaps.clear();
			common.saveEvents(pFillMaps, passType, saveType);
			pAdapter.notifyDataSetChanged();
			// Only alert-mode changes call newAlertBuilder, as removeAlert also does.
			if (saveType == 1) common.newAlertBuilder();
			break;
			case R.id.menu_clearflare:
			fFillMaps.clear();
			common.saveEvents(fFillMaps, flareType, saveType);
			fAdapter.notifyDataSetChanged();
			if (saveType == 1) common.newAlertBuilder();
			break;
		case R.id.menu_night:
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("prefNight", !prefs.getBoolean("prefNight", false));
				editor.commit();
			finish();
			startActivity(new Intent(this, this.getClass()));
			break;
	}
	return false;
}

	protected String TAG;
	protected Common common;
	protected int eventType;
	protected static final int
		passType = 1,
		flareType = 2;
	protected String sCal;
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.context_menu, menu);
		// Kept for onContextItemSelected, which reads the event from this list at the menu's
		// position.
		ctxtView = (ListView)v;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		HashMap<String,Object> event = (HashMap<String,Object>) ctxtView.getItemAtPosition(info.position);
		if (ctxtView == pLV) {
			eventType = passType;
			sCal = "scal";
		} else if (ctxtView == fLV) {
			eventType = flareType;
			sCal = "cal";
			// A flare without a flareurl hides the event details item, because that item would
			// open this URL.
			if (!event.containsKey("flareurl")) {
				menu.findItem(R.id.ctxtEventDet).setVisible(false);
			}
		}
		// Loaded in both modes, but only the alert-mode items add to it or remove from it.
		sightingList = common.readEvents(eventType, 2);
		if (saveType == 1) {
			menu.findItem(R.id.ctxtRmAlert).setVisible(true);
			menuSighting(menu, event);
		} else menu.findItem(R.id.ctxtRmSighting).setVisible(true);
	}
	
	/**
	 * Hook for subclasses to adjust the menu in alert mode; it does nothing here.
	 */
	protected void menuSighting(ContextMenu menu, HashMap<String, Object> event) {}

	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		HashMap<String, Object> event = (HashMap<String, Object>)ctxtView.getItemAtPosition(info.position);
		boolean handled;
		switch (item.getItemId()) {
		case R.id.ctxtEventDet:
			if (eventType == passType) common.browser((String)event.get("passurl"));
			else if (eventType == flareType) common.browser((String)event.get("flareurl"));
			handled = true;
			break;
		case R.id.ctxtSatDet:
			common.browser((String)event.get("saturl"));
			handled = true;
			break;
		case R.id.ctxtRmAlert:
			removeAlert(info.position);
			handled = true;
			break;
		case R.id.ctxtAddSighting:
			// Moves an alert to sightings: the event is inserted into the sighting list and saved
			// as store 2, then removeAlert drops it from store 1.
			sightingList = common.insertEvent(event, sightingList);
			common.saveEvents(sightingList, eventType, 2);
			removeAlert(info.position);
			Toast.makeText(this, getString(R.string.moved_to_sight) + " " + event.get("name"), Toast.LENGTH_SHORT).show();
			handled = true;
			break;
		case R.id.ctxtRmSighting:
			if (saveType == 1) {
				// In alert mode the pressed row is an alert, so the matching sighting is found by
				// map equality in sightingList, not by position.
				sightingList.remove(event);
				common.saveEvents(sightingList, eventType, 2);
			} else {
				if (eventType == passType) {
					// In sighting mode the row is the sighting itself, so it is removed by
					// position from the list on screen.
					pFillMaps.remove(info.position);
					common.saveEvents(pFillMaps, eventType, 2);
					pAdapter.notifyDataSetChanged();
				} else {
					fFillMaps.remove(info.position);
					common.saveEvents(fFillMaps, eventType, 2);
					fAdapter.notifyDataSetChanged();
				}
			}
			Toast.makeText(this, getString(R.string.sight_removed) + " " + event.get("name"), Toast.LENGTH_SHORT).show();
			handled = true;
			break;
		default:
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

/**
 * The row position is also the backing list index, because the adapter is built directly on
 * pFillMaps or fFillMaps.
 */
void removeAlert(int position) {
	if (eventType == passType) {
		pFillMaps.remove(position);
		common.saveEvents(pFillMaps, eventType, 1);
		pAdapter.notifyDataSetChanged();
	} else {
		fFillMaps.remove(position);
		common.saveEvents(fFillMaps, eventType, 1);
		fAdapter.notifyDataSetChanged();
	}
	common.newAlertBuilder();
}

public void finish() {
	super.finish();
		clock.cancel();
		if (timr != null) timr.cancel();
	if (this.isTaskRoot()) startActivity(common.intentMain());
}

void createList(int type) {
		ListView lv = null;
		SimpleAdapter adapter = null;
		ArrayList<HashMap<String, Object>> fillMaps = new ArrayList<HashMap<String, Object>>();
	// The stored list for this type and mode replaces the empty list created above.
	fillMaps = common.readEvents(type, saveType);
	if (type == passType) {
		// Keys map in order to item1 through item12 of the row layout; for example "mag" fills
		// item3.
		adapter = new SimpleAdapter (this,
			fillMaps,
			R.layout.grid_pass,
			new String[] {"date", "name", "mag", "stime", "salt", "saz", "mtime", "malt", "maz", "etime", "ealt", "eaz"},
			new int[] {R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5, R.id.item6, R.id.item7, R.id.item8, R.id.item9, R.id.item10, R.id.item11, R.id.item12}
			);
		lv = (ListView)findViewById(R.id.passes);
		// Kept so that later removals edit the adapter's own list.
		pFillMaps = fillMaps;
	} else if (type == flareType) {
		adapter = new SimpleAdapter (this,
			fillMaps,
			R.layout.grid_flare,
			new String[] {"date", "time", "mag", "alt", "dir", "dtc", "mac", "name"},
			new int[] {R.id.item1, R.id.item2, R.id.item3, R.id.item4, R.id.item5, R.id.item6, R.id.item7, R.id.item8}
			);
		lv = (ListView)findViewById(R.id.flares);
		fFillMaps = fillMaps;
	}
	// Tapping a row starts a countdown only in alert mode.
	if (saveType == 1) lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, Object> event = (HashMap<String, Object>)parent.getItemAtPosition(position);
				if (timr != null) timr.cancel();
				String eCal = "cal";
				// Passes count down to "scal" and flares to "cal"; pLV is set at the end of
				// createList, before any tap can happen.
				if (parent.equals(pLV)) eCal = "scal";
				// The duration is the event time minus now, ticking every 1000 ms; an event 90
				// seconds ahead gives 90000 ms, shown in txtTime.
				timr = common.new CDTimer(((Calendar)event.get(eCal)).getTimeInMillis() - System.currentTimeMillis(), 1000, txtTime, event).start();
		}
	});
	registerForContextMenu(lv);
	lv.setAdapter(adapter);
	// These are stored after the adapter is attached, so the ctxtView comparisons and the notify
	// calls reach this list.
	if (type == passType) {
		pLV = lv;
		pAdapter = adapter;
	} else if (type == flareType) {
		fLV = lv;
		fAdapter = adapter;
	}
}
}
