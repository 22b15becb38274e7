/*
 * Keeps the running Application in a static field from onCreate on, so static helpers anywhere can
 * reach a Context and the preference files without one being passed in. The defaults of the
 * settings are written at start.
 */
package com.seltevia.predisatlib;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The application: keeps its context for the static helpers and sets the default settings from
 * R.xml.preferences at start.
 */
public class App extends Application {
	private static App app;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, because until onCreate runs the static getters return or use null.
		app = this;
		// With false, defaults are written only the first time, so values the user has changed are
		// kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
	}

	public static Context getAppContext() {
		return app;
	}

	/** @return The default preferences, where the settings screen writes. */
	public static SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/** @return The private preferences file of the given name. */
	public static SharedPreferences getPrefs(String name) {
		return app.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** @return The private preferences file for the alarm count and last refresh times. */
	public static SharedPreferences getPrefsExtra() {
		return getPrefs("extraPref");
	}
}
