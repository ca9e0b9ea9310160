/*
 * Builds request URLs from the current host, sends GET or form-encoded POST requests, and turns
 * the XML answers into DOM documents and text. Every overload leads into request, which sets fixed
 * timeouts, attaches and records cookies in one static CookieManager when asked, and reads the
 * body as UTF-8. getDOM, getValue and getElementValue then let callers pull text out of an answer,
 * returning "" for anything missing.
 */
package cyvobex.android.phone.JOMApp;

import com.crashlytics.android.Crashlytics;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.NameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Requests to the web service and reading of its XML answers. Requests made within the signed-in
 * session send the stored session cookies and keep the ones the answer sets; others do neither.
 * Every request returns the body, or null when it fails.
 */
public class XMLParser {
	/**
	 * Static, so every session request in the process shares these cookies, and they last until
	 * the process ends.
	 */
	private static final CookieManager sessionCookies = new CookieManager();

	public static String prependHost(String path) {
		return prependHost(path, false);
	}

	public static String prependHost(String path, boolean secure) {
		// HOST is read on each call, so a change from the developer menu applies to the next URL
		// built.
		return (secure ? "https://" : "http://") + JOMApplication.HOST + path;
	}

	public static String getXMLFromURLPost(String url) {
		// An empty list still makes a POST with an empty form body, unlike GET, which passes null
		// and sends no body.
		return getXMLFromURLPost(url, new ArrayList<NameValuePair>(), false);
	}

	public static String getXMLFromURLPost(String url, boolean session) {
		return getXMLFromURLPost(url, new ArrayList<NameValuePair>(), session);
	}

	public static String getXMLFromURLPost(String url, List<NameValuePair> params) {
		return getXMLFromURLPost(url, params, false);
	}

	public static String getXMLFromURLPost(String url, List<NameValuePair> params, boolean session) {
		return request("POST", url, params, session);
	}

	public static String getXMLFromURLGet(String url) {
		return getXMLFromURLGet(url, false);
	}

	public static String getXMLFromURLGet(String url, boolean session) {
		return request("GET", url, null, session);
	}

	private static String request(String method, String url, List<NameValuePair> params, boolean session) {
		HttpURLConnection connection = null;
		try {
			// Parsed first so the cookie store can be looked up by URI; a malformed URL throws
			// here, and the request returns null.
			URI uri = new URI(url);
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (session) {
				StringBuilder cookies = new StringBuilder();
				for (HttpCookie cookie : sessionCookies.getCookieStore().get(uri)) {
					// Joins the cookies that match the URI as name=value pairs separated by '; ',
					// such as a=1; b=2.
					cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie.getName()).append('=').append(cookie.getValue());
				}
				if (cookies.length() > 0) {
					connection.setRequestProperty("Cookie", cookies.toString());
				}
			}
			if (params != null) {
				StringBuilder body = new StringBuilder();
				for (NameValuePair pair : params) {
					// URLEncoder turns a space into '+', and a null value is sent as empty: name
					// "a b" with value null gives a+b=.
					body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(pair.getName(), "UTF-8"))
							.append('=').append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
				}
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body.toString().getBytes("UTF-8"));
				}
			}
			// getResponseCode sends the request and waits for the status, so the response headers
			// are ready afterwards.
			int status = connection.getResponseCode();
			if (session) {
				// Cookies are stored before the status check, so a cookie set by an error answer
				// is kept too.
				sessionCookies.put(uri, connection.getHeaderFields());
			}
			// Any 4xx or 5xx status returns null without reading the body.
			if (status >= 400) {
				return null;
			}
			try (InputStream in = connection.getInputStream()) {
				return new String(JOMApplication.readFully(in), "UTF-8");
			}
		} catch (Exception e) {
			Crashlytics.logException(e);
			return null;
		} finally {
			if (connection != null) {
				// Runs on every path, including the early null returns.
				connection.disconnect();
			}
		}
	}

	/**
	 * The parsed document, or null for null or malformed XML.
	 */
	public static Document getDOM(String xml) {
		if (xml == null) {
			return null;
		}
		try {
			// The XML is fed through a StringReader as characters, so any encoding it declares
			// plays no part.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			Crashlytics.logException(e);
			return null;
		}
	}

	/**
	 * Text of the first descendant with that tag; "" when the element or the tag is missing.
	 */
	public static String getValue(Element item, String tag) {
		if (item == null) {
			return "";
		}
		NodeList nodes = item.getElementsByTagName(tag);
		// Searches all descendants, not only direct children, and takes the first in document
		// order.
		return nodes.getLength() == 0 ? "" : getElementValue(nodes.item(0));
	}

	public static String getElementValue(Node node) {
		// getTextContent joins the text of all descendants, so an element with child elements
		// gives their texts run together.
		String text = node == null ? null : node.getTextContent();
		return text == null ? "" : text;
	}

	/**
	 * Adds http:// to an address given without a scheme.
	 */
	public static String addHttpPrefix(String url) {
		return url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*") ? url : "http://" + url;
	}
}
