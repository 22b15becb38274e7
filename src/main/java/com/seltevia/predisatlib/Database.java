/*
 * Stores satellite pass and flare events in a local SQLite database with six tables: one pass
 * table and one flare table for each of three save categories (alert, sight, cache). Callers reach
 * one shared instance through getInstance, and getTable maps a Common.SaveType and Event.Type pair
 * to a table name. The set methods replace a table's whole contents with a list. The get methods
 * rebuild event objects row by row, recovering satellite id, observer location and event time by
 * parsing the stored URIs. Every read and write opens its own handle and closes it before
 * returning.
 */
package com.seltevia.predisatlib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Database extends SQLiteOpenHelper {
	private static final String TBL_CACHE_PASS = "cache_pass";
	private static final String TBL_CACHE_FLARE = "cache_flare";
	private static final String TBL_ALERT_PASS = "alert_pass";
	private static final String TBL_ALERT_FLARE = "alert_flare";
	private static final String TBL_SIGHT_PASS = "sight_pass";
	private static final String TBL_SIGHT_FLARE = "sight_flare";
	private static final String URL_SAT = "sat_url";
	private static final String URL_EVENT = "event_url";
	private static final String NAME = "name";
	private static final String MAG = "magnitude";
	private static final String CAL = "calendar";
	private static final String ALT = "altitude";
	private static final String ALERT = "alert";
	private static final String CACHE = "cache";
	private static final String SIGHT = "sight";
	private static final String PASS = "pass";
	private static final String FLARE = "flare";
	private static final String DIR = "direction";
	private static final String DTC = "dist_to_center";
	private static final String MAC = "mag_at_center";
	private static final String START_CAL = "start_cal";
	private static final String START_ALT = "start_alt";
	private static final String START_AZ = "start_az";
	private static final String MAX_CAL = "max_cal";
	private static final String MAX_ALT = "max_alt";
	private static final String MAX_AZ = "max_az";
	private static final String END_CAL = "end_cal";
	private static final String END_ALT = "end_alt";
	private static final String END_AZ = "end_az";
	/**
	 * Every table has these columns: the satellite page URI, the satellite name, and a magnitude
	 * kept as text that is parsed back to a float on read.
	 */
	private static final String columnsGeneral = URL_SAT + " text not null, " +
												NAME + " text not null, " +
												MAG + " text not null";
	/**
	 * Pass columns hold the event URI, then a time in epoch milliseconds plus altitude and azimuth
	 * text for each of start, maximum and end.
	 */
	private static final String columnsPass = URL_EVENT + " text not null, " +
											START_CAL + " integer, " +
											START_ALT + " text not null, " +
											START_AZ + " text not null, " +
											MAX_CAL + " integer, " +
											MAX_ALT + " text not null, " +
											MAX_AZ + " text not null, " +
											END_CAL + " integer, " +
											END_ALT + " text not null, " +
											END_AZ + " text not null";
	/**
	 * Flare columns hold one time, altitude, direction, distance and magnitude at center. Unlike
	 * the pass layout, the event URI here may be null.
	 */
	private static final String columnsFlare = URL_EVENT + " text, " +
											CAL + " integer, " +
											ALT + " text not null, " +
											DIR + " text not null, " +
											DTC + " text not null, " +
											MAC + " text not null";
	/**
	 * Each save category gets a pass table built from columnsGeneral plus columnsPass and a flare
	 * table built from columnsGeneral plus columnsFlare. Tables of the same event type therefore
	 * share one layout, so the same read and write code can target any of them by name. "if not
	 * exists" makes the statement do nothing when the table is already there.
	 */
	private static final String CREATE_TBL_CACHE_PASS = "create table if not exists " + TBL_CACHE_PASS + "(_id integer primary key autoincrement, " + columnsGeneral + ", " + columnsPass + ");";
	private static final String CREATE_TBL_CACHE_FLARE = "create table if not exists " + TBL_CACHE_FLARE + "(_id integer primary key autoincrement, " + columnsGeneral + ", " + columnsFlare + ");";
	private static final String CREATE_TBL_ALERT_PASS = "create table if not exists " + TBL_ALERT_PASS + "(_id integer primary key autoincrement, " + columnsGeneral + ", " + columnsPass + ");";
	private static final String CREATE_TBL_ALERT_FLARE = "create table if not exists " + TBL_ALERT_FLARE + "(_id integer primary key autoincrement, " + columnsGeneral + ", " + columnsFlare + ");";
	private static final String CREATE_TBL_SIGHT_PASS = "create table if not exists " + TBL_SIGHT_PASS + "(_id integer primary key autoincrement, " + columnsGeneral + ", " + columnsPass + ");";
	private static final String CREATE_TBL_SIGHT_FLARE = "create table if not exists " + TBL_SIGHT_FLARE + "(_id integer primary key autoincrement, " + columnsGeneral + ", " + columnsFlare + ");";
	static final String DATABASE_NAME = "events.db";
	/**
	 * Lazily created shared instance. The synchronized methods below lock this object and work
	 * through it.
	 */
	private static Database database;
	private static final int DATABASE_VERSION = 1;

	/**
	 * Opens events.db at version 1. The constructor is private, so the helper is only built by
	 * getInstance.
	 */
	private Database(Context c) {
		super(c, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Builds the helper on the first call, using the application context from Common, and returns
	 * the same object on later calls.
	 */
	public static Database getInstance() {
		if (database == null)
			database = new Database(Common.getAppContext());
		return database;
	}

	/**
	 * Runs when the database file is first created and builds all six tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TBL_CACHE_PASS);
		db.execSQL(CREATE_TBL_CACHE_FLARE);
		db.execSQL(CREATE_TBL_ALERT_PASS);
		db.execSQL(CREATE_TBL_ALERT_FLARE);
		db.execSQL(CREATE_TBL_SIGHT_PASS);
		db.execSQL(CREATE_TBL_SIGHT_FLARE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {}

	/**
	 * Closes the shared helper if one has been created.
	 */
	synchronized void closeDb() {
		if (database != null)
			database.close();
	}

	/**
	 * Deletes every row of the named table, then closes the handle it opened.
	 */
	synchronized void clearEvents(final String table) {
		SQLiteDatabase db = database.getWritableDatabase();
		db.delete(table, null, null);
		db.close();
	}

	/**
	 * Retrieves the name of the appropriate database table for the given
	 * {@link Common.SaveType} and {@link Event.Type}.
	 * @param typeSave The {@link Common.SaveType} of the table.
	 * @param typeEvent The {@link Event.Type} of the table.
	 * @return The name of the database table, or null if not found.
	 */
	String getTable(Common.SaveType typeSave, Event.Type typeEvent) {
		// ALERT selects its table directly by event type. SIGHT and CACHE share one inner switch,
		// and the ternary chooses between their two tables.
		switch (typeSave) {
		case ALERT:
			switch (typeEvent) {
			case PASS:
				return TBL_ALERT_PASS;
			case FLARE:
				return TBL_ALERT_FLARE;
			}
			break;
		case SIGHT:
		case CACHE: // Fall through
			switch (typeEvent) {
			case PASS:
				return (typeSave == Common.SaveType.SIGHT) ? TBL_SIGHT_PASS : TBL_CACHE_PASS;
			case FLARE:
				return (typeSave == Common.SaveType.SIGHT) ? TBL_SIGHT_FLARE : TBL_CACHE_FLARE;
			}
			break;
		}
		return null;
	}

	public synchronized List<EventPass> getPasses(Common.SaveType saveType) {
		SQLiteDatabase db = database.getReadableDatabase();
		// Reads every column of every row, with no filter and no ordering.
		Cursor c = db.query(getTable(saveType, Event.Type.PASS), null, null, null, null, null, null);
		List<EventPass> events = new ArrayList<EventPass>();
		while (c.moveToNext()) {
			EventPass event = new EventPass();
			// setUsscId parses the satid query value as an integer. If the satellite URI lacks
			// that value, Integer.parseInt receives null and throws NumberFormatException, so the
			// id is taken from the event URI instead.
			try {
				event.setUsscId(c.getString(c.getColumnIndex(URL_SAT)));
			} catch (NumberFormatException e) {
				Debug.w(Log.getStackTraceString(e));
				event.setUsscId(c.getString(c.getColumnIndex(URL_EVENT)));
			}
			// A missing lat, lng or alt value makes Float.parseFloat receive null and throw
			// NullPointerException. The satellite URI is then used as the source of location and
			// time.
			try {
				event.setTimeLocation(c.getString(c.getColumnIndex(URL_EVENT)));
			} catch (NullPointerException e) {
				Debug.w(Log.getStackTraceString(e));
				event.setTimeLocation(c.getString(c.getColumnIndex(URL_SAT)));
			}
			event.name = c.getString(c.getColumnIndex(NAME));
			event.magnitude = Float.parseFloat(c.getString(c.getColumnIndex(MAG)));
			// Times come back from epoch milliseconds into fresh GMT calendars.
			event.calStart = Calendar.getInstance(Common.TZ_GMT);
			event.calStart.setTimeInMillis(c.getLong(c.getColumnIndex(START_CAL)));
			// Before parsing, altitude text is stripped to digits and minus signs, so a value such
			// as "45°" parses as 45.
			event.sAlt = Integer.parseInt(c.getString(c.getColumnIndex(START_ALT)).replaceAll("[^-0-9]", ""));
			event.sAz = c.getString(c.getColumnIndex(START_AZ));
			event.calMax = Calendar.getInstance(Common.TZ_GMT);
			event.calMax.setTimeInMillis(c.getLong(c.getColumnIndex(MAX_CAL)));
			event.mAlt = Integer.parseInt(c.getString(c.getColumnIndex(MAX_ALT)).replaceAll("[^-0-9]", ""));
			event.mAz = c.getString(c.getColumnIndex(MAX_AZ));
			event.calEnd = Calendar.getInstance(Common.TZ_GMT);
			event.calEnd.setTimeInMillis(c.getLong(c.getColumnIndex(END_CAL)));
			event.eAlt = Integer.parseInt(c.getString(c.getColumnIndex(END_ALT)).replaceAll("[^-0-9]", ""));
			event.eAz = c.getString(c.getColumnIndex(END_AZ));
			events.add(event);
		}
		c.close();
		db.close();
		// Only sight lists are passed to Common.sortList. Cache and alert lists keep the order the
		// query returned.
		if (saveType == Common.SaveType.SIGHT)
			Common.sortList(events, true);
		return events;
	}

	/**
	 * All existing rows are deleted first, then one row is inserted per event, so an empty list
	 * leaves the table empty.
	 */
	public synchronized void setPasses(Common.SaveType saveType, List<EventPass> events) {
		SQLiteDatabase db = database.getWritableDatabase();
		String table = getTable(saveType, Event.Type.PASS);
		db.delete(table, null, null);
		// Holds the list's monitor while iterating, so other code that synchronizes on the same
		// list cannot change it during the write.
		synchronized (events) {
			for (EventPass event : events) {
				ContentValues values = new ContentValues();
				// Both URIs are stored so that a later read can recover the satellite id, location
				// and time by parsing them.
				values.put(URL_SAT, event.getSatUri());
				values.put(URL_EVENT, event.getUri());
				values.put(NAME, event.name);
				values.put(MAG, Float.toString(event.magnitude));
				// Calendars are saved as epoch milliseconds, and numbers are saved in text form to
				// fit the text columns.
				values.put(START_CAL, event.calStart.getTimeInMillis());
				values.put(START_ALT, Integer.toString(event.sAlt));
				values.put(START_AZ, event.sAz);
				values.put(MAX_CAL, event.calMax.getTimeInMillis());
				values.put(MAX_ALT, Integer.toString(event.mAlt));
				values.put(MAX_AZ, event.mAz);
				values.put(END_CAL, event.calEnd.getTimeInMillis());
				values.put(END_ALT, Integer.toString(event.eAlt));
				values.put(END_AZ, event.eAz);
				db.insert(table, null, values);
			}
		}
		db.close();
	}

	public synchronized List<EventFlare> getFlares(Common.SaveType saveType) {
		SQLiteDatabase db = database.getReadableDatabase();
		// Rebuilds rows into objects the same way getPasses does, using the flare's single time
		// and its own columns.
		Cursor c = db.query(getTable(saveType, Event.Type.FLARE), null, null, null, null, null, null);
		List<EventFlare> events = new ArrayList<EventFlare>();
		while (c.moveToNext()) {
			EventFlare event = new EventFlare();
			// Uses the same URI fallbacks as getPasses: a missing satid falls back to the event
			// URI, and a missing location field falls back to the satellite URI.
			try {
				event.setUsscId(c.getString(c.getColumnIndex(URL_SAT)));
			} catch (NumberFormatException e) {
				Debug.w(Log.getStackTraceString(e));
				event.setUsscId(c.getString(c.getColumnIndex(URL_EVENT)));
			}
			try {
				event.setTimeLocation(c.getString(c.getColumnIndex(URL_EVENT)));
			} catch (NullPointerException e) {
				Debug.w(Log.getStackTraceString(e));
				event.setTimeLocation(c.getString(c.getColumnIndex(URL_SAT)));
			}
			event.name = c.getString(c.getColumnIndex(NAME));
			event.magnitude = Float.parseFloat(c.getString(c.getColumnIndex(MAG)));
			event.cal = Calendar.getInstance(Common.TZ_GMT);
			event.cal.setTimeInMillis(c.getLong(c.getColumnIndex(CAL)));
			event.alt = Integer.parseInt(c.getString(c.getColumnIndex(ALT)).replaceAll("[^-0-9]", ""));
			event.dir = c.getString(c.getColumnIndex(DIR));
			event.distToCenter = c.getString(c.getColumnIndex(DTC));
			// An unparseable magnitude at center becomes Float.NaN instead of stopping the read.
			// Float.toString of NaN gives "NaN", which Float.parseFloat accepts, so that value
			// survives a save and reload.
			try {
				event.magCenter = Float.parseFloat(c.getString(c.getColumnIndex(MAC)));
			} catch (NumberFormatException e) {
				event.magCenter = Float.NaN;
				Debug.d(Log.getStackTraceString(e));
			}
			events.add(event);
		}
		c.close();
		db.close();
		if (saveType == Common.SaveType.SIGHT)
			Common.sortList(events, true);
		return events;
	}

	/**
	 * Clears the flare table for the save type, then inserts one row per event while holding the
	 * list's monitor.
	 */
	public synchronized void setFlares(Common.SaveType saveType, List<EventFlare> events) {
		SQLiteDatabase db = database.getWritableDatabase();
		String table = getTable(saveType, Event.Type.FLARE);
		db.delete(table, null, null);
		synchronized (events) {
			for (EventFlare event : events) {
				ContentValues values = new ContentValues();
				values.put(URL_SAT, event.getSatUri());
				values.put(URL_EVENT, event.getUri());
				values.put(NAME, event.name);
				values.put(MAG, Float.toString(event.magnitude));
				values.put(CAL, event.cal.getTimeInMillis());
				values.put(ALT, Integer.toString(event.alt));
				values.put(DIR, event.dir);
				values.put(DTC, event.distToCenter);
				values.put(MAC, Float.toString(event.magCenter));
				db.insert(table, null, values);
			}
		}
		db.close();
	}
}
