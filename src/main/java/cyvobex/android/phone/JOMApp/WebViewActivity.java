/*
 * Loads the URL given in the KEY_URL extra into the WebView of the WebViewFull panel that its
 * layout holds, and sends Back through the page history. A static instance field exposes the
 * running activity to other code.
 */
package cyvobex.android.phone.JOMApp;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import cyvobex.android.phone.JOMApp.layout.WebViewFull;

/**
 * Shows the page at KEY_URL in the full-screen browser panel.
 */
public class WebViewActivity extends Activity {
	public static final String KEY_URL = "url";
	public static WebViewActivity instance;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// Requested before setContentView, as window features must be.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_view);
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.getString(KEY_URL) != null) {
			// WebViewFull.instance is read only after setContentView has inflated the layout;
			// without the extra, nothing is loaded.
			WebViewFull.instance.webview.loadUrl(extras.getString(KEY_URL));
		}
	}

	/**
	 * Back goes back in the page history first.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && WebViewFull.instance.webview.canGoBack()) {
			WebViewFull.instance.webview.goBack();
			// Returning true consumes the key. With no history left, Back falls through to the
			// default and closes the activity.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
