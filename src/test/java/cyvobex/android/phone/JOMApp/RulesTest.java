/*
 * Tests for the low-level helpers the screens rely on. They cover host-prefixed request URLs and
 * which POSTs share a session cookie, XML reading that tolerates bad or missing input, the feed
 * cache that survives a new instance, and the Central-time cache cutoffs. Each test calls the
 * static helpers directly, with the host setting that the first assertions show as localhost.
 */
package cyvobex.android.phone.JOMApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/** The rules the jobs rest on: requests and their session, XML reading, caches, cutoffs. */
public class RulesTest extends AppTestCase {

	@Test
	public void requestsGoToTheHostSettingAndOnlySessionCallsCarryTheCookie() {
		assertEquals("http://localhost/a", XMLParser.prependHost("/a"));
		assertEquals("https://localhost/a", XMLParser.prependHost("/a", true));
		String contact = XMLParser.prependHost("/_layouts/LRMSCartAPI.asmx/GetCurrentContact", true);
		XMLParser.getXMLFromURLPost(XMLParser.prependHost("/_layouts/LRMSCartAPI.asmx/Logout"), true);
		assertFalse(XMLParser.getXMLFromURLPost(XMLParser.prependHost("/_layouts/Auth.asmx/Login?userName=" + DEMO_EMAIL + "&password=nope", true), true).contains("true"));
		// This login is posted without the session flag, so its cookie is not kept and the contact
		// call right after still answers empty.
		XMLParser.getXMLFromURLPost(XMLParser.prependHost("/_layouts/Auth.asmx/Login?userName=" + DEMO_EMAIL + "&password=" + DEMO_PASSWORD, true));
		assertEquals("", XMLParser.getXMLFromURLPost(contact, true));
		// Posted with the flag, the login's cookie carries over, and the contact lookup now
		// returns the signed-in address.
		XMLParser.getXMLFromURLPost(XMLParser.prependHost("/_layouts/Auth.asmx/Login?userName=" + DEMO_EMAIL + "&password=" + DEMO_PASSWORD, true), true);
		assertTrue(XMLParser.getXMLFromURLPost(contact, true).contains(DEMO_EMAIL));
		// The same call without the flag sends no cookie and gets an empty answer.
		assertEquals("", XMLParser.getXMLFromURLPost(contact, false));
		// A GET to an unknown path gives null, not the empty string that the unanswered POSTs
		// above give.
		assertNull(XMLParser.getXMLFromURLGet(XMLParser.prependHost("/no/such/path")));
	}

	@Test
	public void xmlReadingToleratesMissingAnswersAndTags() {
		assertNull(XMLParser.getDOM(null));
		// Malformed text gives null, as a null input does, rather than throwing.
		assertNull(XMLParser.getDOM("<not xml"));
		org.w3c.dom.Element e = XMLParser.getDOM("<a><b>x</b></a>").getDocumentElement();
		assertEquals("x", XMLParser.getValue(e, "b"));
		// A missing tag, or a null element, reads as the empty string.
		assertEquals("", XMLParser.getValue(e, "c"));
		assertEquals("", XMLParser.getValue(null, "b"));
		assertEquals("http://www.example.org", XMLParser.addHttpPrefix("www.example.org"));
		assertEquals("https://example.org", XMLParser.addHttpPrefix("https://example.org"));
	}

	@Test
	public void feedCacheSurvivesANewInstanceUntilCleared() {
		XMLCache.XMLCacheParams params = new XMLCache.XMLCacheParams(context, "rules");
		params.setMemCacheSizePercent(context, 0.1f);
		XMLCache cache = new XMLCache(params);
		cache.addXmlToCache("k", "<v/>");
		// A null value is stored without failing and reads back as null.
		cache.addXmlToCache("n", null);
		// A second instance over the same params still sees the entry, so entries outlive the
		// object until clearCache empties them for later instances too.
		XMLCache again = new XMLCache(params);
		assertEquals("<v/>", again.getXmlFromCache("k"));
		assertNull(again.getXmlFromCache("n"));
		again.clearCache();
		assertNull(new XMLCache(params).getXmlFromCache("k"));
	}

	@Test
	public void cacheCutoffsAreTheLatestCentralTimeCutoffs() {
		Date now = new Date();
		// dailyCacheDate is the latest 3:00 Central at or before now, so it is less than 25 hours
		// old. twiceDailyCacheDate is the latest 3:00 or 15:00, so it is under 13 hours old and
		// never before the daily one. For example, at 10:00 Central both are 3:00 today, and at
		// 16:00 the twice-daily cutoff is 15:00.
		Date daily = Utils.dailyCacheDate(), twice = Utils.twiceDailyCacheDate();
		Calendar central = Calendar.getInstance(TimeZone.getTimeZone("US/Central"));
		central.setTime(daily);
		assertEquals(3, central.get(Calendar.HOUR_OF_DAY));
		assertFalse(daily.after(now));
		assertTrue(now.getTime() - daily.getTime() < 25 * 3600 * 1000L);
		central.setTime(twice);
		assertEquals(0, central.get(Calendar.MINUTE));
		assertTrue(central.get(Calendar.HOUR_OF_DAY) == 3 || central.get(Calendar.HOUR_OF_DAY) == 15);
		assertFalse(twice.after(now));
		assertTrue(now.getTime() - twice.getTime() < 13 * 3600 * 1000L);
		assertFalse(twice.before(daily));
	}
}
