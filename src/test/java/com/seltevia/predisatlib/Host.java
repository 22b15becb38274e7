/*
 * Test support shared by the Robolectric tests. It runs a local prediction site, started once per
 * JVM, that reads its events from a temporary file. It also resets the app's static state between
 * tests, and it has a wait that drives the main looper and the app's own threads until all their
 * work is done. Tests call startProcess first, then serve events and open screens, and call
 * waitForBackground after every action that may start a download.
 */
package com.seltevia.predisatlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
import android.widget.ListView;

import com.firebase.jobdispatcher.GooglePlayDriver;
import com.seltevia.predisatlib.data.Database;
import com.seltevia.predisatlib.service.UpdateService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;

import site.PredictionSite;

/**
 * What Android and the device do for the app and Robolectric leaves to the caller: a clock at the
 * real time, a fresh process (the app's static state), UpdateService bound when an activity binds
 * it, and the prediction site (the stand-in in stubs/, unless -Dpredisat.site names another).
 */
final class Host {
	/**
	 * The file that the local site reads its event lines from; serve overwrites it.
	 */
	static final Path EVENTS;
	static PredictionSite SITE;
	private static int port;

	static {
		try {
			EVENTS = Files.createTempFile("events", ".txt");
			if (System.getProperty("predisat.site") == null) {
				// Port 0 lets the server take a free port. The port it got is kept, so restartSite
				// can open the same one and the address set in the system property stays valid.
				SITE = new PredictionSite(0, EVENTS);
				port = SITE.getPort();
				// Set in the static initializer, so every later reader of the property sees the
				// local address.
				System.setProperty("predisat.site", "http://127.0.0.1:" + port + "/");
			} else {
				// With another site named, SITE stays null, while the event file is still created.
				SITE = null;
			}
		} catch (Exception e) {
			// Any failure here stops Host from loading, so each test that uses it errors.
			throw new ExceptionInInitializerError(e);
		}
	}

	private Host() {}

	/** Starts the app's process anew over the data it has stored, with the clock at the real time. */
	static void startProcess() {
		// Earlier work must finish first, so no app thread touches the static fields while they
		// are reset.
		waitForBackground();
		// The served events are built from Instant.now(), so the device clock must match the real
		// time.
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		final Database database = ReflectionHelpers.getStaticField(Database.class, "database");
		// The database is closed before the field is cleared, so the next Database.getInstance
		// opens the stored file afresh.
		if (database != null) database.close();
		ReflectionHelpers.setStaticField(Database.class, "database", null);
		// These fields are reset by name through reflection, so a rename in the app shows up only
		// at run time, as a failure here.
		ReflectionHelpers.setStaticField(classOf("Common$Clock"), "clock", null);
		ReflectionHelpers.setStaticField(classOf("Common$CDTimer"), "timer", null);
		ReflectionHelpers.setStaticField(classOf("data.Downloader"), "viewState", null);
		Arrays.fill(ReflectionHelpers.<boolean[]>getStaticField(UpdateService.class, "isCached"), false);
		// The in-memory download lists are emptied in place as well.
		UpdateService.getList(com.seltevia.predisatlib.data.Event.Type.PASS).clear();
		UpdateService.getList(com.seltevia.predisatlib.data.Event.Type.FLARE).clear();
		// Makes ListSavedActivity read its saved lists from the database again on first use.
		ReflectionHelpers.setStaticField(ListSavedActivity.class, "isLoaded", false);
		ReflectionHelpers.setStaticField(PreferencesActivity.class, "runningInstance", null);
		GooglePlayDriver.SCHEDULED.clear();
		// A new LocalBroadcastManager is made on next use, so receivers registered by screens of
		// an earlier test get nothing.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// A new service is created for each process, and its binder is what every later
		// bindService to UpdateService receives.
		final UpdateService service = Robolectric.buildService(UpdateService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(App.getAppContext(), UpdateService.class),
				service.onBind(new Intent()));
	}

	/**
	 * Looks up a class by its name under the app's package, such as data.Downloader or the nested
	 * Common$Clock; a missing class fails the test at once.
	 */
	private static Class<?> classOf(String name) {
		try {
			return Class.forName("com.seltevia.predisatlib." + name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lets the main looper and the app's own threads run until none of those threads is left. The
	 * main looper runs one task at a time and only while none of them runs: LocalBroadcastManager
	 * shares one queue between the threads, and a broadcast that a download thread sends to itself
	 * could otherwise be delivered on the main thread at a moment that the test cannot choose.
	 */
	static void waitForBackground() {
		final ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Gives up after 20 seconds of real time, with the AssertionError below.
		final long end = System.nanoTime() + 20_000_000_000L;
		// Counts the passes in a row that found no app thread and an idle main looper.
		int quiet = 0;
		while (System.nanoTime() < end) {
			if (appThreadRunning()) {
				quiet = 0;
				try {
					// App threads are polled every 20 ms; the main looper waits until they are all
					// gone.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					// Keeps the interrupt flag and returns without waiting any longer.
					Thread.currentThread().interrupt();
					return;
				}
			} else if (!main.isIdle()) {
				quiet = 0;
				// Runs one task, then checks the threads again, since that task may have started a
				// new thread.
				main.runOneTask();
			} else if (quiet++ < 2) {
				// The first two idle passes (quiet 0 and 1) each move the clock 20 ms, so work
				// posted with a short delay can come due; the third idle pass returns.
				ShadowSystemClock.advanceBy(Duration.ofMillis(20));
			} else {
				return;
			}
		}
		throw new AssertionError("The app's threads did not finish");
	}

	private static boolean appThreadRunning() {
		for (var entry : Thread.getAllStackTraces().entrySet()) {
			// The caller's own thread is skipped, since it runs test code in this same package and
			// would always match.
			if (entry.getKey() == Thread.currentThread()) continue;
			// A thread that the app has only just started shows no frames yet, under its default name.
			if (entry.getValue().length == 0 && entry.getKey().getName().startsWith("Thread-")) return true;
			// Any frame in the app's package marks a live app thread; the site server's classes
			// live in package site and do not match.
			for (StackTraceElement frame : entry.getValue())
				if (frame.getClassName().startsWith("com.seltevia.predisatlib.")) return true;
		}
		return false;
	}

	/** Chooses the time zone and the daylight saving hours in the settings, as a user would. */
	static void chooseZone(String tz, int dstHours) {
		// commit writes before returning, so the values are stored before any screen reads them.
		App.getPrefs().edit().putString(App.getAppContext().getString(R.string.key_prefTz), tz)
				.putString(App.getAppContext().getString(R.string.key_manual_dst), Integer.toString(dstHours)).commit();
	}

	/** Starts the site stand-in again on its port after a test stopped it. */
	static void restartSite() {
		try {
			SITE = new PredictionSite(port, EVENTS);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Has the site stand-in serve these event lines (see stubs/site/PredictionSite.java). */
	static void serve(String... lines) {
		try {
			// Replaces the whole file, one line per argument.
			Files.write(EVENTS, List.of(lines));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A pass line for the site's event file, starting at the given instant and lasting six minutes. */
	static String pass(int satId, String name, float magnitude, Instant start) {
		// Fields are joined by |, with instants in ISO form. The peak comes three minutes after
		// the start and the end six minutes after it, so a start of 12:00:00Z gives 12:03:00Z and
		// 12:06:00Z.
		return "pass|" + satId + "|" + name + "|" + magnitude + "|" + start + "|10|WSW|" + start.plusSeconds(180)
				+ "|45|SSW|" + start.plusSeconds(360) + "|12|E";
	}

	/** The start of the next minute plus the given minutes. */
	static Instant inMinutes(long minutes) {
		// Integer division drops the seconds. With now at second 1000, 1000 / 60 = 16, and adding
		// 1 and then 5 minutes gives 22 * 60 = 1320. The result is always a whole minute, between
		// minutes and minutes + 1 ahead.
		return Instant.ofEpochSecond((Instant.now().getEpochSecond() / 60 + 1 + minutes) * 60);
	}

	/** Opens the menu that a long press on the list row shows and chooses the item with that title. */
	static void chooseContextItem(ListView list, int position, int titleId) {
		// Child views are counted from the first visible row, so the adapter position is shifted
		// by it.
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		// The context menu shows as an alert dialog, whose list items are cast to MenuItem.
		final AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		final String title = list.getContext().getString(titleId);
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			// The titles are compared as strings because getTitle gives a CharSequence.
			if (title.equals(String.valueOf(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle()))) {
				shadowOf(menu).clickOnItem(i);
				// Waits for any download or broadcast that the item started before the test goes
				// on.
				waitForBackground();
				return;
			}
		}
		throw new AssertionError("No context menu item " + title);
	}
}
