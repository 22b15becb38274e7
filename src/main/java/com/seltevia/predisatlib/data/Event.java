package com.seltevia.predisatlib.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;

import com.seltevia.predisatlib.App;
import com.seltevia.predisatlib.Common;
import com.seltevia.predisatlib.R;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Base for a satellite event looked up for one location. Time is kept both as a Modified Julian
 * Day read from page queries and as calendars that subclasses supply.
 */
public abstract class Event implements Serializable {
	private static final long serialVersionUID = 1L;
	private int id;
	private double mjd; // Modified Julian Day for time zone 0 (GMT)
	private float locLat, locLon; // Latitude and longitude
	private float locAlt; // Altitude
	
	/** The name of satellite or sky object */
	public String name;
	
	/** Magnitude or brightness of event */
	public float magnitude;
	
	/**
	 * Gets relative URL of the satellite info page.
	 * @return Relative URL of the satellite info page.
	 */
	public final String getSatUri() {
		return "satinfo.aspx?satid=" + getUsscId();
	}
	
	/**
	 * Gets parameters for the location used to lookup passes, in the format "lat=xx.xxx&amp;lng=xx.xxx&amp;alt=xx&amp;tz=xx".
	 * @return
	 * Parameters for the location used to lookup passes, in the format "lat=xx.xxx&amp;lng=xx.xxx&amp;alt=xx&amp;tz=xx".
	 */
	final String getLocationUri() {
		Context c = App.getAppContext();
		SharedPreferences prefs = App.getPrefs();
		return "lat=" + locLat + "&lng=" + locLon + "&alt=" + locAlt + "&tz=" + prefs.getString(c.getString(R.string.key_prefTz), null);
	}
	/**
	 * Throws NumberFormatException when the query has no satid, because the lookup then returns
	 * null.
	 */
	public final void setUsscId(String urlQuery) {
		// Retrieve ID from query string
		id = Integer.parseInt(getUrlQueryValue(urlQuery, "satid"));
	}
	public final void setUsscId(int id) {
		this.id = id;
	}
	public final int getUsscId() {
		return id;
	}
	public abstract String getUri();
	public final String getDate() {
		return getDateTimeString(getCalendarStart(), "d MMM yyyy");
	}
	public final String getTimeStart() {
		if(DateFormat.is24HourFormat(App.getAppContext()))
			return getDateTimeString(getCalendarStart(), "HH:mm:ss");
		else
			return getDateTimeString(getCalendarStart(), "h:mm:ss a");
	}
	public final String getTimeMax() {
		if(DateFormat.is24HourFormat(App.getAppContext()))
			return getDateTimeString(getCalendarMax(), "HH:mm:ss");
		else
			return getDateTimeString(getCalendarMax(), "h:mm:ss a");
	}
	public final String getTimeEnd() {
		if(DateFormat.is24HourFormat(App.getAppContext()))
			return getDateTimeString(getCalendarEnd(), "HH:mm:ss");
		else
			return getDateTimeString(getCalendarEnd(), "h:mm:ss a");
	}
	/**
	 * Gets date/time formatted string shifted by the time zone offset and DST.
	 * @param cal {@link java.util.Calendar}
	 * @param pattern
	 * A non-localized pattern string consisting of date and time fields.<br>
	 * See {@link java.text.SimpleDateFormat SimpleDateFormat} for supported symbols.
	 * @return Formatted date/time string
	 */
	private static String getDateTimeString(Calendar cal, String pattern) {
		// Works on a copy so the event's own calendar is not shifted by each formatting call.
		Calendar cal2 = (Calendar) cal.clone();
		// Adds back, in milliseconds, the offset Parser subtracted when converting page times to
		// GMT, so the text shows local time.
		cal2.add(Calendar.MILLISECOND, Common.tzOffset + Common.dst);
		SimpleDateFormat sdf = Common.getNewSdf();
		sdf.applyPattern(pattern);
		return sdf.format(cal2.getTime());
	}
	public abstract Calendar getCalendarStart();
	public abstract Calendar getCalendarMax();
	public abstract Calendar getCalendarEnd();
	/**
	 * With isCal true the day count comes from the maximum calendar; otherwise the value stored
	 * from the query is returned.
	 */
	public final double getTimeMjd(boolean isCal) {
		if(isCal) {
			Calendar calEpoch = Calendar.getInstance(Common.TZ_GMT);
			calEpoch.set(1858, Calendar.NOVEMBER, 17, 0, 0, 0);
			calEpoch.set(Calendar.MILLISECOND, 0);
			// Divides by 86,400,000 ms per day: a maximum at 00:00 GMT one day after the epoch
			// gives 1.0, and noon that day gives 1.5.
			return (double) (getCalendarMax().getTimeInMillis() - calEpoch.getTimeInMillis()) / (1000 * 60 * 60 * 24);
		} else {
			return mjd;
		}
	}
	public final void setTimeMjd(String urlQuery) {
		mjd = Double.parseDouble(getUrlQueryValue(urlQuery, "mjd"));
	}
	final double getTimeLotus(boolean isCal) {
		if(isCal) {
			Calendar calEpoch = Calendar.getInstance(Common.TZ_GMT);
			// This epoch is 15018 days after the MJD epoch, hence the plus and minus 15018 on the
			// stored value.
			calEpoch.set(1899, Calendar.DECEMBER, 30, 0, 0, 0);
			calEpoch.set(Calendar.MILLISECOND, 0);
			return (double) (getCalendarMax().getTimeInMillis() - calEpoch.getTimeInMillis()) / (1000 * 60 * 60 * 24);
		} else {
			return mjd - 15018;
		}
	}
	/**
	 * Sets the event date using the {@link #getTimeLotus(boolean) Lotus Spreadsheet Date} format.
	 * @param urlQuery Date in days since the 30th of December, 1899 (inc. decimal for % of day elapsed).
	 */
	private void setTimeLotus(String urlQuery) {
		mjd = Double.parseDouble(getUrlQueryValue(urlQuery, "date")) + 15018;
	}
	/**
	 * Gets relative URL of the orbit height page for the satellite.
	 * @return Relative URL of the orbit height page.
	 */
	public final String getUrlHeight() {
		return "OrbitHeight.aspx?"+"satid="+getUsscId();
	}
	
	/**
	 * Obtains location preferences for the purpose of looking up passes.
	 */
	public final void setLocation() {
		SharedPreferences prefs = App.getAppContext().getSharedPreferences(App.getAppContext().getString(R.string.valuePref), Context.MODE_PRIVATE);
		locLat = prefs.getFloat(App.getAppContext().getString(R.string.key_prefLat), 0);
		locLon = prefs.getFloat(App.getAppContext().getString(R.string.key_prefLon), 0);
		locAlt = prefs.getFloat(App.getAppContext().getString(R.string.key_prefAlt), 0);
	}
	final void setTimeLocation(String urlQuery) {
		locLat = Float.parseFloat(getUrlQueryValue(urlQuery, "lat"));
		locLon = Float.parseFloat(getUrlQueryValue(urlQuery, "lng"));
		locAlt = Float.parseFloat(getUrlQueryValue(urlQuery, "alt"));
		// When both keys are present mjd wins; with neither, the stored time is left unchanged.
		if(urlQuery.toLowerCase().contains("mjd="))
			setTimeMjd(urlQuery);
		else if(urlQuery.toLowerCase().contains("date="))
			setTimeLotus(urlQuery);
	}
	
	private String getUrlQueryValue(String urlQuery, String name) {
		// Matching is case-insensitive and the value comes back lowercased. It runs to the next
		// '&' or the end, so "satid=123&mjd=1" gives "123"; a missing key gives null.
		urlQuery = urlQuery.toLowerCase();
		if(urlQuery.contains(name + "=")) {
			int endQuery = urlQuery.indexOf("&", urlQuery.indexOf(name + "="));
			return urlQuery.substring(urlQuery.indexOf(name + "=") + name.length() + 1,
					(endQuery > 0 ? endQuery : urlQuery.length()));
		} else
			return null;
	}

	public enum Type {
		PASS,
		FLARE
	}
}
