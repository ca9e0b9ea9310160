/*
 * Holds process-wide state and static helpers the screens call: network checks, sizing, image
 * download and decoding, password sealing, and the version and rating prompts. onCreate stores the
 * single instance in a static field, and the helpers that reach resources or system services go
 * through it, so they need onCreate to have run. The version and donation checks do their network
 * work through GenericAsyncTask; the background Runnable leaves its answer in task.result, and the
 * callback Runnable parses it. Preferences live in the "JOMPrefs" file, which wasUpdated, the rate
 * prompt and the donation check share.
 */
package cyvobex.android.phone.JOMApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.view.inputmethod.InputMethodManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import cyvobex.android.phone.JOMApp.layout.ContentContainer;
import cyvobex.android.phone.JOMApp.layout.Support;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The application: shared state of the signed-in user, the server setting and the helpers every
 * screen calls.
 */
public class JOMApplication extends Application {
	public static JOMApplication instance;
	public static final String TAG = "JOMApp";
	/**
	 * When false, checkForDonation asks for the order history over https; when true, it uses http.
	 */
	public static boolean DEV = false;
	/**
	 * The server every request goes to; the developer menu edits it.
	 */
	public static String HOST = "www.example.org";
	public static final String VERSION_URI = "/_layouts/MobileAPI.asmx/GetAndroidVersion";
	public static final String TAG_ORDER_DATE = "OrderDate";
	/**
	 * The 'Z' is a quoted literal, so the parser takes its zone from setTimeZone, which
	 * checkForDonation sets to UTC.
	 */
	public static final String ORDER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	/**
	 * The Android Keystore alias of the key that seals the saved password.
	 */
	private static final String PASSWORD_KEY = "SavedPassword";

	public Tracker mTracker;
	public String currentUserEmail = "";
	public String currentUserPassword = "";
	public int width;
	public int height;
	public ArrayList<HashMap<String, String>> countryAdapterList = new ArrayList<HashMap<String, String>>();
	public int countrySelectedPosition;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else so that static helpers such as px2dp and hideSoftInput can
		// reach resources and services.
		instance = this;
		mTracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
	}

	public static boolean isConnected(Context context) {
		return networkConnectionType(context) != 0;
	}

	/**
	 * 0 no network, 1 Wi-Fi, 2 mobile data.
	 */
	public static int networkConnectionType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		// Any connected type other than mobile gives 1, not only Wi-Fi.
		return info.getType() == ConnectivityManager.TYPE_MOBILE ? 2 : 1;
	}

	public static void hideSoftInput(IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(windowToken, 0);
	}

	/**
	 * A design value in device pixels.
	 */
	public static int px2dp(float value) {
		// Multiplies by the screen density and rounds: 10 gives 15 at density 1.5 and 20 at
		// density 2.0.
		return Math.round(value * instance.getResources().getDisplayMetrics().density);
	}

	public static int dp2px(int value) {
		// Gives the same result as px2dp, with the int widened to float.
		return px2dp(value);
	}

	/**
	 * Downloads an image and decodes it sampled down to about the requested size; null on failure.
	 */
	public static Bitmap decodeBitmapFromUrl(String url, int reqWidth, int reqHeight) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			byte[] data;
			// The whole body is kept in memory because it is decoded twice: once for its bounds
			// and once for its pixels.
			try (InputStream in = connection.getInputStream()) {
				data = readFully(in);
			} finally {
				connection.disconnect();
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = 1;
			// Doubles the sample size while the image, halved once more, still covers the request
			// in both directions. For a 1000x800 image asked at 200x200, the size goes to 2, then
			// 4, and stops because 1000/8 is below 200; the image decodes at about 250x200. A zero
			// or negative request keeps full size.
			while (reqWidth > 0 && reqHeight > 0 && options.outWidth / (options.inSampleSize * 2) >= reqWidth
					&& options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			Crashlytics.logException(e);
			return null;
		}
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
		if (bitmap == null) {
			return null;
		}
		// ARGB_8888 keeps an alpha channel, so the cut-off corners stay transparent.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The rounded rectangle is drawn first as a mask; SRC_IN then keeps the bitmap's pixels
		// only where the mask is opaque.
		canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	public static String readRawTextFile(Context context, int resId) {
		try (InputStream in = context.getResources().openRawResource(resId)) {
			return new String(readFully(in), "UTF-8");
		} catch (Exception e) {
			Crashlytics.logException(e);
			return null;
		}
	}

	static byte[] readFully(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// read returns -1 at the end of the stream, which ends the loop; the caller closes the
		// stream.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	/**
	 * The password sealed with a key that the device's Android Keystore holds, as the Base64 IV and
	 * sealed bytes; "" when there is no such key, so no readable password is ever stored.
	 */
	public static String sealPassword(String password) {
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// In encrypt mode the cipher picks a fresh random IV itself, so it is read back with
			// getIV and stored beside the sealed bytes.
			cipher.init(Cipher.ENCRYPT_MODE, passwordKey());
			byte[] sealed = cipher.doFinal(password.getBytes("UTF-8"));
			// Base64 never produces ':', so openPassword can split the two parts on it.
			return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(sealed, Base64.NO_WRAP);
		} catch (Exception e) {
			Crashlytics.logException(e);
			return "";
		}
	}

	/**
	 * The password that sealPassword sealed; "" when none was saved or it can't be opened.
	 */
	public static String openPassword(String sealed) {
		try {
			// A value with no ':' leaves one part, so parts[1] throws and the catch returns "".
			// doFinal also throws when the GCM tag does not check out, for an altered value or a
			// different key.
			String[] parts = sealed.split(":");
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, passwordKey(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
			return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	private static SecretKey passwordKey() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
		// An AndroidKeyStore instance must be loaded, with null, before its aliases can be looked
		// up.
		keyStore.load(null);
		if (keyStore.containsAlias(PASSWORD_KEY)) {
			return (SecretKey) keyStore.getKey(PASSWORD_KEY, null);
		}
		KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		// The block mode and padding set here must match the AES/GCM/NoPadding transformation, or
		// cipher.init rejects the key.
		generator.init(new KeyGenParameterSpec.Builder(PASSWORD_KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
				.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
				.build());
		// Generated once, on first use, and found under the same alias on every later call.
		return generator.generateKey();
	}

	public static String getVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Crashlytics.logException(e);
			return "";
		}
	}

	/**
	 * True when the version stored by the last launch is not the installed one.
	 */
	public static boolean wasUpdated(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("JOMPrefs", Context.MODE_PRIVATE);
		// With no stored Version the pref is null, so a first launch also counts as updated.
		return !getVersion(context).equals(prefs.getString("Version", null));
	}

	public void dialogNoInternet(Context context) {
		new AlertDialog.Builder(context)
				.setTitle("No Internet Connection")
				.setMessage("Make sure your device is connected to the internet and try again.")
				.setPositiveButton("OK", null)
				.create()
				.show();
	}

	/**
	 * The notice, then the active loader ends and, once the screen being opened is in place, it is
	 * marked not loaded and reloads when a network returns.
	 */
	public void dialogNoCache(Context context) {
		dialogNoInternet(context);
		// ContentContainer.instance may be null when no content screen exists; then only the
		// notice and the receiver step run.
		final ContentContainer container = ContentContainer.instance;
		if (container != null) {
			container.loaderFinish();
			// Posting defers setLoaded(false) until after the work already queued on the
			// container's thread.
			container.post(new Runnable() {
				@Override
				public void run() {
					container.setLoaded(false);
				}
			});
		}
		ConnectivityReceiver.setEnabledState(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}

	/**
	 * Asks the server for the current version and offers the store page when it is newer.
	 */
	public void performVersionCheck(final Activity activity) {
		// When offline, the check is skipped without any notice.
		if (!isConnected(activity)) {
			return;
		}
		final GenericAsyncTask task = new GenericAsyncTask();
		task.background = new Runnable() {
			@Override
			public void run() {
				task.result = XMLParser.getXMLFromURLGet(XMLParser.prependHost(VERSION_URI));
			}
		};
		task.callback = new Runnable() {
			@Override
			public void run() {
				Document doc = XMLParser.getDOM((String) task.result);
				// The root element's text is the server's version. A failed request, a finishing
				// activity or a version that is not newer stops here, so no dialog is shown on an
				// activity that is closing.
				if (doc == null || activity.isFinishing()
						|| compareVersions(XMLParser.getElementValue(doc.getDocumentElement()), getVersion(activity)) <= 0) {
					return;
				}
				new AlertDialog.Builder(activity)
						.setTitle("Update Available")
						.setMessage("A new version of this app is available.")
						.setPositiveButton("Update", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								openStorePage(activity);
							}
						})
						.setNegativeButton("Later", null)
						.create()
						.show();
			}
		};
		task.execute();
	}

	/**
	 * Compares dotted version names part by part as numbers.
	 */
	static int compareVersions(String a, String b) {
		// Parts compare as numbers, so 1.10 is newer than 1.9. A missing part counts as 0, so 2.0
		// equals 2, and a non-numeric part such as 2b also counts as 0.
		String[] pa = a.trim().split("\\."), pb = b.trim().split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int x = i < pa.length ? parsePart(pa[i]) : 0, y = i < pb.length ? parsePart(pb[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}

	private static int parsePart(String part) {
		try {
			return Integer.parseInt(part.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static void openStorePage(Context context) {
		// The market: URI opens this package's listing in the store app.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		context.startActivity(intent);
	}

	/**
	 * Asks for a rating while the "RateShown" pref is true; Rate and No thanks stop the asking,
	 * Later keeps it.
	 */
	public void performRateCheck() {
		final SharedPreferences prefs = getSharedPreferences("JOMPrefs", Context.MODE_PRIVATE);
		// Dialogs need an activity context, so the prompt uses MainActivity's current instance and
		// does nothing without one.
		final Activity activity = MainActivity.instance;
		// The pref defaults to true, so the prompt can appear before anything has been saved.
		if (activity == null || !prefs.getBoolean("RateShown", true)) {
			return;
		}
		DialogInterface.OnClickListener stop = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// commit writes synchronously, so the flag is stored before the store page opens.
				prefs.edit().putBoolean("RateShown", false).commit();
				if (which == DialogInterface.BUTTON_POSITIVE) {
					openStorePage(activity);
				}
			}
		};
		new AlertDialog.Builder(activity)
				.setTitle("Rate This App")
				.setMessage("If you enjoy this app, please take a moment to rate it.")
				.setPositiveButton("Rate", stop)
				.setNegativeButton("No thanks", stop)
				.setNeutralButton("Later", null)
				.create()
				.show();
	}

	/**
	 * Reads the order history in the session; an order placed after the last Donate tap leads to
	 * the rate prompt.
	 */
	public void checkForDonation() {
		// Read before the task starts. With no Donate tap recorded it is 0, so any order date that
		// parses counts as newer.
		final long supportBtnClicked = getSharedPreferences("JOMPrefs", Context.MODE_PRIVATE).getLong("SupportBtnClicked", 0);
		final GenericAsyncTask task = new GenericAsyncTask();
		task.background = new Runnable() {
			@Override
			public void run() {
				// Uses https unless DEV is set, and sends the session cookies.
				task.result = XMLParser.getXMLFromURLGet(XMLParser.prependHost(Support.URL_ORDER_HISTORY, !DEV), true);
			}
		};
		task.callback = new Runnable() {
			@Override
			public void run() {
				Document doc = XMLParser.getDOM((String) task.result);
				if (doc == null) {
					return;
				}
				SimpleDateFormat format = new SimpleDateFormat(ORDER_DATE_FORMAT, Locale.ENGLISH);
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
				NodeList dates = doc.getElementsByTagName(TAG_ORDER_DATE);
				// Stops at the first order newer than the tap; dates that fail to parse are logged
				// and skipped.
				for (int i = 0; i < dates.getLength(); i++) {
					try {
						if (format.parse(XMLParser.getElementValue(dates.item(i))).getTime() > supportBtnClicked) {
							performRateCheck();
							return;
						}
					} catch (ParseException e) {
						Crashlytics.logException(e);
					}
				}
			}
		};
		task.execute();
	}

	public String getOriginationCode() {
		return getString(R.string.origination_code);
	}
}
