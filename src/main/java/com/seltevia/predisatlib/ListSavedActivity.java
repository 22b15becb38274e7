/*
 * Holds the saved alerts and sightings in four static lists shared by the whole process, filled
 * from the Database on first use, and shows one save type on a two-tab screen. getList loads on
 * demand and hands out the live lists. addSave, removeSave and clearList change a list and write
 * it back to the database, and changes to alerts are followed by a new AlertBuilder. The screen
 * copies the lists into two Adapters on resume and after each menu action, so what it shows is a
 * snapshot refreshed at those points.
 */
package com.seltevia.predisatlib;

import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.seltevia.predisatlib.data.Database;
import com.seltevia.predisatlib.data.Event;
import com.seltevia.predisatlib.data.EventFlare;
import com.seltevia.predisatlib.data.EventPass;
import com.seltevia.predisatlib.service.AlertBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the saved alerts or sightings (intent extra "saveType", a {@link Common.SaveType} name),
 * passes and flares on two tabs (extra "currentTab", an {@link Event.Type} name, picks one).
 * Its static lists are the saved events in memory, kept in the same order as in the database.
 */
public class ListSavedActivity extends AppCompatActivity {
	/**
	 * These lists are only cleared and refilled, never replaced, so the references that getList
	 * hands out stay valid for the life of the process.
	 */
	private static final List<EventPass> alertPasses = new ArrayList<>();
	private static final List<EventFlare> alertFlares = new ArrayList<>();
	private static final List<EventPass> sightPasses = new ArrayList<>();
	private static final List<EventFlare> sightFlares = new ArrayList<>();
	/**
	 * False until the first load, and in this class only loadData sets it, so the database is read
	 * at most once unless a load is forced.
	 */
	private static boolean isLoaded;

	private Common.SaveType saveType;
	/**
	 * ctxtView is the list whose row was long pressed last; onCreateContextMenu sets it and
	 * onContextItemSelected reads it.
	 */
	private ListView lvPass, lvFlare, ctxtView;

	/** Get the saved list of the given save type ({@link Common.SaveType#ALERT ALERT} or
	 * {@link Common.SaveType#SIGHT SIGHT}) and event type, loaded from the database if not yet. */
	@SuppressWarnings("unchecked")
	public static <T extends Event> List<T> getList(Common.SaveType saveType, Event.Type eventType) {
		// Every caller gets filled lists even if no screen has opened yet; after the first load
		// this returns at once.
		loadData(false);
		switch (saveType) {
			case ALERT: return (List<T>) (eventType == Event.Type.PASS ? alertPasses : alertFlares);
			case SIGHT: return (List<T>) (eventType == Event.Type.PASS ? sightPasses : sightFlares);
			// Other save types, such as CACHE, have no list here and end in this exception.
			default: throw new IllegalArgumentException("saveType is invalid! This should never happen!");
		}
	}

	/** Loads the saved lists from the database once, or again if forced. */
	public static synchronized void loadData(boolean force) {
		if (isLoaded && !force) return;
		final Database db = Database.getInstance();
		// Each list is cleared before it is refilled, so a forced load replaces what is in memory
		// with the database content instead of adding to it.
		alertPasses.clear();
		alertPasses.addAll(db.getPasses(Common.SaveType.ALERT));
		alertFlares.clear();
		alertFlares.addAll(db.getFlares(Common.SaveType.ALERT));
		sightPasses.clear();
		sightPasses.addAll(db.getPasses(Common.SaveType.SIGHT));
		sightFlares.clear();
		sightFlares.addAll(db.getFlares(Common.SaveType.SIGHT));
		isLoaded = true;
	}

	/** Adds the event, or replaces its earlier copy, in time order, and saves the list. */
	public static synchronized void addSave(Common.SaveType saveType, Event event) {
		// The type comes from the event's class, so anything that is not an EventPass is handled
		// as a flare.
		final Event.Type type = event instanceof EventPass ? Event.Type.PASS : Event.Type.FLARE;
		final List<Event> list = getList(saveType, type);
		// An index of -1 appends the event and an index of 0 or more replaces the entry there; any
		// other negative value leaves the list as it is, though it is still sorted and written.
		final int index = Common.checkEventExist(event, saveType, type);
		if (index == -1) list.add(event);
		else if (index >= 0) list.set(index, event);
		// Sightings are kept latest first, as the database hands them back.
		Common.sortList(list, saveType == Common.SaveType.SIGHT);
		// The whole list is written back, not just the one event.
		save(saveType, type);
	}

	/** Removes the event and saves the list.
	 * @return True if the event was saved. */
	public static synchronized boolean removeSave(Common.SaveType saveType, Event event) {
		final Event.Type type = event instanceof EventPass ? Event.Type.PASS : Event.Type.FLARE;
		// List.remove matches by equals and removes only the first match.
		final boolean removed = getList(saveType, type).remove(event);
		// Nothing is written when the event was not in the list.
		if (removed) save(saveType, type);
		return removed;
	}

	/**
	 * Writes the in-memory list of that kind to the database as a whole; its callers hold the
	 * class lock, so other addSave or removeSave calls cannot change the list while it is written.
	 */
	private static void save(Common.SaveType saveType, Event.Type type) {
		if (type == Event.Type.PASS)
			Database.getInstance().setPasses(saveType, ListSavedActivity.<EventPass>getList(saveType, type));
		else
			Database.getInstance().setFlares(saveType, ListSavedActivity.<EventFlare>getList(saveType, type));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Common.init(this);
		setContentView(R.layout.list_alert);
		// valueOf throws if the extra is missing or is not a SaveType name, so every caller must
		// pass it, as MainActivity does.
		saveType = Common.SaveType.valueOf(getIntent().getStringExtra("saveType"));
		setTitle(saveType == Common.SaveType.ALERT ? R.string.alerts : R.string.sightings);
		lvPass = buildListView(R.id.passes, Event.Type.PASS);
		lvFlare = buildListView(R.id.flares, Event.Type.FLARE);
		final ActionBar bar = getSupportActionBar();
		// Selecting a tab only switches which of the two lists is visible; both stay filled.
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		final ActionBar.TabListener tabListener = new ActionBar.TabListener() {
			@Override
			public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
				lvPass.setVisibility(tab.getTag() == Event.Type.PASS ? View.VISIBLE : View.GONE);
				lvFlare.setVisibility(tab.getTag() == Event.Type.FLARE ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}

			@Override
			public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
		};
		bar.addTab(bar.newTab().setText(R.string.passes).setTag(Event.Type.PASS).setTabListener(tabListener));
		bar.addTab(bar.newTab().setText(R.string.flares).setTag(Event.Type.FLARE).setTabListener(tabListener));
		// The tab index is taken from the Event.Type ordinal, which relies on the tabs being added
		// in the same order as the Event.Type constants.
		if (getIntent().hasExtra("currentTab"))
			bar.selectTab(bar.getTabAt(Event.Type.valueOf(getIntent().getStringExtra("currentTab")).ordinal()));
		// With spoken alerts on, the volume keys on this screen set the media volume, otherwise
		// the notification volume.
		if (App.getPrefs().getBoolean(getString(R.string.key_prefTTS), false))
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		else
			setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The adapters are refilled each time the screen comes back, so changes made while another
		// screen was in front are shown.
		updateAdapters();
	}

	private ListView buildListView(int id, Event.Type type) {
		final ListView lv = findViewById(id);
		// Each list gets its own adapter fixed to one event type, which the Adapter's casts rely
		// on.
		lv.setAdapter(new Adapter(this, type));
		registerForContextMenu(lv);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap starts a countdown for that event; the CDTimer constructor does the work
				// and the object is not kept here.
				new Common.CDTimer(ListSavedActivity.this, (Event) parent.getItemAtPosition(position));
			}
		});
		return lv;
	}

	/**
	 * setData copies the lists, so the rows do not change until this runs again.
	 */
	private void updateAdapters() {
		((Adapter) lvPass.getAdapter()).setData(getList(saveType, Event.Type.PASS));
		((Adapter) lvFlare.getAdapter()).setData(getList(saveType, Event.Type.FLARE));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.alerts, menu);
		// Both save types use the same menu; for sightings only the titles of the two clear items
		// change.
		if (saveType == Common.SaveType.SIGHT) {
			menu.findItem(R.id.menu_clearpass).setTitle(R.string.clr_pass_sight);
			menu.findItem(R.id.menu_clearflare).setTitle(R.string.clr_flare_sight);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem mi) {
		if (mi.getItemId() == R.id.menu_clearpass) clearList(Event.Type.PASS);
		else if (mi.getItemId() == R.id.menu_clearflare) clearList(Event.Type.FLARE);
		else return super.onOptionsItemSelected(mi);
		return true;
	}

	private void clearList(Event.Type type) {
		// The memory list and the database are cleared separately, and both are needed, or they
		// would disagree until the next forced load.
		getList(saveType, type).clear();
		Database.getInstance().clearEvents(saveType, type);
		// Alarms are rebuilt only when alerts, not sightings, changed.
		if (saveType == Common.SaveType.ALERT) new AlertBuilder(this);
		updateAdapters();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
		super.onCreateContextMenu(menu, view, info);
		getMenuInflater().inflate(R.menu.context_menu, menu);
		// Kept so onContextItemSelected knows which list the menu belongs to.
		ctxtView = (ListView) view;
		// Flares have no event, satellite or height details, so those items are hidden.
		if (ctxtView == lvFlare) {
			menu.findItem(R.id.ctxtEventDet).setVisible(false);
			menu.findItem(R.id.ctxtSatDet).setVisible(false);
			menu.findItem(R.id.ctxtHeight).setVisible(false);
		}
		if (saveType == Common.SaveType.ALERT) {
			// Only the remove item for the save type shown is made visible, and the item that
			// moves an alert to the sightings also needs isPro.
			menu.findItem(R.id.ctxtRmAlert).setVisible(true);
			if (Common.isPro())
				menu.findItem(R.id.ctxtAddSighting).setVisible(true).setTitle(R.string.move_alert_to_sight);
		} else {
			menu.findItem(R.id.ctxtRmSighting).setVisible(true);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem mi) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) mi.getMenuInfo();
		// The row is read from the list that the menu was built for, since both lists share this
		// handler.
		final Event event = (Event) ctxtView.getItemAtPosition(info.position);
		if (mi.getItemId() == R.id.ctxtEventDet)
			BrowserActivity.launchBrowserActivity(this, event.getUri());
		else if (mi.getItemId() == R.id.ctxtSatDet)
			BrowserActivity.launchBrowserActivity(this, event.getSatUri());
		else if (mi.getItemId() == R.id.ctxtHeight)
			BrowserActivity.launchBrowserActivity(this, event.getUrlHeight());
		else if (mi.getItemId() == R.id.ctxtRmAlert) {
			removeSave(Common.SaveType.ALERT, event);
			// Removing an alert rebuilds the alarms; removing a sighting below does not.
			new AlertBuilder(this);
			Common.toast(getString(R.string.alert_removed_s1, event.name), Toast.LENGTH_LONG);
		} else if (mi.getItemId() == R.id.ctxtAddSighting) {
			// The sighting is saved before the alert is removed and the alarms rebuilt.
			addSave(Common.SaveType.SIGHT, event);
			removeSave(Common.SaveType.ALERT, event);
			new AlertBuilder(this);
			Common.toast(getString(R.string.alert_moved_to_sight_s1, event.name), Toast.LENGTH_LONG);
		} else if (mi.getItemId() == R.id.ctxtRmSighting) {
			removeSave(Common.SaveType.SIGHT, event);
			Common.toast(getString(R.string.sight_removed_s1, event.name), Toast.LENGTH_LONG);
		} else return super.onContextItemSelected(mi);
		// Both lists are refreshed after any handled item, including the ones that only open a
		// page.
		updateAdapters();
		return true;
	}
}
