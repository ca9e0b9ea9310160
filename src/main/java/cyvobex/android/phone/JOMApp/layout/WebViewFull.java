/*
 * Hosts an in-app browser. After inflation it gives a WebView script, zoom and wide-viewport
 * settings, and wires back, forward and return controls. Tapped links load inside the same WebView
 * with a progress bar shown. Each finished page hides the bar and recolours the back and forward
 * buttons from the WebView's history. The return control finishes the activity held in
 * WebViewActivity.instance, and the constructor publishes the newest layout through a static
 * field.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cyvobex.android.phone.JOMApp.R;
import cyvobex.android.phone.JOMApp.WebViewActivity;

public class WebViewFull extends RelativeLayout {

    private static final int BACK_BTN_BLUE_RES_ID = R.drawable.blue_web_nav;
    private static final int BACK_BTN_GREY_RES_ID = R.drawable.web_gray_nav_l;
    private static final int FORWARD_BTN_BLUE_RES_ID = R.drawable.blue_web_nav_r;
    private static final int FORWARD_BTN_GREY_RES_ID = R.drawable.web_gray_nav_r;

    /**
     * Points at the most recently constructed layout; each new construction overwrites it and
     * nothing here clears it.
     */
    public static WebViewFull instance;

    ProgressBar progressBar;
    ImageButton forwardBtn;
    ImageButton backBtn;
    ImageView returnBtn;
    public WebView webview;

    public WebViewFull(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebViewFull.instance = this;
    }

    /**
     * Runs once the child views exist; each findViewById below must match an id in the inflated
     * layout, or the calls made on that field later throw a NullPointerException.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();
        webview = (WebView) findViewById(R.id.webView);
        backBtn = (ImageButton) findViewById(R.id.webViewBackBtn);
        forwardBtn = (ImageButton) findViewById(R.id.webViewForwardBtn);
        returnBtn = (ImageView) findViewById(R.id.webViewReturnBtn);
        progressBar = (ProgressBar) findViewById(R.id.webViewProgressBar);

        // Set webview settings
        WebSettings settings = webview.getSettings();
        if (settings != null) {
            settings.setJavaScriptEnabled(true);
            settings.setPluginState(WebSettings.PluginState.ON);
            settings.setBuiltInZoomControls(true);
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
        }

        // Initialize webview client
        webview.setWebViewClient(new WebViewClient() {
            // Returning true after loadUrl keeps each tapped link inside this WebView instead of
            // handing it to another app; the bar shown here is hidden again in onPageFinished.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                progressBar.setVisibility(VISIBLE);
                view.loadUrl(url);
                return true;
            }

            // Button images are refreshed here because the back and forward history is only
            // settled once a load completes.
            public void onPageFinished(WebView view, String url) {
                setButtonImages();
                progressBar.setVisibility(INVISIBLE);
            }
            
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });

        backBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                webview.goBack();
            }
        });

        forwardBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                webview.goForward();
            }
        });

        returnBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                WebViewActivity.instance.finish();
            }
        });
    }

    /**
     * Blue marks a direction with history to move into and grey marks none; for example, with no
     * earlier or later page, canGoBack and canGoForward are both false, so both buttons show grey.
     */
    private void setButtonImages() {
        if (webview.canGoBack()) {
            backBtn.setBackgroundResource(BACK_BTN_BLUE_RES_ID);
        } else {
            backBtn.setBackgroundResource(BACK_BTN_GREY_RES_ID);
        }

        if (webview.canGoForward()) {
            forwardBtn.setBackgroundResource(FORWARD_BTN_BLUE_RES_ID);
        } else {
            forwardBtn.setBackgroundResource(FORWARD_BTN_GREY_RES_ID);
        }
    }
}
