/*
 * Holds one church's listing as plain strings, with its service times kept in a separate list of
 * the inner Service type. The constructor fills every text field, but the service list is attached
 * afterwards through setServices, so getServices returns null until that call.
 */
package cyvobex.android.phone.JOMApp;

import java.util.ArrayList;

public class Church {
	private String _name;
	private String _pastor;
	/**
	 * Kept as text exactly as given, not as a number, so no unit or rounding is applied here.
	 */
	private String _distance;
	private String _logoUrl;
	private String _pastorPhotoUrl;
	private String _invitation;
	private String _description;
	private String _phone;
	private String _websiteUrl;
	private String _city;
	private String _state;
	private String _address;
	private ArrayList<Service> _services;

	/**
	 * Inner, non-static class, so each Service must be created through an existing Church
	 * instance, as in church.new Service(description, address).
	 */
	public class Service {
		private String _description;
		private String _address;

		public Service(String description, String address) {
			super();
			_description = description;
			_address = address;
		}

		public String getAddress() {
			return _address;
		}

		public String getDescription() {
			return _description;
		}
	}

	public Church(String name, String pastor, String distance, String logoUrl,
			String pastorPhotoUrl, String invitation, String description, String phone, String websiteUrl, String city, String state, String address) {
		super();
		_name = name;
		_pastor = pastor;
		_distance = distance;
		_logoUrl = logoUrl;
		_pastorPhotoUrl = pastorPhotoUrl;
		_invitation = invitation;
		_description = description;
		_phone = phone;
		_websiteUrl = websiteUrl;
		_city = city;
		_state = state;
		_address = address;
		
	}

	public String getName() {
		return _name;
	}

	public String getPastor() {
		return _pastor;
	}

	public String getDistance() {
		return _distance;
	}

	public String getLogoUrl() {
		return _logoUrl;
	}

	public String getPastorPhotoUrl() {
		return _pastorPhotoUrl;
	}

	public String getInvitation() {
		return _invitation;
	}
	
	public String getWebsiteUrl() {
		return _websiteUrl;
	}
	
	public String getPhone() {
		return _phone;
	}
	
	public String getCity() {
		return _city;
	}
	
	public String getState() {
		return _state;
	}
	
	public String getAddress() {
		return _address;
	}

	public String getDescription() {
		return _description;
	}

	public ArrayList<Service> getServices() {
		return _services;
	}

	public void setServices(ArrayList<Service> services) {
		_services = services;
	}

	/**
	 * Joins street, city and state with comma-space, so "1 Main St", "Springfield", "IL" gives "1
	 * Main St, Springfield, IL"; a null part appears as the text null.
	 */
	public String getFormattedAddress() {
		return _address + ", " + _city + ", " + _state;
	}
}
