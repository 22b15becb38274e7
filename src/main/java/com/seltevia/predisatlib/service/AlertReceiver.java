package com.seltevia.predisatlib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.seltevia.predisatlib.App;
import com.seltevia.predisatlib.Common;
import com.seltevia.predisatlib.Common.SaveType;
import com.seltevia.predisatlib.Debug;
import com.seltevia.predisatlib.ListSavedActivity;
import com.seltevia.predisatlib.R;
import com.seltevia.predisatlib.data.Database;
import com.seltevia.predisatlib.data.Event;
import com.seltevia.predisatlib.data.Event.Type;
import com.seltevia.predisatlib.data.EventFlare;
import com.seltevia.predisatlib.data.EventPass;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

/**
 * Fired by alarms from AlertBuilder. Shows a notification and a toast, and optionally speaks the
 * alert.
 */
public class AlertReceiver extends BroadcastReceiver {
	private Context context;
	private String count;
	private Event event;
	static final String EXTRA_EVENT_TYPE = "eventType";
	static final String EXTRA_EVENT_INDEX = "eventIndex";
	static final String EXTRA_TIME = "time";
	static final String EXTRA_EVENT_START = "eventStart";

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		final Type type = Type.valueOf(intent.getStringExtra(EXTRA_EVENT_TYPE));
		final int eventIndex = intent.getIntExtra(EXTRA_EVENT_INDEX, -1);
		// The index is resolved against the list as it is now. If the extra is missing (-1) or the
		// list got shorter, the catch drops the alert; another event at that index, whose start
		// differs from the scheduled one, is dropped too.
		List<?> list = type == Type.PASS ? Database.getInstance().getPasses(SaveType.ALERT) : Database.getInstance().getFlares(SaveType.ALERT);
		try {
			event = (Event) list.get(eventIndex);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			return;
		}
		if (event.getCalendarStart().getTimeInMillis() != intent.getLongExtra(EXTRA_EVENT_START, -1))
			return;

		final int time = intent.getIntExtra(EXTRA_TIME, -1);
		// Lead time in ms back to minutes, e.g. 600000 gives 10.
		int countInt = time / 1000 / 60;
		count = MessageFormat.format(context.getString(R.string.remain_msg), countInt);
		notificate();

		// physically show the alert on top of the window
		Common.toast(formatMessage(event, count, context), Toast.LENGTH_LONG);

		// start TTS
		if (App.getPrefs().getBoolean(context.getString(R.string.key_prefTTS), false))
			tts();
	}

	/**
	 * Formats a notification or TTS message using values from the current event
	 * @param event The event to report, pass or flare
	 * @param count Numberical string of remaining time to go
	 * @param context An instance of the app's context
	 * @return The formatted message
	 */
	private static String formatMessage(Event event, String count, Context context) {
		String eventType;
		// Any event that is not a pass is treated as a flare here and below.
		if (event instanceof EventPass)
			eventType = context.getString(R.string.sat_pass);
		else
			eventType = context.getString(R.string.iridium_flare);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String rawMsg = prefs.getString(context.getString(R.string.key_notify_msg), "");
		try {
			// Common message-%[letter]-based formatting
			final String msg = rawMsg.replace("%n", "%1$s").replace("%y", "%2$s").replace("%c", "%3$s").replace("%m", "%4$s").replace("%z", "%5$s").replace("%e", "%6$s");
			String message = String.format(msg, event.name, eventType, count, Float.toString(event.magnitude), event instanceof EventPass ? ((EventPass) event).mAz : ((EventFlare) event).dir, Integer.toString(event instanceof EventPass ? ((EventPass) event).mAlt : ((EventFlare) event).alt) + "\u00B0");
			// Capitalize first letter of the message, if it has one
			if (!message.isEmpty())
				message = message.substring(0, 1).toUpperCase() + message.substring(1);
			return message;
		} catch (IllegalFormatException e) { // In case of improper use of % (i.e. "%a" instead of "%%a")
			Debug.w("AlertReceiver.formatMessage - Error formatting custom message");
			e.printStackTrace();
			// Falls back to the unformatted template so an alert still shows text.
			return rawMsg;
		}
	}

	private void notificate() {
		final SharedPreferences prefs = App.getPrefs();
		final Intent returnToAppMain = new Intent(context, ListSavedActivity.class)
				.putExtra("saveType", SaveType.ALERT.name())
				.putExtra("currentTab", event instanceof EventPass ? Type.PASS.name() : Type.FLARE.name());
		// configuration of the notification, small/large icon, pendingintent, title
		// text, timestamp and so forth
		// Tapping reopens the saved alerts list on the event's tab. Request code 0 is shared, so
		// each alert replaces the previous extras.
		final Notification notification = new NotificationCompat.Builder(context)
				.setContentIntent(PendingIntent.getActivity(context, 0, returnToAppMain, PendingIntent.FLAG_UPDATE_CURRENT))
				.setSmallIcon(R.drawable.icon)
				.setTicker(formatMessage(event, count, context))
				.setContentTitle(event.name)
				.setWhen(event.getCalendarStart().getTimeInMillis())
				.setAutoCancel(true)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.build();
		// Uri.parse throws NullPointerException when no ringtone is set, which selects the default
		// sound.
		try {
			notification.sound = Uri.parse(prefs.getString(context.getString(R.string.key_prefRing), null));
		} catch (NullPointerException e) {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		if (prefs.getBoolean(context.getString(R.string.key_prefVibrate), false))
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(2, notification);
	}

	/**
	 * Speech is pro-only and skipped in silent or vibrate mode or during an active or ringing
	 * call.
	 */
	private void tts() {
		if (Common.isPro()) {
			final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			final TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			/* Use notification only if:
	         * Device isn't on silent or vibrate mode
	         * There's no active or ringing call */
			if (audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT || audio.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)
				Debug.i("TTS not speaking due to device in silent or vibrate mode");
			else if (telMgr.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK || telMgr.getCallState() == TelephonyManager.CALL_STATE_RINGING)
				Debug.i("TTS not speaking due to active or ringing call");
			else
				new initTTS();
		}
	}

	/**
	 * Engine starts in onCreate; speaking waits for onInit. The service stops itself on init or
	 * language failure, or after utterance "1" completes.
	 */
	public static class TTS extends Service implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {
		private TextToSpeech mTts;
		private Event event;
		private String count;

		@Override
		public void onCreate() {
			mTts = new TextToSpeech(this, this);
		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			event = (Event) intent.getSerializableExtra("event");
			count = intent.getStringExtra("count");
			// If the process is killed, the same intent is redelivered so event and count are
			// restored.
			return START_REDELIVER_INTENT;
		}

		@Override
		public void onDestroy() {
			if (mTts != null) {
				mTts.stop();
				mTts.shutdown();
			}
			super.onDestroy();
		}

		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}

		/**
		 * Method that is called when the TextToSpeech engine has finished initializing
		 */
		public void onInit(int status) {
			// check the language for availability
			if (status == TextToSpeech.SUCCESS) {
				// Always US English, whatever the device locale.
				int result = mTts.setLanguage(Locale.US);
				if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
					Debug.e("Language is not available.");
					stopSelf();
				} else {
					sayMessage();
				}
			} else {
				Debug.e("Could not initialize TextToSpeech.");
				stopSelf();
			}
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onUtteranceCompleted(String uttId) {
			// "1" is the only utterance id set, in sayMessage.
			if (uttId.contentEquals("1")) {
				stopSelf();
			}
		}

		/**
		 * Constructs the message and issues it to be spoken
		 */
		@SuppressWarnings("deprecation")
		private void sayMessage() {
			// register listener for utterance completed to not kill the service prematurely
			mTts.setOnUtteranceCompletedListener(this);
			HashMap<String, String> props = new HashMap<>();
			// identifier = completed
			props.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "1");
			mTts.speak(formatMessage(event, count, this), TextToSpeech.QUEUE_FLUSH, props);
		}
	}

	/**
	 * Constructing this starts the TTS service; the remaining-time text is lowercased for speech.
	 */
	private class initTTS {
		private initTTS() {
			final Intent tts = new Intent(context, TTS.class);
			tts.putExtra("event", event);
			tts.putExtra("count", count.toLowerCase());
			context.startService(tts);
		}
	}
}
