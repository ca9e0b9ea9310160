package cyvobex.android.phone.JOMApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;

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
public class OtherScreensTest extends AppTestCase {

	private void deviceAt(double latitude, double longitude) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	@Test
	public void findChurchByPlaceShowsNearestWithDetail() throws Exception {
		MainActivity activity = openMainShell(true);
		FindChurch find = openSection(R.id.navFindChurchBtn, FindChurch.class);
		deviceAt(32.78, -96.80);
		click(find(find, R.id.findChurchUserLocBtn));
		ListView list = find(find, R.id.findChurchListView);
		waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 3);
		list.performItemClick(list.getChildAt(0), 0, 0);
		FindChurchDetail detail = screen(ContentContainer.instance, FindChurchDetail.class);
		LinearLayout services = find(detail, R.id.findChurchDetailServiceList);
		waitUntil(() -> services.getChildCount() == 3);
		assertEquals("Pastor Jamie Rivera", ((TextView) find(detail, R.id.findChurchDetailPastorTxt)).getText().toString());
		click(find(detail, R.id.findChurchDetailVisitWebBtn));
		assertEquals("http://www.harborlight.example.org", nextStartedActivity(activity).getStringExtra(WebViewActivity.KEY_URL));
	}

	@Test
	public void findChurchWithoutResultOrFixShowsDialogs() throws Exception {
		openMainShell(true);
		FindChurch find = openSection(R.id.navFindChurchBtn, FindChurch.class);
		click(find(find, R.id.findChurchUserLocBtn));
		click(waitForDialog("GPS").getButton(AlertDialog.BUTTON_POSITIVE));
		deviceAt(64.8, -147.7);
		click(find(find, R.id.findChurchUserLocBtn));
		waitForDialog("No Results");
		assertEquals(View.VISIBLE, find(find, R.id.findChurchEnterLocImgView).getVisibility());
	}

	@Test
	public void broadcastsByDeviceLocationListLocalAndNational() throws Exception {
		openMainShell(true);
		BroadcastListings listings = openSection(R.id.navBroadcastsBtn, BroadcastListings.class);
		deviceAt(29.76, -95.37);
		click(find(listings, R.id.broadcastUserLocBtn));
		LinearLayout local = find(listings, R.id.broadcastListingsLocalListings);
		waitUntil(() -> local.getChildCount() == 1);
		assertEquals(6, ((LinearLayout) find(listings, R.id.broadcastListingsNationalListings)).getChildCount());
		assertEquals("KTRK Channel 13", ((TextView) find(local.getChildAt(0), R.id.broadcastStubChannelTxtView)).getText().toString());
	}

	@Test
	public void backKeyClosesMainShell() throws Exception {
		MainActivity activity = openMainShell(true);
		openSection(R.id.navBroadcastsBtn, BroadcastListings.class);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void youTubeClipEmbedsAndShares() throws Exception {
		MainActivity activity = openMainShell(true);
		YoutubeClips clips = openSection(R.id.navYoutubeClipsBtn, YoutubeClips.class);
		clickRow(find(clips, R.id.youtubeClipsListView), 1);
		YoutubeClipDetail detail = screen(ContentContainer.instance, YoutubeClipDetail.class);
		assertEquals("Choose Joy Today", ((TextView) find(detail, R.id.youtubeDetailTiteTxt)).getText().toString());
		waitUntil(() -> activity.mCurrentYouTubePlayer != null);
		nextStartedActivity(activity);
		click(find(detail, R.id.youtubeDetailEmailBtn));
		Intent email = nextStartedActivity(activity);
		assertTrue(email.toString(), String.valueOf(email.getParcelableExtra(Intent.EXTRA_INTENT) != null
				? ((Intent) email.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
				: email.getStringExtra(Intent.EXTRA_TEXT)).contains("clipjoy0001"));
		click(find(detail, R.id.youtubeDetailFacebookBtn));
		Intent share = nextStartedActivity(activity);
		assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("clipjoy0001"));
	}

	@Test
	public void donateSignsInAndOpensGivingPage() throws Exception {
		MainActivity activity = openMainShell(true);
		Support support = openSection(R.id.navSupportBtn, Support.class);
		click(find(support, R.id.donateBtn));
		waitUntil(() -> shadowOf(context.getApplicationContext() instanceof android.app.Application
				? (android.app.Application) context.getApplicationContext() : null).peekNextStartedActivity() != null);
		String url = nextStartedActivity(activity).getStringExtra(WebViewActivity.KEY_URL);
		assertTrue(url, url.startsWith("http://localhost/pages/Token-Redirect.aspx?authToken="));
		assertTrue(url, url.endsWith("&redirTarget=/Pages/mobilegiving.aspx?sc=" + context.getString(R.string.origination_code)));
		assertTrue(context.getSharedPreferences("JOMPrefs", 0).getLong("SupportBtnClicked", 0) > 0);
	}

	@Test
	public void settingsEditsAccountAndPassword() throws Exception {
		String email = "settings" + System.nanoTime() + "@example.org";
		XMLParser.getXMLFromURLPost(XMLParser.prependHost("/_layouts/LRMSCartAPI.asmx/CreateAccountWithSubscriptionAndSourcecode?username="
				+ email + "&password=first123&firstName=Sam&lastName=Settings&zip=75201&country=United%20States"));
		openMainShell(email, "first123");
		Settings settings = openSection(R.id.navSettingsBtn, Settings.class);
		TextView shownEmail = find(settings, R.id.settingsEmailUserTxtView);
		waitUntil(() -> email.equals(shownEmail.getText().toString()));
		assertEquals("1.0", ((TextView) find(settings, R.id.settingsStartAppVersionNumber)).getText().toString().replaceAll("[^0-9.]", ""));

		click(find(settings, R.id.settingsEditInfoBtn));
		SettingsEditP1 p1 = screen(ContentContainer.instance, SettingsEditP1.class);
		((EditText) find(p1, R.id.settingsMidFirstNameTxtBx)).setText("");
		click(find(p1, R.id.settingsMidContinueBtn));
		assertEquals("Please enter your first name", ((TextView) find(p1, R.id.settingsMidErrorTxtView)).getText().toString());
		((EditText) find(p1, R.id.settingsMidFirstNameTxtBx)).setText("Samantha");
		click(find(p1, R.id.settingsMidContinueBtn));
		SettingsEditP2 p2 = screen(ContentContainer.instance, SettingsEditP2.class);
		settle();
		click(find(p2, R.id.settingsMidSecContinueBtn));
		SettingsEditP3 p3 = screen(ContentContainer.instance, SettingsEditP3.class);
		((EditText) find(p3, R.id.settingsP3OldPassEditText)).setText("wrong");
		click(find(p3, R.id.settingsP3ContinueBtn));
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
		assertEquals("second45", context.getSharedPreferences("JOMPrefs", 0).getString("SavedPassword", ""));
		Settings again = screen(ContentContainer.instance, Settings.class);
		TextView firstName = find(again, R.id.settingsFirstNameUserTxt);
		waitUntil(() -> "Samantha".equals(firstName.getText().toString()));
	}
}
