/*
 * End-to-end Robolectric tests of MainActivity and the screens it hosts, each starting from the
 * state pointAtLocalServer leaves. Most tests open a signed-in shell with openMainShell(true),
 * move through sections with openSection and clickRow, and check the views, preferences and
 * started intents that result. Started intents are read from the application's queue in the order
 * they were started, so each test takes them one by one. Several tests put known XML into
 * MainActivity's cache with addXmlToCache, then check whether the app keeps, replaces or clears
 * it.
 */
package cyvobex.android.phone.JOMApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import cyvobex.android.phone.JOMApp.layout.ContentContainer;
import cyvobex.android.phone.JOMApp.layout.DevotionDetail;
import cyvobex.android.phone.JOMApp.layout.Devotions;
import cyvobex.android.phone.JOMApp.layout.EventDetail;
import cyvobex.android.phone.JOMApp.layout.Events;
import cyvobex.android.phone.JOMApp.layout.Featured;
import cyvobex.android.phone.JOMApp.layout.MainContainer;
import cyvobex.android.phone.JOMApp.layout.MessageDetail;
import cyvobex.android.phone.JOMApp.layout.Messages;
import cyvobex.android.phone.JOMApp.layout.MonthlyOffer;

/** Jobs 5 to 9, 14 and 16 to 20: the main shell and the screens it holds. */
public class MainShellTest extends AppTestCase {

	@Test
	public void mainShellTutorialNavigationBackAndSocial() throws Exception {
		// With the preferences cleared, TutorialShown is missing. The shell then starts
		// TutorialActivity first, which the next lines check.
		context.getSharedPreferences("JOMPrefs", Context.MODE_PRIVATE).edit().clear().commit();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent(context, MainActivity.class).putExtra("ShouldPromptCheck", false)).setup().get();
		Intent tutorial = nextStartedActivity(activity);
		assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
		TutorialActivity tutorialActivity = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
		// The done button finishes the tutorial, after which the Featured screen appears in the
		// shell.
		click(find(tutorialActivity.getWindow().getDecorView(), R.id.tutorialDoneBtn));
		assertTrue(tutorialActivity.isFinishing());
		screen(MainContainer.instance.featuredContainer, Featured.class);

		View panel = activity.navSlider.getChildAt(0);
		// The nav button shows the panel. The menu key, pressed while the panel is open, hides it
		// again.
		click(find(activity.navSlider, R.id.mainNavBtn));
		assertEquals(View.VISIBLE, panel.getVisibility());
		activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.INVISIBLE, panel.getVisibility());

		// Opening a section hides the featured area and sets the title. A detail pushed over the
		// list shows the back button; back returns to the list and hides the button again.
		Messages messages = openSection(R.id.navMessagesBtn, Messages.class);
		assertEquals(View.GONE, MainContainer.instance.featuredContainer.getVisibility());
		assertEquals("Messages", MainContainer.instance.titleText.getText().toString());
		clickRow(find(messages, R.id.messagesListView), 1);
		screen(ContentContainer.instance, MessageDetail.class);
		assertEquals(View.VISIBLE, MainContainer.instance.backBtn.getVisibility());
		click(MainContainer.instance.backBtn);
		assertTrue(ContentContainer.instance.isActiveView(messages));
		assertEquals(View.GONE, MainContainer.instance.backBtn.getVisibility());

		// Social buttons start an intent whose data is the URL from the string resources.
		click(find(activity.navSlider, R.id.navFacebookBtn));
		assertEquals(context.getString(R.string.facebook_url), nextStartedActivity(activity).getDataString());
	}

	/** Lets a smooth scroll run out, as the frames after it would. */
	private static void settleScroll(View pager) {
		// Advancing the main looper's clock by a second covers the smooth scroll's duration. The
		// computeScroll calls then do what drawn frames would, and the final idle runs whatever
		// they posted.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pager.computeScroll();
		pager.computeScroll();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void featuredLoopsAdsAndOpensLatestMessage() throws Exception {
		MainActivity activity = openMainShell(true);
		Featured featured = screen(MainContainer.instance.featuredContainer, Featured.class);
		FeaturedPager pager = find(featured, R.id.featuredPager);
		// Five pages, with copies of the last ad at 0 and of the first at 4, give three real ads
		// at 1 to 3. That is why the pager opens on page 1.
		waitUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 5);
		assertEquals(1, pager.getCurrentItem());
		// Six seconds of looper time let the automatic advance move exactly one page, from 1 to 2.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(2, pager.getCurrentItem());
		// A scroll that lands on a copy jumps to the real ad it mirrors: page 0 becomes 3, and
		// page 4 becomes 1.
		pager.setCurrentItem(0, true);
		settleScroll(pager);
		assertEquals("the copy of the last ad gives way to the last ad", 3, pager.getCurrentItem());
		pager.setCurrentItem(4, true);
		settleScroll(pager);
		assertEquals("the copy of the first ad gives way to the first ad", 1, pager.getCurrentItem());
		// A click on an ad starts an intent whose data is a page on the local server.
		click(pager.getChildAt(0));
		assertTrue(nextStartedActivity(activity).getDataString().startsWith("http://localhost/Pages/"));
		TextView title = find(featured, R.id.featuredMessageTitleTxtView);
		waitUntil(() -> "The Power of Gratitude".equals(title.getText().toString()));
		// The Watch area starts VideoPlayerActivity, with the latest message's video URL under
		// KEY_URL.
		click(find(featured, R.id.featuredWatchContainer));
		Intent video = nextStartedActivity(activity);
		assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
		assertTrue(video.getStringExtra(VideoPlayerActivity.KEY_URL).endsWith("/media/message1103.mp4"));

		// Caching an empty video list, then clearing and reloading the featured area, produces the
		// no-message case. settle gives the reload time, since there is no new state to wait for.
		MainActivity.addXmlToCache(XMLParser.prependHost("/_layouts/jomhelper.asmx/GetVideoListMobile"), "<ArrayOfVideo/>");
		MainContainer.instance.clearFeatured();
		MainContainer.instance.loadFeatured();
		Featured noMessage = screen(MainContainer.instance.featuredContainer, Featured.class);
		settle();
		assertEquals("no message, no Watch", View.INVISIBLE, find(noMessage, R.id.featuredWatchContainer).getVisibility());
	}

	@Test
	public void messagesPullToRefreshDetailAndWatchOnMobileData() throws Exception {
		MainActivity activity = openMainShell(true);
		Messages messages = openSection(R.id.navMessagesBtn, Messages.class);
		ListView list = find(messages, R.id.messagesListView);
		// The local service's message list is expected to have four rows.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		// An empty list is put in the cache first so the refresh can be seen. The wait below ends
		// only once the cache again holds the server's list, which contains Gratitude.
		MainActivity.addXmlToCache(XMLParser.prependHost("/_layouts/jomhelper.asmx/GetVideoListMobile"), "<ArrayOfVideo/>");
		long t = SystemClock.uptimeMillis();
		// A drag down the top of the list, from y=10 through 200 to 300 in 100 ms steps, is the
		// pull gesture this test relies on to start a refresh.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 10, 300, 0));
		waitUntil(() -> MainActivity.getXmlFromCache(XMLParser.prependHost("/_layouts/jomhelper.asmx/GetVideoListMobile")).contains("Gratitude"));

		clickRow(list, 1);
		MessageDetail detail = screen(ContentContainer.instance, MessageDetail.class);
		assertTrue(((TextView) find(detail, R.id.messageDetailTitleTxtView)).getText().toString().endsWith("The Power of Gratitude"));
		// On mobile data, Watch Now first shows a notice about the mobile network. Its positive
		// button goes on to start the player.
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		click(find(detail, R.id.messageDetailWatchNowBtn));
		AlertDialog notice = waitForDialog("mobile network");
		click(notice.getButton(AlertDialog.BUTTON_POSITIVE));
		Intent video = nextStartedActivity(activity);
		assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, video).setup().get();
		android.widget.VideoView videoView = find(player.getWindow().getDecorView(), R.id.videoPlayerView);
		assertTrue(shadowOf(videoView).getVideoURIString().endsWith("/media/message1103.mp4"));
		// Firing the completion listener by hand, as the end of playback would, makes the player
		// finish.
		shadowOf(videoView).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
	}

	@Test
	public void devotionDetailEmbedsBlessingVideo() throws Exception {
		MainActivity activity = openMainShell(true);
		Devotions devotions = openSection(R.id.navDevotionalsBtn, Devotions.class);
		clickRow(find(devotions, R.id.devotionsListView), 1);
		DevotionDetail detail = screen(ContentContainer.instance, DevotionDetail.class);
		assertEquals("You Are Chosen", ((TextView) find(detail, R.id.devotionEndTitleTxtView)).getText().toString());
		// Waits for the embedded YouTube player. With the video embedded, the separate Watch
		// button is gone.
		waitUntil(() -> activity.mCurrentYouTubePlayer != null);
		assertEquals(View.GONE, find(detail, R.id.devotionEndWatchBtn).getVisibility());
		// Loading the devotions records the time in DevotionsLastCache.
		// devotionsCacheIsKeptUntilTheDailyCutoff depends on this preference.
		assertTrue(context.getSharedPreferences("JOMPrefs", 0).getLong("DevotionsLastCache", 0) > 0);
	}

	@Test
	public void eventTicketsOpenWebViewOrSaySoon() throws Exception {
		MainActivity activity = openMainShell(true);
		Events events = openSection(R.id.navEventsBtn, Events.class);
		ListView list = find(events, R.id.eventsListView);
		// Row 2 must be an event whose tickets are not yet on sale. Row 1 must be one with a
		// ticket page and an image.
		clickRow(list, 2);
		EventDetail atlanta = screen(ContentContainer.instance, EventDetail.class);
		assertEquals(View.VISIBLE, find(atlanta, R.id.eventDetailTicketsSoonTxt).getVisibility());
		click(MainContainer.instance.backBtn);
		clickRow(list, 1);
		EventDetail houston = screen(ContentContainer.instance, EventDetail.class);
		assertNotNull(((android.widget.ImageView) find(houston, R.id.eventDetailImg)).getDrawable());
		// Get Tickets opens the in-app WebViewActivity, with the ticket URL under KEY_URL.
		click(find(houston, R.id.eventDetailGetTicketsBtn));
		Intent web = nextStartedActivity(activity);
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://localhost/Pages/Tickets.aspx?event=houston", web.getStringExtra(WebViewActivity.KEY_URL));
	}

	@Test
	public void monthlyOfferBannerOpensOffer() throws Exception {
		MainActivity activity = openMainShell(true);
		openSection(R.id.navEventsBtn, Events.class);
		TextView subtitle = find(MonthlyOffer.instance, R.id.monthlyAdTxtView);
		// Waits for both the banner's subtitle text and its loaded flag before clicking.
		waitUntil(() -> subtitle.getText().length() > 0 && MonthlyOffer.instance.loaded);
		click(MonthlyOffer.instance);
		Intent web = nextStartedActivity(activity);
		assertEquals("http://localhost/Pages/MonthlyOffer.aspx", web.getStringExtra(WebViewActivity.KEY_URL));
	}

	@Test
	public void webViewLoadsPageAndReturns() throws Exception {
		// Builds WebViewActivity directly, without the shell or a sign-in.
		Intent intent = new Intent(context, WebViewActivity.class).putExtra(WebViewActivity.KEY_URL, "http://localhost/Pages/TermsofUse.aspx");
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		android.webkit.WebView web = find(activity.getWindow().getDecorView(), R.id.webView);
		assertEquals("http://localhost/Pages/TermsofUse.aspx", shadowOf(web).getLastLoadedUrl());
		// When the page has history, back goes back inside the WebView and the activity stays
		// open. Only the return button finishes it.
		shadowOf(web).setCanGoBack(true);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(activity.isFinishing());
		click(find(activity.getWindow().getDecorView(), R.id.webViewReturnBtn));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void youTubeFullScreenFinishedVideoAndDonationLeadToRatePrompt() throws Exception {
		MainActivity activity = openMainShell(true);
		Devotions devotions = openSection(R.id.navDevotionalsBtn, Devotions.class);
		clickRow(find(devotions, R.id.devotionsListView), 1);
		waitUntil(() -> activity.mCurrentYouTubePlayer != null);
		activity.mCurrentYouTubePlayer.play();
		// Going full screen during playback hands off to YouTubePlayerActivity, with the playback
		// position in KEY_VIDEO_START_MILLIS.
		activity.mCurrentYouTubePlayer.setFullscreen(true);
		Intent full = nextStartedActivity(activity);
		assertEquals(YouTubePlayerActivity.class.getName(), full.getComponent().getClassName());
		assertNotNull(full.getStringExtra(YouTubePlayerActivity.KEY_VIDEO_START_MILLIS));

		// A finished video leads to the rate prompt.
		activity.onVideoEnded();
		AlertDialog rate = waitForDialog("Rate");
		click(rate.getButton(AlertDialog.BUTTON_NEUTRAL));
		// Read with true as the default, this passes whether RateShown was stored as true or never
		// written.
		assertTrue(context.getSharedPreferences("JOMPrefs", 0).getBoolean("RateShown", true));

		// Marks the support button as clicked a second ago, then runs the giving flow on the
		// server directly: fetch a login token, follow the redirect with it, then post an amount.
		context.getSharedPreferences("JOMPrefs", 0).edit().putLong("SupportBtnClicked", System.currentTimeMillis() - 1000).commit();
		String token = XMLParser.getDOM(XMLParser.getXMLFromURLGet(XMLParser.prependHost("/_layouts/mobileapi.asmx/GetMobileLoginToken"), true)).getDocumentElement().getTextContent();
		XMLParser.getXMLFromURLGet(XMLParser.prependHost("/pages/Token-Redirect.aspx?authToken=" + token + "&redirTarget=/Pages/mobilegiving.aspx?sc=X"), true);
		XMLParser.getXMLFromURLPost(XMLParser.prependHost("/Pages/mobilegiving.aspx?sc=X&amount=25"), true);
		// Dismissing the old dialog means waitForDialog can only match a new one. A new
		// MainActivity built from the same intent shows the rate prompt again.
		org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
		Robolectric.buildActivity(MainActivity.class, activity.getIntent()).setup();
		click(waitForDialog("Rate").getButton(AlertDialog.BUTTON_POSITIVE));
		// With a default of true, reading false proves the positive answer wrote RateShown as
		// false.
		assertFalse(context.getSharedPreferences("JOMPrefs", 0).getBoolean("RateShown", true));
	}

	@Test
	public void offlineWithoutCacheShowsConnectMessageAndReloadsWhenBack() throws Exception {
		openMainShell(true);
		// The shell opens on Wi-Fi; the network is dropped only afterwards, before Events is
		// opened with nothing cached.
		setNetwork(-1);
		openSection(R.id.navEventsBtn, Events.class);
		waitForDialog("No Internet");
		assertEquals(View.VISIBLE, ContentContainer.instance.noInternet.getVisibility());
		// Two children, the Events screen and the no-internet message, show that the loading
		// overlay was removed.
		assertEquals("the screen and the message, no loader", 2, ContentContainer.instance.getChildCount());
		ComponentName receiver = new ComponentName(context, ConnectivityReceiver.class);
		// ConnectivityReceiver is enabled while the app waits for a network.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager().getComponentEnabledSetting(receiver));

		setNetwork(ConnectivityManager.TYPE_WIFI);
		// onReceive is called by hand with the connectivity action to deliver the change.
		new ConnectivityReceiver().onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Events reloaded = screen(ContentContainer.instance, Events.class);
		ListView list = find(reloaded, R.id.eventsListView);
		// The reload fills the events list with five rows from the service, hides the message, and
		// disables the receiver again.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
		assertEquals(View.INVISIBLE, ContentContainer.instance.noInternet.getVisibility());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager().getComponentEnabledSetting(receiver));
	}

	@Test
	public void devotionsCacheIsKeptUntilTheDailyCutoff() throws Exception {
		openMainShell(true);
		// An empty cached list with a fresh DevotionsLastCache keeps the screen on the cache. The
		// assertion below expects one row for that empty feed.
		MainActivity.addXmlToCache(XMLParser.prependHost("/_layouts/MobileAPI.asmx/ListDevotionals?page=0&resultsPerPage=0"), "<ArrayOfDevotional/>");
		context.getSharedPreferences("JOMPrefs", 0).edit().putLong("DevotionsLastCache", System.currentTimeMillis()).commit();
		ListView fresh = find(openSection(R.id.navDevotionalsBtn, Devotions.class), R.id.devotionsListView);
		settle();
		assertEquals("the fresh cached feed, empty, is shown", 1, fresh.getAdapter().getCount());

		// One millisecond before Utils.dailyCacheDate() makes the cache stale. Going to Events
		// first means Devotions is opened again, and it then loads five items from the server.
		context.getSharedPreferences("JOMPrefs", 0).edit().putLong("DevotionsLastCache", Utils.dailyCacheDate().getTime() - 1).commit();
		openSection(R.id.navEventsBtn, Events.class);
		ListView stale = find(openSection(R.id.navDevotionalsBtn, Devotions.class), R.id.devotionsListView);
		waitUntil(() -> stale.getAdapter() != null && stale.getAdapter().getCount() == 5);
	}

	@Test
	public void weeklyCacheClearEmptiesFeedCache() throws Exception {
		MainActivity activity = openMainShell(true);
		String key = XMLParser.prependHost("/_layouts/MobileAPI.asmx/ListEvents");
		MainActivity.addXmlToCache(key, "<ArrayOfEvent/>");
		// a clear stored a few hours ahead (clear of the early-Sunday cutoff) holds where weeks start on Monday
		java.util.Locale locale = java.util.Locale.getDefault();
		// With the default locale set to FRANCE, weeks in the default Calendar start on Monday,
		// which is the case the comment above is about. The old locale is restored in finally so
		// later tests are unaffected.
		java.util.Locale.setDefault(java.util.Locale.FRANCE);
		try {
			// Formats a time four hours ahead in the yyyy/MM/dd HH:mm:ss form the CacheDate
			// preference holds. The English locale keeps the digits and pattern fixed.
			String later = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss", java.util.Locale.ENGLISH).format(new java.util.Date(System.currentTimeMillis() + 4 * 3600 * 1000L));
			context.getSharedPreferences("JOMPrefs", 0).edit().putString("CacheDate", later).commit();
			activity.checkCacheFreshness();
			settle();
		} finally {
			java.util.Locale.setDefault(locale);
		}
		// A recent clear leaves the cached events alone. A CacheDate far in the past makes the
		// next check clear the cache, and the wait then sees the key gone.
		assertEquals("<ArrayOfEvent/>", MainActivity.getXmlFromCache(key));
		context.getSharedPreferences("JOMPrefs", 0).edit().putString("CacheDate", "2000/01/01 00:00:00").commit();
		activity.checkCacheFreshness();
		waitUntil(() -> MainActivity.getXmlFromCache(key) == null);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void developerMenusBypassSignInSwitchServerClearCacheAndSignOut() throws Exception {
		// DEV is set to true before the login screen is built, so both the login and shell
		// developer buttons are tested with it on.
		JOMApplication.DEV = true;
		JOMAppActivity login = openLoginScreen();
		View loginDevButton = find(login.getWindow().getDecorView(), R.id.loginContainerDevButton);
		assertTrue("the Dev button is laid out with a height", loginDevButton.getHeight() > 0);
		click(loginDevButton);
		AlertDialog loginMenu = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// The bypass button finishes the login screen and starts MainActivity without a sign-in.
		click(find(loginMenu.getWindow().getDecorView(), R.id.devLoginBypassButton));
		assertTrue(login.isFinishing());
		assertEquals(MainActivity.class.getName(), nextStartedActivity(login).getComponent().getClassName());

		MainActivity activity = openMainShell(true);
		View devButton = find(activity.navSlider, R.id.mainDevButton);
		assertEquals(View.VISIBLE, devButton.getVisibility());
		click(devButton);
		AlertDialog menu = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((TextView) find(menu.getWindow().getDecorView(), R.id.devMainServerInput)).setText("127.0.0.1");
		// Closing the menu applies the typed server, so HOST becomes the typed address.
		click(find(menu.getWindow().getDecorView(), R.id.devMainCloseButton));
		assertEquals("127.0.0.1", JOMApplication.HOST);
		String key = XMLParser.prependHost("/_layouts/MobileAPI.asmx/ListEvents");
		MainActivity.addXmlToCache(key, "<ArrayOfEvent/>");
		// The test reopens the menu and keeps using the same dialog object, so it relies on the
		// button showing that dialog again.
		click(devButton);
		click(find(menu.getWindow().getDecorView(), R.id.devMainClearCacheButton));
		waitUntil(() -> MainActivity.getXmlFromCache(key) == null);
		// Logging out finishes the shell and starts the login activity.
		click(find(menu.getWindow().getDecorView(), R.id.devMainLogoutButton));
		waitUntil(activity::isFinishing);
		assertEquals(JOMAppActivity.class.getName(), nextStartedActivity(activity).getComponent().getClassName());
	}
}
