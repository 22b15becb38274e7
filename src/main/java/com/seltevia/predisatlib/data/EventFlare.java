package com.seltevia.predisatlib.data;

import java.util.Calendar;

/**
 * A flare is a single instant, so start, maximum and end all return the same calendar.
 */
public class EventFlare extends Event {
	private static final long serialVersionUID = 1L;
	
	/** Date/time of flare. */
	public Calendar cal;
	
	/** Altitude in degrees above horizon. */
	public int alt;
	
	/** Compass direction of the event. */
	public String dir;
	
	/** Distance to the flare center. */
	public String distToCenter;
	
	/** The flare magnitude at center. */
	public float magCenter;
	
	/** Altitude of the sun. */
	public int sunAlt;

	@Override
	public Calendar getCalendarStart() {
		return cal;
	}

	@Override
	public Calendar getCalendarMax() {
		return cal;
	}

	@Override
	public Calendar getCalendarEnd() {
		return cal;
	}

	@Override
	public String getUri() {
		double mjd = getTimeLotus(false);
		// With no stored time, mjd is 0 and this gives -15018, so the date parameter is left out.
		return "flaredetails.aspx?" + getLocationUri() + "&satid=" + getUsscId() + (mjd > 1 ? "&date=" + mjd : "");
	}
}
