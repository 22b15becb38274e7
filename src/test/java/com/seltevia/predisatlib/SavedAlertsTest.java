/*
 * Robolectric tests of saved alerts, from adding to firing. Alerts go in through the passes list's
 * context menu or ListSavedActivity.addSave. Building an AlertBuilder then schedules their alarms
 * off the main thread, and the tests fire those through ShadowAlarmManager and read the posted
 * notification and toast. Other tests cover quiet hours, an alarm that fires after the list
 * changed, and the saved screen's tabs, remove and clear. The pass and flare builders are shared
 * with SettingsTest.
 */
package com.seltevia.predisatlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.seltevia.predisatlib.data.Database;
import com.seltevia.predisatlib.data.Event;
import com.seltevia.predisatlib.data.EventFlare;
import com.seltevia.predisatlib.data.EventPass;
import com.seltevia.predisatlib.service.AlertBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SavedAlertsTest {
	@Before
	public void setUp() {
		Host.startProcess();
		Host.chooseZone("GMT", 0);
		Common.initTimezone(false, null);
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) App.getAppContext().getSystemService(AlarmManager.class));
	}

	/**
	 * Calendars here are in Common.TZ_GMT, the zone chosen in setUp, so each stored time is
	 * exactly the instant given.
	 */
	private static Calendar at(Instant instant) {
		final Calendar cal = Calendar.getInstance(Common.TZ_GMT);
		cal.setTimeInMillis(instant.toEpochMilli());
		return cal;
	}

	/**
	 * Builds a saved pass with setUsscId(25544), the id Host.pass serves for ISS in these tests.
	 * calMax and calEnd fall 180 and 360 seconds after the start, so a pass at 12:00 peaks at
	 * 12:03 and ends at 12:06.
	 */
	static EventPass pass(String name, Instant start) {
		final EventPass pass = new EventPass();
		pass.setLocation();
		pass.setUsscId(25544);
		pass.name = name;
		pass.magnitude = -3.4f;
		pass.calStart = at(start);
		pass.calMax = at(start.plusSeconds(180));
		pass.calEnd = at(start.plusSeconds(360));
		pass.sAz = "WSW";
		pass.mAz = "SSW";
		pass.eAz = "E";
		pass.mAlt = 45;
		return pass;
	}

	/**
	 * The name, magnitude, direction and altitude set here are the parts of the flare text that
	 * the firing test expects.
	 */
	static EventFlare flare(String name, Instant time) {
		final EventFlare flare = new EventFlare();
		flare.setLocation();
		flare.name = name;
		flare.magnitude = -6.5f;
		flare.cal = at(time);
		flare.dir = "SSW (203°)";
		flare.alt = 45;
		flare.distToCenter = "5.2 km (E)";
		flare.magCenter = -7.9f;
		return flare;
	}

	@Test
	public void addingAnAlertFromThePassesListSchedulesItsAlarm() {
		final Instant start = Host.inMinutes(60);
		Host.serve(Host.pass(25544, "ISS", -3.4f, start));
		final ListActivity activity = ListActivityTest.open(Event.Type.PASS);
		// Picks add_alert from the context menu of the list's first row; the alert must then be
		// both in ListSavedActivity's list and in the database.
		Host.chooseContextItem(ListActivityTest.listOf(activity, Event.Type.PASS), 0, R.string.add_alert);
		assertEquals("ISS", ListSavedActivity.<EventPass>getList(Common.SaveType.ALERT, Event.Type.PASS).get(0).name);
		assertEquals("ISS", Database.getInstance().getPasses(Common.SaveType.ALERT).get(0).name);
		final List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
		assertEquals(1, scheduled.size());
		// With the default lead of 10 minutes, the single alarm is due at the start minus 600 000
		// ms: a pass 60 minutes ahead gives an alarm in 50.
		assertEquals(start.toEpochMilli() - 10 * 60000, scheduled.get(0).getTriggerAtMs());
		assertEquals(activity.getString(R.string.alert_added_s1, "ISS"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firedAlarmPostsTheNotificationAndToast() {
		ListSavedActivity.addSave(Common.SaveType.ALERT, flare("Iridium 45", Host.inMinutes(30)));
		// Only constructed: building it schedules the next alert's alarm in the background, which
		// is why the wait comes before peeking at the alarm.
		new AlertBuilder(App.getAppContext());
		Host.waitForBackground();
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		Host.waitForBackground();
		// The text says 10 minutes, the alert lead, though the flare is 30 minutes ahead and the
		// alarm is fired at once.
		final String text = "Iridium 45 Iridium flare in 10 minutes, magnitude -6.5, SSW (203°) at 45°";
		assertEquals(text, ShadowToast.getTextOfLatestToast());
		final NotificationManager nm = App.getAppContext().getSystemService(NotificationManager.class);
		final Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(text, notification.tickerText.toString());
		// Tapping the notification opens ListSavedActivity on the alerts' flare tab, with both
		// choices passed as the string extras ALERT and FLARE.
		final Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ListSavedActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("ALERT", tap.getStringExtra("saveType"));
		assertEquals("FLARE", tap.getStringExtra("currentTab"));
	}

	@Test
	public void anEmptyMessageTemplateStillNotifies() {
		// An empty template is stored; the notification's title must then still be the flare's
		// name.
		App.getPrefs().edit().putString(App.getAppContext().getString(R.string.key_notify_msg), "").commit();
		ListSavedActivity.addSave(Common.SaveType.ALERT, flare("Iridium 45", Host.inMinutes(30)));
		new AlertBuilder(App.getAppContext());
		Host.waitForBackground();
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		Host.waitForBackground();
		final NotificationManager nm = App.getAppContext().getSystemService(NotificationManager.class);
		assertEquals("Iridium 45", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void alarmWhoseAlertMovedDownTheListShowsNoOtherAlert() {
		ListSavedActivity.addSave(Common.SaveType.ALERT, flare("Iridium 45", Host.inMinutes(60)));
		new AlertBuilder(App.getAppContext());
		Host.waitForBackground();
		final ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// An earlier alert takes its place in the list, and the alarm fires before the rebuild.
		ListSavedActivity.addSave(Common.SaveType.ALERT, flare("Iridium 16", Host.inMinutes(30)));
		// Iridium 16 is now ahead of the Iridium 45 this alarm was made for, and the alarm must
		// post nothing rather than another alert's notification.
		alarms().fireAlarm(alarm);
		Host.waitForBackground();
		final NotificationManager nm = App.getAppContext().getSystemService(NotificationManager.class);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void quietHoursAroundTheAlertTimeScheduleNothing() {
		final Instant start = Host.inMinutes(60);
		// Minute of the GMT day at which the alert is due, 10 minutes before the start: a start at
		// 13:05 gives 785 − 10 = 775.
		final int alertMinute = (int) (start.getEpochSecond() / 60 % 1440) - 10;
		// Quiet hours run from 10 minutes before to 10 minutes after the alert minute: 775 gives
		// (775 + 1430) % 1440 = 765 and 785. Adding 1430 rather than subtracting 10 keeps both
		// values non-negative. A start at 00:05 gives alertMinute −5 and quiet hours from 1425 to
		// 5, across midnight.
		App.getPrefs().edit().putInt(App.getAppContext().getString(R.string.key_quietStart), (alertMinute + 1430) % 1440)
				.putInt(App.getAppContext().getString(R.string.key_quietEnd), (alertMinute + 10) % 1440).commit();
		ListSavedActivity.addSave(Common.SaveType.ALERT, pass("ISS", start));
		new AlertBuilder(App.getAppContext());
		Host.waitForBackground();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void savedScreenListsRemovesAndClearsAlerts() {
		ListSavedActivity.addSave(Common.SaveType.ALERT, pass("ISS", Host.inMinutes(90)));
		ListSavedActivity.addSave(Common.SaveType.ALERT, pass("HST", Host.inMinutes(60)));
		ListSavedActivity.addSave(Common.SaveType.ALERT, flare("Iridium 45", Host.inMinutes(30)));
		// The process is started again after the saves, so the screen opened below has to find the
		// alerts from a fresh start.
		Host.startProcess();
		final ListSavedActivity activity = Robolectric.buildActivity(ListSavedActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ListSavedActivity.class)
						.putExtra("saveType", "ALERT").putExtra("currentTab", "FLARE")).setup().get();
		Host.waitForBackground();
		final ListView passes = (ListView) activity.findViewById(R.id.passes);
		assertEquals(View.GONE, passes.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.flares).getVisibility());
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(0));
		Host.waitForBackground();
		assertEquals(View.VISIBLE, passes.getVisibility());
		assertEquals(2, passes.getAdapter().getCount());
		// HST comes first though it was saved after ISS: it starts 60 minutes ahead, ISS 90.
		assertEquals("HST", ((Event) passes.getAdapter().getItem(0)).name);

		Host.chooseContextItem(passes, 0, R.string.remove_alert);
		assertEquals(1, passes.getAdapter().getCount());
		assertEquals("ISS", ((Event) passes.getAdapter().getItem(0)).name);
		assertEquals("ISS", Database.getInstance().getPasses(Common.SaveType.ALERT).get(0).name);
		assertEquals(1, Database.getInstance().getPasses(Common.SaveType.ALERT).size());
		// Two alarms stay, one for ISS and one for the flare.
		assertEquals(2, alarms().getScheduledAlarms().size());

		shadowOf(activity).clickMenuItem(R.id.menu_clearflare);
		Host.waitForBackground();
		assertEquals(0, ((ListView) activity.findViewById(R.id.flares)).getAdapter().getCount());
		assertTrue(Database.getInstance().getFlares(Common.SaveType.ALERT).isEmpty());
		assertFalse(ListSavedActivity.getList(Common.SaveType.ALERT, Event.Type.PASS).isEmpty());
	}
}
