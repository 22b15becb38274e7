/*
 * Keeps the current pass and flare event lists in static memory shared across the app, fills them
 * from the database cache, and refreshes them on background threads by downloading, pruning and
 * saving them back. A start command or a bind registers a local broadcast receiver that merges
 * single events into these lists. A refresh runs loadList, then autoRemove, then notifies the
 * adapter and the event timer; only when data changed does it update alerts and rewrite the cache.
 * Each list is guarded by locking on the list object itself, and loadCache and clearCache also
 * lock on the class.
 */
package com.seltevia.predisatlib.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.seltevia.predisatlib.App;
import com.seltevia.predisatlib.Common;
import com.seltevia.predisatlib.Debug;
import com.seltevia.predisatlib.ListSavedActivity;
import com.seltevia.predisatlib.R;
import com.seltevia.predisatlib.data.Database;
import com.seltevia.predisatlib.data.Downloader;
import com.seltevia.predisatlib.data.Event;
import com.seltevia.predisatlib.data.Event.Type;
import com.seltevia.predisatlib.data.EventFlare;
import com.seltevia.predisatlib.data.EventPass;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class UpdateService extends Service {
	/**
	 * Static, so every service instance and every caller of getList sees the same list objects;
	 * code here locks on the list before reading or changing it.
	 */
	private static final List<EventPass> listPass = new ArrayList<EventPass>();
	private static final List<EventFlare> listFlare = new ArrayList<EventFlare>();
	/** Index 0 is for whether cache was loaded into lists for the first time.
	 * The remaining indexes are for each event type respectively. */
	private static final boolean[] isCached = new boolean[3];
	/**
	 * Non-null only while a client is bound, which loadList uses to show the tip toast only to a
	 * bound screen.
	 */
	private IBinder binder;
	private UpdateReceiver receiver;
	/**
	 * True only for the duration of the calls in onStartCommand; refreshList copies it before
	 * starting its thread because it is reset to false right after.
	 */
	private boolean isScheduledUpdate;
	/**
	 * Cleared when the first refresh thread finishes, so the tip toast can only appear during
	 * loads before that.
	 */
	private boolean firstLoad = true;

	/** Receives broadcasts carrying an event to add to the current list of its type. */
	private class UpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras.containsKey("addEvent")) {
				Event event = (Event) extras.getSerializable("addEvent");
				// Any event that is neither a pass nor a flare is not added, but the adapter is
				// still notified with the flare type.
				boolean isPass = event instanceof EventPass;
				if (isPass) {
					// eventExists locks this same list again, which is allowed because Java
					// monitors are reentrant.
					synchronized(listPass) {
						if (!eventExists(event))
							listPass.add((EventPass) event);
					}
				} else if (event instanceof EventFlare) {
					synchronized(listFlare) {
						if (!eventExists(event))
							listFlare.add((EventFlare) event);
					}
				}
				BroadcastUtil.sendUpdateAdapter(isPass ? Type.PASS : Type.FLARE);
			}
		}
	}

	/** Allow bound context to interact with service. */
	public class ServiceBinder extends Binder {
		/** @return Reference to this service instance. */
		public UpdateService getService() {
			return UpdateService.this;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Debug.d("UpdateService.onStartCommand | flags: " + flags + " | startId: " + startId);
		if (receiver == null) {
			receiver = new UpdateReceiver();
			// Registered at most once per instance, since the field is checked first; the filter
			// matches broadcasts that may carry an "addEvent" extra.
			LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.seltevia.predisat.UPDATE"));
		}
		isScheduledUpdate = true;
		// The cache is read only if nothing was loaded yet; the pass refresh then always downloads
		// because isLoading is true.
		loadCache(false);
		refreshList(Type.PASS, true);
		isScheduledUpdate = false;
		// The system will not recreate the service after killing it; the next scheduled start does
		// the work instead.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		Debug.d("UpdateService.onDestroy");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		Debug.d("UpdateService.onBind");
		loadCache(false);
		// A fresh binder is made on every bind and dropped again on unbind.
		binder = new ServiceBinder();
		// A start command may have registered the receiver already.
		if (receiver == null) {
			receiver = new UpdateReceiver();
			LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.seltevia.predisat.UPDATE"));
		}
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Debug.d("UpdateService.onUnbind");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		// Clearing the field lets a later start command or bind register a new receiver.
		receiver = null;
		binder = null;
		return super.onUnbind(intent);
	}

	/** Loads cache into lists for the first time or as needed.
	 * @param forceAdd If true, lists are reloaded from cache even if they were already loaded. */
	public static synchronized void loadCache(boolean forceAdd) {
		// Skips the database entirely after the first load unless forceAdd is set.
		if (!isCached[0] || forceAdd) {
			Debug.d("ListActivity.loadCache(" + forceAdd + ")");
			synchronized(listPass) {
				listPass.clear();
				listPass.addAll(Database.getInstance().getPasses(Common.SaveType.CACHE));
			}
			// The per-type flag is only ever set to true here, so an empty cache leaves the flag
			// unchanged.
			if (!listPass.isEmpty())
				isCached[Type.PASS.ordinal() + 1] = true;
			synchronized(listFlare) {
				listFlare.clear();
				listFlare.addAll(Database.getInstance().getFlares(Common.SaveType.CACHE));
			}
			if (!listFlare.isEmpty())
				isCached[Type.FLARE.ordinal() + 1] = true;
			isCached[0] = true;
		}
	}

	/** Clear lists and cache. */
	public static synchronized void clearCache() {
		synchronized(listPass) {
			listPass.clear();
			Database.getInstance().clearEvents(Common.SaveType.CACHE, Type.PASS);
		}
		synchronized(listFlare) {
			listFlare.clear();
			Database.getInstance().clearEvents(Common.SaveType.CACHE, Type.FLARE);
		}
		// Resets all three flags so the next loadCache reads from the database again and the next
		// loadList downloads.
		isCached[0] = isCached[Type.PASS.ordinal() + 1] = isCached[Type.FLARE.ordinal() + 1] = false;
	}

	/** Get the list of current events for the provided type. */
	public static List<? extends Event> getList(@NonNull Type eventType) {
		// Returns the live shared list, not a copy, so callers must lock on it while iterating.
		switch (eventType) {
			case PASS: return listPass;
			case FLARE: return listFlare;
			default: throw new IllegalArgumentException("eventType is invalid! This should never happen!");
		}
	}

	/** Downloads, sorts, displays, and caches list. Changed list is automatically sent to adapter. Also handles automatic removal of events past their end date/time and automatic saving to Alerts if Pro. */
	public synchronized void refreshList(final Type eventType, final boolean isLoading) {
		// Captured here because the field may already be false by the time the thread reads it.
		final boolean isScheduledUpdate = this.isScheduledUpdate;
		new Thread(new Runnable() {
			@Override public void run() {
				boolean listChanged = loadList(eventType, isLoading);
				boolean removed = autoRemove(eventType);
				// The adapter is notified after pruning, so it never shows events that autoRemove
				// just dropped.
				BroadcastUtil.sendUpdateAdapter(eventType);
				List<? extends Event> list = getList(eventType);
				// Only the first event in list order whose start is still in the future gets a
				// timer broadcast.
				synchronized(list) {
					for (Event e : list) {
						if (e.getCalendarStart().getTimeInMillis() > System.currentTimeMillis()) {
							BroadcastUtil.sendEventTimer(e);
							break;
						}
					}
				}
				if (listChanged || removed) {
					if (listChanged) {
						// A refresh not started by the scheduler schedules the next job itself.
						if (!isScheduledUpdate)
							ScheduleUtil.scheduleJob(true);
						autoAlerts(eventType);
						// The alert list as edited by autoAlerts is written to the database as the
						// saved alerts.
						List<? extends Event> listAlerts = ListSavedActivity.getList(Common.SaveType.ALERT, eventType);
						switch (eventType) {
						case PASS:
							Database.getInstance().setPasses(Common.SaveType.ALERT, (List<EventPass>) listAlerts);
							break;
						case FLARE:
							Database.getInstance().setFlares(Common.SaveType.ALERT, (List<EventFlare>) listAlerts);
							break;
						}
						// The builder is created only for what its constructor does; the reference
						// is discarded.
						new AlertBuilder(UpdateService.this);
					}
					switch (eventType) {
					case PASS:
						synchronized(listPass) { Database.getInstance().setPasses(Common.SaveType.CACHE, listPass); }
						break;
					case FLARE:
						synchronized(listFlare) { Database.getInstance().setFlares(Common.SaveType.CACHE, listFlare); }
						break;
					}
					// Marks the type as cached even when the only change was removal by
					// autoRemove.
					isCached[eventType.ordinal() + 1] = true;
				}
				firstLoad = false;
			}
		}).start();
	}

	/** Downloads the list if forced, not cached or the cache expired.
	 * @return True if new data was downloaded. */
	private boolean loadList(Type eventType, boolean isLoading) {
		SharedPreferences prefs = App.getPrefs();
		SharedPreferences prefsExtra = App.getPrefsExtra();
		long lastRefresh = 0;
		switch (eventType) {
		case PASS:
			lastRefresh = prefsExtra.getLong(getString(R.string.key_lastRefreshPass), 0);
			break;
		case FLARE:
			lastRefresh = prefsExtra.getLong(getString(R.string.key_lastRefreshFlare), 0);
			break;
		}
		boolean isRefreshExpired = false;
		try {
			// The preference is in hours, for example "6" gives 21,600,000 ms. A missing value
			// makes parseInt throw NumberFormatException, which leaves the cache unexpired.
			isRefreshExpired = System.currentTimeMillis() - lastRefresh >= Integer.parseInt(prefs.getString(getString(R.string.key_cache_expire), null)) * 3600000;
		} catch (NumberFormatException e) {}
		boolean changed = false; // True if new data was downloaded
		// A download happens when forced, when this type has never been cached, or when the cache
		// has expired.
		if (isLoading || !isCached[eventType.ordinal() + 1] || isRefreshExpired) {
			if (Common.isOnline()) {
				List<? extends Event> list = getList(eventType);
				synchronized(list) {
					// The list is emptied before downloading, so a failed download must refill it
					// from the cache below.
					list.clear();
					switch (eventType) {
					case PASS:
						// The non-short-circuit | makes sure the ten-day download runs even if the
						// pass download reports no change.
						changed = Downloader.getPasses(listPass) | Downloader.getTenDay();
						break;
					case FLARE:
						changed = Downloader.getFlares();
						break;
					}
					BroadcastUtil.sendShowProgress(false, false, eventType);
					if (changed) {
						Common.sortList(list, false);
						long currentTime = System.currentTimeMillis();
						switch (eventType) {
						case PASS:
							prefsExtra.edit().putLong(getString(R.string.key_lastRefreshPass), currentTime).apply();
							break;
						case FLARE:
							prefsExtra.edit().putLong(getString(R.string.key_lastRefreshFlare), currentTime).apply();
							break;
						}
					} else {
						// When the download brings nothing, cached data is restored if it exists;
						// otherwise the screen is told to finish.
						if (isCached[eventType.ordinal() + 1]) {
							list.clear();
							switch (eventType) {
							case PASS:
								listPass.addAll(Database.getInstance().getPasses(Common.SaveType.CACHE));
								break;
							case FLARE:
								listFlare.addAll(Database.getInstance().getFlares(Common.SaveType.CACHE));
								break;
							}
							Common.toast(R.string.err_dload_hascache, Toast.LENGTH_LONG);
						} else {
							BroadcastUtil.sendFinish(eventType);
							Common.toast(R.string.err_dload_nocache, Toast.LENGTH_LONG);
						}
					}
				}
			} else {
				if (isCached[eventType.ordinal() + 1]) {
					Common.toast(R.string.err_conn_hascache, Toast.LENGTH_LONG);
				} else {
					BroadcastUtil.sendFinish(eventType);
					Common.toast(R.string.err_conn_nocache, Toast.LENGTH_LONG);
				}
			}
		}
		// The tip appears only for a bound client on the first load, with data present and the
		// tips option on.
		if (binder != null && firstLoad && isCached[eventType.ordinal() + 1] && prefs.getBoolean(getString(R.string.key_toast_tips), false))
			Common.toast(R.string.touch_hold_event, Toast.LENGTH_LONG);
		return changed;
	}

	/** Removes events exceeding {@code maxMag} and/or events whose ends are older than {@code clearTimeOld}. */
	private boolean autoRemove(Type eventType) {
		SharedPreferences prefs = App.getPrefs();
		boolean changed = false;
		int clearTimeOld = -1;
		float maxMag = Float.parseFloat(prefs.getString(getString(R.string.key_prefMag), null));
		try {
			// Minutes converted to ms, for example "30" gives 1,800,000. An unparseable value
			// leaves -1, which turns off removal by age.
			clearTimeOld = Integer.parseInt(prefs.getString(getString(R.string.key_time_remove_old), null)) * 60000;
		} catch (NumberFormatException e) {}
		List<? extends Event> list = getList(eventType);
		synchronized(list) {
			// Walks backward so removing at index i does not shift events that have not been
			// checked yet.
			for (int i = list.size() - 1; i >= 0; i--) {
				Event event = list.get(i);
				if (event.magnitude > maxMag
						|| (clearTimeOld >= 0 && System.currentTimeMillis() - event.getCalendarEnd().getTimeInMillis() > clearTimeOld)) {
					changed = true;
					list.remove(i);
				}
			}
		}
		return changed;
	}

	/**
	 * Pro users get new future events at or below the alert magnitude added to the saved alerts,
	 * and existing alerts replaced by the fresh event data. Other users only get existing alerts
	 * replaced.
	 */
	private void autoAlerts(Type eventType) {
		SharedPreferences prefs = App.getPrefs();
		List<Event> listAlerts = ListSavedActivity.getList(Common.SaveType.ALERT, eventType);
		List<? extends Event> list = getList(eventType);
		if (Common.isPro()) {
			// Used when the preference does not parse; a missing preference falls back to the same
			// -100.
			float maxMag = -100;
			try {
				switch (eventType) {
				case PASS:
					maxMag = Float.parseFloat(prefs.getString(getString(R.string.key_prefPassAlertMag), "-100"));
					break;
				case FLARE:
					maxMag = Float.parseFloat(prefs.getString(getString(R.string.key_prefFlareAlertMag), "-100"));
					break;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			
			// Replacing an alert keeps the size the same, so the difference afterward counts only
			// added alerts.
			int countBefore = listAlerts.size();
			synchronized(list) {
				for (Event event : list) {
					// Past events are never added to or refreshed in the alerts.
					if (event.getCalendarStart().after(Calendar.getInstance())) {
						// A value of -1 means no saved alert matches; otherwise it is the index of
						// the matching alert in listAlerts.
						int posSave = Common.checkEventExist(event, Common.SaveType.ALERT, eventType);
						if (posSave == -1 && event.magnitude <= maxMag) {
							switch (eventType) {
							case PASS:
								listAlerts.add((EventPass) event);
								break;
							case FLARE:
								listAlerts.add((EventFlare) event);
								break;
							}
						} else if (posSave >= 0) {
							// Replace the saved alert with the current event
							switch (eventType) {
							case PASS:
								listAlerts.set(posSave, (EventPass) event);
								break;
							case FLARE:
								listAlerts.set(posSave, (EventFlare) event);
								break;
							}
						}
					}
				}
			}
			Common.sortList(listAlerts, false);
			// Announce the number of alerts created
			int countCreated = listAlerts.size() - countBefore;
			if (countCreated > 0)
				Common.toast(getString(R.string.alerts_created_d1_events_mag_f2_brighter, countCreated, maxMag), Toast.LENGTH_LONG);
		} else {
			// Without Pro, no new alerts are created; matching future alerts are only updated in
			// place.
			synchronized(list) {
				for (Event event : list) {
					if (event.getCalendarStart().after(Calendar.getInstance())) {
						int posSave = Common.checkEventExist(event, Common.SaveType.ALERT, eventType);
						if (posSave >= 0) {
							// Replace the saved alert with the current event
							switch (eventType) {
							case PASS:
								listAlerts.set(posSave, (EventPass) event);
								break;
							case FLARE:
								listAlerts.set(posSave, (EventFlare) event);
								break;
							}
						}
					}
				}
			}
		}
	}

	/** Checks whether event exists in current list by comparing either the exact object or comparing {@link Event#name name} and start times within 40 minutes (2400000 ms) for difference. */
	private boolean eventExists(Event event) {
		List<? extends Event> list;
		if (event instanceof EventFlare)
			list = getList(Type.FLARE);
		else
			list = getList(Type.PASS);
		// Checks equality first, then a looser match by name: for example, the same name with
		// starts 30 minutes apart counts as the same event, while 45 minutes apart does not.
		if (list.contains(event))
			return true;
		else
			synchronized(list) {
				for (Event e : list) {
					if (event.name.equals(e.name) && Math.abs(event.getCalendarStart().getTimeInMillis() - e.getCalendarStart().getTimeInMillis()) < 2400000)
						return true;
				}
			}
		return false;
	}
}
