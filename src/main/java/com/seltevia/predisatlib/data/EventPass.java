package com.seltevia.predisatlib.data;

import java.util.Calendar;

/**
 * A pass has distinct start, maximum and end times, each with its own altitude and direction.
 */
public class EventPass extends Event {
	private static final long serialVersionUID = 1L;
	
	/** Start of event, formatted as a Calendar object. */
	public Calendar calStart;
	
	/** Maximum of event, formatted as a Calendar object. */
	public Calendar calMax;
	
	/** End of event, formatted as a Calendar object. */
	public Calendar calEnd;
	
	/** Altitude of satellite at {@link #calStart event start}. */
	public int sAlt;
	
	/** Altitude of satellite at {@link #calMax maximum altitude}. */
	public int mAlt;
	
	/** Altitude of satellite at {@link #calEnd event end}. */
	public int eAlt;
	
	/** Compass direction of satellite at {@link #calStart event start}. */
	public String sAz;
	
	/** Compass direction of satellite at {@link #calMax maximum altitude}. */
	public String mAz;
	
	/** Compass direction of satellite at {@link #calEnd event end}. */
	public String eAz;

	@Override
	public Calendar getCalendarStart() {
		return calStart;
	}

	@Override
	public Calendar getCalendarMax() {
		return calMax;
	}

	@Override
	public Calendar getCalendarEnd() {
		return calEnd;
	}
	
	@Override
	public String getUri() {
		// Uses the mjd stored from the page link, not one computed from calMax, plus the location
		// set by setLocation or setTimeLocation.
		return "passdetails.aspx?" + getLocationUri() + "&satid=" + getUsscId() + "&mjd=" + getTimeMjd(false);
	}
}
