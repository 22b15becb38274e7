/*
 * A satellite pass with separate start, maximum and end times, each with an altitude and azimuth.
 * Its detail URI always includes the stored MJD.
 */
package com.seltevia.predisatlib;

import java.util.Calendar;

public class EventPass extends Event {
	private static final long serialVersionUID = 1L;
	public Calendar calStart;
	public int sAlt;
	public String sAz;
	public Calendar calMax;
	public int mAlt;
	public String mAz;
	public Calendar calEnd;
	public int eAlt;
	public String eAz;

	@Override
	public Calendar getCalendarStart() {
		return calStart;
	}

	@Override
	protected Calendar getCalendarMax() {
		return calMax;
	}

	@Override
	public Calendar getCalendarEnd() {
		return calEnd;
	}

	@Override
	public String getUri() {
		// Unlike flares, mjd is always appended, so a pass with no parsed time produces "mjd=0.0".
		return "passdetails.aspx?" + getLocationUri() + "&satid=" + getUsscId() + "&mjd=" + getTimeMjd(false);
	}
}
