package com.seltevia.predisatlib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.seltevia.predisatlib.data.Event;
import com.seltevia.predisatlib.data.EventFlare;
import com.seltevia.predisatlib.data.EventPass;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Common functions and variables
 * normally available throughout the app.
 */
@SuppressWarnings("WeakerAccess")
public class Common {
	/** Disables instantiation of this class */
	private Common() {}

	/**
	 * Save types:
	 * CACHE = cache, ALERT = alert, SIGHT = sighting
	 */
	public enum SaveType { CACHE, ALERT, SIGHT }
	/** Base URL to access Heavens-Above server; the system property predisat.site may point it elsewhere */
	public static final String URL_ROOT = System.getProperty("predisat.site", "https://heavens-above.com/");
	/** TimeZone object with GMT timezone */
	public static final TimeZone TZ_GMT = TimeZone.getTimeZone("GMT");
	/** Timezone offset to apply in milliseconds */
	public static int tzOffset;
	/** Daylight Savings Time offset to apply in milliseconds */
	public static int dst;
	/** User agent String */
	private static String userAgent;

	/**
	 * Initializes the timezone and, if the context is an {@link Activity}, applies night mode
	 * and attaches the ActionBar clock.
	 * @param context The calling context
	 */
	public static void init(final Context context) {
		// Only an Activity gets night mode and the clock. A plain Context still initializes the
		// timezone, but with no activity it cannot open the timezone preference.
		final Activity activity = context instanceof Activity ? (Activity) context : null;
		// Must run before the Clock is created, because the clock's offset and GMT text are built
		// from tzOffset and dst.
		initTimezone(false, activity);
		if (activity != null) {
			nightMode(activity);
			if (activity instanceof AppCompatActivity)
				new Clock((AppCompatActivity) activity);
		}
	}

	/**
	 * Show if the app is pro version or not
	 * @return boolean true if pro version
	 */
	public static boolean isPro() {
		// The pro build is told apart only by its package name.
		return App.getAppContext().getPackageName().equals("com.seltevia.predisatpro");
	}

	/**
	 * Returns true only if the permission is already granted. Otherwise it starts the request and
	 * returns false, and the result arrives later under requestCode.
	 */
	public static boolean checkPermission(Activity activity, String permission, int requestCode) {
		if (!Common.checkPermission(activity, permission)) {
			ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
			return false;
		}
		return true;
	}

	public static boolean checkPermission(Context context, String permission) {
		return (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Get a new {@link SimpleDateFormat} object with its timezone
	 * set to {@link #TZ_GMT}.
	 * @return New SimpleDateFormat object
	 */
	public static SimpleDateFormat getNewSdf() {
		// The pattern is empty, so callers must call applyPattern before formatting. Formatting in
		// GMT applies no device zone, so any local offset has to be added to the time first, as
		// Clock does with tzOffset + dst.
		final var sdf = new SimpleDateFormat("", Locale.ENGLISH);
		sdf.setTimeZone(TZ_GMT);
		return sdf;
	}

	/**
	 * Check if the user is online
	 * @return boolean true if online, otherwise false
	 */
	public static boolean isOnline() {
		final var cm = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		final var activeNetwork = cm.getActiveNetworkInfo();
		// With no active network the info is null, which counts as offline.
		return activeNetwork != null && activeNetwork.isConnected();
	}

	/**
	 * Get a String of the user agent currently being used
	 * @return String current user agent
	 */
	public static String getUserAgentString() {
		// Built once as the system "http.agent" value, a space, the app name and "/1.3.3". It is
		// logged on every call.
		if (userAgent == null)
			userAgent = System.getProperty("http.agent") + " " + App.getAppContext().getString(R.string.app_name)
					+ "/1.3.3";
		Debug.d("User agent: " + userAgent);
		return userAgent;
	}

	/**
	 * Shows an on screen notification to the user via a Toast.
	 * In night mode the Toast is tinted red.
	 * @param resId The resource id of the string to show
	 * @param duration The length of time to show the notification, either {@link Toast#LENGTH_SHORT}
	 * or {@link Toast#LENGTH_LONG}
	 * @see #toast(String, int)
	 */
	public static void toast(final int resId, final int duration) {
		toast(App.getAppContext().getString(resId), duration);
	}

	/**
	 * Shows an on screen notification to the user via a Toast.
	 * In night mode the Toast is tinted red.
	 * @param message The message to show
	 * @param duration The length of time to show the notification, either {@link Toast#LENGTH_SHORT}
	 * or {@link Toast#LENGTH_LONG}
	 * @see #toast(int, int)
	 */
	public static void toast(final String message, final int duration) {
		// Posted to the main looper so this can be called from any thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final var ctx = App.getAppContext();
				final var toast = Toast.makeText(ctx, message, duration);
				if (App.getPrefs().getBoolean(ctx.getString(R.string.key_prefNight), false)) {
					final var view = toast.getView();
					final var background = view.getBackground();
					background.setColorFilter(
							ctx.getResources().getColor(R.color.dark_red),
							PorterDuff.Mode.SRC_IN
					);
					final var text = (TextView) view.findViewById(android.R.id.message);
					text.setTextColor(ctx.getResources().getColor(R.color.red));
				}
				toast.show();
			}
		});
	}

	/**
	 * Apply night mode to a given {@link Activity} if enabled in preferences.
	 * @param activity The Activity to apply to
	 */
	private static void nightMode(final Activity activity) {
		final var params = activity.getWindow().getAttributes();
		if (App.getPrefs().getBoolean(App.getAppContext().getString(R.string.key_prefNight), false)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					params.systemUiVisibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			}
			// A value of 0 turns the button backlight off in night mode. The else branch sets 1 so
			// that leaving night mode restores it.
			params.buttonBrightness = 0f;
			activity.getWindow().setAttributes(params);
			activity.setTheme(R.style.AppTheme_Night);
		} else {
			params.buttonBrightness = 1f;
			activity.getWindow().setAttributes(params);
		}
	}

	/**
	 * Sorts a list according to when the elements occur.
	 * @param list List to sort
	 * @param isAsc Defines whether the list is in ascending order, so the max index is the one with
	 * the earliest event in time.
	 */
	public static void sortList(final List<? extends Event> list, final boolean isAsc) {
		// An empty list is left untouched.
		if (list.isEmpty()) return;
		Collections.sort(list, new Comparator<Event>() {
			@Override
			public int compare(final Event e1, final Event e2) {
				// MJD times are compared only when both exceed 1. If either is 1 or less, the
				// Calendars from getCalendarMax decide the order instead.
				final var mjd1 = e1.getTimeMjd(false);
				final var mjd2 = e2.getTimeMjd(false);
				return (mjd1 > 1 && mjd2 > 1)
						? Double.compare(mjd1, mjd2)
						: e1.getCalendarMax().compareTo(e2.getCalendarMax());
			}
		});
		// The sort above is earliest first, so with isAsc the earliest event ends up at the last
		// index.
		if (isAsc) Collections.reverse(list);
	}

	/**
	 * Checks if an {@link Event} already exists in the saved list of the given type.<br>
	 * <br>
	 * If the event itself is already in the list, returns -2.<br>
	 * <br>
	 * Otherwise it looks for an event with the same name whose start time is equal or less than
	 * 40 minutes apart and returns its index. If the start time differs and updated time
	 * notifications are enabled, a notification is shown.<br>
	 * <br>
	 * Finally, it returns -1 indicating this is an entirely new event.
	 * @param event Event to compare
	 * @param typeSave The type of save to search for: {@link SaveType#ALERT} or
	 * {@link SaveType#SIGHT}
	 * @param type The event type whose list is searched
	 * @return index of the similar Event, -1 if a similar event is not found, -2 if the event is
	 * already found within the list.
	 */
	public static int checkEventExist(final Event event, final SaveType typeSave, final Event.Type type) {
		final var list = ListSavedActivity.getList(typeSave, type);
		// An equal event returns -2 before any name or time check.
		if (list.contains(event))
			return -2;
		var name = App.getAppContext().getString(R.string.alert);
		if (typeSave == SaveType.SIGHT)
			name = App.getAppContext().getString(R.string.sighting);
		for (var i = 0; i < list.size(); i++) {
			var curEvent = list.get(i);
			if (event.name.equals(curEvent.name)) {
				final var newStart = event.getCalendarStart().getTimeInMillis();
				final var curStart = curEvent.getCalendarStart().getTimeInMillis();
				// An identical start time returns the index without any toast.
				if (newStart == curStart)
					return i;
				// Same name with starts less than 2400000 ms (40 min) apart counts as the same
				// event. Starts 39 min 59 s apart match; 40 min apart do not. The first match in
				// list order wins.
				if (Math.abs(newStart - curStart) < 2400000) {
					Debug.d("Common.checkEventExist - Name: " + event.name + " - Old timeInMillis: " + curStart + " - New timeInMillis: " + newStart);
					if (App.getPrefs().getBoolean(App.getAppContext()
							.getString(R.string.key_toast_updated_time), false)) {
						// These formatters are in GMT, so both times are shown from the Calendars'
						// millis with no device zone applied.
						final var sdf = getNewSdf();
						sdf.applyPattern("d MMM HH:mm:ss");
						final var curStr = sdf.format(curEvent.getCalendarStart().getTime());
						final var newStr = sdf.format(event.getCalendarStart().getTime());
						toast(App.getAppContext().getString(
								R.string.s1_time_updated_s2_old_s3_new_s4, name, event.name,
								curStr, newStr), Toast.LENGTH_LONG);
					}
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Sets missing {@link Calendar} values based on available values from another Calendar and possibly
	 * its offset range.
	 * @param cal Calendar to set the missing values
	 * @param calTop Calendar to get missing values from first
	 * @param calBtm Calendar to get missing values from if cal would otherwise be before calTop
	 * @param precision {@link Calendar#MONTH} to also fill in the month, {@link Calendar#DATE} to
	 * fill in the month and day; any other value fills in only the year
	 */
	public static void setMissingCalValues(final Calendar cal, final Calendar calTop,
											final Calendar calBtm, int precision) {
		// Only cal is changed. Example with precision MONTH: cal holds day 1 at 00:30, calTop is 31
		// Dec 23:00 and calBtm is 1 Jan 02:00. Filling from calTop gives 1 Dec 00:30, which is
		// before calTop, so year and month come from calBtm instead, giving 1 Jan 00:30.
		cal.set(Calendar.YEAR, calTop.get(Calendar.YEAR));
		if (precision == Calendar.MONTH || precision == Calendar.DATE) {
			cal.set(Calendar.MONTH, calTop.get(Calendar.MONTH));
			if (precision == Calendar.DATE)
				cal.set(Calendar.DAY_OF_MONTH, calTop.get(Calendar.DAY_OF_MONTH));
		}
		if (cal.before(calTop)) {
			cal.set(Calendar.YEAR, calBtm.get(Calendar.YEAR));
			if (precision == Calendar.MONTH || precision == Calendar.DATE) {
				cal.set(Calendar.MONTH, calBtm.get(Calendar.MONTH));
				if (precision == Calendar.DATE)
					cal.set(Calendar.DAY_OF_MONTH, calBtm.get(Calendar.DAY_OF_MONTH));
			}
		}
	}

	/**
	 * Initialize the timezone as set in preferences, or auto detected from the system
	 * if preference not set. DST is automatically detected if preference not set.
	 * Also attempts to detect the correct timezone if user did not choose one in preferences.
	 * @param force Forces detection of timezone, ignoring user preference
	 * @param activity Instance of activity calling initialization to prompt user on screen
	 * to choose a timezone if application cannot detect it
	 */
	static void initTimezone(final boolean force, final Activity activity) {
		final var ctx = App.getAppContext();
		final var prefs = App.getPrefs();
		// TzName and TzValue are parallel arrays. The stored value is found in TzValue, and the
		// name at the same index holds the offset text.
		if (!force && prefs.getString(ctx.getString(R.string.key_prefTz), null) != null) {
			// Convert from preference value to GMT offset:
			final var arrayName = ctx.getResources().getStringArray(R.array.TzName);
			// Find the stored preference value in the values array
			final int indexName = Arrays.asList(ctx.getResources().getStringArray(R.array.TzValue))
					.indexOf(prefs.getString(ctx.getString(R.string.key_prefTz), null));
			var tz = arrayName[indexName];
			// Get timezone offset from after "(GMT" up to ")".
			// Store as integer representing timezone offset in milliseconds.
			tzOffset = (int)( Double.parseDouble( tz.substring(tz.indexOf("(GMT") + 4, tz.indexOf(")")) ) * 3600000 );
			Debug.d("Common.initTimezone - tz = " + tz + " - offset = " + tzOffset);
		} else {
			// The short non-DST name must be one of the TzValue entries, so that the preference
			// branch finds it again.
			var tz = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
			if (Arrays.asList(ctx.getResources().getStringArray(R.array.TzValue)).contains(tz)) {
				// Use device default TimeZone offset in milliseconds
				tzOffset = TimeZone.getDefault().getRawOffset();
				Debug.d("Common.initTimezone - tz match found - tz = " + tz + " - offset = " + tzOffset);
				// Storing the name makes the next non-forced call take the preference branch.
				prefs.edit().putString(ctx.getString(R.string.key_prefTz),
						tz).apply();
				toast(ctx.getString(R.string.timezone_set_to_s1,
						prefs.getString(ctx.getString(R.string.key_prefTz), null)), Toast.LENGTH_LONG);
			} else {
				Debug.d("Common.initTimezone - tz match not found - tz = " + tz);
				// "GMT" is stored, and its offset of 0 applies from now on.
				tzOffset = 0;
				prefs.edit().putString(ctx.getString(R.string.key_prefTz),
						"GMT").apply();
				toast(R.string.unable_to_detect_tz, Toast.LENGTH_LONG);
				if (activity != null) PreferencesActivity.openPreference(activity, ctx.getString(R.string.key_prefTz));
			}
		}

		// Set DST
		var forcedStr = prefs.getString(ctx.getString(R.string.key_manual_dst), "-1");
		//noinspection ConstantConditions
		int forced = Integer.parseInt(forcedStr);
		// The manual value is in whole hours, and "-1" means automatic. For example, "1" gives
		// 3600000 ms. Automatic mode uses the device default zone, not the chosen one.
		if (forced != -1)
			dst = forced * 3600000;
		else if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
			dst = TimeZone.getDefault().getDSTSavings();
		else
			dst = 0;
		Debug.d("Common.initTimezone - dst = " + dst + " - forceDst = " + forced);
	}

	/**
	 * This class acts as a clock to display the time in the ActionBar of all attached activities.
	 */
	private static class Clock {
		/**
		 * There is one shared clock. Constructing another Clock only attaches the activity to it.
		 */
		private static Clock clock;
		/** activities being updated */
		private final List<AppCompatActivity> actList = new ArrayList<>();
		/** calendar currently being set and displayed */
		private final Calendar cal = Calendar.getInstance(TZ_GMT);
		/** simple date format for ticker  */
		private SimpleDateFormat sdfClock;
		/** gmt offset of timezone + dst */
		private int offset;
		/** ticker for updating time, rescheduled once per second */
		private Runnable ticker;
		/** sign prefix of the gmt offset and the full gmt offset string */
		private String poffset, gmtstr;
		/** boolean check if ticker should be running or not */
		private boolean runTicker = true;

		/**
		 * Sole constructor for the Clock class.<br>
		 * <br>
		 * Formats date for clock style.<br>
		 * <br>
		 * If a clock is already running, the activity is added to it instead.
		 * @param activity The calling activity, to be updated with the timezone and clock
		 */
		private Clock(AppCompatActivity activity) {
			// The new instance is discarded, and the running clock keeps its existing format and
			// ticker.
			if (clock != null) {
				clock.addActivity(activity);
				return;
			}
			addActivity(activity);
			clock = this;
			// The 12/24-hour choice is read once, when the clock is first created.
			if (DateFormat.is24HourFormat(App.getAppContext())) {
				sdfClock = new SimpleDateFormat("d MMM HH:mm:ss", Locale.ENGLISH);
			} else {
				sdfClock = new SimpleDateFormat("d MMM h:mm:ss a", Locale.ENGLISH);
			}
			sdfClock.setTimeZone(TZ_GMT);
			updateOffset();
			runTicker();
		}

		/**
		 * Runs a constantly updating task to display time in activity ActionBar
		 */
		private void runTicker() {
			// The no-argument Handler binds to the calling thread's looper, so the first Clock
			// must be created on a looper thread.
			final var mHandler = new Handler();
			ticker = new Runnable() {
				@Override
				public void run() {
					// Once stopped, this instance never ticks again. stop also clears the
					// singleton, so the next activity starts a fresh clock.
					if (!runTicker) return;
					updateClock();
					final var currentTime = SystemClock.uptimeMillis();
					//Schedule the next time ticker should run
					mHandler.postAtTime(ticker, currentTime + (1000 - (currentTime % 1000)));
				}
			};
			ticker.run();
		}

		private void addActivity(AppCompatActivity activity) {
			if (!actList.contains(activity)) {
				actList.add(activity);
			}
		}

		/**
		 * Creates the timezone values in text
		 */
		private void updateOffset() {
			// A zero or positive offset gets "+", while a negative one already carries its "-".
			offset = tzOffset + dst;
			if (offset >= 0) {
				poffset = "+";
			} else {
				poffset = "";
			}
			// Whole hours print as integers and the rest with a fraction: 3600000 gives "GMT+1",
			// 19800000 gives "GMT+5.5" and -12600000 gives "GMT-3.5".
			if (offset / 3600000d == offset / 3600000) {
				gmtstr = "GMT" + poffset + (offset / 3600000);
			} else {
				gmtstr = "GMT" + poffset + (offset / 3600000d);
			}
		}

		/**
		 * Updates the time and timezone text values in {@link #actList}.
		 */
		private void updateClock() {
			cal.setTimeInMillis(System.currentTimeMillis());
			// The GMT calendar is shifted by the offset, so formatting it in GMT shows local wall
			// time.
			cal.add(Calendar.MILLISECOND, tzOffset + dst);
			// Rebuilds the label when tzOffset or dst has changed since the last tick.
			if (offset != tzOffset + dst) {
				updateOffset();
			}
			// Iterating backwards keeps removals from skipping elements.
			for (var i = actList.size() - 1; i >= 0; i--) {
				final var activity = actList.get(i);
				if (activity.isFinishing()) {
					actList.remove(activity);
					continue;
				}
				if (activity.getSupportActionBar() != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.getSupportActionBar().setSubtitle(
									sdfClock.format(cal.getTime()) + " " + gmtstr);
						}
					});
				}
			}
			// With no activities left, the ticker ends and the singleton is cleared.
			if (actList.isEmpty()) {
				stop();
			}
		}

		/**
		 * Sets the {@link #runTicker} boolean to false and the static {@link Clock}
		 * object to null
		 */
		private void stop() {
			runTicker = false;
			clock = null;
		}
	} // end Clock class

	/**
	 * This class acts as a countdown timer for an event.
	 */
	static class CDTimer {
		private long start, max, end;
		/** current countdown time in milliseconds */
		private long time;
		/** current system time */
		private long now;
		/** day, hour, minute, second of countdown */
		private int cddd, cdhh, cdmm, cdss;
		/** Runnable that updates the countdown once per second */
		private Runnable ticker;
		/** boolean used to determine if {@link #ticker} should be running */
		private boolean runTicker = true;
		/** dynamically set string containing Start, End or Max text */
		private String countdown;
		private final Event event;
		private final Activity activity;
		private final TextView txtTime;
		/** store static CDTimer object */
		private static CDTimer timer;

		/**
		 * Constructor for CDTimer class.
		 * @param activity The calling activity to run on, and be stopped if closed
		 * @param event The event to display information for
		 */
		CDTimer(final Activity activity, final Event event) {
			// Only one countdown runs at a time. Stopping the previous one also sets its text to
			// the ended string.
			if (timer != null) {
				timer.stop();
			}
			timer = this;
			this.activity = activity;
			txtTime = activity.findViewById(R.id.countTime);
			// Zero marks a phase the event lacks. A flare sets only max, so the start and end
			// checks never pass.
			start = max = end = 0;
			this.event = event;
			if (event instanceof EventPass) {
				final var evt = (EventPass) event;
				start = evt.calStart.getTimeInMillis();
				max = evt.calMax.getTimeInMillis();
				end = evt.calEnd.getTimeInMillis();
			} else if (event instanceof EventFlare) {
				max = ((EventFlare) event).cal.getTimeInMillis();
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					final var name = (TextView) activity.findViewById(R.id.countName);
					name.setText(event.name);
					activity.findViewById(R.id.countView).setVisibility(View.VISIBLE);
				}
			});
			runTicker();
		}

		/**
		 * Runs a constantly updating task to display countdown to event
		 */
		private void runTicker() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Created on the UI thread, so every tick runs there and may touch txtTime.
					final var mHandler = new Handler();
					ticker = new Runnable() {
						@Override
						public void run() {
							// stop clears runTicker, so the check below ends the chain for a
							// finishing activity.
							if (activity.isFinishing()) {
								stop();
							}
							if (!runTicker) return;
							updateTimer();
							final var currentTime = SystemClock.uptimeMillis();
							//Schedule the next time ticker should run
							mHandler.postAtTime(ticker, currentTime + (1000 - (currentTime % 1000)));
						}
					};
					ticker.run();
				}
			});
		}

		/**
		 * Sets the {@link #runTicker} boolean to false and shows the ended text.
		 */
		private void stop() {
			runTicker = false;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					txtTime.setText(R.string.ended);
				}
			});
		}

        void updateTimer() {
            final var ctx = App.getAppContext();
            now = System.currentTimeMillis();
            // Counts down to the first phase still ahead, in the order start, max, end. Labels are
            // combined when two phase times are equal.
            if (start > now) {
                time = start - now;
                timeConvert(time);
                if (start == max)
                    countdown = ctx.getString(R.string.start) + "/" + ctx.getString(R.string.max) + ": ";
                else
                    countdown = ctx.getString(R.string.start) + ": ";
            } else if (max > now) {
				time = max - now;
				timeConvert(time);
				if (event instanceof EventPass) {
					if (max == end) {
						countdown = ctx.getString(R.string.max) + "/" + ctx.getString(R.string.end) + ": ";
					} else {
						countdown = ctx.getString(R.string.max) + ": ";
					}
				} else if (event instanceof EventFlare) {
					countdown = ctx.getString(R.string.flare) + ": ";
				}
			} else if (end > now) {
				time = end - now;
				timeConvert(time);
				countdown = ctx.getString(R.string.end) + ": ";
			} else {
				// When every phase has passed, the ticker stops and shows the ended text.
				stop();
				return;
			}
			// For example, 93784000 ms shows as "1d 02:03:04".
			countdown += String.format(Locale.ENGLISH,"%01dd %02d:%02d:%02d", cddd, cdhh, cdmm, cdss);
			txtTime.setText(countdown);
		}

		/**
		 * Converts milliseconds to day, hour, minute and second to be shown in the countdown timer
		 * respectively stored in {@link #cddd}, {@link #cdhh}, {@link #cdmm}, {@link #cdss}.
		 * @param time The time in milliseconds to convert to days, hours, minutes and seconds
		 */
		private void timeConvert(final long time) {
			// Each unit truncates, so partial seconds are dropped and 999 ms shows as 0d 00:00:00.
			cddd = (int)TimeUnit.MILLISECONDS.toDays(time);
			cdhh = (int)(TimeUnit.MILLISECONDS.toHours(time) % 24);
			cdmm = (int)(TimeUnit.MILLISECONDS.toMinutes(time) % 60);
			cdss = (int)(TimeUnit.MILLISECONDS.toSeconds(time) % 60);
		}
	} // end CDTimer class

	/**
	 * At most one decimal and no trailing zero: 3.0 formats as "3" and 2.46 as "2.5".
	 */
	static final DecimalFormat DF_MAG = new DecimalFormat("0.#");
}
