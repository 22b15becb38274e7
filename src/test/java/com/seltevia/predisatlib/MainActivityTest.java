/*
 * Robolectric tests of the launcher screen. One types a location, presses the passes button, and
 * checks two things: the three values are stored as floats in the location preferences, and
 * ListActivity is started with the PASS type. The other leaves longitude empty and checks that no
 * screen opens and the invalid-location toast is shown.
 */
package com.seltevia.predisatlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.seltevia.predisatlib.data.Event;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Each test begins with a fresh Host process in the GMT zone, which the first test then finds
	 * in the action-bar subtitle.
	 */
	@Before
	public void setUp() {
		Host.startProcess();
		Host.chooseZone("GMT", 0);
	}

	private static void type(MainActivity activity, String lat, String lon, String alt) {
		((EditText) activity.findViewById(R.id.latitude)).setText(lat);
		((EditText) activity.findViewById(R.id.longitude)).setText(lon);
		((EditText) activity.findViewById(R.id.altitude)).setText(alt);
	}

	@Test
	public void startsWithClockAndStoresTypedLocationForTheLists() {
		final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertTrue(String.valueOf(activity.getSupportActionBar().getSubtitle()).contains("GMT"));
		type(activity, "48.85", "2.35", "35");
		activity.findViewById(R.id.btnPasses).performClick();
		final SharedPreferences location = App.getPrefs(activity.getString(R.string.valuePref));
		// A delta of 0 needs the typed text 48.85 to come back as exactly the float 48.85f.
		assertEquals(48.85f, location.getFloat(activity.getString(R.string.key_prefLat), 0), 0);
		assertEquals(2.35f, location.getFloat(activity.getString(R.string.key_prefLon), 0), 0);
		assertEquals(35f, location.getFloat(activity.getString(R.string.key_prefAlt), 0), 0);
		final Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ListActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(Event.Type.PASS, started.getSerializableExtra("type"));
	}

	@Test
	public void refusesAnEmptyLocationField() {
		final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		type(activity, "48.85", "", "35");
		activity.findViewById(R.id.btnFlares).performClick();
		// The click's background work is let finish before checking that nothing was started.
		Host.waitForBackground();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.invalid_location), ShadowToast.getTextOfLatestToast());
	}
}
