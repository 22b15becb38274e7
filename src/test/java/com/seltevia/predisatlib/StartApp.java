/*
 * Takes the launcher class from the package manager's launch intent and builds and shows it. It
 * then optionally fills the three location fields and clicks the first view matching the press
 * text; if that click starts an activity, its intent becomes the next screen shown. show() lets
 * background work and the clock settle, prints the title, subtitle and visible texts, and saves a
 * PNG; print() walks the view tree.
 */
package com.seltevia.predisatlib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as the host would: the launcher activity that the manifest declares, run until
 * it settles, its texts printed and a screenshot saved in target/screenshots/. Run only by
 * mvn test -Dtest=StartApp (see README). Optional: -Dlocation=LAT,LON,ALT types the location and
 * -Dpress=TEXT presses the launcher button with that text, then shows the screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host.startProcess();
		final var app = RuntimeEnvironment.getApplication();
		final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class is loaded by reflection from the intent's class name, so the manifest alone
		// decides which activity starts.
		@SuppressWarnings("unchecked")
		final Class<? extends Activity> launcher =
				(Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		show(activity, "start");
		final String location = System.getProperty("location");
		if (location != null) {
			// -Dlocation=48.85,2.35,35 fills latitude, longitude and altitude in that order, each
			// trimmed; it needs three values, and any beyond three are ignored.
			final String[] values = location.split(",");
			final int[] ids = { R.id.latitude, R.id.longitude, R.id.altitude };
			for (int i = 0; i < ids.length; i++)
				((EditText) activity.findViewById(ids[i])).setText(values[i].trim());
		}
		final String press = System.getProperty("press");
		if (press != null) {
			final var found = new java.util.ArrayList<View>();
			// Matches, ignoring case, views whose text contains the press text; the first one
			// found in the tree is clicked, so at least one must match.
			activity.getWindow().getDecorView().findViewsWithText(found, press, View.FIND_VIEWS_WITH_TEXT);
			found.get(0).performClick();
			Host.waitForBackground();
			final Intent next = shadowOf(activity).getNextStartedActivity();
			// There is no intent when the click opens nothing, as with an invalid location, which
			// only shows a toast; then no second screen is shown.
			if (next != null) {
				@SuppressWarnings("unchecked")
				final Class<? extends Activity> screen =
						(Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
				activity = Robolectric.buildActivity(screen, next).setup().get();
				show(activity, "pressed");
			}
		}
	}

	private static void show(Activity activity, String name) throws Exception {
		Host.waitForBackground();
		// A second for the action-bar clock to tick.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		// Only AppCompat screens with an action bar print its subtitle, where the launcher shows
		// its clock.
		if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null)
			System.out.println("action bar: " + ((AppCompatActivity) activity).getSupportActionBar().getSubtitle());
		final View root = activity.getWindow().getDecorView();
		print(root);
		// The screenshot takes the decor view's laid-out size; the class's native graphics mode
		// makes draw() paint real pixels.
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		final File file = new File("target/screenshots/" + name + ".png");
		// The folder is relative to the working directory and is made if missing.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("latest toast: " + ShadowToast.getTextOfLatestToast());
	}

	private static void print(View view) {
		// Hidden and gone views are skipped along with everything under them.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			final TextView text = (TextView) view;
			// An empty field prints its hint instead; EditTexts are labelled field, other
			// TextViews text.
			final CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
			if (shown != null && shown.length() > 0)
				System.out.println((view instanceof EditText ? "field: " : "text: ") + shown);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
