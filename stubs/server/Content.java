/*
 * Part of the stand-in for the app's web service: the content feeds, computed from the data files
 * and the request (the client's host for absolute URLs, the point and radius of a search).
 */
package server;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

class Content {
	static final double EARTH_RADIUS_MILES = 3958.8;

	static String countries() {
		Map<String, String> byName = new TreeMap<>();
		for (String alpha2 : Locale.getISOCountries()) {
			byName.put(new Locale("", alpha2).getDisplayCountry(Locale.ENGLISH), alpha2);
		}
		StringBuilder xml = new StringBuilder("<ArrayOfCartCountry>");
		byName.forEach((name, alpha2) -> xml.append(Xml.element("CartCountry", Map.of("Name", name, "Alpha2", alpha2), "Name", "Alpha2")));
		return xml.append("</ArrayOfCartCountry>").toString();
	}

	static String ads(String base) throws IOException {
		StringBuilder xml = new StringBuilder("<ArrayOfAdBin>");
		for (Map<String, String> ad : Data.rows("ads.tsv")) {
			ad.put("MobileAd2", base + "/images/" + ad.get("Image"));
			ad.put("MobileURL2", absolute(base, ad.get("Link")));
			xml.append(Xml.element("AdBin", ad, "MobileAd2", "MobileURL2", "MobileRunningTime2"));
		}
		return xml.append("</ArrayOfAdBin>").toString();
	}

	static String messages(String base) throws IOException {
		List<Map<String, String>> videos = newestFirst(Data.rows("messages.tsv"), "date");
		StringBuilder xml = new StringBuilder("<ArrayOfVideo>");
		for (Map<String, String> video : videos) {
			video.put("url", base + "/media/" + video.get("File"));
			xml.append(Xml.element("Video", video, "num", "header", "body", "date", "url"));
		}
		return xml.append("</ArrayOfVideo>").toString();
	}

	/** Newest first; page counts from 0, and resultsPerPage 0 means all. */
	static String devotionals(int page, int resultsPerPage) throws IOException {
		List<Map<String, String>> all = newestFirst(Data.rows("devotionals.tsv"), "DevotionalDate");
		int from = resultsPerPage <= 0 ? 0 : Math.min(all.size(), page * resultsPerPage);
		int to = resultsPerPage <= 0 ? all.size() : Math.min(all.size(), from + resultsPerPage);
		StringBuilder xml = new StringBuilder("<ArrayOfDevotional>");
		for (Map<String, String> devotional : all.subList(from, to)) {
			dayAndMonth(devotional, "DevotionalDate", "DevotionalDay", "DevotionalMonth");
			xml.append(Xml.element("Devotional", devotional, "DevotionalDate", "DevotionalDay", "DevotionalMonth",
					"DevotionalTitle", "DevotionalScripture", "DevotionalScriptureReference", "DevotionalCopyBody",
					"DevotionalPrayer", "DevotionalBlessingURL"));
		}
		return xml.append("</ArrayOfDevotional>").toString();
	}

	static String events(String base) throws IOException {
		List<Map<String, String>> events = Data.rows("events.tsv");
		events.sort(Comparator.comparing((Map<String, String> row) -> date(row.get("EventDate"))));
		StringBuilder xml = new StringBuilder("<ArrayOfEvent>");
		for (Map<String, String> event : events) {
			dayAndMonth(event, "EventDate", "EventDay", "EventMonth");
			event.put("TicketURL", event.get("TicketURL").isEmpty() ? "" : absolute(base, event.get("TicketURL")));
			xml.append(Xml.element("Event", event, "EventTitle", "EventCity", "EventState", "EventDay", "EventMonth",
					"EventDate", "EventStartTime", "EventVenue", "TicketURL"));
		}
		return xml.append("</ArrayOfEvent>").toString();
	}

	/** The churches within radius miles of the point, nearest first. */
	static String churches(String base, double latitude, double longitude, double radius) throws IOException {
		List<Map<String, String>> found = new ArrayList<>();
		for (Map<String, String> church : Data.rows("churches.tsv")) {
			double miles = miles(latitude, longitude, Double.parseDouble(church.get("Latitude")), Double.parseDouble(church.get("Longitude")));
			if (miles <= radius) {
				church.put("ChurchDistance", String.format(Locale.US, "%.3f", miles));
				found.add(church);
			}
		}
		found.sort(Comparator.comparingDouble(c -> Double.parseDouble(c.get("ChurchDistance"))));
		StringBuilder xml = new StringBuilder("<ArrayOfChurch>");
		for (Map<String, String> church : found) {
			for (String image : new String[] { "ChurchLogo", "ChurchPastorPhoto" }) {
				church.put(image, church.get(image).isEmpty() ? "" : base + "/images/" + church.get(image));
			}
			String element = Xml.element("Church", church, "ChurchName", "ChurchDistance", "ChurchPhone", "ChurchWebsiteURL",
					"ChurchInvitation", "ChurchDescription", "ChurchLogo", "ChurchPastorName", "ChurchPastorPhoto", "City",
					"State", "Line1");
			StringBuilder services = new StringBuilder("<ChurchServiceTimes>");
			for (String service : church.get("Services").split("\\|")) {
				String[] parts = service.split("@", 2);
				services.append(Xml.element("ServiceTime", Map.of("Description", parts[0], "LocationInformation",
						parts.length > 1 ? parts[1] : ""), "Description", "LocationInformation"));
			}
			xml.append(element, 0, element.length() - "</Church>".length()).append(services).append("</ChurchServiceTimes></Church>");
		}
		return xml.append("</ArrayOfChurch>").toString();
	}

	/** The stations whose market lies within their reach of the point. */
	static String broadcasts(double latitude, double longitude) throws IOException {
		StringBuilder xml = new StringBuilder("<ArrayOfBroadcast>");
		for (Map<String, String> station : Data.rows("broadcasts.tsv")) {
			if (miles(latitude, longitude, Double.parseDouble(station.get("Latitude")),
					Double.parseDouble(station.get("Longitude"))) <= Double.parseDouble(station.get("ReachMiles"))) {
				xml.append(Xml.element("Broadcast", station, "BroadcastChannel", "BroadcastTime"));
			}
		}
		return xml.append("</ArrayOfBroadcast>").toString();
	}

	static String clips() throws IOException {
		StringBuilder xml = new StringBuilder("<ArrayOfFBVideo>");
		for (Map<String, String> clip : Data.rows("clips.tsv")) {
			clip.put("VideoURL", "https://www.youtube.com/watch?v=" + clip.get("VideoId"));
			xml.append(Xml.element("FBVideo", clip, "Title", "Category", "VideoURL", "Description"));
		}
		return xml.append("</ArrayOfFBVideo>").toString();
	}

	static String offer(String base) throws IOException {
		Map<String, String> offer = Data.rows("offer.tsv").get(0);
		offer.put("OfferURL", absolute(base, offer.get("OfferPath")));
		offer.put("OfferImageURL", base + "/images/" + offer.get("Image"));
		return "<ArrayOfACO>" + Xml.element("ACO", offer, "Subtitle", "OfferURL", "OfferImageURL") + "</ArrayOfACO>";
	}

	static double miles(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * EARTH_RADIUS_MILES * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	static String absolute(String base, String link) {
		return link.startsWith("/") ? base + link : link;
	}

	static Date date(String mmddyyyy) {
		try {
			return new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).parse(mmddyyyy);
		} catch (ParseException e) {
			return new Date(0);
		}
	}

	static List<Map<String, String>> newestFirst(List<Map<String, String>> rows, String dateField) {
		rows.sort(Comparator.comparing((Map<String, String> row) -> date(row.get(dateField))).reversed());
		return rows;
	}

	static void dayAndMonth(Map<String, String> row, String dateField, String dayField, String monthField) {
		Date date = date(row.get(dateField));
		row.put(dayField, new SimpleDateFormat("dd", Locale.ENGLISH).format(date));
		row.put(monthField, new SimpleDateFormat("MMM", Locale.ENGLISH).format(date));
	}
}
