/*
 * Downloads satellite pass and flare pages over HTTP, checks them and passes the text to Parser,
 * reporting each download and parse step through BroadcastUtil. getPasses, getTenDay and getFlares
 * each call a private fetch method that builds a URL from stored location preferences, reads the
 * response as UTF-8, and returns null on an I/O error, a quota page or missing marker text. Pass
 * fetching keeps state: the first plain GET scrapes the form's view state and the page's date into
 * the static fields viewState and calFetch, and later pass fetches post that view state with a
 * chosen date and AM/PM. Because getPasses resets viewState at its start and reads calFetch after
 * the first fetch, calls within one refresh depend on that order.
 */
package com.seltevia.predisatlib.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.seltevia.predisatlib.App;
import com.seltevia.predisatlib.Common;
import com.seltevia.predisatlib.Debug;
import com.seltevia.predisatlib.R;
import com.seltevia.predisatlib.service.BroadcastUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Fetches Iridium flare and satellite pass data from the website to be used by other classes.
 */
public abstract class Downloader {
	/**
	 * Shared across the calls of one getPasses. Once set, fetchPasses posts this view state back
	 * with a chosen date instead of doing a plain GET.
	 */
	private static String viewState;
	/**
	 * Set only by the scraping step in fetchPasses; getPasses reads it after the first successful
	 * GET to tell whether that page is a morning or an evening and to derive later dates.
	 */
	private static Calendar calFetch; // Stores time for which event data was fetched
	
	/**
	 * Any type other than PASS selects the flares page; the location query string is appended in
	 * both cases.
	 */
	private static String buildURL(Event.Type type) {
		StringBuilder url = new StringBuilder(Common.URL_ROOT);
		url.append(type == Event.Type.PASS ? "allsats" : "IridiumFlares").append(".aspx?");
		return url.append(buildLocationUri()).toString();
	}
	
	/**
	 * For example, id 5 with showAll true gives the root URL, then
	 * "PassSummary.aspx?satid=5&showAll=t&", then the location query.
	 */
	private static String build10DayURL(int id, boolean showAll) {
		StringBuilder url = new StringBuilder(Common.URL_ROOT + "PassSummary.aspx?");
		url.append("satid=").append(id).append(showAll ? "&showAll=t" : "").append("&");
		return url.append(buildLocationUri()).toString();
	}
	
	/**
	 * Latitude, longitude and altitude come from the value preference file and default to 0 when
	 * unset, while the time zone comes from the default preferences.
	 */
	private static String buildLocationUri() {
		Context c = App.getAppContext();
		SharedPreferences prefs = App.getPrefs(c.getString(R.string.valuePref));
		StringBuilder uri = new StringBuilder();
		uri.append("lat=")
			.append(Float.toString(prefs.getFloat(c.getString(R.string.key_prefLat), 0)))
			.append("&lng=")
			.append(Float.toString(prefs.getFloat(c.getString(R.string.key_prefLon), 0)))
			.append("&alt=")
			.append(Float.toString(prefs.getFloat(c.getString(R.string.key_prefAlt), 0)))
			.append("&tz=").append(App.getPrefs().getString(c.getString(R.string.key_prefTz), null));
		return uri.toString();
	}
	
	/**
	 * Says whether another day must be fetched: true for an empty list, when the last event is
	 * dimmer than the magnitude limit (a higher magnitude number is dimmer), or when the last
	 * event's end time is already past.
	 */
	private static boolean lastEventEnded(List<? extends Event> list) {
		if (list.isEmpty())
			return true;
		Context c = App.getAppContext();
		Event last = list.get(list.size() - 1);
		float mag = Float.parseFloat(App.getPrefs().getString(c.getString(R.string.key_prefMag), null));
		return last.magnitude > mag || System.currentTimeMillis() - last.getCalendarEnd().getTimeInMillis() > 0;
	}
	
	/**
	 * Downloads pass data from heavens-above.com/allsats.aspx, first for evenings, then for
	 * mornings, and parses it.
	 * @param passes The list holding parsed {@link EventPass} items.
	 * @return {@code true} if any PM or AM page was downloaded and parsed, {@code false} if not.
	 */
	public static boolean getPasses(List<EventPass> passes) {
		Context c = App.getAppContext();
		SharedPreferences prefs = App.getPrefs();
		// Every refresh starts with a plain GET, which sets the view state and calFetch anew.
		viewState = null;
		// If the preference is missing or not a number, parseInt throws NumberFormatException and
		// days stays -1, which makes each loop run one day, plus one more if extraDay is set.
		int days = -1;
		try {
			days = Integer.parseInt(prefs.getString(c.getString(R.string.key_passDays), null));
		} catch (NumberFormatException ignored) {}
		String pageString;
		String amPageString = null;
		boolean pmSuccess = false;
		boolean amSuccess = false;
		if (prefs.getBoolean(c.getString(R.string.key_passPM), false)) {
			Calendar calOffset = null;
			int dayIndex = 0;
			boolean extraDay = false;
			// With days = 2 the loop runs for dayIndex 0 and 1, and for 2 only if extraDay is set;
			// with days = -1 it runs once, plus a second time if extraDay became true on the first
			// day.
			while (dayIndex < days || extraDay && dayIndex < days + 1 || days == -1 && dayIndex == 0 || dayIndex == 1 && extraDay) {
				dayIndex++;
				String daySfx = days > 0 ?
						", " + c.getString(R.string.day_d1, dayIndex) :
						"";
				BroadcastUtil.sendProgressUpdate(true, true,
						c.getString(R.string.passes) + " (" + c.getString(R.string.evening) + daySfx + ")\n" +
						c.getString(R.string.downloading), Event.Type.PASS);
				// The first fetch of a refresh is a GET; if it fails there is no view state or
				// calFetch, so the loop stops.
				if (viewState == null) {
					pageString = fetchPasses(null);
					if (pageString == null)
						break;
					// After this continue, viewState is set, so the next pass posts a date for the
					// evening.
					if (calFetch.get(Calendar.AM_PM) == Calendar.AM) {
						// Page is for the morning; keep it for the morning loop and restart the count
						amPageString = pageString;
						dayIndex = 0;
						continue;
					}
				} else {
					// Cloned once from the fetched date; if that was a morning, it is moved to the
					// evening of the same date.
					if (calOffset == null) {
						calOffset = (Calendar) calFetch.clone();
						if (calFetch.get(Calendar.AM_PM) == Calendar.AM)
							calOffset.set(Calendar.AM_PM, Calendar.PM);
					}
					// Each day after the first moves the posted date forward by one.
					if (dayIndex > 1)
						calOffset.add(Calendar.DATE, 1);
					pageString = fetchPasses(calOffset);
				}
				// A failed dated fetch is skipped, but its day still counts toward the total.
				if (pageString == null)
					continue;
				Debug.saveHTML("pass-pm_", pageString);
				BroadcastUtil.sendProgressUpdate(true, false,
						c.getString(R.string.passes) + " (" + c.getString(R.string.evening) + daySfx + ")\n" +
								c.getString(R.string.parsing), Event.Type.PASS);
				Parser.parsePasses(pageString);
				pmSuccess = true;
				// Only when the first page was an evening page is the list checked after day one,
				// to decide whether one extra evening is needed.
				if (dayIndex == 1 && calFetch.get(Calendar.AM_PM) == Calendar.PM)
					extraDay = lastEventEnded(passes);
			}
		}
		if (prefs.getBoolean(c.getString(R.string.key_passAM), false)) {
			Calendar calOffset = null;
			int dayIndex = 0;
			boolean extraDay = false;
			while (dayIndex < days || extraDay && dayIndex < days + 1 || days == -1 && dayIndex == 0 || dayIndex == 1 && extraDay) {
				dayIndex++;
				String daySfx = days > 0 ?
						", " + c.getString(R.string.day_d1, dayIndex) :
						"";
				BroadcastUtil.sendProgressUpdate(true, true,
						c.getString(R.string.passes) + " (" + c.getString(R.string.morning) + daySfx + ")\n" +
						c.getString(R.string.downloading), Event.Type.PASS);
				if (viewState == null) {
					pageString = fetchPasses(null);
					if (pageString == null)
						break;
					// Happens when the evening loop is off and this GET returned an evening page;
					// the count restarts and mornings are then requested by date.
					if (calFetch.get(Calendar.AM_PM) == Calendar.PM) {
						// Page is for the evening; restart the count and fetch mornings by date
						dayIndex = 0;
						continue;
					}
				} else if (amPageString != null) {
					// Morning page fetched during the evening loop is reused
					pageString = amPageString;
					amPageString = null;
				} else {
					if (calOffset == null)
						calOffset = (Calendar) calFetch.clone();
					// If fetched on the evening of the 10th, day one requests the 11th AM and day
					// two the 12th AM; if fetched in the morning, day one posts calFetch's own
					// date.
					if (dayIndex > 1 || calFetch.get(Calendar.AM_PM) == Calendar.PM) {
						calOffset.add(Calendar.DATE, 1);
						calOffset.set(Calendar.AM_PM, Calendar.AM);
					}
					pageString = fetchPasses(calOffset);
				}
				if (pageString == null)
					continue;
				Debug.saveHTML("pass-am_" , pageString);
				BroadcastUtil.sendProgressUpdate(true, false,
						c.getString(R.string.passes) + " (" + c.getString(R.string.morning) + daySfx + ")\n" +
								c.getString(R.string.parsing), Event.Type.PASS);
				Parser.parsePasses(pageString);
				amSuccess = true;
				// Mirrors the evening loop: the extra-day check is made only when the first page
				// fetched was a morning page.
				if (dayIndex == 1 && calFetch.get(Calendar.AM_PM) == Calendar.AM)
					extraDay = lastEventEnded(passes);
			}
		}
		// True if at least one evening or morning page was fetched and parsed.
		return pmSuccess || amSuccess;
	}
	
	/**
	 * Fetches and parses one pass summary for each id from Utils.getTenDayIds; failed ids are
	 * skipped, and the result is true if any page was parsed.
	 */
	public static boolean getTenDay() {
		Context c = App.getAppContext();
		String pageString;
		boolean success = false;
		for (Integer id : Utils.getTenDayIds()) {
			BroadcastUtil.sendProgressUpdate(true, true,
					c.getString(R.string.passes) + " (" + c.getString(R.string.ten_days) + ")\n" +
							c.getString(R.string.downloading), Event.Type.PASS);
			pageString = fetchTenDay(id);
			if (pageString == null)
				continue;
			Debug.saveHTML("tenday_", pageString);
			BroadcastUtil.sendProgressUpdate(true, false,
					c.getString(R.string.passes) + " (" + c.getString(R.string.ten_days) + ")\n" +
							c.getString(R.string.parsing), Event.Type.PASS);
			Parser.parseTenDay(pageString, id);
			success = true;
		}
		return success;
	}
	
	/**
	 * Downloads flare data from heavens-above.com/IridiumFlares.aspx and parses it.
	 * @return {@code true} if page downloaded, {@code false} if not.
	 */
	public static boolean getFlares() {
		Context c = App.getAppContext();
		BroadcastUtil.sendProgressUpdate(true, true,
				c.getString(R.string.flares) + "\n" + c.getString(R.string.downloading), Event.Type.FLARE);
		String pageString = fetchFlares();
		if (pageString == null)
			return false;
		Debug.saveHTML("flares_", pageString);
		BroadcastUtil.sendProgressUpdate(true, false,
				c.getString(R.string.flares) + "\n" + c.getString(R.string.parsing), Event.Type.FLARE);
		// The downloaded page is handed to Parser.parseFlares.
		Parser.parseFlares(pageString);
		return true;
	}
	
	/**
	 * Downloads pass summary from heavens-above.com/PassSummary.aspx.
	 * @return Page source as {@code String} if page downloaded, otherwise {@code null}.
	 */
	private static String fetchTenDay(int id) {
		// The showAll flag is always set for the summary request.
		String url = build10DayURL(id, true);
		Debug.d("Downloader.fetchTenDay - Loading URL: " + url);
		String source;
		HttpURLConnection connection = null;
		InputStream is = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestProperty("User-Agent", Common.getUserAgentString());
			is = connection.getInputStream();
			Reader reader = new InputStreamReader(is, "UTF-8");
			char[] rawBuffer = new char[1024];
			StringBuilder buffer = new StringBuilder();
			int readSize;
			// Reads in 1024-character chunks until read returns -1 at the end of the stream.
			while ((readSize = reader.read(rawBuffer)) > 0) {
				buffer.append(new String(rawBuffer, 0, readSize));
			}
			// Line endings are normalized to "\n" before the text is checked or parsed.
			source = buffer.toString().replaceAll("\r\n", "\n");
		} catch (IOException e) {
			Debug.e("Downloader.fetchTenDay - Error downloading data!");
			Debug.e(Log.getStackTraceString(e));
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Debug.e(Log.getStackTraceString(e));
				}
			}
			if (connection != null) connection.disconnect();
		}
		// A quota page shows a long toast to the user and counts as a failed download.
		if (source.contains("Page quota exceeded")) {
			Debug.e("Downloader.fetchTenDay - Page quota exceeded");
			Common.toast(R.string.error_quota_10day, Toast.LENGTH_LONG);
			return null;
		}
		// A page must contain both marker strings to be accepted; otherwise it is rejected as not
		// the expected page.
		if (!source.contains("Pat Example") || !source.contains("Heavens-Above")) {
			Debug.e("Downloader.fetchTenDay - Missing key strings!");
			return null;
		}
		return source;
	}
	
	/**
	 * Downloads pass times from heavens-above.com/allsats.aspx.
	 * @param date <code>Calendar</code> instance for date of passes to fetch, or <code>null</code>
	 * to fetch the current date.
	 * @return Page source as <code>String</code> if page downloaded, otherwise <code>null</code>.
	 */
	private static String fetchPasses(Calendar date) {
		Context c = App.getAppContext();
		SharedPreferences prefs = App.getPrefs();
		String url = buildURL(Event.Type.PASS);
		Debug.d("Downloader.fetchPasses - Loading URL: " + url);
		String source;
		// The magnitude limit is raised to at least 3, so 2.5 becomes 3.0 and 4 stays 4; it is
		// sent as a cookie and as a form field.
		float mag = Float.parseFloat(prefs.getString(c.getString(R.string.key_prefMag), null));
		if (mag < 3) mag = 3;
		int month = 0, dayOfMonth = 0;
		String pmString = null;
		if (date != null) {
			// Combines the year and the zero-based month into one number, roughly year × 12 +
			// month, with the float product truncated to int; January 2024 gives 24288.
			month = (int)((date.get(Calendar.YEAR) + date.get(Calendar.MONTH) / 12f) * 12);
			dayOfMonth = date.get(Calendar.DATE);
			pmString = date.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";
		}
		HttpURLConnection connection = null;
		InputStream is = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// The request is a POST only when a view state is known; the first fetch of a refresh
			// stays a GET.
			if (viewState != null) connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent", Common.getUserAgentString());
			connection.setRequestProperty("cookie", "preferences=satMagLimit="+Float.toString(mag));
			connection.setDoOutput(true);
			connection.connect();
			if (viewState != null) {
				// The form fields carry the saved view state with the month, day, AM/PM, magnitude
				// and submit button, as a submission of the page's own form would.
				HashMap<String, String> values = new HashMap<String, String>();
				values.put("__VIEWSTATE", viewState);
				values.put("ctl00$cph1$TimeSelectionControl1$comboMonth", Integer.toString(month));
				values.put("ctl00$cph1$TimeSelectionControl1$comboDay", Integer.toString(dayOfMonth));
				values.put("ctl00$cph1$TimeSelectionControl1$radioAMPM", pmString);
				values.put("ctl00$cph1$radioButtonsMag", Float.toString(mag));
				values.put("ctl00$cph1$TimeSelectionControl1$btnSubmit", "Update");
				StringBuilder sbPost = new StringBuilder();
				Iterator<Map.Entry<String, String>> iPosts = values.entrySet().iterator();
				while (iPosts.hasNext()) {
					Map.Entry<String, String> e = iPosts.next();
					String name;
					String value;
					try {
						// Each name and value is URL-encoded as UTF-8; a null value is sent as
						// empty, and a pair that fails to encode is dropped.
						name = URLEncoder.encode(e.getKey(), "UTF-8");
						value = e.getValue();
						if (value != null)
							value = URLEncoder.encode(value, "UTF-8");
						else
							value = "";
					} catch (UnsupportedEncodingException ex) {
						Debug.e(Log.getStackTraceString(ex));
						continue;
					}
					if (sbPost.length() > 0) sbPost.append("&");
					sbPost.append(name).append("=").append(value);
				}
				OutputStream os = connection.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(sbPost.toString());
				writer.flush();
				writer.close();
				os.close();
			}
			// Any status other than 200 is thrown as an IOException, so the catch below logs it
			// and returns null.
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				is = connection.getInputStream();
				Reader reader = new InputStreamReader(is, "UTF-8");
				char[] rawBuffer = new char[1024];
				StringBuilder buffer = new StringBuilder();
				int readSize;
				while ((readSize = reader.read(rawBuffer)) > 0) {
					buffer.append(rawBuffer, 0, readSize);
				}
				source = buffer.toString().replaceAll("\r\n", "\n");
			} else {
				Debug.e("Downloader.fetchPasses - HTTP error code: " + code);
				throw new IOException("HTTP error code: " + code);
			}
		} catch (IOException e) {
			Debug.e("Downloader.fetchPasses - Error fetching page!");
			Debug.e(Log.getStackTraceString(e));
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Debug.e(Log.getStackTraceString(e));
				}
			}
			if (connection != null) connection.disconnect();
		}
		if (source.contains("Page quota exceeded")) {
			Debug.e("Downloader.fetchPasses - Page quota exceeded");
			Common.toast(R.string.error_quota_passes, Toast.LENGTH_LONG);
			return null;
		} else if (!source.contains("Pat Example") || !source.contains("Heavens-Above")) {
			Debug.e("Downloader.fetchPasses - Missing key strings!");
			return null;
		}
		// Only the first plain GET page has its form state scraped. That saved view state switches
		// every later pass fetch to a dated POST, until getPasses clears it.
		if (viewState == null && url.contains("allsats.aspx")) {
			String searchString, value;
			int fromIndex, index;
			// View state
			searchString = "VIEWSTATE";
			// Takes the quoted text of the first value attribute after the first "VIEWSTATE" in
			// the page.
			fromIndex = source.indexOf(searchString);
			fromIndex = source.indexOf("value=\"", fromIndex) + "value=\"".length();
			index = source.indexOf("\"", fromIndex);
			viewState = source.substring(fromIndex, index);
			
			// Date
			searchString = "comboMonth";
			// The selected month and day options overwrite the local month and dayOfMonth, which
			// were still 0 because this fetch had no date.
			fromIndex = source.indexOf(searchString);
			String delim = "selected\" value=\"";
			fromIndex = source.indexOf(delim, fromIndex) + delim.length();
			index = source.indexOf("\"", fromIndex);
			value = source.substring(fromIndex, index);
			month = Integer.parseInt(value);
			
			searchString = "comboDay";
			fromIndex = source.indexOf(searchString);
			delim = "selected\" value=\"";
			fromIndex = source.indexOf(delim, fromIndex) + delim.length();
			index = source.indexOf("\"", fromIndex);
			value = source.substring(fromIndex, index);
			dayOfMonth = Integer.parseInt(value);
			
			// Takes the two characters that begin four before "checked"; for text ending in PM"
			// checked this yields "PM".
			searchString = "radioAMPM";
			fromIndex = source.indexOf(searchString);
			delim = "checked";
			fromIndex = source.indexOf(delim, fromIndex) - 4;
			index = fromIndex + 2;
			pmString = source.substring(fromIndex, index);
			
			// Reads the text of the selected month option: the month name runs up to the first
			// space, and the year runs from after that space to the next "<", so "June 2024" gives
			// month 5 (zero-based) and year 2024.
			searchString = "comboMonth";
			fromIndex = source.indexOf(searchString);
			delim = "selected\"";
			fromIndex = source.indexOf(delim, fromIndex) + delim.length() + 1;
			index = source.indexOf(">", fromIndex) + 1;
			int indexEnd = source.indexOf(" ", fromIndex);
			SimpleDateFormat sdf = Common.getNewSdf();
			Date monthDate = null;
			try {
				sdf.applyPattern("MMMM");
				monthDate = sdf.parse(source.substring(index, indexEnd));
			} catch (Exception e) {
				index = source.indexOf(">", fromIndex) + 1;
				Debug.e("Downloader.fetchPasses - Error parsing current month: " +
						source.substring(index, source.indexOf(" ", fromIndex)));
			}
			// The pattern is switched to "MM" so formatting monthDate gives a two-digit month
			// number, such as "06" for June.
			sdf.applyPattern("MM");
			index = source.indexOf("<", fromIndex);
			
			// calFetch starts at the current time shifted back by Common.tzOffset and Common.dst;
			// set then replaces the year, month, day, hour of day (0 for AM, 12 for PM), minute
			// and second, while milliseconds carry over.
			calFetch = Calendar.getInstance();
			calFetch.setTimeInMillis(calFetch.getTimeInMillis() - Common.tzOffset - Common.dst);
			calFetch.set(
					Integer.parseInt(source.substring(source.indexOf(" ", fromIndex) + 1, index)),
					Integer.parseInt(sdf.format(monthDate)) - 1,
					dayOfMonth,
					pmString.equals("PM") ? 12 : 0,
					0, 0);
		}
		return source;
	}
	
	/**
	 * Downloads flare data from heavens-above.com/IridiumFlares.aspx.
	 * @return Page source as {@code String} if page downloaded, otherwise {@code null}.
	 */
	private static String fetchFlares() {
		Context c = App.getAppContext();
		SharedPreferences prefs = App.getPrefs();
		String url = buildURL(Event.Type.FLARE);
		Debug.d("Downloader.fetchFlares - Loading URL: " + url);
		String source;
		HttpURLConnection connection = null;
		InputStream is = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("User-Agent", Common.getUserAgentString());
			// The cookie turns daytime flares on or off from the stored preference, which defaults
			// to false.
			connection.setRequestProperty("cookie", "preferences=showDaytimeFlares="+
					Boolean.toString(prefs.getBoolean(c.getString(R.string.key_flareDaytime), false)));
			connection.connect();
			int code = connection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				is = connection.getInputStream();
				Reader reader = new InputStreamReader(is, "UTF-8");
				char[] rawBuffer = new char[1024];
				StringBuilder buffer = new StringBuilder();
				int readSize;
				while ((readSize = reader.read(rawBuffer)) > 0) {
					buffer.append(rawBuffer, 0, readSize);
				}
				source = buffer.toString().replaceAll("\r\n", "\n");
			} else {
				Debug.e("Downloader.fetchFlares - HTTP error code: " + code);
				throw new IOException("HTTP error code: " + code);
			}
		} catch (IOException e) {
			Debug.e("Downloader.fetchFlares - Error fetching page!");
			Debug.e(Log.getStackTraceString(e));
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Debug.e(Log.getStackTraceString(e));
				}
			}
			if (connection != null) connection.disconnect();
		}
		// A quota page shows a toast and a page without both marker strings is logged; either
		// falls through to return null.
		if (source.contains("Page quota exceeded")) {
			Debug.e("Downloader.fetchFlares - Page quota exceeded");
			Common.toast(R.string.error_quota_flares, Toast.LENGTH_LONG);
		} else if (!source.contains("Pat Example") || !source.contains("Heavens-Above")) {
			Debug.e("Downloader.fetchFlares - Missing key strings!");
		} else {
			return source;
		}
		return null;
	}
}
