/*
 * Stand-in for the outside web services the app calls (it is the outside world, not the app, and
 * uses no app class):
 *  - Google Maps web APIs: reverse geocoding (/maps/api/geocode/json), place autocomplete
 *    (/maps/api/place/autocomplete/json), place details (/maps/api/place/details/json) and
 *    time zone (/maps/api/timezone/json), answered from a small city table;
 *  - the HajjFund month timetable page (/vremya-namaza/<city>/) and the Azan.kz JSON
 *    (/ws/getNamazTimes?region=..&month=..), computed for the asked city and month;
 *  - the Google Docs / Drive file host: /uc?id=X serves file X, /document/d/<id>/export serves
 *    update.txt, any other path serves that file, all from a files folder.
 * The app reaches it when the Java system property muslimakundaligi.web is set to
 * http://127.0.0.1:PORT (scheme, host and port of every outside URL are replaced, path and
 * query kept).
 * Start: java stubs/web/WebStandIn.java PORT [FILES_DIR]   or in-process WebStandIn.start(port, dir).
 */
package webstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

/**
 * Answers HTTP requests on the loopback address with built or computed replies. handle tries the
 * Maps-style JSON builders, then the two prayer timetable formats, then the file folder, in that
 * order. The Maps builders share the CITIES table through nearest and str. Both timetable formats
 * call prayerTimes, which works out times in the city's zone from a solar formula.
 */
public class WebStandIn {

	/** One city: path slug (also the place reference), names, country, region, position, zone. */
	record City(String slug, String en, String lang, String local, String cc, String countryEn,
			String countryLocal, String region, double lat, double lng, String tz) {
		String name(String language) { return language != null && language.toLowerCase(Locale.ROOT).startsWith(lang) ? local : en; }
		String country(String language) { return language != null && language.toLowerCase(Locale.ROOT).startsWith(lang) ? countryLocal : countryEn; }
	}

	static final List<City> CITIES = List.of(
			new City("tashkent", "Tashkent", "uz", "Toshkent", "UZ", "Uzbekistan", "O'zbekiston", "Tashkent", 41.2995, 69.2401, "Asia/Tashkent"),
			new City("samarkand", "Samarkand", "uz", "Samarqand", "UZ", "Uzbekistan", "O'zbekiston", "Samarqand Region", 39.6542, 66.9597, "Asia/Samarkand"),
			new City("moskva", "Moscow", "ru", "Москва", "RU", "Russia", "Россия", "Moscow", 55.7558, 37.6173, "Europe/Moscow"),
			new City("kazan", "Kazan", "ru", "Казань", "RU", "Russia", "Россия", "Tatarstan", 55.7961, 49.1064, "Europe/Moscow"),
			new City("almaty", "Almaty", "kk", "Алматы", "KZ", "Kazakhstan", "Қазақстан", "Almaty", 43.2220, 76.8512, "Asia/Almaty"),
			new City("astana", "Astana", "kk", "Астана", "KZ", "Kazakhstan", "Қазақстан", "Astana", 51.1694, 71.4491, "Asia/Almaty"),
			new City("london", "London", "en", "London", "GB", "United Kingdom", "United Kingdom", "England", 51.5074, -0.1278, "Europe/London"),
			new City("istanbul", "Istanbul", "tr", "İstanbul", "TR", "Turkey", "Türkiye", "Istanbul", 41.0082, 28.9784, "Europe/Istanbul"));

	static final double GEOCODE_RADIUS_KM = 300, TIME_ZONE_RADIUS_KM = 1000;
	static final String[] AZAN_TITLES = {"Фаджр", "Восход", "Зухр", "Аср", "Магриб", "Иша"};

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = start(port, args.length > 1 ? new File(args[1]) : null);
		System.out.println("WebStandIn listening on http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** Starts the server on 127.0.0.1:port (0 = any free port); files are served from filesDir (may be null). */
	public static HttpServer start(int port, File filesDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", ex -> {
			try {
				handle(ex, filesDir);
			} catch (Exception e) {
				send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				ex.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "WebStandIn");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	// Specific services first; whatever is left is a file path, so a file can never hide a service.
	static void handle(HttpExchange ex, File filesDir) throws IOException {
		String path = ex.getRequestURI().getPath();
		// No API key is checked: any key parameter is ignored, while Google's Maps web services
		// answer a missing or bad key with REQUEST_DENIED.
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String json = null;
		if (path.equals("/maps/api/geocode/json"))
			json = reverseGeocode(q.get("latlng"), q.get("language"));
		else if (path.equals("/maps/api/place/autocomplete/json"))
			json = autocomplete(q.get("input"), q.get("language"));
		else if (path.equals("/maps/api/place/details/json"))
			json = details(q.containsKey("reference") ? q.get("reference") : q.get("placeid"), q.get("language"));
		else if (path.equals("/maps/api/timezone/json"))
			json = timeZone(q.get("location"), q.get("timestamp"));
		else if (path.equals("/ws/getNamazTimes"))
			json = azanKz(q.get("region"), q.get("month"));
		else if (path.startsWith("/vremya-namaza/")) {
			String html = hajjFund(path.substring("/vremya-namaza/".length()).replace("/", ""));
			send(ex, html == null ? 404 : 200, "text/html; charset=UTF-8", (html == null ? "<html><body>404</body></html>" : html).getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (json != null) {
			send(ex, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
			return;
		}
		// File host
		String name;
		if (path.equals("/uc"))
			name = q.get("id");
		else if (path.matches("/document/d/[^/]+/export"))
			name = "update.txt";
		else
			name = path.substring(1);
		File file = filesDir == null || name == null || name.isEmpty() ? null : new File(filesDir, name);
		if (file == null || !file.isFile() || !file.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator)) {
			send(ex, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, name.endsWith(".zip") ? "application/zip" : "text/plain; charset=UTF-8", Files.readAllBytes(file.toPath()));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> map = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int i = pair.indexOf('=');
				if (i > 0)
					map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		return map;
	}

	// ---------------- Maps web services ----------------

	static String reverseGeocode(String latlng, String language) {
		double[] p = latLng(latlng);
		if (p == null)
			return "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
		// Google's reverse geocoder returns several results, from street address up to country;
		// this gives at most one, the nearest table city within 300 km, as a locality.
		City c = nearest(p[0], p[1], GEOCODE_RADIUS_KM);
		if (c == null)
			return "{\"results\":[],\"status\":\"ZERO_RESULTS\"}";
		return "{\"results\":[" + place(c, language) + "],\"status\":\"OK\"}";
	}

	static String autocomplete(String input, String language) {
		if (input == null || input.trim().isEmpty())
			return "{\"predictions\":[],\"status\":\"INVALID_REQUEST\"}";
		String in = input.trim().toLowerCase(Locale.ROOT);
		List<String> items = new ArrayList<>();
		// Matching is only a case-folded prefix of a table city's English or local name, so input
		// that Google would match by street, region or misspelling gives ZERO_RESULTS here.
		for (City c : CITIES)
			if (c.en.toLowerCase(Locale.ROOT).startsWith(in) || c.local.toLowerCase(Locale.ROOT).startsWith(in))
				items.add("{\"description\":" + str(c.name(language) + ", " + c.country(language)) + ",\"place_id\":" + str(c.slug)
						+ ",\"reference\":" + str(c.slug) + ",\"types\":[\"locality\",\"political\",\"geocode\"]}");
		return "{\"predictions\":[" + String.join(",", items) + "],\"status\":\"" + (items.isEmpty() ? "ZERO_RESULTS" : "OK") + "\"}";
	}

	static String details(String ref, String language) {
		for (City c : CITIES)
			if (c.slug.equals(ref))
				return "{\"result\":" + place(c, language) + ",\"status\":\"OK\"}";
		return "{\"status\":\"NOT_FOUND\"}";
	}

	static String place(City c, String language) {
		String name = c.name(language), country = c.country(language);
		return "{\"address_components\":["
				+ component(name, name, "locality") + "," + component(c.region, c.region, "administrative_area_level_1") + ","
				+ component(country, c.cc, "country") + "],\"formatted_address\":" + str(name + ", " + country)
				+ ",\"geometry\":{\"location\":{\"lat\":" + c.lat + ",\"lng\":" + c.lng + "}},\"name\":" + str(name)
				+ ",\"place_id\":" + str(c.slug) + ",\"reference\":" + str(c.slug) + ",\"types\":[\"locality\",\"political\"]}";
	}

	static String component(String longName, String shortName, String type) {
		return "{\"long_name\":" + str(longName) + ",\"short_name\":" + str(shortName) + ",\"types\":[\"" + type + "\",\"political\"]}";
	}

	static String timeZone(String location, String timestamp) {
		double[] p = latLng(location);
		if (p == null)
			return "{\"status\":\"INVALID_REQUEST\"}";
		City c = nearest(p[0], p[1], TIME_ZONE_RADIUS_KM);
		String id;
		if (c != null)
			id = c.tz;
		else { // far from every city: the nautical zone of the longitude
			// Google returns the real zone for any land point; more than 1000 km from every table
			// city this uses whole hours from the longitude instead, e.g. lng 100 gives 100/15 =
			// 6.67, rounded to 7, so Etc/GMT-7 (the Etc sign is inverted).
			int h = (int) Math.round(p[1] / 15);
			id = h == 0 ? "Etc/GMT" : "Etc/GMT" + (h > 0 ? "-" : "+") + Math.abs(h);
		}
		TimeZone tz = TimeZone.getTimeZone(id);
		// Google's Time Zone API requires timestamp and gives INVALID_REQUEST without it; here a
		// missing one means the current time.
		long ms = timestamp == null ? System.currentTimeMillis() : Long.parseLong(timestamp) * 1000;
		return "{\"dstOffset\":" + (tz.getOffset(ms) - tz.getRawOffset()) / 1000 + ",\"rawOffset\":" + tz.getRawOffset() / 1000
				+ ",\"status\":\"OK\",\"timeZoneId\":" + str(id) + ",\"timeZoneName\":" + str(tz.getDisplayName(tz.inDaylightTime(new java.util.Date(ms)), TimeZone.LONG, Locale.ENGLISH)) + "}";
	}

	static double[] latLng(String s) {
		try {
			String[] parts = s.split(",");
			return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
		} catch (RuntimeException e) {
			return null;
		}
	}

	static City nearest(double lat, double lng, double maxKm) {
		City best = null;
		double bestKm = maxKm;
		for (City c : CITIES) {
			double dLat = Math.toRadians(c.lat - lat), dLng = Math.toRadians(c.lng - lng);
			double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(c.lat)) * Math.pow(Math.sin(dLng / 2), 2);
			double km = 2 * 6371 * Math.asin(Math.sqrt(a));
			if (km <= bestKm) {
				bestKm = km;
				best = c;
			}
		}
		return best;
	}

	// ---------------- Timetables ----------------

	/** HajjFund month page: a table of date then six times, one row per day of the current month. */
	static String hajjFund(String slug) {
		City c = null;
		for (City city : CITIES)
			if (city.slug.equals(slug))
				c = city;
		if (c == null)
			return null;
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone(c.tz));
		int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1;
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Время намаза: ").append(c.local)
				.append("</title></head><body><h1>Время намаза: ").append(c.local).append("</h1><table class=\"namaz\">")
				.append("<tr><th>Дата</th><th>Фаджр</th><th>Восход</th><th>Зухр</th><th>Аср</th><th>Магриб</th><th>Иша</th></tr>");
		for (int d = 1; d <= daysIn(year, month); d++) {
			sb.append(String.format(Locale.ROOT, "<tr><td>%02d.%02d.%04d</td>", d, month, year));
			for (String t : prayerTimes(c, year, month, d, 1))
				sb.append("<td>").append(t).append("</td>");
			sb.append("</tr>");
		}
		return sb.append("</table></body></html>").toString();
	}

	/** Azan.kz: one item per prayer per day of the asked month; unknown region gives an empty result. */
	static String azanKz(String region, String monthParam) {
		City c = null;
		for (City city : CITIES)
			if (city.local.equalsIgnoreCase(region) || city.en.equalsIgnoreCase(region))
				c = city;
		List<String> items = new ArrayList<>();
		if (c != null) {
			int year = Calendar.getInstance(TimeZone.getTimeZone(c.tz)).get(Calendar.YEAR), month;
			try {
				month = Integer.parseInt(monthParam);
			} catch (RuntimeException e) {
				month = Calendar.getInstance(TimeZone.getTimeZone(c.tz)).get(Calendar.MONTH) + 1;
			}
			if (month >= 1 && month <= 12)
				for (int d = 1; d <= daysIn(year, month); d++) {
					String[] times = prayerTimes(c, year, month, d, 2); // Hanafi Asr, as in Kazakhstan
					for (int i = 0; i < times.length; i++)
						items.add(String.format(Locale.ROOT, "{\"date\":\"%04d.%02d.%02d\",\"time\":\"%s\",\"title\":%s}", year, month, d, times[i], str(AZAN_TITLES[i])));
				}
		}
		return "{\"result\":[" + String.join(",", items) + "]}";
	}

	static int daysIn(int year, int month) {
		return new GregorianCalendar(year, month - 1, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Fajr, sunrise, Dhuhr, Asr, Maghrib, Isha as "HH:mm" in the city's zone: MWL angles (Fajr 18°,
	 * Isha 17°), Asr shadow factor 1 or 2; where twilight never ends, Fajr/Isha take angle/60 of the night.
	 */
	static String[] prayerTimes(City c, int year, int month, int day, double asrFactor) {
		TimeZone tz = TimeZone.getTimeZone(c.tz);
		Calendar noonCal = new GregorianCalendar(tz);
		noonCal.clear();
		noonCal.set(year, month - 1, day, 12, 0);
		double zone = tz.getOffset(noonCal.getTimeInMillis()) / 3600000.0;
		// Sun position at local noon
		int y = month <= 2 ? year - 1 : year, m = month <= 2 ? month + 12 : month, a = y / 100;
		double jd = Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + day + 2 - a + a / 4 - 1524.5 + 0.5 - c.lng / 360;
		double dd = jd - 2451545.0;
		double g = Math.toRadians(357.529 + 0.98560028 * dd), q = 280.459 + 0.98564736 * dd;
		double l = Math.toRadians(q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g)), e = Math.toRadians(23.439 - 0.00000036 * dd);
		double ra = Math.toDegrees(Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l))) / 15;
		double eqt = q / 15 - fix(ra, 24), decl = Math.asin(Math.sin(e) * Math.sin(l)), lat = Math.toRadians(c.lat);
		double noon = fix(12 - eqt, 24);
		double sunrise = noon - hourAngle(0.833, decl, lat), sunset = noon + hourAngle(0.833, decl, lat);
		double asrAlt = Math.toDegrees(Math.atan(1 / (asrFactor + Math.tan(Math.abs(lat - decl)))));
		double fajr = noon - hourAngle(18, decl, lat), isha = noon + hourAngle(17, decl, lat);
		double night = 24 - (sunset - sunrise);
		if (Double.isNaN(fajr) || sunrise - fajr > 18 / 60.0 * night)
			fajr = sunrise - 18 / 60.0 * night;
		if (Double.isNaN(isha) || isha - sunset > 17 / 60.0 * night)
			isha = sunset + 17 / 60.0 * night;
		double[] t = {fajr, sunrise, noon, noon + hourAngle(-asrAlt, decl, lat), sunset, isha};
		String[] out = new String[t.length];
		for (int i = 0; i < t.length; i++) {
			int min = (int) Math.round(fix(t[i] + zone - c.lng / 15, 24) * 60) % 1440;
			out[i] = String.format(Locale.ROOT, "%02d:%02d", min / 60, min % 60);
		}
		return out;
	}

	/** Hours from noon until the sun is the given angle below the horizon (negative: above); NaN if never. */
	static double hourAngle(double angle, double decl, double lat) {
		double cos = (-Math.sin(Math.toRadians(angle)) - Math.sin(decl) * Math.sin(lat)) / (Math.cos(decl) * Math.cos(lat));
		return Math.toDegrees(Math.acos(cos)) / 15;
	}

	static double fix(double a, double b) {
		a = a - b * Math.floor(a / b);
		return a < 0 ? a + b : a;
	}

	/** A JSON string literal, non-ASCII written as \\u escapes. */
	static String str(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char ch : s.toCharArray())
			if (ch == '"' || ch == '\\')
				sb.append('\\').append(ch);
			else if (ch < 0x20 || ch > 0x7e)
				sb.append(String.format("\\u%04x", (int) ch));
			else
				sb.append(ch);
		return sb.append('"').toString();
	}
}
