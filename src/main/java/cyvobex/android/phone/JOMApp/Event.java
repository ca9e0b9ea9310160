/*
 * Holds one event listing as strings passed to the constructor and read through getters, with the
 * date parts and the time kept as separate text.
 */
package cyvobex.android.phone.JOMApp;

public class Event {
	private String _title;
	private String _city;
	private String _state;
	private String _day;
	private String _month;
	private String _date;
	private String _time;
	private String _venue;
	private String _url;
	/**
	 * Fixed promotional text shared by every event; the constructor never sets it, so getDesc
	 * returns the same string for each instance.
	 */
	private String _description = "Join us for a Night of Hope with Joel and Victoria Osteen. You will be encouraged by the message and ministry of Joel Osteen and inspired by an exciting time of praise and worship.";

	public Event(String title, String city, String state, String day,
			String month, String date, String time, String venue, String url) {
		super();
		_title = title;
		_city = city;
		_state = state;
		_day = day;
		_month = month;
		_date = date;
		_time = time;
		_venue = venue;
		_url = url;
	}

	public String getTitle() {
		return _title;
	}

	public String getCity() {
		return _city;
	}

	public String getState() {
		return _state;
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

	public String getTime() {
		return _time;
	}

	public String getVenue() {
		return _venue;
	}

	public String getUrl() {
		return _url;
	}
	
	public String getDesc() {
		return _description;
	}
}
