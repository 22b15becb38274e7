package com.seltevia.predisatlib.data;

import android.util.Log;

import com.seltevia.predisatlib.Common;
import com.seltevia.predisatlib.Debug;
import com.seltevia.predisatlib.service.BroadcastUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Scrapes result pages with chained indexOf and substring calls. Each step cuts strTemp past the
 * field it read, so fields must be read in page order; reordering or dropping a cut shifts every
 * later field.
 */
abstract class Parser {
	static void parsePasses(String isphtml) {
		// Counted on the raw HTML to reset progress before any event is sent; with no passes
		// nothing else is parsed.
		int iPassCount = countEvents(isphtml, "\"passd", Event.Type.PASS);
		if(iPassCount == 0) return;
		// Strips HTML comments made only of the listed characters, plus newlines and tabs, so the
		// offsets below see continuous markup.
		isphtml = isphtml.replaceAll("(<!--[\\s_=\"\\-;/:a-zA-Z0-9_]+//-->)|(\n)+|(\t)+","");
		
		Calendar calSearchStart = Calendar.getInstance(Common.TZ_GMT);
		Calendar calSearchEnd = Calendar.getInstance(Common.TZ_GMT);
		String strTemp = isphtml;
		
		// Parse out start year, month, day, and AM/PM
		SimpleDateFormat sdf = Common.getNewSdf();
		// Skips the 9 characters of selected" and one more, leaving value="...">, then the option
		// text of month name, space, year, then '<'.
		strTemp = strTemp.substring(strTemp.indexOf("selected\"",strTemp.indexOf("comboMonth"))+10,strTemp.length());
		String startYear = strTemp.substring(strTemp.indexOf(" ")+1,strTemp.indexOf("<"));
		Date startMon = null;
		try {
			sdf.applyPattern("MMMM");
			startMon = sdf.parse(strTemp.substring(strTemp.indexOf(">")+1,strTemp.indexOf(" ")));
		} catch(Exception e) {
			Debug.e("Error parsing start month: " + strTemp.substring(strTemp.indexOf(">")+1,strTemp.indexOf(" ")));
			Debug.e(Log.getStackTraceString(e));
		}
		sdf.applyPattern("MM");
		String startMonth = sdf.format(startMon);
		strTemp = strTemp.substring(strTemp.indexOf("selected\"")+9,strTemp.length());
		String startDay = strTemp.substring(strTemp.indexOf(">")+1,strTemp.indexOf("<"));
		// Keeps the four characters before "checked": from AM" checked this leaves AM" plus a
		// space, and the text up to the quote is AM.
		strTemp = strTemp.substring(strTemp.indexOf("checked")-4,strTemp.length());
		String startAMPM = strTemp.substring(0,strTemp.indexOf("\""));
		
		// ISP AM/PM search is always from 12:00AM or 12:00PM to 12:00PM or 12:00AM (midnight)
		// Sort out above to determine number of hours to shift event results.
		String startHour = "12", endHour = "24";
		// A PM window runs from hour 12 to hour 24; the lenient Calendar rolls hour 24 to 00:00 of
		// the next day.
		if(startAMPM.equals("AM")) {
			startHour = "0";
			endHour = "12";
		}
		
		// Set minutes and seconds to 00
		String startMin = "00";
		String startSec = "00";
		String endMin = "00";
		String endSec = "00";
		
		// Create Calendar object for Search Start
		calSearchStart.set(Integer.parseInt(startYear), Integer.parseInt(startMonth)-1, Integer.parseInt(startDay),
				Integer.parseInt(startHour), Integer.parseInt(startMin), Integer.parseInt(startSec));
		calSearchStart.set(Calendar.MILLISECOND, 0);
		
		// Create Calendar object for Search End
		calSearchEnd.set(Integer.parseInt(startYear), Integer.parseInt(startMonth)-1, Integer.parseInt(startDay),
				Integer.parseInt(endHour), Integer.parseInt(endMin), Integer.parseInt(endSec));
		calSearchEnd.set(Calendar.MILLISECOND, 0);
		
		sdf.applyPattern("HH:mm:ss");
		while(strTemp.contains("passd")) {
			EventPass event = new EventPass();
			event.setLocation();
			// Each row is found from the next "passd"; the loop ends once none remains, so every
			// row must move strTemp past its own.
			strTemp = strTemp.substring(strTemp.indexOf("<td>",strTemp.indexOf("passd"))+4,strTemp.length());
			
			// Get satellite name
			event.name = strTemp.substring(0,strTemp.indexOf("<"));
			strTemp = strTemp.substring(strTemp.indexOf("\">")+2,strTemp.length());
			
			// Get Maximum magnitude
			event.magnitude = Float.parseFloat(strTemp.substring(0,strTemp.indexOf("<")));
			strTemp = strTemp.substring(strTemp.indexOf("\">")+2,strTemp.length());
			
			// Determine Start time (relative)
			event.calStart = Calendar.getInstance(Common.TZ_GMT);
			try {
				// The cell holds only a time, so DATE is passed to take the day from the search
				// window; the flare and ten-day patterns carry day and month and pass YEAR
				// instead. On a parse failure the error is logged and the calendar keeps the
				// current time, yet is still shifted and sent.
				event.calStart.setTime(sdf.parse(strTemp.substring(0,strTemp.indexOf("<"))));
			} catch (ParseException e) {
				Debug.e(Log.getStackTraceString(e));
			}
			// Set specified date values to Event, fill in missing from Search
			Common.setMissingCalValues(event.calStart, calSearchStart, calSearchEnd, Calendar.DATE);
			
			// Shift event start for time zone offset and DST
			event.calStart.setTimeInMillis(event.calStart.getTimeInMillis() - Common.tzOffset - Common.dst);
			strTemp = strTemp.substring(strTemp.indexOf("\">")+2,strTemp.length());
			
			// Get altitude at start in degrees
			event.sAlt = Integer.parseInt(strTemp.substring(0,strTemp.indexOf("<")).replaceAll("[^-0-9]", ""));
			strTemp = strTemp.substring(strTemp.indexOf("\">")+2,strTemp.length());
			
			// Get direction at start (relative)
			event.sAz = strTemp.substring(0,strTemp.indexOf("<"));
			
			// Get satellite ID
			strTemp = strTemp.substring(strTemp.indexOf("passd"),strTemp.length());
			// The id and the mjd are both read from the same link text up to its closing quote.
			event.setUsscId(strTemp.substring(0,strTemp.indexOf("\"")));
			
			// Get Modified Julian Date (MJD)
			event.setTimeMjd(strTemp.substring(0,strTemp.indexOf("\"")));
			strTemp = strTemp.substring(strTemp.indexOf("\">")+2,strTemp.length());
			
			// Determine Maximum time (relative)
			event.calMax = Calendar.getInstance(Common.TZ_GMT);
			try {
				event.calMax.setTime(sdf.parse(strTemp.substring(0,strTemp.indexOf("<"))));
			} catch (ParseException e) {
				Debug.e(Log.getStackTraceString(e));
			}
			// Set specified date values to Event, fill in missing from Search
			Common.setMissingCalValues(event.calMax, calSearchStart, calSearchEnd, Calendar.DATE);
			
			// Shift event maximum for time zone offset and DST
			event.calMax.setTimeInMillis(event.calMax.getTimeInMillis() - Common.tzOffset - Common.dst);
			strTemp = strTemp.substring(strTemp.indexOf("\">")+2,strTemp.length());
			
			// Get maximum altitude in degrees
			event.mAlt = Integer.parseInt(strTemp.substring(0,strTemp.indexOf("<")).replaceAll("[^-0-9]", ""));
			strTemp = strTemp.substring(strTemp.indexOf("\">")+2,strTemp.length());
			
			// Get direction at maximum (relative)
			event.mAz = strTemp.substring(0,strTemp.indexOf("<"));

			// Determine end time (relative)
			strTemp = strTemp.substring(strTemp.indexOf("<td>")+4,strTemp.length());
			event.calEnd = Calendar.getInstance(Common.TZ_GMT);
			try {
				event.calEnd.setTime(sdf.parse(strTemp.substring(0,strTemp.indexOf("<"))));
			} catch (ParseException e) {
				Debug.e(Log.getStackTraceString(e));
			}
			// Set specified date values to Event, fill in missing from Search
			Common.setMissingCalValues(event.calEnd, calSearchStart, calSearchEnd, Calendar.DATE);
			
			// Shift event end for time zone offset and DST
			event.calEnd.setTimeInMillis(event.calEnd.getTimeInMillis() - Common.tzOffset - Common.dst);
			strTemp = strTemp.substring(strTemp.indexOf("\">")+2,strTemp.length());
			
			// Get end altitude in degrees
			event.eAlt = Integer.parseInt(strTemp.substring(0,strTemp.indexOf("<")).replaceAll("[^-0-9]", ""));
			strTemp = strTemp.substring(strTemp.indexOf("\">")+2,strTemp.length());
			
			// Get direction at end (relative)
			event.eAz = strTemp.substring(0,strTemp.indexOf("<"));
			
			// Each event is broadcast as soon as it is parsed; nothing is collected or returned.
			BroadcastUtil.sendAddEvent(event);
		}
	}

	static void parseFlares(String isphtml) {
		int iFlareCount = countEvents(isphtml, "\"flaredetails", Event.Type.FLARE);
		if(iFlareCount == 0) return;
		isphtml = isphtml.replaceAll("(<!--[\\s_=\"\\-;/:a-zA-Z0-9_]+//-->)|(\n)+|(\t)+","");
		
		Calendar calSearchStart = Calendar.getInstance(Common.TZ_GMT);
		Calendar calSearchEnd = Calendar.getInstance(Common.TZ_GMT);
		String strTemp = isphtml;
		
		// Parse out start and end date/times
		strTemp = strTemp.substring(strTemp.indexOf("SearchStart")+13,strTemp.length());
		SimpleDateFormat sdf = Common.getNewSdf();
		sdf.applyPattern("HH:mm EEEE, dd MMMM, yyyy");
		try {
			calSearchStart.setTime(sdf.parse(strTemp.substring(0,strTemp.indexOf("<"))));
		} catch (ParseException e) {
			Debug.e(Log.getStackTraceString(e));
		}
		strTemp = strTemp.substring(strTemp.indexOf("SearchEnd")+11, strTemp.length());
		try {
			calSearchEnd.setTime(sdf.parse(strTemp.substring(0,strTemp.indexOf("<"))));
		} catch (ParseException e) {
			Debug.e(Log.getStackTraceString(e));
		}
		
		// Flare times carry month and day but no year, so YEAR is taken from the search window.
		sdf.applyPattern("MMM d, HH:mm:ss");
		while(strTemp.contains("flaredetails")) {
			EventFlare event = new EventFlare();
			event.setLocation();
			// Starts just after the '>' that closes the flaredetails link.
			strTemp = strTemp.substring(strTemp.indexOf(">", strTemp.indexOf("\"flaredetails"))+1, strTemp.length());
			
			// Get flare date/time
			event.cal = Calendar.getInstance(Common.TZ_GMT);
			try {
				event.cal.setTime(sdf.parse(strTemp.substring(0,strTemp.indexOf("<"))));
			} catch (ParseException e) {
				Debug.e(Log.getStackTraceString(e));
			}
			// Set specified date values to Event, fill in missing from Search
			Common.setMissingCalValues(event.cal, calSearchStart, calSearchEnd, Calendar.YEAR);
			
			// Shift event start for time zone offset and DST
			event.cal.setTimeInMillis(event.cal.getTimeInMillis() - Common.tzOffset - Common.dst);
			strTemp = strTemp.substring(strTemp.indexOf("\">")+2,strTemp.length());
			
			// Get flare magnitude
			event.magnitude = Float.parseFloat(strTemp.substring(0,strTemp.indexOf("<")));
			strTemp = strTemp.substring(strTemp.indexOf("\">")+2,strTemp.length());
			
			// Get flare altitude
			event.alt = Integer.parseInt(strTemp.substring(0,strTemp.indexOf("<")).replaceAll("[^-0-9]", ""));
			strTemp = strTemp.substring(strTemp.indexOf("\">")+2,strTemp.length());
			
			// Get flare direction
			event.dir = strTemp.substring(0,strTemp.indexOf("<"));
			strTemp = strTemp.substring(strTemp.indexOf("<td>")+4,strTemp.length());
			
			// Get satellite name
			event.name = strTemp.substring(0,strTemp.indexOf("<"));
			strTemp = strTemp.substring(strTemp.indexOf("\">")+2,strTemp.length());
			
			// Get distance from center
			event.distToCenter = strTemp.substring(0,strTemp.indexOf("<"));
			strTemp = strTemp.substring(strTemp.indexOf("\">")+2,strTemp.length());
			
			// Get center magnitude
			event.magCenter = Float.parseFloat(strTemp.substring(0,strTemp.indexOf("<")));
			strTemp = strTemp.substring(strTemp.indexOf("\">")+2,strTemp.length());
			
			// Get sun altitude
			event.sunAlt = Integer.parseInt(strTemp.substring(0,strTemp.indexOf("<")).replaceAll("[^-0-9]", ""));

			BroadcastUtil.sendAddEvent(event);
		}
	}
	
	static void parseTenDay(String isphtml, int usscId) {
		isphtml = isphtml.replaceAll("(<!--[\\s_=\"\\-;/:a-zA-Z0-9_]+//-->)|(\n)+|(\t)+","");
		// Returns before countEvents, so progress is not reset for a page with no visible passes.
		if(isphtml.contains("No visible passes found")) {
			return;
		}
		// Parse satellite name
		String satName = isphtml.substring(isphtml.indexOf("<title>")+7,isphtml.indexOf(" - Vis"));
		
		Calendar calSearchStart = Calendar.getInstance(Common.TZ_GMT);
		Calendar calSearchEnd = Calendar.getInstance(Common.TZ_GMT);
		String strTemp = isphtml;
		
		// Parse out start and end date/times
		strTemp = strTemp.substring(strTemp.indexOf("SearchStart")+13,strTemp.length());
		SimpleDateFormat sdf = Common.getNewSdf();
		sdf.applyPattern("dd MMMM yyyy HH:mm");
		try {
			calSearchStart.setTime(sdf.parse(strTemp.substring(0,strTemp.indexOf("</span>"))));
		} catch (ParseException e) {
			Debug.e(Log.getStackTraceString(e));
		}
		strTemp = strTemp.substring(strTemp.indexOf("SearchEnd")+11, strTemp.length());
		try {
			calSearchEnd.setTime(sdf.parse(strTemp.substring(0,strTemp.indexOf("</span>"))));
		} catch (ParseException e) {
			Debug.e(Log.getStackTraceString(e));
		}
		
		sdf.applyPattern("dd MMM HH:mm:ss");
		// Counted only to reset progress; the result is unused, and a zero count just leaves the
		// loop unentered.
		countEvents(strTemp, "\"passd", Event.Type.PASS);
		while(strTemp.contains("passd")) {
			EventPass event = new EventPass();

			event.setLocation();
			event.name = satName;
			event.setUsscId(usscId);
			// Adding 1 drops the opening quote so the mjd lookup reads the link up to its closing
			// quote.
			strTemp = strTemp.substring(strTemp.indexOf("\"passd")+1, strTemp.length());
			event.setTimeMjd(strTemp.substring(0,strTemp.indexOf("\"")));
			
			// Get pass date
			strTemp = strTemp.substring(strTemp.indexOf(">")+1, strTemp.length());
			String date = strTemp.substring(0,strTemp.indexOf("<"));
			
			// Get magnitude
			strTemp = strTemp.substring(strTemp.indexOf("\">")+2, strTemp.length());
			try {
				event.magnitude = Float.parseFloat(strTemp.substring(0,strTemp.indexOf("<")));
			} catch(NumberFormatException e) {
				// Only this page tolerates a non-numeric magnitude, stored as NaN; the other
				// parsers let the exception propagate.
				event.magnitude = Float.NaN;
			}
			
			// Get pass start time
			strTemp = strTemp.substring(strTemp.indexOf("<td>")+4, strTemp.length());
			event.calStart = Calendar.getInstance(Common.TZ_GMT);
			try {
				// The date cell is prefixed to each time to fit "dd MMM HH:mm:ss"; start, maximum
				// and end all use the same date.
				event.calStart.setTime(sdf.parse(date + " " + strTemp.substring(0,strTemp.indexOf("<"))));
			} catch (ParseException e) {
				Debug.e(Log.getStackTraceString(e));
			}
			// Set specified date values to Event, fill in missing from Search
			Common.setMissingCalValues(event.calStart, calSearchStart, calSearchEnd, Calendar.YEAR);
			
			// Shift event start for time zone offset and DST
			event.calStart.setTimeInMillis(event.calStart.getTimeInMillis() - Common.tzOffset - Common.dst);
			
			// Get start altitude
			strTemp = strTemp.substring(strTemp.indexOf("\">")+2, strTemp.length());
			event.sAlt = Integer.parseInt(strTemp.substring(0,strTemp.indexOf("<")).replaceAll("[^-0-9]", ""));
			
			// Get start direction
			strTemp = strTemp.substring(strTemp.indexOf("<td>")+4, strTemp.length());
			event.sAz = strTemp.substring(0,strTemp.indexOf("<"));
			
			// Get pass maximum time
			strTemp = strTemp.substring(strTemp.indexOf("<td>")+4, strTemp.length());
			event.calMax = Calendar.getInstance(Common.TZ_GMT);
			try {
				event.calMax.setTime(sdf.parse(date + " " + strTemp.substring(0,strTemp.indexOf("<"))));
			} catch (ParseException e) {
				Debug.e(Log.getStackTraceString(e));
			}
			// Set specified date values to Event, fill in missing from Search
			Common.setMissingCalValues(event.calMax, calSearchStart, calSearchEnd, Calendar.YEAR);
			
			// Shift event maximum for time zone offset and DST
			event.calMax.setTimeInMillis(event.calMax.getTimeInMillis() - Common.tzOffset - Common.dst);
			
			// Get maximum altitude
			strTemp = strTemp.substring(strTemp.indexOf("\">")+2, strTemp.length());
			event.mAlt = Integer.parseInt(strTemp.substring(0,strTemp.indexOf("<")).replaceAll("[^-0-9]", ""));
			
			// Get maximum direction
			strTemp = strTemp.substring(strTemp.indexOf("<td>")+4, strTemp.length());
			event.mAz = strTemp.substring(0,strTemp.indexOf("<"));
			
			// Get pass end time
			strTemp = strTemp.substring(strTemp.indexOf("<td>")+4, strTemp.length());
			event.calEnd = Calendar.getInstance(Common.TZ_GMT);
			try {
				event.calEnd.setTime(sdf.parse(date + " " + strTemp.substring(0,strTemp.indexOf("<"))));
			} catch (ParseException e) {
				Debug.e(Log.getStackTraceString(e));
			}
			// Set specified date values to Event, fill in missing from Search
			Common.setMissingCalValues(event.calEnd, calSearchStart, calSearchEnd, Calendar.YEAR);
			
			// Shift event end for time zone offset and DST
			event.calEnd.setTimeInMillis(event.calEnd.getTimeInMillis() - Common.tzOffset - Common.dst);
			
			// Get end altitude
			strTemp = strTemp.substring(strTemp.indexOf("\">")+2, strTemp.length());
			event.eAlt = Integer.parseInt(strTemp.substring(0,strTemp.indexOf("<")).replaceAll("[^-0-9]", ""));
			
			// Get end direction
			strTemp = strTemp.substring(strTemp.indexOf("<td>")+4, strTemp.length());
			event.eAz = strTemp.substring(0,strTemp.indexOf("<"));
			
			BroadcastUtil.sendAddEvent(event);
		}
	}
	
	/**
	 * Counts number of occurences of event type in the HTML.
	 * @param html The HTML text to parse.
	 * @param name The text marking each event.
	 * @param type The type of event, {@link Event.Type#PASS PASS} or {@link Event.Type#FLARE FLARE}.
	 * @return The number of events.
	 */
	private static Integer countEvents(String html, String name, Event.Type type) {
		int count = 0;
		if(name.length() > 0) {
			int i = html.indexOf(name);
			while(i != -1) {
				count++;
				i = html.indexOf(name, i + name.length());
			}
		}
		BroadcastUtil.sendResetProgress(count, type);
		Debug.i("Counted events: " + count);
		return count;
	}
}
