/*
 * Runs a background service that turns saved alerts into countdown timers and posts a notification
 * as each event approaches. Each start command reads the alert lead time and the time-zone and DST
 * offsets from preferences, cancels any existing timers, then builds one AlertTimer per saved
 * satellite pass and Iridium flare read through Common. Each timer checks on every one-second tick
 * whether the remaining time has entered the lead-time window and calls notificate. Finished
 * timers remove themselves from the shared timerMaps list, and the service stops itself once that
 * list is empty.
 */
package com.seltevia.predisat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;

public class AlertService extends Service {
 
	SharedPreferences prefs;
	String appname = Main.appname;
    String TAG = Main.TAG;

    //Whether the service is currently running
    static boolean running;
    
    //Variables to store time cues and event dates
	ArrayList<HashMap<String, Object>> eventMaps = new ArrayList<HashMap<String, Object>>();
	HashMap<String, Object> event = new HashMap<String, Object>();
	
    Common common = new Common();
    
  //Variable to hold our countdowns
  	ArrayList<CountDownTimer> timerMaps = new ArrayList<CountDownTimer>();
  	
  	//Time before an event to alert, in ms
  	int alerttime;
  	
  	// Timezone offset and daylight savings time offset for event times,
     // taken from preferences
     int tzoffset, dst;

    @Override
    public void onCreate() {

        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        running = true;
    }
    
  //Set the number of minutes before an event to alert the user
	void setAlertTime() {
		try {
			// Integer.parseInt throws NumberFormatException both for non-numeric text and for a
			// missing (null) preference, so either case stops the service.
			alerttime = Integer.parseInt(prefs.getString("prefAlert", null));
		} catch (NumberFormatException e) {
			stopSelf();
			// The earlier value, already in ms, is kept.
			return;
		}
		// Minutes to ms, e.g. 15 becomes 900000.
		alerttime = (alerttime * 60) * 1000;
	}

	void createAlerts() {
		// alerttime must be set before any timer starts, because onTick compares against it from
		// the first tick.
		setAlertTime();
		
		// Grab global preferences for TZ and DST times
		SharedPreferences extrasPref = getSharedPreferences("extraPref", Context.MODE_PRIVATE);
		dst = extrasPref.getInt("dst", 0);
		tzoffset = prefs.getInt("prefTz2", 0);

		//Cancel all existing alerts
		if (!timerMaps.isEmpty()) {
			for (int i=0; i < timerMaps.size(); i++) {
				timerMaps.get(i).cancel();
			}
			timerMaps.clear();
		}

		// Read saved alerts and create timers for them

		eventMaps = common.readAlerts(AlertService.this, 1);
		if (!eventMaps.isEmpty()) {
			for (int i=0; i < eventMaps.size(); i++) {
				event = eventMaps.get(i);
				timerMaps.add(new AlertTimer(common.eventTime(event, 1, tzoffset, dst), 1000, 
						String.valueOf(event.get("name")), "Satellite pass").start());
			}
		}

		eventMaps = common.readAlerts(AlertService.this, 2);
		if (!eventMaps.isEmpty()) {
			for (int i=0; i < eventMaps.size(); i++) {
				event = eventMaps.get(i);
				// The flare countdown is the event time minus now, so an event 3600000 ms ahead
				// gives a one-hour timer.
				timerMaps.add(new AlertTimer(
						common.eventTime(event, 2, tzoffset, dst) - System.currentTimeMillis(), 
						1000, String.valueOf(event.get("name")), "Iridium flare").start());
			}
		}
		
		// No saved alerts of either kind leaves nothing to wait for.
		if (timerMaps.isEmpty()) {
			stopSelf();
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createAlerts();
        // START_STICKY asks the system to recreate the service if it is killed, which calls
        // onStartCommand again and rebuilds the timers.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        running = false;
        // Timers left running would still notify after the service is gone.
        for (CountDownTimer timer : timerMaps) timer.cancel();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }


    private final IBinder mBinder = new LocalBinder();

    /**
     * Hands bound clients in the same process a direct reference to this service.
     */
    public class LocalBinder extends Binder {
        AlertService getService() {
            return AlertService.this;
        }
    }
    
  //Notification function
  	void notificate(int notification_id, String tickerText, String notificationText) {
  		String ns = Context.NOTIFICATION_SERVICE;
  		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
  		int icon = R.drawable.icon;
  		// The shown time is now plus the lead time, which is roughly when the event itself occurs.
  		long when = System.currentTimeMillis() + alerttime;

  		Notification notification = new Notification(icon, tickerText, when);

  		Context context = getApplicationContext();
  		CharSequence contentTitle = appname;
  		CharSequence contentText = notificationText;
  		Intent notificationIntent = new Intent(this, Alerts.class);
  		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

  		// If the ringtone preference is missing or cannot be parsed, the default sound is used
  		// instead.
  		try {
  			notification.sound = Uri.parse(prefs.getString("prefRing", null));
  		} catch (Exception e) {
  			notification.defaults |= Notification.DEFAULT_SOUND;
  		}

  		if (prefs.getBoolean("prefVibrate", false) == true) {
  			notification.defaults |= Notification.DEFAULT_VIBRATE;
  		}


  		notification.flags |= Notification.FLAG_AUTO_CANCEL;
  		notification.setLatestEventInfo(context, contentTitle, contentText,	contentIntent);

  		// Every call uses id 1, so a newer alert replaces any notification still showing.
  		mNotificationManager.notify(notification_id, notification);
  	}
  	
	class AlertTimer extends CountDownTimer {
  		/**
  		 * skipcheck stays true until the advance warning is posted, and is then cleared so that
  		 * only one notification fires per window.
  		 */
  		boolean skipcheck = true;
  		boolean didTick = false;
  		
  		int cddd, cdhh, cdmm, cdss;
  		
  		String info;
  		String type;
  		
  		AlertTimer(long millisInFuture, long countDownInterval, String name, String t) {
  			super(millisInFuture, countDownInterval);
  			info = name;
  			type = t;
  		}

  		@Override
  		public void onFinish() {
  			// With a zero lead time the onTick window can never match, so the alert is posted
  			// here. didTick skips timers for past events, which finish at once without ticking.
  			if (alerttime == 0 & didTick) {
  				notificate(1, type + " NOW!", info);
  			}
  			// Removing itself lets the service stop once the last timer has ended.
  			timerMaps.remove(this);
  			if (timerMaps.isEmpty()) {
  				stopSelf();
  			}
  		}

  		@Override
  		public void onTick(long millisUntilFinished) {
  			if (!didTick) {
  				didTick = true;
  			}
  			// Time caluations
  			cddd = (int) ((millisUntilFinished / 1000) / 24 / 60 / 60);
  			cdhh = (int) (((millisUntilFinished - cddd * 1000 * 24 * 60 * 60)
  					/ 1000) / 60 / 60);
  			cdmm = (int) (((millisUntilFinished - cddd * 1000 * 24 * 60 * 60 - cdhh
  					* 1000 * 60 * 60) / 1000) / 60);
  			cdss = (int) ((millisUntilFinished - cddd * 1000 * 24 * 60 * 60
  					- cdhh * 1000 * 60 * 60 - cdmm * 1000 * 60) / 1000);

  			// Ticks come one second apart, so about ten of them fall in the 10 s window below
  			// alerttime. With alerttime 900000, a tick at 899500 posts "in 15 minutes!" and
  			// skipcheck blocks the rest.
  			if (millisUntilFinished <= alerttime & millisUntilFinished > alerttime - 10000 & skipcheck) {
  				notificate(1, type + " in " + alerttime / 60000 + " minutes!", info);
  				skipcheck = false;
  				} else if (millisUntilFinished > alerttime & !skipcheck) {
  					skipcheck = true;
  				}
  		}
  	}
}
