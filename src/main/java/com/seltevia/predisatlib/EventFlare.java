/*
 * A flare happens at a single moment, so cal serves as its start, maximum and end. Its detail URI
 * carries location, satellite id and, when set, the Lotus date.
 */
package com.seltevia.predisatlib;

import java.util.Calendar;

public class EventFlare extends Event {
	private static final long serialVersionUID = 1L;
	public int alt;
	public String dir;
	public String distToCenter;
	public float magCenter;
	public Calendar cal;
	public int sunAlt;

	@Override
	public Calendar getCalendarStart() {
		return cal;
	}

	@Override
	protected Calendar getCalendarMax() {
		return cal;
	}

	@Override
	public Calendar getCalendarEnd() {
		return cal;
	}

	@Override
	protected String getUri() {
		double timeLotus = getTimeLotus(false);
		// While mjd is still 0, getTimeLotus(false) returns -15018, so the date parameter is left
		// off.
		return "flaredetails.aspx?" + getLocationUri() + "&satid=" + getUsscId() + (timeLotus > 1 ? "&date=" + timeLotus : "");
	}
}
