/*
 * Base class for Robolectric tests that run the real activities against a web service on
 * localhost. Before each test, pointAtLocalServer installs an in-memory AES key provider under the
 * AndroidKeyStore name, sets the app's host, polls the service until it replies, and makes Wi-Fi
 * the active network. Tests then open screens with openLoginScreen, openMainShell or openSection,
 * and wait for asynchronous results with waitUntil. waitUntil keeps draining the main looper,
 * because callbacks that background work posts there run only when the looper is idled. Views are
 * located with find and screen, which fail or keep waiting rather than hand back null.
 */
package cyvobex.android.phone.JOMApp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.security.keystore.KeyGenParameterSpec;
import android.view.View;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import cyvobex.android.phone.JOMApp.layout.ContentContainer;
import cyvobex.android.phone.JOMApp.layout.Loading;
import cyvobex.android.phone.JOMApp.layout.MainContainer;

/**
 * Drives the app as a person would, against the stand-in web service on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Account the local service must accept. openMainShell(true) saves these values and signs in
	 * with them before it opens the shell.
	 */
	public static final String DEMO_EMAIL = "demo@example.org";
	public static final String DEMO_PASSWORD = "demo1234";

	protected Context context;

	/**
	 * The device's Android Keystore, which Robolectric lacks: AES keys made and kept in memory
	 * under their alias.
	 */
	public static class TestKeyStore extends Provider {
		/**
		 * Shared by Store and Generator, so a key that Generator makes under an alias can then be
		 * read through the KeyStore. Because the map is static, its keys last as long as the
		 * loaded class, across provider instances, until engineDeleteEntry removes them.
		 */
		static final Map<String, Key> KEYS = new HashMap<>();

		public TestKeyStore() {
			// The provider is registered under the name the app asks for.
			// KeyStore.getInstance("AndroidKeyStore") and an AES KeyGenerator from this provider
			// therefore reach the classes below.
			super("AndroidKeyStore", "1.0", "AES keys kept in memory");
			// Each property maps a service type and algorithm to a class name. The JCA builds that
			// class by reflection, so Store and Generator need public no-argument constructors.
			put("KeyStore.AndroidKeyStore", Store.class.getName());
			put("KeyGenerator.AES", Generator.class.getName());
		}

		/**
		 * Keeps key entries only. Certificate lookups answer null or false, raw-byte keys and
		 * certificate entries throw, passwords are ignored, and load and store do nothing, so no
		 * keystore file is needed.
		 */
		public static class Store extends KeyStoreSpi {
			public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
			public Certificate[] engineGetCertificateChain(String alias) { return null; }
			public Certificate engineGetCertificate(String alias) { return null; }
			public Date engineGetCreationDate(String alias) { return null; }
			/**
			 * The password and chain are ignored. A second put under the same alias replaces the
			 * earlier key.
			 */
			public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
			public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
			public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
			public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
			public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
			public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
			public int engineSize() { return KEYS.size(); }
			public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
			public boolean engineIsCertificateEntry(String alias) { return false; }
			public String engineGetCertificateAlias(Certificate cert) { return null; }
			public void engineStore(OutputStream stream, char[] password) {}
			public void engineLoad(InputStream stream, char[] password) {}
		}

		/**
		 * Makes a random AES key and files it under the alias taken from the KeyGenParameterSpec,
		 * which is how the app later finds it through Store.
		 */
		public static class Generator extends KeyGeneratorSpi {
			private String alias;

			protected void engineInit(SecureRandom random) {}
			protected void engineInit(int keySize, SecureRandom random) {}
			protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
				// The cast requires the caller to pass a KeyGenParameterSpec; any other parameter
				// type throws ClassCastException. The two other init forms leave alias unchanged.
				alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
			}

			protected SecretKey engineGenerateKey() {
				// 32 random bytes give a 256-bit AES key.
				byte[] bytes = new byte[32];
				new SecureRandom().nextBytes(bytes);
				SecretKey key = new SecretKeySpec(bytes, "AES");
				// The key is stored before it is returned, so a later KeyStore.getKey with the
				// same alias finds the key just made.
				KEYS.put(alias, key);
				return key;
			}
		}
	}

	/**
	 * Runs before every test method in every subclass.
	 */
	@Before
	public void pointAtLocalServer() throws Exception {
		// each sandbox brings its own classes: the keystore of this one
		Security.removeProvider("AndroidKeyStore");
		// The old provider has to be removed first. Security.addProvider does nothing when a
		// provider with the same name is already installed, so without the removal a provider from
		// another sandbox would stay in use.
		Security.addProvider(new TestKeyStore());
		JOMApplication.HOST = "localhost";
		// the build starts the stand-in web service beside the tests: wait until it answers
		long end = System.currentTimeMillis() + 30000;
		// Polls every 200 ms for up to 30 s. A null reply counts as not ready. The assertion fails
		// the test only once the deadline has passed.
		while (XMLParser.getXMLFromURLGet(XMLParser.prependHost("/_layouts/MobileAPI.asmx/GetAndroidVersion")) == null) {
			assertTrue("the stand-in web service does not answer", System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
		// DEV is reset for every test. The developer-menu test turns it back on itself.
		JOMApplication.DEV = false;
		context = RuntimeEnvironment.getApplication();
		// Every test starts on Wi-Fi. Tests that need mobile data or no network call setNetwork
		// again.
		setNetwork(ConnectivityManager.TYPE_WIFI);
		// a new process: the offer banner of an earlier test's activity is gone
		cyvobex.android.phone.JOMApp.layout.MonthlyOffer.instance = null;
	}

	/** TYPE_WIFI, TYPE_MOBILE, or -1 for no network. */
	protected void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A negative type means no network: the active network info is set to null. Any other type
		// gives a connected NetworkInfo of that type. For example, setNetwork(-1) makes
		// getActiveNetworkInfo return null.
		NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** Runs the main looper until the condition holds or 15 s pass. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// The looper is idled before each check, so callbacks posted since the last try run
			// before the condition is read.
			ShadowLooper.idleMainLooper();
			// A condition that returns null counts as false. The check comes before the deadline
			// assertion, so a condition that first holds right at the deadline still passes.
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			// The 30 ms sleep gives background threads time to post their results.
			Thread.sleep(30);
		}
	}

	/** Lets pending work (background tasks and their callbacks) finish. */
	protected static void settle() throws Exception {
		// Has no condition to wait for, so it always spends about 1.5 s, idling the looper every
		// 30 ms. Use it where the only thing to wait for is that no further change arrives.
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(30);
		}
	}

	protected static AlertDialog waitForDialog(final String text) throws Exception {
		// Looks only at the latest dialog. dialogText returns an empty string for a hidden or
		// non-alert dialog, so the wait lasts until a showing AlertDialog has the text in its
		// title or its message.
		waitUntil(() -> dialogText(ShadowDialog.getLatestDialog()).contains(text));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static String dialogText(Dialog dialog) {
		if (!(dialog instanceof AlertDialog) || !dialog.isShowing()) {
			return "";
		}
		ShadowAlertDialog shadow = shadowOf((AlertDialog) dialog);
		// Joining title and message with a newline lets a search text match either part, for
		// example "Rate" in a title or "mobile network" in a message.
		return shadow.getTitle() + "\n" + shadow.getMessage();
	}

	protected static void click(View view) {
		view.performClick();
		// One idle runs the handlers the click posted to the main looper before the test checks
		// anything. Work on other threads still needs waitUntil.
		ShadowLooper.idleMainLooper();
	}

	protected static <T extends View> T find(View root, int id) {
		// The cast to T is unchecked. If the view has another type, ClassCastException is thrown
		// where the caller assigns the result.
		T view = root.findViewById(id);
		assertTrue("no view " + id, view != null);
		return view;
	}

	protected JOMAppActivity openLoginScreen() {
		// setup takes the activity through create, start, resume and becoming visible.
		return Robolectric.buildActivity(JOMAppActivity.class).setup().get();
	}

	/** Opens the main shell as after a sign-in, tutorial already seen. */
	protected MainActivity openMainShell(boolean signedIn) throws Exception {
		// An empty email means signed out: the two-string overload then skips the sign-in request.
		return openMainShell(signedIn ? DEMO_EMAIL : "", signedIn ? DEMO_PASSWORD : "");
	}

	protected MainActivity openMainShell(String email, String password) throws Exception {
		boolean signedIn = !email.isEmpty();
		// commit, unlike apply, writes synchronously, so the activity built below already reads
		// these values. The password is stored in the form JOMApplication.sealPassword produces.
		context.getSharedPreferences("JOMPrefs", Context.MODE_PRIVATE).edit()
				.putString("TutorialShown", "true").putString("Version", JOMApplication.getVersion(context))
				.putString("SavedEmail", email).putString("SavedPassword", JOMApplication.sealPassword(password))
				.commit();
		if (signedIn) {
			// Signs in on the server first, so the shell opens with a session already in place.
			XMLParser.getXMLFromURLPost(XMLParser.prependHost("/_layouts/Auth.asmx/Login?userName=" + email + "&password=" + password, true), true);
		}
		Intent intent = new Intent(context, MainActivity.class).putExtra("ShouldPromptCheck", false);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// Waits until the shell's static containers are set and JOMApplication.instance.width is
		// positive. Tests reach the screens through these statics.
		waitUntil(() -> ContentContainer.instance != null && MainContainer.instance != null && JOMApplication.instance.width > 0);
		return controller.get();
	}

	/** The newest child of the container that is of that type, once there is one. */
	protected static <T extends View> T screen(android.view.ViewGroup container, Class<T> type) throws Exception {
		// The wait only checks that a matching view exists. The return then fetches the newest
		// match again.
		waitUntil(() -> last(container, type) != null);
		return last(container, type);
	}

	/** Whether the loading overlay still covers the container. */
	protected static boolean showsLoader(android.view.ViewGroup container) {
		return last(container, Loading.class) != null;
	}

	private static <T extends View> T last(android.view.ViewGroup container, Class<T> type) {
		// Scans from the last child down, so the most recently added match wins. For example, with
		// children [Events, Loading, Events] and type Events, it returns the child at index 2.
		for (int i = container.getChildCount() - 1; i >= 0; i--) {
			if (type.isInstance(container.getChildAt(i))) {
				return type.cast(container.getChildAt(i));
			}
		}
		return null;
	}

	/** Opens a section from the navigation panel and waits for its screen. */
	protected static <T extends View> T openSection(int navButtonId, Class<T> type) throws Exception {
		// Needs MainActivity.instance and ContentContainer.instance, so a shell opened by
		// openMainShell must come first.
		click(find(MainActivity.instance.navSlider, navButtonId));
		return screen(ContentContainer.instance, type);
	}

	protected static void clickRow(android.widget.ListView list, int position) throws Exception {
		// Waits until the adapter holds more than position rows. getChildAt counts only visible
		// rows, hence the subtraction: position 3 with first visible position 1 is child 2.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		ShadowLooper.idleMainLooper();
	}

	protected static Intent nextStartedActivity(Activity activity) {
		// Reads the queue kept on the application, where starts from every activity land. Each
		// call removes one intent, and null means none is queued.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
