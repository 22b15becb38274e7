/*
 * Robolectric tests of the pass and flare list screen, run against the local site. Each test
 * resets the process and sets GMT with no daylight saving and a fixed observer location. It then
 * serves event lines, opens ListActivity and checks the rows shown, the cache in the Database, the
 * countdown and the error toasts. open, listOf and shown are static helpers visible in the
 * package.
 */
package com.seltevia.predisatlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.seltevia.predisatlib.data.Database;
import com.seltevia.predisatlib.data.Event;
import com.seltevia.predisatlib.data.EventPass;
import com.seltevia.predisatlib.service.UpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {
	@Before
	public void setUp() {
		// Runs before every test, so each one starts from the stored data with fresh static state
		// and the clock at the real time.
		Host.startProcess();
		Host.chooseZone("GMT", 0);
		// commit stores the location before any screen reads it; the detail address checked later
		// carries these values as lat=48.85&lng=2.35&alt=35.0.
		App.getPrefs(App.getAppContext().getString(R.string.valuePref)).edit()
				.putFloat(App.getAppContext().getString(R.string.key_prefLat), 48.85f)
				.putFloat(App.getAppContext().getString(R.string.key_prefLon), 2.35f)
				.putFloat(App.getAppContext().getString(R.string.key_prefAlt), 35f).commit();
	}

	static ListActivity open(Event.Type type) {
		// setup runs create, start and resume, and the type extra is the enum itself, as
		// MainActivity sends it.
		final ListActivity activity = Robolectric.buildActivity(ListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ListActivity.class).putExtra("type", type)).setup().get();
		// The download starts while the screen opens, and waiting lets it finish and fill the
		// list.
		Host.waitForBackground();
		return activity;
	}

	static ListView listOf(ListActivity activity, Event.Type type) {
		return (ListView) activity.findViewById(type == Event.Type.PASS ? R.id.passes : R.id.flares);
	}

	static List<Event> shown(ListActivity activity, Event.Type type) {
		final ListView list = listOf(activity, type);
		final List<Event> events = new ArrayList<>();
		// The adapter may still be null before any list arrives, which gives an empty result.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			events.add((Event) list.getAdapter().getItem(i));
		return events;
	}

	private static List<String> names(List<? extends Event> events) {
		final List<String> names = new ArrayList<>();
		for (Event e : events) names.add(e.name);
		return names;
	}

	@Test
	public void passesListShowsVisiblePassesSortedCachedAndCountsDown() {
		// With the magnitude limit at 2, ENVISAT at 2.5 is left out, while HST at 1.5 and ISS at
		// -3.4 stay.
		App.getPrefs().edit().putString(App.getAppContext().getString(R.string.key_prefMag), "2").commit();
		// A minute past the two hours that the countdown shows, so opening the list cannot take it under.
		final Instant iss = Host.inMinutes(121);
		final Instant hst = Host.inMinutes(60);
		Host.serve(Host.pass(25544, "ISS", -3.4f, iss), Host.pass(20580, "HST", 1.5f, hst),
				Host.pass(27386, "ENVISAT", 2.5f, Host.inMinutes(90)));
		ListActivity activity = open(Event.Type.PASS);
		// Rows come in time order, HST at 60 minutes before ISS at 121, not in the order served.
		assertEquals(List.of("HST", "ISS"), names(shown(activity, Event.Type.PASS)));
		final EventPass first = (EventPass) shown(activity, Event.Type.PASS).get(0);
		// The start instant survives the round trip through the site's text and the GMT zone.
		assertEquals(hst.toEpochMilli(), first.calStart.getTimeInMillis());
		assertEquals(List.of("HST", "ISS"), names(Database.getInstance().getPasses(Common.SaveType.CACHE)));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.countView).getVisibility());
		// The countdown follows the nearest pass when the list opens.
		assertEquals("HST", ((TextView) activity.findViewById(R.id.countName)).getText().toString());

		final ListView list = listOf(activity, Event.Type.PASS);
		// Clicking the second row moves the countdown to ISS, which starts at least 121 minutes
		// ahead, so the text begins with 0d 02:.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Host.waitForBackground();
		assertEquals("ISS", ((TextView) activity.findViewById(R.id.countName)).getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.countTime)).getText().toString().startsWith("Start: 0d 02:"));

		// A restart shows the cached list without downloading while the cache has not expired.
		Host.serve(Host.pass(25544, "ISS", -3.4f, Host.inMinutes(30)));
		// The site now serves a different list, so seeing the old rows shows that nothing was
		// downloaded.
		activity.finish();
		// startProcess keeps the stored data, so the cache in the database is what fills the list
		// again.
		Host.startProcess();
		activity = open(Event.Type.PASS);
		assertEquals(List.of("HST", "ISS"), names(shown(activity, Event.Type.PASS)));
	}

	@Test
	public void timesComeBackFromTheZoneTheSiteShowsThem() {
		// The 24-hour format makes the start time read as 00:01:00 or 13:30:00.
		Settings.System.putString(App.getAppContext().getContentResolver(), Settings.System.TIME_12_24, "24");
		// Just after the next local midnight, the pass falls on the next local date.
		assertListedAt("CET", ZoneId.of("Europe/Paris"), LocalTime.of(0, 1));
		// West of Greenwich, an afternoon pass stays on its own date.
		UpdateService.clearCache();
		// The cache was cleared before the restart, so the second zone is downloaded instead of
		// read from the first run's cache.
		Host.startProcess();
		assertListedAt("EST", ZoneId.of("-05:00"), LocalTime.of(13, 30));
	}

	/** Lists a pass served at that local time tomorrow and checks the time and date shown. */
	private static void assertListedAt(String tz, ZoneId zone, LocalTime time) {
		// Tomorrow's date in that zone at the given local time, turned into an instant, such as
		// 00:01 in Europe/Paris.
		final Instant start = Instant.now().atZone(zone).toLocalDate().plusDays(1).atTime(time).atZone(zone).toInstant();
		// The settings get the zone name plus a daylight saving hour taken from that zone's real
		// rules for that instant.
		Host.chooseZone(tz, zone.getRules().isDaylightSavings(start) ? 1 : 0);
		Host.serve(Host.pass(25544, "ISS", -3.4f, start));
		final EventPass pass = (EventPass) shown(open(Event.Type.PASS), Event.Type.PASS).get(0);
		assertEquals(start.toEpochMilli(), pass.calStart.getTimeInMillis());
		// LocalTime 00:01 prints as 00:01, so appending :00 gives the seconds that getTimeStart
		// shows.
		assertEquals(time + ":00", pass.getTimeStart());
		assertEquals(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH).format(start.atZone(zone)), pass.getDate());
	}

	@Test
	public void flaresListShowsTheFlaresOfTheNightOnly() {
		// Of the three flares, Iridium 33 at 70 minutes, the one whose last field is positive
		// (15), is left out; the others are listed by time, 50 minutes before 100.
		Host.serve("flare|" + Host.inMinutes(100) + "|-6.5|45|SSW (203°)|Iridium 45|5.2 km (E)|-7.9|-12",
				"flare|" + Host.inMinutes(50) + "|-2.1|30|E (90°)|Iridium 16|9.8 km (W)|-4.0|-20",
				"flare|" + Host.inMinutes(70) + "|-3.0|30|E (90°)|Iridium 33|1.0 km (W)|-5.0|15");
		final ListActivity activity = open(Event.Type.FLARE);
		assertEquals(List.of("Iridium 16", "Iridium 45"), names(shown(activity, Event.Type.FLARE)));
		// Only the flares that were kept reach the cache.
		assertEquals(List.of("Iridium 16", "Iridium 45"), names(Database.getInstance().getFlares(Common.SaveType.CACHE)));
	}

	@Test
	public void failedDownloadsKeepTheCachedListOrCloseTheScreen() {
		// A quota reply with no cache closes the screen after two toasts, the quota one first and
		// the no-cache one last.
		Host.serve("quota");
		ListActivity activity = open(Event.Type.PASS);
		assertTrue(activity.isFinishing());
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_quota_passes)));
		assertEquals(activity.getString(R.string.err_dload_nocache), ShadowToast.getTextOfLatestToast());

		Host.serve(Host.pass(25544, "ISS", -3.4f, Host.inMinutes(60)));
		activity = open(Event.Type.PASS);
		// The site is also stopped, so the refresh cannot connect; restartSite in finally brings
		// it back on the same port for later tests.
		Host.serve("no marker strings here");
		Host.SITE.stop();
		try {
			shadowOf(activity).clickMenuItem(R.id.menu_refresh);
			Host.waitForBackground();
		} finally {
			Host.restartSite();
		}
		// With a cached list, a failed refresh keeps the screen and its rows.
		assertFalse(activity.isFinishing());
		assertEquals(List.of("ISS"), names(shown(activity, Event.Type.PASS)));
		assertEquals(activity.getString(R.string.err_dload_hascache), ShadowToast.getTextOfLatestToast());

		final ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(ConnectivityManager.class);
		// With no active network, the refresh fails with its own toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		Host.waitForBackground();
		assertEquals(List.of("ISS"), names(shown(activity, Event.Type.PASS)));
		assertEquals(activity.getString(R.string.err_conn_hascache), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contextMenuOpensDetailsAndAddsTheTenDaySatellite() {
		// A second HST pass four days ahead is served, which the first list leaves out; it appears
		// only after HST is chosen as the ten-day satellite.
		final Instant later = Host.inMinutes(4 * 24 * 60);
		Host.serve(Host.pass(25544, "ISS", -3.4f, Host.inMinutes(60)), Host.pass(20580, "HST", 1.5f, Host.inMinutes(90)),
				Host.pass(20580, "HST", 1.5f, later));
		final ListActivity activity = open(Event.Type.PASS);
		final ListView list = listOf(activity, Event.Type.PASS);
		assertEquals(List.of("ISS", "HST"), names(shown(activity, Event.Type.PASS)));

		Host.chooseContextItem(list, 0, R.string.event_details);
		final Intent browser = shadowOf(activity).getNextStartedActivity();
		final BrowserActivity page = Robolectric.buildActivity(BrowserActivity.class, browser).setup().get();
		// The WebView is the only view set as content, so it is the first child of the content
		// frame.
		final String url = shadowOf((WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
		// The address joins the site property, the page name, the stored location and zone, and
		// satellite id 25544 of row 0.
		assertTrue(url, url.startsWith(System.getProperty("predisat.site") + "passdetails.aspx?lat=48.85&lng=2.35&alt=35.0&tz=GMT&satid=25544&mjd="));

		Host.chooseContextItem(list, 1, R.string.replace_10day);
		// Choosing the item stores the satellite id of row 1 as text.
		assertEquals("20580", App.getPrefs().getString(activity.getString(R.string.key_passTenDays), ""));
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		Host.waitForBackground();
		final List<Event> passes = shown(activity, Event.Type.PASS);
		assertEquals(List.of("ISS", "HST", "HST"), names(passes));
		// The third row is the HST pass four days ahead, matched by its start instant.
		assertEquals(later.toEpochMilli(), passes.get(2).getCalendarStart().getTimeInMillis());
	}
}
