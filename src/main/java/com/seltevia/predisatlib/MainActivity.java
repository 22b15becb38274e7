/*
 * The starting screen, with the observer's latitude, longitude and altitude fields and five
 * buttons. The location is read from the valuePref file at start. It is written back as floats
 * only when a pass or flare list is opened and all three fields parse. The settings and list
 * screens are started for a result, so a night mode change made there can restart this screen.
 */
package com.seltevia.predisatlib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.seltevia.predisatlib.data.Event;

/**
 * The launcher: keeps the observer location in the valuePref file and opens the other screens.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
	private EditText lat, lon, alt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Common.init(this);
		setContentView(R.layout.main);
		lat = findViewById(R.id.latitude);
		lon = findViewById(R.id.longitude);
		alt = findViewById(R.id.altitude);
		final SharedPreferences prefs = App.getPrefs(getString(R.string.valuePref));
		// Only the latitude key is checked; saveLocation always writes the three keys together,
		// and 0 is the fallback for the other two.
		if (prefs.contains(getString(R.string.key_prefLat))) {
			lat.setText(Float.toString(prefs.getFloat(getString(R.string.key_prefLat), 0)));
			lon.setText(Float.toString(prefs.getFloat(getString(R.string.key_prefLon), 0)));
			alt.setText(Float.toString(prefs.getFloat(getString(R.string.key_prefAlt), 0)));
		}
		for (int id : new int[] { R.id.btnPasses, R.id.btnFlares, R.id.btnAlerts, R.id.btnSightings, R.id.btnSettings })
			findViewById(id).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		final int id = view.getId();
		if (id == R.id.btnSettings) {
			// Request code 1 is also used for the lists, and onActivityResult does not check it.
			startActivityForResult(new Intent(this, PreferencesActivity.class), 1);
		} else if (id == R.id.btnAlerts || id == R.id.btnSightings) {
			// The save type is sent as its enum name, which ListSavedActivity turns back into a
			// SaveType with valueOf.
			startActivity(new Intent(this, ListSavedActivity.class).putExtra("saveType",
					(id == R.id.btnAlerts ? Common.SaveType.ALERT : Common.SaveType.SIGHT).name()));
		} else if (saveLocation()) {
			// Only the pass and flare buttons reach this branch, and only when the location
			// parses. Here the type is sent as the enum itself, a Serializable extra, unlike
			// saveType above.
			startActivityForResult(new Intent(this, ListActivity.class).putExtra("type",
					id == R.id.btnPasses ? Event.Type.PASS : Event.Type.FLARE), 1);
		}
	}

	/** Stores the typed location for the downloads, or shows a toast if a field is not a number. */
	private boolean saveLocation() {
		try {
			// Float.parseFloat accepts any finite or infinite number and NaN, with no range check,
			// and fails only on text that is not a number. apply updates the preferences in memory
			// at once and writes them to disk later.
			App.getPrefs(getString(R.string.valuePref)).edit()
					.putFloat(getString(R.string.key_prefLat), Float.parseFloat(lat.getText().toString()))
					.putFloat(getString(R.string.key_prefLon), Float.parseFloat(lon.getText().toString()))
					.putFloat(getString(R.string.key_prefAlt), Float.parseFloat(alt.getText().toString()))
					.apply();
			return true;
		} catch (NumberFormatException e) {
			Common.toast(R.string.invalid_location, Toast.LENGTH_LONG);
			return false;
		}
	}

	/** A result with the night mode bit set restarts this screen, as ListActivity does. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((resultCode & PreferencesActivity.FLAG_NIGHT_MODE) == PreferencesActivity.FLAG_NIGHT_MODE) {
			// Finishing and starting the same intent rebuilds the screen, so the new night mode
			// setting takes effect.
			finish();
			startActivity(getIntent());
			overridePendingTransition(R.anim.fade_in_night, R.anim.delay_transition_night);
		}
	}
}
