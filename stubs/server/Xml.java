/*
 * Part of the stand-in for the app's web service: writing XML answers.
 */
package server;

import java.util.Map;

class Xml {

	static String escape(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A lone value, as an ASMX method answers: <boolean>true</boolean>. */
	static String value(String type, String text) {
		return "<" + type + " xmlns=\"http://tempuri.org/\">" + escape(text) + "</" + type + ">";
	}

	/** One element holding a child element for each of the fields, in that order. */
	static String element(String tag, Map<String, String> values, String... fields) {
		StringBuilder xml = new StringBuilder("<").append(tag).append('>');
		for (String field : fields) {
			xml.append('<').append(field).append('>').append(escape(values.get(field))).append("</").append(field).append('>');
		}
		return xml.append("</").append(tag).append('>').toString();
	}
}
