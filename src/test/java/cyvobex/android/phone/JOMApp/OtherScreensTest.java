/*
 * Robolectric tests of the location screens, the YouTube clip detail, donations and settings, run
 * against the local web service. Every test here gets PlaceGeocoder, installed by @Config, which
 * knows only two place names. Device location is set through the shadow LocationManager, either as
 * a last known fix with deviceAt or as an update with simulateLocation. Each test opens a
 * signed-in shell, opens one section, drives its inputs, and checks lists, dialogs, started
 * intents and stored preferences.
 */
package cyvobex.android.phone.JOMApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;


import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import cyvobex.android.phone.JOMApp.layout.BroadcastListings;
import cyvobex.android.phone.JOMApp.layout.ContentContainer;
import cyvobex.android.phone.JOMApp.layout.FindChurch;
import cyvobex.android.phone.JOMApp.layout.FindChurchDetail;
import cyvobex.android.phone.JOMApp.layout.Settings;
import cyvobex.android.phone.JOMApp.layout.SettingsEditP1;
import cyvobex.android.phone.JOMApp.layout.SettingsEditP2;
import cyvobex.android.phone.JOMApp.layout.SettingsEditP3;
import cyvobex.android.phone.JOMApp.layout.SettingsEditP4;
import cyvobex.android.phone.JOMApp.layout.Support;
import cyvobex.android.phone.JOMApp.layout.YoutubeClipDetail;
import cyvobex.android.phone.JOMApp.layout.YoutubeClips;

/** Jobs 10 to 13, 15 and 21. */
@Config(shadows = OtherScreensTest.PlaceGeocoder.class)
public class OtherScreensTest extends AppTestCase {

	/**
	 * The device's geocoder, knowing two places. Robolectric's own shadow answers only the
	 * listener form, and on SDK 35 the blocking form the app calls waits for it in vain.
	 */
	@Implements(Geocoder.class)
	public static class PlaceGeocoder {
		@Implementation
		protected static boolean isPresent() {
			// Reports a geocoder as available on the device.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) {
			List<Address> found = new ArrayList<>();
			double[][] places = { { 32.78, -96.80 }, { 64.84, -147.72 } };
			// The lookup is exact and case-sensitive, since indexOf uses equals. A known name gets
			// the coordinates at the same index in places; any other name, such as Atlantis, gets
			// an empty list.
			int index = java.util.Arrays.asList("Dallas, TX", "Fairbanks, AK").indexOf(name);
			if (index >= 0) {
				Address address = new Address(Locale.US);
				address.setLatitude(places[index][0]);
				address.setLongitude(places[index][1]);
				found.add(address);
			}
			return found;
		}
	}

	private LocationManager locationManager() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private static Location fix(String provider, double latitude, double longitude) {
		Location fix = new Location(provider);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		return fix;
	}

	private void deviceAt(double latitude, double longitude) {
		// Sets only the last known GPS fix. Location update listeners are not called.
		shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, latitude, longitude));
	}

	@Test
	public void findChurchByPlaceShowsNearestWithDetail() throws Exception {
		MainActivity activity = openMainShell(true);
		FindChurch find = openSection(R.id.navFindChurchBtn, FindChurch.class);
		EditText search = find(find, R.id.findChurchSearchBox);
		// onEditorAction with IME_ACTION_SEARCH does what the keyboard's search key would.
		search.setText("Dallas, TX");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView list = find(find, R.id.findChurchListView);
		// A Dallas search must list three churches. Choosing the first opens a detail with three
		// service rows.
		waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 3);
		list.performItemClick(list.getChildAt(0), 0, 0);
		FindChurchDetail detail = screen(ContentContainer.instance, FindChurchDetail.class);
		LinearLayout services = find(detail, R.id.findChurchDetailServiceList);
		waitUntil(() -> services.getChildCount() == 3);
		assertEquals("Pastor Jamie Rivera", ((TextView) find(detail, R.id.findChurchDetailPastorTxt)).getText().toString());
		click(find(detail, R.id.findChurchDetailVisitWebBtn));
		assertEquals("http://www.harborlight.example.org", nextStartedActivity(activity).getStringExtra(WebViewActivity.KEY_URL));
		// GPS is enabled without a last known fix, which is the case the map assertion checks.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		click(find(detail, R.id.findChurchDetailViewMapBtn));
		Intent map = nextStartedActivity(activity);
		assertTrue("GPS on with no fix yet: the map starts from My Location", map != null && map.getStringExtra(WebViewActivity.KEY_URL).contains("saddr=My Location"));
	}

	@Test
	public void findChurchWithoutResultOrFixShowsDialogs() throws Exception {
		openMainShell(true);
		FindChurch find = openSection(R.id.navFindChurchBtn, FindChurch.class);
		EditText search = find(find, R.id.findChurchSearchBox);
		search.setText("Atlantis");
		// Atlantis is unknown to PlaceGeocoder, so the search ends in the No Results dialog.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		click(waitForDialog("No Results").getButton(AlertDialog.BUTTON_POSITIVE));
		click(find(find, R.id.findChurchUserLocBtn));
		// With no fix, the location button asks about GPS, and the positive answer leads to
		// location updates being requested.
		click(waitForDialog("GPS").getButton(AlertDialog.BUTTON_POSITIVE));
		// the updates asked for then bring a network fix: it is kept, and the updates stop
		shadowOf(locationManager()).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 64.84, -147.72));
		// Waits until the app has removed its location listeners after the network fix arrived.
		waitUntil(() -> shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
		click(find(find, R.id.findChurchUserLocBtn));
		// The kept fix at PlaceGeocoder's second place gets No Results from the service, and the
		// enter-location image shows.
		click(waitForDialog("No Results").getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(View.VISIBLE, find(find, R.id.findChurchEnterLocImgView).getVisibility());
		// These coordinates match the Dallas, TX entry in PlaceGeocoder, and this time the
		// location button lists three churches.
		deviceAt(32.78, -96.80);
		click(find(find, R.id.findChurchUserLocBtn));
		ListView list = find(find, R.id.findChurchListView);
		waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 3);
	}

	@Test
	public void broadcastsByDeviceLocationListLocalAndNational() throws Exception {
		openMainShell(true);
		BroadcastListings listings = openSection(R.id.navBroadcastsBtn, BroadcastListings.class);
		// The national heading stays hidden until listings have loaded.
		assertFalse("no heading before listings", find(listings, R.id.broadcastListingsHeaderNationalTxtView).isShown());
		click(find(listings, R.id.broadcastUserLocBtn));
		// With no location available, the app offers national listings only.
		click(waitForDialog("Only national listings").getButton(AlertDialog.BUTTON_POSITIVE));
		deviceAt(29.76, -95.37);
		click(find(listings, R.id.broadcastUserLocBtn));
		LinearLayout local = find(listings, R.id.broadcastListingsLocalListings);
		waitUntil(() -> local.getChildCount() == 1);
		// After the fix, one local listing and six national listings are shown.
		assertEquals(6, ((LinearLayout) find(listings, R.id.broadcastListingsNationalListings)).getChildCount());
		assertEquals("KTRK Channel 13", ((TextView) find(local.getChildAt(0), R.id.broadcastStubChannelTxtView)).getText().toString());
		openSection(R.id.navEventsBtn, cyvobex.android.phone.JOMApp.layout.Events.class);
		// Leaving the section must also remove its location listeners.
		assertTrue("a left screen asks for no more locations", shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void searchKeySearchesTypedPlaceAndBackCloses() throws Exception {
		MainActivity activity = openMainShell(true);
		BroadcastListings listings = openSection(R.id.navBroadcastsBtn, BroadcastListings.class);
		((EditText) find(listings, R.id.broadcastSearchBox)).setText("Dallas, TX");
		// The search key on the activity runs a search for the place typed in the broadcast box,
		// which returns two local listings.
		activity.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		LinearLayout local = find(listings, R.id.broadcastListingsLocalListings);
		waitUntil(() -> local.getChildCount() == 2);
		// Back on a section with no detail open finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	/** The text an ACTION_SEND intent shares, also when it comes wrapped in a chooser. */
	private static String sharedText(Intent intent) {
		// A chooser carries the real intent under EXTRA_INTENT. A plain ACTION_SEND has none, so
		// its text is read from the intent itself.
		Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		return (inner != null ? inner : intent).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void youTubeClipEmbedsAndShares() throws Exception {
		MainActivity activity = openMainShell(true);
		YoutubeClips clips = openSection(R.id.navYoutubeClipsBtn, YoutubeClips.class);
		clickRow(find(clips, R.id.youtubeClipsListView), 1);
		YoutubeClipDetail detail = screen(ContentContainer.instance, YoutubeClipDetail.class);
		assertEquals("Choose Joy Today", ((TextView) find(detail, R.id.youtubeDetailTiteTxt)).getText().toString());
		waitUntil(() -> activity.mCurrentYouTubePlayer != null);
		// Discards the intent queued while the clip loaded, so the following reads belong to the
		// share buttons.
		nextStartedActivity(activity);
		click(find(detail, R.id.youtubeDetailEmailBtn));
		assertTrue(sharedText(nextStartedActivity(activity)).contains("clipjoy0001"));
		click(find(detail, R.id.youtubeDetailTwitterBtn));
		// The Twitter button opens a URL carrying the title percent-encoded, with spaces as %20.
		assertTrue(nextStartedActivity(activity).getDataString().startsWith("http://twitter.com/?status=Choose%20Joy%20Today"));
		click(find(detail, R.id.youtubeDetailFacebookBtn));
		assertTrue(sharedText(nextStartedActivity(activity)).contains("clipjoy0001"));
	}

	@Test
	public void donateSignsInAndOpensGivingPage() throws Exception {
		MainActivity activity = openMainShell(true);
		Support support = openSection(R.id.navSupportBtn, Support.class);
		// Donate fetches a login token and then starts WebViewActivity with a redirect URL that
		// ends with the origination code.
		click(find(support, R.id.donateBtn));
		// peekNextStartedActivity waits without taking the intent off the queue, so the next line
		// still reads it.
		waitUntil(() -> shadowOf(context.getApplicationContext() instanceof android.app.Application
				? (android.app.Application) context.getApplicationContext() : null).peekNextStartedActivity() != null);
		String url = nextStartedActivity(activity).getStringExtra(WebViewActivity.KEY_URL);
		assertTrue(url, url.startsWith("http://localhost/pages/Token-Redirect.aspx?authToken="));
		assertTrue(url, url.endsWith("&redirTarget=/Pages/mobilegiving.aspx?sc=" + context.getString(R.string.origination_code)));
		// The click also records SupportBtnClicked, the preference the rate-prompt test sets by
		// hand.
		assertTrue(context.getSharedPreferences("JOMPrefs", 0).getLong("SupportBtnClicked", 0) > 0);

		// A wrong password in memory makes the token sign-in fail. The error dialog shows, and the
		// loader must be gone.
		JOMApplication.instance.currentUserPassword = "not-the-password";
		click(find(support, R.id.donateBtn));
		waitForDialog("problem accessing the server");
		assertFalse("a refused sign-in ends the loader", showsLoader(ContentContainer.instance));
	}

	@Test
	public void settingsEditsAccountAndPassword() throws Exception {
		// nanoTime makes the email unique on each run, so account creation never meets an account
		// from an earlier run on the same server.
		String email = "settings" + System.nanoTime() + "@example.org";
		XMLParser.getXMLFromURLPost(XMLParser.prependHost("/_layouts/LRMSCartAPI.asmx/CreateAccountWithSubscriptionAndSourcecode?username="
				+ email + "&password=first123&firstName=Sam&lastName=Settings&zip=75201&country=United%20States"));
		openMainShell(email, "first123");
		// the session has ended on the server, as after a restart: Settings signs in again itself
		XMLParser.getXMLFromURLPost(XMLParser.prependHost("/_layouts/LRMSCartAPI.asmx/Logout"), true);
		Settings settings = openSection(R.id.navSettingsBtn, Settings.class);
		TextView shownEmail = find(settings, R.id.settingsEmailUserTxtView);
		waitUntil(() -> email.equals(shownEmail.getText().toString()));
		// Only digits and dots are kept from the version text before it is compared.
		assertEquals("1.0", ((TextView) find(settings, R.id.settingsStartAppVersionNumber)).getText().toString().replaceAll("[^0-9.]", ""));

		click(find(settings, R.id.settingsEditInfoBtn));
		SettingsEditP1 p1 = screen(ContentContainer.instance, SettingsEditP1.class);
		((EditText) find(p1, R.id.settingsMidFirstNameTxtBx)).setText("");
		click(find(p1, R.id.settingsMidContinueBtn));
		assertEquals("Please enter your first name", ((TextView) find(p1, R.id.settingsMidErrorTxtView)).getText().toString());
		((EditText) find(p1, R.id.settingsMidFirstNameTxtBx)).setText("Samantha");
		click(find(p1, R.id.settingsMidContinueBtn));
		SettingsEditP2 p2 = screen(ContentContainer.instance, SettingsEditP2.class);
		// settle gives the second page time to finish loading before Continue is pressed.
		settle();
		click(find(p2, R.id.settingsMidSecContinueBtn));
		SettingsEditP3 p3 = screen(ContentContainer.instance, SettingsEditP3.class);
		assertEquals("the old password is typed, not filled in", "", ((EditText) find(p3, R.id.settingsP3OldPassEditText)).getText().toString());
		((EditText) find(p3, R.id.settingsP3OldPassEditText)).setText("wrong");
		click(find(p3, R.id.settingsP3ContinueBtn));
		// A wrong old password and a mismatched repeated password each show their own error text
		// on page 3.
		assertEquals("Your old password is incorrect. Please try again.", ((TextView) find(p3, R.id.settingsP3ErrorTxtView)).getText().toString());
		((EditText) find(p3, R.id.settingsP3OldPassEditText)).setText("first123");
		((EditText) find(p3, R.id.settingsP3NewPassEditTxt)).setText("second45");
		((EditText) find(p3, R.id.settingsP3NewPassReEditTxt)).setText("second46");
		click(find(p3, R.id.settingsP3ContinueBtn));
		assertEquals("Password doesn't match", ((TextView) find(p3, R.id.settingsP3ErrorTxtView)).getText().toString());
		((EditText) find(p3, R.id.settingsP3NewPassReEditTxt)).setText("second45");
		click(find(p3, R.id.settingsP3ContinueBtn));
		SettingsEditP4 p4 = screen(ContentContainer.instance, SettingsEditP4.class);
		assertEquals("Samantha", ((TextView) find(p4, R.id.settingsEditP4FirstNameUserTxtView)).getText().toString());
		click(find(p4, R.id.settingsEditP4SubmitBtn));
		AlertDialog done = waitForDialog("Success");
		click(done.getButton(AlertDialog.BUTTON_POSITIVE));
		// The saved password is read back through openPassword, which undoes the sealing that
		// openMainShell applied to the stored value.
		assertEquals("second45", JOMApplication.openPassword(context.getSharedPreferences("JOMPrefs", 0).getString("SavedPassword", "")));
		// After the success dialog, Settings returns and shows the new first name.
		Settings again = screen(ContentContainer.instance, Settings.class);
		TextView firstName = find(again, R.id.settingsFirstNameUserTxt);
		waitUntil(() -> "Samantha".equals(firstName.getText().toString()));
	}

	@Test
	public void settingsUpdatesContentAndSignsOut() throws Exception {
		MainActivity activity = openMainShell(true);
		Settings settings = openSection(R.id.navSettingsBtn, Settings.class);
		String key = XMLParser.prependHost("/_layouts/MobileAPI.asmx/ListEvents");
		MainActivity.addXmlToCache(key, "<ArrayOfEvent/>");
		click(find(settings, R.id.settingsUpdateInfoBtn));
		// Update Info clears the feed cache, so the key seeded just before is gone once the dialog
		// appears.
		click(waitForDialog("Content up to date").getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(null, MainActivity.getXmlFromCache(key));
		click(find(settings, R.id.settingsSignOutBtn));
		waitUntil(activity::isFinishing);
		assertEquals(JOMAppActivity.class.getName(), nextStartedActivity(activity).getComponent().getClassName());
		// The empty default would fail this check, so sign-out must have written KeepLoggedIn as
		// the string false.
		assertEquals("false", context.getSharedPreferences("JOMPrefs", 0).getString("KeepLoggedIn", ""));
	}
}
