/*
 * Holds one devotional entry as nine strings given once to the constructor and read back through
 * getters; nothing changes them afterwards. The day, month and full date are kept as separate text
 * values, so callers can pick whichever form they display.
 */
package cyvobex.android.phone.JOMApp;

public class Devotional {
	private String _title;
	private String _day;
	private String _month;
	private String _date;
	private String _scripture;
	private String _scriptureRef;
	private String _body;
	private String _prayer;
	private String _url;

	public Devotional(String title, String day, String month,
			String	 date, String scripture, String scriptureRef,
			String body, String prayer, String url) {
		super();
		
		_title = title;
		_day = day;
		_month = month;
		_date = date;
		_scripture = scripture;
		_scriptureRef = scriptureRef;
		_body = body;
		_prayer  = prayer;
		_url = url;
	}

	public String getTitle() {
		return _title;
	}

	public String getDay() {
		return _day;
	}

	public String getMonth() {
		return _month;
	}

	public String getDate() {
		return _date;
	}

	public String getScripture() {
		return _scripture;
	}

	public String getScriptureRef() {
		return _scriptureRef;
	}

	public String getBody() {
		return _body;
	}

	public String getPrayer() {
		return _prayer;
	}

	public String getUrl() {
		return _url;
	}
}
