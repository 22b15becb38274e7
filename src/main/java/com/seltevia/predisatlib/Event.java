/*
 * Base for satellite passes and flares, holding the satellite id, observer location and event time
 * as a Modified Julian day count. Subclasses supply start, maximum and end calendars and their own
 * getUri, built from getLocationUri, getUsscId and the time getters here. setUsscId and
 * setTimeLocation do the reverse, parsing a stored URI back into these fields. Display helpers
 * format times in 12- or 24-hour form according to the device setting.
 */
package com.seltevia.predisatlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public abstract class Event implements Serializable {
	private static final long serialVersionUID = 1L;
	public String name;
	public float magnitude;
	/**
	 * Satellite id, written into URIs and read from them as the satid query value.
	 */
	private int id;
	private float locLat;
	private float locLon;
	private float locAlt;
	/**
	 * Event time in Modified Julian days. The Lotus value is derived from it by subtracting 15018.
	 */
	private double mjd;

	final String getSatUri() {
		return "satinfo.aspx?satid=" + getUsscId();
	}

	/**
	 * Generates location and time zone for URI query.
	 */
	final String getLocationUri() {
		return "lat=" + locLat +
				"&lng=" + locLon +
				"&alt=" + locAlt +
				"&tz=" + Common.getPrefs().getString(Common.getAppContext().getString(R.string.key_prefTz), null);
	}

	public final void setUsscId(String uri) {
		id = Integer.parseInt(getUrlQueryValue(uri, "satid"));
	}

	public final void setUsscId(int id) {
		this.id = id;
	}

	final int getUsscId() {
		return id;
	}

	abstract protected String getUri();

	abstract public Calendar getCalendarStart();

	abstract protected Calendar getCalendarMax();

	abstract public Calendar getCalendarEnd();

	final String getDate() {
		return getDateTimeString(getCalendarStart(), "d MMM yyyy");
	}

	final String getTimeStart() {
		return DateFormat.is24HourFormat(Common.getAppContext()) ? getDateTimeString(getCalendarStart(), "HH:mm:ss") : getDateTimeString(getCalendarStart(), "h:mm:ss a");
	}

	final String getTimeMax() {
		return DateFormat.is24HourFormat(Common.getAppContext()) ? getDateTimeString(getCalendarMax(), "HH:mm:ss") : getDateTimeString(getCalendarMax(), "h:mm:ss a");
	}

	final String getTimeEnd() {
		return DateFormat.is24HourFormat(Common.getAppContext()) ? getDateTimeString(getCalendarEnd(), "HH:mm:ss") : getDateTimeString(getCalendarEnd(), "h:mm:ss a");
	}

	/**
	 * Works on a clone, so the event's own calendar is not shifted. The clone is moved by
	 * Common.tzOffset plus Common.dst milliseconds before formatting.
	 */
	private static String getDateTimeString(Calendar cal, String pattern) {
		Calendar formatCal = (Calendar) cal.clone();
		formatCal.add(Calendar.MILLISECOND, Common.tzOffset + Common.dst);
		SimpleDateFormat sdf = Common.getNewSdf();
		sdf.applyPattern(pattern);
		return sdf.format(formatCal.getTime());
	}

	/**
	 * Returns the time, in Modified Julian Date (MJD), of the event.
	 * @param generate
	 * 	<code>true</code> to generate an MJD value from epoch date,
	 * 	<code>false</code> to return the MJD value saved with this object.
	 */
	final double getTimeMjd(boolean generate) {
		if (generate) {
			Calendar calEpoch = Calendar.getInstance(Common.TZ_GMT);
			calEpoch.set(1858, Calendar.NOVEMBER, 17, 0, 0, 0);
			calEpoch.set(Calendar.MILLISECOND, 0);
			// 8.64E7 is the number of milliseconds in a day, so the gap from the epoch becomes a
			// fractional day count taken at the event's maximum.
			return (getCalendarMax().getTimeInMillis() - calEpoch.getTimeInMillis()) / 8.64E7;
		}
		return mjd;
	}

	public final void setTimeMjd(String uri) {
		mjd = Double.parseDouble(getUrlQueryValue(uri, "mjd"));
	}

	/**
	 * Returns the time, in Lotus 1-2-3 date, of the event.
	 * @param generate
	 * 	<code>true</code> to generate a Lotus 1-2-3 date value from epoch date,
	 * 	<code>false</code> to return the Lotus 1-2-3 date value saved with this object.
	 */
	final double getTimeLotus(boolean generate) {
		if (generate) {
			Calendar calEpoch = Calendar.getInstance(Common.TZ_GMT);
			calEpoch.set(1899, Calendar.DECEMBER, 30, 0, 0, 0);
			calEpoch.set(Calendar.MILLISECOND, 0);
			return (getCalendarMax().getTimeInMillis() - calEpoch.getTimeInMillis()) / 8.64E7;
		}
		// 15018 is the day count between the MJD epoch and the Lotus epoch used above, so an MJD
		// of 60000 gives a Lotus value of 44982.
		return mjd - 15018;
	}

	private void setTimeLotus(String uri) {
		mjd = Double.parseDouble(getUrlQueryValue(uri, "date")) + 15018;
	}

	final String getUrlHeight() {
		return "OrbitHeight.aspx?satid=" + getUsscId();
	}

	public final void setLocation() {
		SharedPreferences values = Common.getAppContext().getSharedPreferences(Common.getAppContext().getString(R.string.valuePref), Context.MODE_PRIVATE);
		locLat = values.getFloat(Common.getAppContext().getString(R.string.key_prefLat), 0);
		locLon = values.getFloat(Common.getAppContext().getString(R.string.key_prefLon), 0);
		locAlt = values.getFloat(Common.getAppContext().getString(R.string.key_prefAlt), 0);
	}

	final void setTimeLocation(String uri) {
		locLat = Float.parseFloat(getUrlQueryValue(uri, "lat"));
		locLon = Float.parseFloat(getUrlQueryValue(uri, "lng"));
		locAlt = Float.parseFloat(getUrlQueryValue(uri, "alt"));
		// The time is optional: mjd is preferred, date is used otherwise, and when neither is
		// present the stored value stays unchanged.
		if (uri.toLowerCase().contains("mjd="))
			setTimeMjd(uri);
		else if (uri.toLowerCase().contains("date="))
			setTimeLotus(uri);
	}

	/**
	 * Lower-cases the URL and returns the text after "field=" up to the next "&" or the end of the
	 * string. For example, "x?lat=1.5&lng=2" with field "lat" yields "1.5". A missing field
	 * returns null, which the callers' parse methods reject by throwing.
	 */
	private String getUrlQueryValue(String url, String field) {
		url = url.toLowerCase();
		if (!url.contains(field + "="))
			return null;
		int end = url.indexOf("&", url.indexOf(field + "="));
		int start = url.indexOf(field + "=") + field.length() + 1;
		return url.substring(start, end > 0 ? end : url.length());
	}

	/**
	 * Enum used to determine which type of table to access in the database.
	 */
	public enum Type { PASS, FLARE }
}
