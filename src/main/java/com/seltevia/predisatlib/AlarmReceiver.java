/*
 * Handles a scheduled alert broadcast: it looks up the saved pass or flare by type and index, then
 * acts only if that event's start time matches the one stored in the intent. For a match it builds
 * a "time remaining" phrase, posts a notification and shows a toast. When the TTS preference is
 * on, it may also start the nested service, which speaks the same message. onReceive sets the
 * event and count fields that notificate and tts read, so those two must run after it.
 * formatMessage turns the user's message template into text for the ticker, the toast and the
 * speech.
 */
package com.seltevia.predisatlib;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

/** BroadcastReceiver to show notifications for alerts. */
public class AlarmReceiver extends BroadcastReceiver {
	private Context context;
	private Common common;
	private Event event;
	private String count;
	
	/** Extra tag for {@link Event.Type}. */
	static final String EXTRA_EVENT_TYPE = "eventType";
	/** Extra tag for the index of {@link #event}. */
	static final String EXTRA_EVENT_INDEX = "eventIndex";
	/** Extra tag for the alert time. */
	static final String EXTRA_TIME = "time";
	/** Extra tag for the start time of {@link #event} in milliseconds. */
	static final String EXTRA_EVENT_START = "eventStart";
	
	@Override
	public void onReceive(Context c, Intent intent) {
		context = c;
		common = new Common(context);
		Event.Type eventType = Event.Type.valueOf(intent.getStringExtra(EXTRA_EVENT_TYPE));
		// A missing index defaults to -1, so get throws IndexOutOfBoundsException and the receiver
		// returns without alerting.
		int eventIndex = intent.getIntExtra(EXTRA_EVENT_INDEX, -1);
		List<? extends Event> alertList =
				eventType == Event.Type.PASS ? Database.getInstance().getPasses(Common.SaveType.ALERT)
				: Database.getInstance().getFlares(Common.SaveType.ALERT);
		try {
			event = alertList.get(eventIndex);
		} catch(IndexOutOfBoundsException e) {
			e.printStackTrace();
			return;
		}
		// Another event now at this index, with a start other than the scheduled one, is dropped.
		if(event.getCalendarStart().getTimeInMillis() != intent.getLongExtra(EXTRA_EVENT_START, -1)) return;
		int alertTime = intent.getIntExtra(EXTRA_TIME, -1);
		// The alert offset arrives in milliseconds, so dividing by 60000 gives whole minutes, e.g.
		// 900000 becomes 15 in the remain_msg pattern; a missing extra gives -1 / 60000 = 0.
		count = MessageFormat.format(c.getString(R.string.remain_msg), alertTime / 60000);
		notificate();
		Common.toast(formatMessage(event, count, c), Toast.LENGTH_LONG);
		if(Common.getPrefs().getBoolean(c.getString(R.string.key_prefTTS), false)) {
			tts();
		}
	}
	
	/** Formats a message with details of the alert. */
	private static String formatMessage(Event event, String count, Context c) {
		String type;
		if(event instanceof EventPass) {
			type = c.getString(R.string.sat_pass);
		} else {
			type = c.getString(R.string.iridium_flare);
		}
		String s = Common.getPrefs().getString(c.getString(R.string.key_notify_msg), "");
		try {
			// Template tokens map to positional arguments: %n name, %y event type, %c
			// remaining-time phrase, %m magnitude, %z pass azimuth or flare direction, %e altitude
			// with a degree sign. For example "%n %y in %c" becomes "%1$s %2$s in %3$s".
			s = String.format(
					s.replace("%n", "%1$s")
							.replace("%y", "%2$s")
							.replace("%c", "%3$s")
							.replace("%m", "%4$s")
							.replace("%z", "%5$s")
							.replace("%e", "%6$s"),
					event.name,
					type,
					count,
					Float.toString(event.magnitude),
					event instanceof EventPass ? ((EventPass)event).mAz : ((EventFlare)event).dir,
					Integer.toString(event instanceof EventPass ? ((EventPass)event).mAlt : ((EventFlare)event).alt) + "\u00b0");
			// Capitalize first letter for sentence-case
			if(!s.isEmpty()) {
				s = s.substring(0, 1).toUpperCase() + s.substring(1);
			}
		} catch(IllegalFormatException e) {
			// The failed assignment leaves s holding the raw template, so it is returned
			// unformatted and without the capital letter.
			Debug.w("AlarmReceiver.formatMessage - Error formatting custom message");
			e.printStackTrace();
		}
		return s;
	}
	
	/** Displays a notification with details of the alert. */
	private void notificate() {
		// Tapping the notification opens the saved-events list in alert mode.
		Intent intent = common.intentListSaved().putExtra("saveType", Common.SaveType.ALERT.name());
		Notification notification = new NotificationCompat.Builder(context)
			.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
			.setSmallIcon(R.drawable.icon)
			.setTicker(formatMessage(event, count, context))
			.setContentTitle(event.name)
			.setWhen(event.getCalendarStart().getTimeInMillis())
			.setAutoCancel(true)
			.setVisibility(Notification.VISIBILITY_PUBLIC)
			.build();
		try {
			// If no ringtone preference is stored, the null default makes Uri.parse throw, and the
			// catch falls back to the default sound.
			notification.sound = Uri.parse(Common.getPrefs().getString(context.getString(R.string.key_prefRing), null));
		} catch(NullPointerException e) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		if(Common.getPrefs().getBoolean(context.getString(R.string.key_prefVibrate), false)) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(2, notification);
	}
	
	/** Checks for non-silent mode and no call in progress before starting TTS. */
	private void tts() {
		// Speech is limited to Pro, and is skipped in silent or vibrate ringer mode or while a
		// call is active or ringing.
		if(Common.isPro()) {
			AudioManager audioMan = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			if(audioMan.getRingerMode() == AudioManager.RINGER_MODE_SILENT
					|| audioMan.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
				Log.i(Common.TAG, "TTS not speaking due to device in silent or vibrate mode");
			} else if(telephony.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK
					|| telephony.getCallState() == TelephonyManager.CALL_STATE_RINGING) {
				Log.i(Common.TAG, "TTS not speaking due to active or ringing call");
			} else {
				// The constructor does all the work by starting the service, so the object itself
				// is not kept.
				new initTTS();
			}
		}
	}
	
	/** Starts {@link TTS} service, for Pro feature of TTS. */
	private class initTTS {
		private initTTS() {
			Intent intentTTS = new Intent(context, TTS.class);
			intentTTS.putExtra("event", event);
			// The event goes as a Serializable extra, and the phrase is lowercased before it is
			// passed.
			intentTTS.putExtra("count", count.toLowerCase());
			context.startService(intentTTS);
		}
	}
	
	/** Service that speaks the alert message. */
	@TargetApi(Build.VERSION_CODES.DONUT)
	public static class TTS extends Service implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
		private TextToSpeech mTts;
		private String count;
		private Event event;
		
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
		
		@Override
		public void onCreate() {
			// The engine reports back through onInit, where sayMessage uses the event and count
			// stored by onStartCommand.
			mTts = new TextToSpeech(this, this);
		}
		
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			event = (Event)intent.getSerializableExtra("event");
			count = intent.getStringExtra("count");
			// A restart after the process is killed gets the same intent again, never a null one.
			return START_REDELIVER_INTENT;
		}

		@Override
		public void onDestroy() {
			if(mTts != null) {
				mTts.stop();
				mTts.shutdown();
			}
			super.onDestroy();
		}

		/** Called after TTS has been initialized. */
		@Override
		public void onInit(int status) {
			// Each failure path calls stopSelf, so onDestroy shuts the engine down instead of
			// leaving the service running.
			if(status == TextToSpeech.SUCCESS) {
				int result = mTts.setLanguage(Locale.US);
				if(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
					// Language not available, doesn't run
					Log.e(Common.TAG, "Language is not available.");
					stopSelf();
				} else {
					sayMessage();
				}
			} else {
				// Initialization failed, doesn't run
				Log.e(Common.TAG, "Could not initialize TextToSpeech.");
				stopSelf();
			}
		}
		
		@Override
		public void onUtteranceCompleted(String uttId) {
			// Only utterance id "1", the id that sayMessage attaches, ends the service once the
			// message has been spoken.
			if(uttId.contentEquals("1")) {
				stopSelf();
			}
		}
		
		private void sayMessage() {
			mTts.setOnUtteranceCompletedListener(this);
			HashMap<String, String> myHashAlarm = new HashMap<String, String>();
			myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "1");
			// QUEUE_FLUSH drops anything still queued on this engine, so only the latest alert
			// message is spoken.
			mTts.speak(formatMessage(event, count, this), TextToSpeech.QUEUE_FLUSH, myHashAlarm);
		}
	}
}
