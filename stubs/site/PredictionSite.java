/*
 * Stand-in for the satellite prediction web site, which these machines cannot reach. It computes
 * no orbits: it serves the passes and flares listed in a small text file, in the markup that the
 * app's Downloader and Parser read, with times shown in the time zone that the tz parameter names.
 *
 * Run it alone: java stubs/site/PredictionSite.java PORT EVENTS_FILE
 * and start the app with -Dpredisat.site=http://localhost:PORT/
 *
 * The file is read again for every request. One event a line, fields split by '|', times in UTC
 * (ISO-8601, e.g. 2026-12-16T18:01:00Z); '#' starts a comment:
 *   pass|satid|name|magnitude|start|startAlt|startDir|max|maxAlt|maxDir|end|endAlt|endDir
 *   flare|time|magnitude|alt|dir|satellite name|distance to centre|centre magnitude|sun altitude
 * A line "quota" makes every page answer as the site does when its page quota is used up.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class PredictionSite {
	private static final String HEAD = "<html><head><title>%s</title></head><body>\n"
			+ "<div id=\"header\">Heavens-Above &middot; Observer: Pat Example</div>\n";
	private final HttpServer server;
	private final Path eventsFile;

	public static void main(String[] args) throws IOException {
		new PredictionSite(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("Prediction site stand-in on http://localhost:" + args[0] + "/ serving " + args[1]);
	}

	/** Starts serving on the loopback port (0 picks a free one) until {@link #stop()}. */
	public PredictionSite(int port, Path eventsFile) throws IOException {
		this.eventsFile = eventsFile;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static class Pass {
		int satId, startAlt, maxAlt, endAlt;
		String name, startDir, maxDir, endDir;
		float magnitude;
		Instant start, max, end;
	}

	private static class Flare {
		int alt, sunAlt;
		String dir, name, distToCenter;
		float magnitude, centerMagnitude;
		Instant time;
	}

	private final List<Pass> passes = new ArrayList<>();
	private final List<Flare> flares = new ArrayList<>();
	private boolean quota;

	private synchronized void handle(HttpExchange exchange) throws IOException {
		final Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
		if ("POST".equals(exchange.getRequestMethod()))
			query.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		final String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
		final ZoneId zone = TimeZone.getTimeZone(query.getOrDefault("tz", "GMT")).toZoneId();
		final String page = exchange.getRequestURI().getPath().substring(1);
		readEvents();
		String body;
		if (quota) body = String.format(HEAD, "Heavens-Above") + "Page quota exceeded</body></html>";
		else if (page.equalsIgnoreCase("allsats.aspx")) body = allSats(query, zone, cookie);
		else if (page.equalsIgnoreCase("IridiumFlares.aspx")) body = flares(zone, cookie);
		else if (page.equalsIgnoreCase("PassSummary.aspx")) body = passSummary(query, zone);
		else if (page.matches("(?i)(passdetails|satinfo|OrbitHeight|flaredetails)\\.aspx")) body = details(page, query, zone);
		else body = null;
		final byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static Map<String, String> parseForm(String form) {
		final Map<String, String> values = new HashMap<>();
		if (form == null) return values;
		for (String pair : form.split("&")) {
			final int eq = pair.indexOf('=');
			if (eq > 0)
				values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	private void readEvents() throws IOException {
		passes.clear();
		flares.clear();
		quota = false;
		for (String line : Files.readAllLines(eventsFile, StandardCharsets.UTF_8)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			final String[] f = line.split("\\|");
			if (f[0].equals("quota")) {
				quota = true;
			} else if (f[0].equals("pass")) {
				final Pass p = new Pass();
				p.satId = Integer.parseInt(f[1]);
				p.name = f[2];
				p.magnitude = Float.parseFloat(f[3]);
				p.start = Instant.parse(f[4]);
				p.startAlt = Integer.parseInt(f[5]);
				p.startDir = f[6];
				p.max = Instant.parse(f[7]);
				p.maxAlt = Integer.parseInt(f[8]);
				p.maxDir = f[9];
				p.end = Instant.parse(f[10]);
				p.endAlt = Integer.parseInt(f[11]);
				p.endDir = f[12];
				passes.add(p);
			} else if (f[0].equals("flare")) {
				final Flare fl = new Flare();
				fl.time = Instant.parse(f[1]);
				fl.magnitude = Float.parseFloat(f[2]);
				fl.alt = Integer.parseInt(f[3]);
				fl.dir = f[4];
				fl.name = f[5];
				fl.distToCenter = f[6];
				fl.centerMagnitude = Float.parseFloat(f[7]);
				fl.sunAlt = Integer.parseInt(f[8]);
				flares.add(fl);
			}
		}
		passes.sort(Comparator.comparing(p -> p.start));
		flares.sort(Comparator.comparing(fl -> fl.time));
	}

	/** The value after "name=" in the cookie, or null. */
	private static String cookieValue(String cookie, String name) {
		final int i = cookie.indexOf(name + "=");
		if (i < 0) return null;
		final String rest = cookie.substring(i + name.length() + 1);
		return rest.split("[;&\\s]")[0];
	}

	private static String time(Instant instant, ZoneId zone, String pattern) {
		return DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH).format(instant.atZone(zone));
	}

	/** Modified Julian Day of an instant. */
	private static double mjd(Instant instant) {
		return instant.toEpochMilli() / 86400000d + 40587;
	}

	/**
	 * Only lat, lng, alt and tz are echoed into links here, and which events are shown never
	 * depends on the observer's place, whereas the site computes its predictions for that place.
	 */
	private static String location(Map<String, String> query) {
		return "lat=" + query.get("lat") + "&lng=" + query.get("lng") + "&alt=" + query.get("alt") + "&tz=" + query.get("tz");
	}

	/** Passes of the half-day posted back, or of the current one, no fainter than satMagLimit. */
	private String allSats(Map<String, String> query, ZoneId zone, String cookie) {
		final ZonedDateTime windowStart;
		final String month = query.get("ctl00$cph1$TimeSelectionControl1$comboMonth");
		if (month != null) {
			// Months are numbered year * 12 + zero-based month, as the month list below numbers them.
			final int m = Integer.parseInt(month);
			final boolean pm = "PM".equals(query.get("ctl00$cph1$TimeSelectionControl1$radioAMPM"));
			windowStart = LocalDate.of(m / 12, m % 12 + 1,
					Integer.parseInt(query.get("ctl00$cph1$TimeSelectionControl1$comboDay")))
					.atStartOfDay(zone).plusHours(pm ? 12 : 0);
		} else {
			final ZonedDateTime now = ZonedDateTime.now(zone);
			windowStart = now.toLocalDate().atStartOfDay(zone).plusHours(now.getHour() < 12 ? 0 : 12);
		}
		final Instant from = windowStart.toInstant(), to = windowStart.plusHours(12).toInstant();
		final String limit = cookieValue(cookie, "satMagLimit");
		final float magLimit = limit == null ? 4 : Float.parseFloat(limit);
		final boolean pm = windowStart.getHour() >= 12;
		final StringBuilder html = new StringBuilder(String.format(HEAD, "Heavens-Above - Daily predictions for brighter satellites"));
		html.append("<form method=\"post\" action=\"allsats.aspx?").append(location(query)).append("\">\n")
				.append("<input type=\"hidden\" name=\"__VIEWSTATE\" id=\"__VIEWSTATE\" value=\"")
				.append(Integer.toHexString(location(query).hashCode())).append("\" />\n")
				.append("<select name=\"ctl00$cph1$TimeSelectionControl1$comboMonth\"><option selected=\"selected\" value=\"")
				.append(windowStart.getYear() * 12 + windowStart.getMonthValue() - 1).append("\">")
				.append(time(from, zone, "MMMM yyyy")).append("</option></select>\n")
				.append("<select name=\"ctl00$cph1$TimeSelectionControl1$comboDay\"><option selected=\"selected\" value=\"")
				.append(windowStart.getDayOfMonth()).append("\">").append(windowStart.getDayOfMonth()).append("</option></select>\n")
				.append("<input type=\"radio\" name=\"ctl00$cph1$TimeSelectionControl1$radioAMPM\" value=\"AM\" ")
				.append(pm ? "" : "checked=\"checked\" ").append("/>AM\n")
				.append("<input type=\"radio\" name=\"ctl00$cph1$TimeSelectionControl1$radioAMPM\" value=\"PM\" ")
				.append(pm ? "checked=\"checked\" " : "").append("/>PM\n</form>\n<table>\n");
		for (Pass p : passes) {
			if (p.start.isBefore(from) || !p.start.isBefore(to) || p.magnitude > magLimit) continue;
			final String link = "passdetails.aspx?" + location(query) + "&satid=" + p.satId + "&mjd=" + mjd(p.max);
			html.append("<tr class=\"clickableRow\" onclick=\"window.location='").append(link).append("'\">")
					.append("<td>").append(p.name).append("</td>")
					.append("<td align=\"center\">").append(p.magnitude).append("</td>")
					.append("<td align=\"center\">").append(time(p.start, zone, "HH:mm:ss")).append("</td>")
					.append("<td align=\"center\">").append(p.startAlt).append("°</td>")
					.append("<td align=\"center\">").append(p.startDir).append("</td>")
					.append("<td align=\"center\"><a href=\"").append(link).append("\">").append(time(p.max, zone, "HH:mm:ss")).append("</a></td>")
					.append("<td align=\"center\">").append(p.maxAlt).append("°</td>")
					.append("<td align=\"center\">").append(p.maxDir).append("</td>")
					.append("<td>").append(time(p.end, zone, "HH:mm:ss")).append("</td>")
					.append("<td align=\"center\">").append(p.endAlt).append("°</td>")
					.append("<td align=\"center\">").append(p.endDir).append("</td></tr>\n");
		}
		return html.append("</table></body></html>").toString();
	}

	/** Flares from now for a week; daytime ones only when the showDaytimeFlares cookie is true. */
	private String flares(ZoneId zone, String cookie) {
		final Instant from = Instant.now(), to = from.plus(Duration.ofDays(7));
		final boolean daytime = "true".equals(cookieValue(cookie, "showDaytimeFlares"));
		final String pattern = "HH:mm EEEE, dd MMMM, yyyy";
		final StringBuilder html = new StringBuilder(String.format(HEAD, "Heavens-Above - Iridium flares"));
		html.append("Search period start: <span id=\"ctl00_cph1_lblSearchStart\">").append(time(from, zone, pattern)).append("</span>\n")
				.append("Search period end: <span id=\"ctl00_cph1_lblSearchEnd\">").append(time(to, zone, pattern)).append("</span>\n<table>\n");
		for (Flare fl : flares) {
			if (fl.time.isBefore(from) || fl.time.isAfter(to) || (fl.sunAlt > 0 && !daytime)) continue;
			html.append("<tr><td><a href=\"flaredetails.aspx?mjd=").append(mjd(fl.time)).append("\">")
					.append(time(fl.time, zone, "MMM d, HH:mm:ss")).append("</a></td>")
					.append("<td align=\"center\">").append(fl.magnitude).append("</td>")
					.append("<td align=\"center\">").append(fl.alt).append("°</td>")
					.append("<td align=\"center\">").append(fl.dir).append("</td>")
					.append("<td>").append(fl.name).append("</td>")
					.append("<td align=\"center\">").append(fl.distToCenter).append("</td>")
					.append("<td align=\"center\">").append(fl.centerMagnitude).append("</td>")
					.append("<td align=\"center\">").append(fl.sunAlt).append("°</td></tr>\n");
		}
		return html.append("</table></body></html>").toString();
	}

	/** The passes of one satellite from now for ten days. */
	private String passSummary(Map<String, String> query, ZoneId zone) {
		final Instant from = Instant.now(), to = from.plus(Duration.ofDays(10));
		final int satId = Integer.parseInt(query.getOrDefault("satid", "0"));
		final List<Pass> found = new ArrayList<>();
		for (Pass p : passes)
			if (p.satId == satId && !p.start.isBefore(from) && p.start.isBefore(to)) found.add(p);
		final String name = found.isEmpty() ? "Satellite " + satId : found.get(0).name;
		final String pattern = "dd MMMM yyyy HH:mm";
		final StringBuilder html = new StringBuilder(String.format(HEAD, name + " - Visible passes"));
		if (found.isEmpty()) return html.append("No visible passes found</body></html>").toString();
		html.append("Search period start: <span id=\"ctl00_cph1_lblSearchStart\">").append(time(from, zone, pattern)).append("</span>\n")
				.append("Search period end: <span id=\"ctl00_cph1_lblSearchEnd\">").append(time(to, zone, pattern)).append("</span>\n<table>\n");
		for (Pass p : found) {
			html.append("<tr><td><a href=\"passdetails.aspx?").append(location(query)).append("&satid=").append(p.satId)
					.append("&mjd=").append(mjd(p.max)).append("\">").append(time(p.start, zone, "dd MMM")).append("</a></td>")
					.append("<td align=\"center\">").append(p.magnitude).append("</td>")
					.append("<td>").append(time(p.start, zone, "HH:mm:ss")).append("</td>")
					.append("<td align=\"center\">").append(p.startAlt).append("°</td>")
					.append("<td>").append(p.startDir).append("</td>")
					.append("<td>").append(time(p.max, zone, "HH:mm:ss")).append("</td>")
					.append("<td align=\"center\">").append(p.maxAlt).append("°</td>")
					.append("<td>").append(p.maxDir).append("</td>")
					.append("<td>").append(time(p.end, zone, "HH:mm:ss")).append("</td>")
					.append("<td align=\"center\">").append(p.endAlt).append("°</td>")
					.append("<td>").append(p.endDir).append("</td></tr>\n");
		}
		return html.append("</table></body></html>").toString();
	}

	/** A details page: the listed events of the satellite asked for, or at the time asked for. */
	private String details(String page, Map<String, String> query, ZoneId zone) {
		final StringBuilder html = new StringBuilder(String.format(HEAD, page));
		final String mjd = query.get("mjd") != null ? query.get("mjd") : query.get("date");
		html.append("<h1>").append(page).append("</h1>\n<ul>\n");
		for (Pass p : passes) {
			// Every details page, whatever its name, lists the same matching passes. A
			// flaredetails link carries no satid, so it lists none, whereas the site gives each of
			// these pages its own content, flare details included.
			if (!String.valueOf(p.satId).equals(query.get("satid"))) continue;
			if (mjd != null && Math.abs(mjd(p.max) - Double.parseDouble(mjd)) > 0.001) continue;
			html.append("<li>").append(p.name).append(" (").append(p.satId).append("), magnitude ").append(p.magnitude)
					.append(", highest at ").append(time(p.max, zone, "d MMM HH:mm:ss")).append(", ").append(p.maxAlt)
					.append("° ").append(p.maxDir).append("</li>\n");
		}
		return html.append("</ul></body></html>").toString();
	}
}
