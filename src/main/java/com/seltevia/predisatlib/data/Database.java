/*
 * Stores satellite pass and flare events in SQLite, in six tables: one for each pairing of save
 * type (cache, alert, sight) with event type (pass, flare). getTable maps a pairing to its table
 * name. Callers get one shared helper through getInstance. Each read or write method opens the
 * database, does its work and closes it again. The set methods replace a table's whole contents,
 * and the get methods rebuild event objects from the stored text and integer columns.
 */
package com.seltevia.predisatlib.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.seltevia.predisatlib.App;
import com.seltevia.predisatlib.Common;
import com.seltevia.predisatlib.Debug;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Database extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "events.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Table names join a save-type prefix and an event-type suffix, so CACHE and PASS give
	 * "cache_pass". Every table shares columnsGeneral, then adds either the pass or the flare
	 * column set.
	 */
	private static final String PASS = "pass",
			FLARE = "flare",
			CACHE = "cache",
			ALERT = "alert",
			SIGHT = "sight",
			/** primary key */
			_ID = "_id",
			URL_SAT = "sat_url",
			URL_EVENT = "event_url",
			NAME = "name",
			MAG = "magnitude",
			START_CAL = "start_cal",
			MAX_CAL = "max_cal",
			END_CAL = "end_cal",
			START_ALT = "start_alt",
			START_AZ = "start_az",
			MAX_ALT = "max_alt",
			MAX_AZ = "max_az",
			END_ALT = "end_alt",
			END_AZ = "end_az",
			CAL = "calendar",
			ALT = "altitude",
			DIR = "direction",
			DTC = "dist_to_center",
			MAC = "mag_at_center",
			TBL_CACHE_PASS = CACHE + "_" + PASS,
			TBL_CACHE_FLARE = CACHE + "_" + FLARE,
			TBL_ALERT_PASS = ALERT + "_" + PASS,
			TBL_ALERT_FLARE = ALERT + "_" + FLARE,
			TBL_SIGHT_PASS = SIGHT + "_" + PASS,
			TBL_SIGHT_FLARE = SIGHT + "_" + FLARE,
			/**
			 * {@code NULL} cannot be accepted for these fields
			 */
			columnsGeneral = URL_SAT + " text not null, " +
					NAME + " text not null, " +
					MAG + " text not null",
			columnsPass = URL_EVENT + " text not null, " +
					START_CAL + " integer, " +
					START_ALT + " text not null, " +
					START_AZ + " text not null, " +
					MAX_CAL + " integer, " +
					MAX_ALT + " text not null, " +
					MAX_AZ + " text not null, " +
					END_CAL + " integer, " +
					END_ALT + " text not null, " +
					END_AZ + " text not null",
			// Event URL and calendar accept null; the other flare fields do not.
			columnsFlare = URL_EVENT + " text, " +
					CAL + " integer, " +
					ALT + " text not null, " +
					DIR + " text not null, " +
					DTC + " text not null, " +
					MAC + " text not null";

	/**
	 * Set once by getInstance. Every instance method works through this static reference, not
	 * through this.
	 */
	private static Database database;

	private Database(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The first call creates the helper and later calls return the same one, so all callers share
	 * a single connection pool.
	 */
	public static Database getInstance() {
		if (database == null) {
			// Use only Application context to avoid leaking Activity context by keeping Database instance via a static reference.
			database = new Database(App.getAppContext());
		}
		return database;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each table gets an autoincrement _id followed by its column set. "if not exists" keeps
		// this from failing when a table is already present.
		db.execSQL("create table if not exists " + TBL_CACHE_PASS + "("+_ID+" integer primary key autoincrement, " + columnsGeneral + ", " + columnsPass + ");");
		db.execSQL("create table if not exists " + TBL_CACHE_FLARE + "("+_ID+" integer primary key autoincrement, " + columnsGeneral + ", " + columnsFlare + ");");
		db.execSQL("create table if not exists " + TBL_ALERT_PASS + "("+_ID+" integer primary key autoincrement, " + columnsGeneral + ", " + columnsPass + ");");
		db.execSQL("create table if not exists " + TBL_ALERT_FLARE + "("+_ID+" integer primary key autoincrement, " + columnsGeneral + ", " + columnsFlare + ");");
		db.execSQL("create table if not exists " + TBL_SIGHT_PASS + "("+_ID+" integer primary key autoincrement, " + columnsGeneral + ", " + columnsPass + ");");
		db.execSQL("create table if not exists " + TBL_SIGHT_FLARE + "("+_ID+" integer primary key autoincrement, " + columnsGeneral + ", " + columnsFlare + ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//TODO Add table upgrades if DB version changes
	}

	/**
	 * Closing the helper closes any database object it has open. A later getReadableDatabase or
	 * getWritableDatabase call reopens it.
	 */
	public synchronized void closeDb() {
		if (database != null) {
			database.close();
		}
	}

	/**
	 * Passing a null where-clause deletes every row of the chosen table, while the table itself
	 * remains.
	 */
	public synchronized void clearEvents(Common.SaveType saveType, Event.Type eventType) {
		final SQLiteDatabase db = database.getWritableDatabase();
		db.delete(getTable(saveType, eventType), null, null);
		db.close();
	}

	/**
	 * @throws IllegalArgumentException If an unexpected enum is passed that doesn't have a previously assigned return case.
	 */
	@NonNull
	private static String getTable(@NonNull Common.SaveType saveType, @NonNull Event.Type eventType) {
		// The outer switch picks the save type and the inner one picks the event type; for
		// example, ALERT with FLARE returns "alert_flare". An unmatched inner case leaves the
		// switch and reaches the throw.
		switch (saveType) {
			case CACHE:
				switch (eventType) {
					case PASS:
						return TBL_CACHE_PASS;
					case FLARE:
						return TBL_CACHE_FLARE;
				}
				break;
			case ALERT:
				switch (eventType) {
					case PASS:
						return TBL_ALERT_PASS;
					case FLARE:
						return TBL_ALERT_FLARE;
				}
				break;
			case SIGHT:
				switch (eventType) {
					case PASS:
						return TBL_SIGHT_PASS;
					case FLARE:
						return TBL_SIGHT_FLARE;

				}
		}
		throw new IllegalArgumentException("This should never happen! If so, likely forgot to handle some new enum value.");
	}

	public synchronized List<EventPass> getPasses(Common.SaveType saveType) {
		final SQLiteDatabase db = database.getReadableDatabase();
		// With all-null arguments the query returns every column and every row of the table, with
		// no ordering applied.
		final Cursor csr = db.query(getTable(saveType, Event.Type.PASS), null, null, null, null, null, null);
		final List<EventPass> results = new ArrayList<>();
		while (csr.moveToNext()) {
			EventPass pass = new EventPass();
			// If setUsscId throws NumberFormatException for the satellite URL, the event URL is
			// tried instead. A second failure is not caught and ends the read.
			try {
				pass.setUsscId(csr.getString(csr.getColumnIndex(URL_SAT)));
			} catch (NumberFormatException e) {
				// Satellite ID could not be parsed; use the event page URI as a temporary value.
				Debug.w(Log.getStackTraceString(e));
				pass.setUsscId(csr.getString(csr.getColumnIndex(URL_EVENT)));
			}
			// If setTimeLocation throws NullPointerException, the satellite URL is used instead.
			// Other exceptions propagate.
			try {
				pass.setTimeLocation(csr.getString(csr.getColumnIndex(URL_EVENT)));
			} catch (NullPointerException e) {
				// Event page keys missing; use the satellite page keys as a temporary value.
				Debug.w(Log.getStackTraceString(e));
				pass.setTimeLocation(csr.getString(csr.getColumnIndex(URL_SAT)));
			}
			pass.name = csr.getString(csr.getColumnIndex(NAME));
			// setPasses wrote the magnitude with Float.toString, so parseFloat restores the same
			// value.
			pass.magnitude = Float.parseFloat(csr.getString(csr.getColumnIndex(MAG)));
			pass.calStart = Calendar.getInstance(Common.TZ_GMT);
			// Times are stored as epoch milliseconds and rebuilt into GMT calendars.
			pass.calStart.setTimeInMillis(csr.getLong(csr.getColumnIndex(START_CAL)));
			// Altitudes are stored as text; strip any non-numeric characters before parsing.
			pass.sAlt = Integer.parseInt(csr.getString(csr.getColumnIndex(START_ALT)).replaceAll("[^-0-9]", ""));
			pass.sAz = csr.getString(csr.getColumnIndex(START_AZ));
			pass.calMax = Calendar.getInstance(Common.TZ_GMT);
			pass.calMax.setTimeInMillis(csr.getLong(csr.getColumnIndex(MAX_CAL)));
			pass.mAlt = Integer.parseInt(csr.getString(csr.getColumnIndex(MAX_ALT)).replaceAll("[^-0-9]", ""));
			pass.mAz = csr.getString(csr.getColumnIndex(MAX_AZ));
			pass.calEnd = Calendar.getInstance(Common.TZ_GMT);
			pass.calEnd.setTimeInMillis(csr.getLong(csr.getColumnIndex(END_CAL)));
			pass.eAlt = Integer.parseInt(csr.getString(csr.getColumnIndex(END_ALT)).replaceAll("[^-0-9]", ""));
			pass.eAz = csr.getString(csr.getColumnIndex(END_AZ));
			results.add(pass);
		}
		// The cursor and database are closed before sorting because the sort works only on the
		// in-memory list.
		csr.close();
		db.close();
		// Only SIGHT lists are sorted; cache and alert lists come back in row order.
		if (saveType == Common.SaveType.SIGHT) Common.sortList(results, true);
		return results;
	}

	/**
	 * Replaces the pass table for saveType: every row is deleted, then one row is inserted per
	 * pass. An empty list leaves the table empty.
	 */
	public synchronized void setPasses(Common.SaveType saveType, List<EventPass> passes) {
		final SQLiteDatabase db = database.getWritableDatabase();
		final String table = getTable(saveType, Event.Type.PASS);
		db.delete(table, null, null);
		// Holding the list's monitor keeps other code that synchronizes on the same list from
		// changing it during iteration.
		synchronized (passes) {
			for (EventPass pass : passes) {
				ContentValues cv = new ContentValues();
				cv.put(URL_SAT, pass.getSatUri());
				cv.put(URL_EVENT, pass.getUri());
				cv.put(NAME, pass.name);
				cv.put(MAG, Float.toString(pass.magnitude));
				// The calendars are stored as epoch milliseconds, the form getPasses reads back
				// with getLong.
				cv.put(START_CAL, pass.calStart.getTimeInMillis());
				// Altitudes go in as plain integer text, which passes getPasses' character
				// stripping unchanged.
				cv.put(START_ALT, Integer.toString(pass.sAlt));
				cv.put(START_AZ, pass.sAz);
				cv.put(MAX_CAL, pass.calMax.getTimeInMillis());
				cv.put(MAX_ALT, Integer.toString(pass.mAlt));
				cv.put(MAX_AZ, pass.mAz);
				cv.put(END_CAL, pass.calEnd.getTimeInMillis());
				cv.put(END_ALT, Integer.toString(pass.eAlt));
				cv.put(END_AZ, pass.eAz);
				// insert returns -1 instead of throwing when a row breaks a not-null column, so
				// that pass is left out while the loop goes on.
				db.insert(table, null, cv);
			}
		}
		db.close();
	}

	/**
	 * Builds flares the same way getPasses builds passes, but with one calendar, altitude,
	 * direction, distance and centre magnitude.
	 */
	public synchronized List<EventFlare> getFlares(Common.SaveType saveType) {
		final SQLiteDatabase db = database.getReadableDatabase();
		final Cursor csr = db.query(getTable(saveType, Event.Type.FLARE), null, null, null, null, null, null);
		final List<EventFlare> results = new ArrayList<>();
		while (csr.moveToNext()) {
			EventFlare flare = new EventFlare();
			try {
				flare.setUsscId(csr.getString(csr.getColumnIndex(URL_SAT)));
			} catch (NumberFormatException e) {
				// Satellite ID could not be parsed; use the event page URI as a temporary value.
				Debug.w(Log.getStackTraceString(e));
				flare.setUsscId(csr.getString(csr.getColumnIndex(URL_EVENT)));
			}
			try {
				flare.setTimeLocation(csr.getString(csr.getColumnIndex(URL_EVENT)));
			} catch (NullPointerException e) {
				// Event page keys missing; use the satellite page keys as a temporary value.
				Debug.w(Log.getStackTraceString(e));
				flare.setTimeLocation(csr.getString(csr.getColumnIndex(URL_SAT)));
			}
			flare.name = csr.getString(csr.getColumnIndex(NAME));
			flare.magnitude = Float.parseFloat(csr.getString(csr.getColumnIndex(MAG)));
			flare.cal = Calendar.getInstance(Common.TZ_GMT);
			// CAL may be null in flare tables.
			flare.cal.setTimeInMillis(csr.getLong(csr.getColumnIndex(CAL)));
			// Altitude is stored as text; strip any non-numeric characters before parsing.
			flare.alt = Integer.parseInt(csr.getString(csr.getColumnIndex(ALT)).replaceAll("[^-0-9]", ""));
			flare.dir = csr.getString(csr.getColumnIndex(DIR));
			flare.distToCenter = csr.getString(csr.getColumnIndex(DTC));
			// Text that is not a float is stored as NaN in magCenter and logged at debug level
			// only, so one bad value does not drop the flare. A NaN written by setFlares parses
			// back as NaN without reaching the catch.
			try {
				flare.magCenter = Float.parseFloat(csr.getString(csr.getColumnIndex(MAC)));
			} catch (NumberFormatException e) {
				flare.magCenter = Float.NaN;
				Debug.d(Log.getStackTraceString(e));
			}
			results.add(flare);
		}
		csr.close();
		db.close();
		if (saveType == Common.SaveType.SIGHT) Common.sortList(results, true);
		return results;
	}

	/**
	 * Replaces the flare table for saveType in the same delete-then-insert way as setPasses.
	 * Because the event URL column accepts null, flares without an event URI can still be stored.
	 */
	public synchronized void setFlares(Common.SaveType saveType, List<EventFlare> flares) {
		final SQLiteDatabase db = database.getWritableDatabase();
		final String table = getTable(saveType, Event.Type.FLARE);
		db.delete(table, null, null);
		synchronized (flares) {
			for (EventFlare flare : flares) {
				ContentValues cv = new ContentValues();
				cv.put(URL_SAT, flare.getSatUri());
				cv.put(URL_EVENT, flare.getUri());
				cv.put(NAME, flare.name);
				cv.put(MAG, Float.toString(flare.magnitude));
				cv.put(CAL, flare.cal.getTimeInMillis());
				cv.put(ALT, Integer.toString(flare.alt));
				cv.put(DIR, flare.dir);
				cv.put(DTC, flare.distToCenter);
				// Float.toString writes NaN as "NaN", which getFlares parses back to NaN.
				cv.put(MAC, Float.toString(flare.magCenter));
				db.insert(table, null, cv);
			}
		}
		db.close();
	}
}
