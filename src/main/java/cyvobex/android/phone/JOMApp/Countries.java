/*
 * Holds country lookup fields and the tag names and feed path for the country list; building one
 * publishes it through the static instance field.
 */
package cyvobex.android.phone.JOMApp;

import java.util.ArrayList;
import java.util.Map;

public class Countries {
	public static Countries instance;
	public static final String TAG_COUNTRY = "CartCountry";
	public static final String TAG_NAME = "Name";
	public static final String TAG_ALPHA2 = "Alpha2";

	public static String COUNTRY_FEED = "/_layouts/LRMSCartAPI.asmx/GetCountryList";

	Map<String, String> _countries;
	ArrayList<String> _countryAlphas;
	ArrayList<String> _countryNames;
	
	public Countries() {
		instance = this;
	}
}
