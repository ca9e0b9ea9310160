/*
 * Shows the support screen and its donate button. A press records the click time, checks
 * connectivity, then signs in again with the stored email and password; after a reply containing
 * "true", getToken fetches a login token and parseXML builds a token redirect URL that
 * WebViewActivity opens. The loader started on the press is closed on the sign-in failure paths
 * and at the end of parseXML.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Date;

import cyvobex.android.phone.JOMApp.GenericAsyncTask;
import cyvobex.android.phone.JOMApp.JOMAppActivity;
import cyvobex.android.phone.JOMApp.JOMApplication;
import cyvobex.android.phone.JOMApp.R;
import cyvobex.android.phone.JOMApp.ResponsiveButton;
import cyvobex.android.phone.JOMApp.WebViewActivity;
import cyvobex.android.phone.JOMApp.XMLParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Support extends RelativeLayout {
	/**
	 * Simple class name for the analytics screen name and the donate event label.
	 */
	String className = getClass().getSimpleName();
	
	TextView supportDifferenceTxt;
	TextView supportMainTxt;
	TextView supportPartnerTxt;
	
	ResponsiveButton donateBtn;
	
	/**
	 * Query keys and paths combined into the redirect URL in parseXML.
	 */
	public static final String URI_PARAM_TOKEN = "authToken";
    public static final String URI_PARAM_TARGET = "redirTarget";
    public static final String URL_ORDER_HISTORY = "/_layouts/lrmscartapi.asmx/GetOrderHistory";
    public static final String URL_TARGET = "/Pages/mobilegiving.aspx?sc=";
    
    public static String URL_LOGIN_TOKEN = "/_layouts/mobileapi.asmx/GetMobileLoginToken";
    
    public static String URL_REDIRECT = "/pages/Token-Redirect.aspx";
	
	
	public Support(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		// All setup, including fonts, the title and the button listener, is skipped in the layout
		// editor.
		if (!isInEditMode()) {
			JOMApplication.instance.mTracker.setScreenName(className);
	        JOMApplication.instance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	        
	        Typeface museoSans300 = Typeface.createFromAsset(
					getContext().getAssets(), "fonts/MuseoSans_300.otf");
			
			Typeface museoSlab500 = Typeface.createFromAsset(
					getContext().getAssets(), "fonts/Museo_Slab_500.otf");
			
			Typeface museoSlab700 = Typeface.createFromAsset(
					getContext().getAssets(), "fonts/Museo_Slab_700.otf");
			
			supportDifferenceTxt = (TextView)findViewById(R.id.supportDifferenceTxtView);
			supportMainTxt = (TextView)findViewById(R.id.supportMainTxtView);
			supportPartnerTxt = (TextView)findViewById(R.id.supportPartnerTxtView);
			
			supportDifferenceTxt.setTypeface(museoSans300);
			supportMainTxt.setTypeface(museoSlab500);
			supportPartnerTxt.setTypeface(museoSlab700);
			
			MainContainer.instance.setTitle(R.string.title_support);
			
			donateBtn = (ResponsiveButton)findViewById(R.id.donateBtn);
			donateBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
			        .setCategory("ui_action")
			        .setAction("button_press")
			        .setLabel(className + ":" + "donate_button")
			        .build());
					
					//save the time they've clicked a donate button
					SharedPreferences settings = JOMApplication.instance.getSharedPreferences("JOMPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putLong("SupportBtnClicked", new Date().getTime());
					editor.commit();
					
					// Offline presses show the no-internet dialog and start no request and no
					// loader.
					if (!JOMApplication.isConnected(getContext())) {
						JOMApplication.instance.dialogNoInternet(getContext());
					} else {
						ContentContainer.instance.loaderStart();
						GenericAsyncTask task = new GenericAsyncTask();
						task.background = new Runnable() {
							@Override
							public void run() {
								ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
								params.add(new BasicNameValuePair("userName", JOMApplication.instance.currentUserEmail));
						    	params.add(new BasicNameValuePair("password", JOMApplication.instance.currentUserPassword));
						    	String actualURL = XMLParser.prependHost(Login.URI, !JOMApplication.DEV);
								task.result = XMLParser.getXMLFromURLPost(actualURL, params, true);
							}
						};
						task.callback = new Runnable() {
							@Override
							public void run() {
								if (task.result == null) {
									ContentContainer.instance.loaderFinish();
									JOMAppActivity.serverResponseErrorDialog(MainContainer.instance.getContext());
								} else {
									// Only a reply containing "true" counts as a successful
									// sign-in; any other reply shows the server error dialog.
									if (task.result.toString().contains("true")) {
										getToken();
									} else {
										ContentContainer.instance.loaderFinish();
										JOMAppActivity.serverResponseErrorDialog(MainContainer.instance.getContext());
									}
								}
							}
						};
						task.execute();
					}
				}
			});
		}
	}
	
	void getToken () {
		GenericAsyncTask task = new GenericAsyncTask();
		task.background = new Runnable() {
			@Override
			public void run() {
				// Uses the one-argument prependHost, unlike the sign-in call above that passes the
				// negated DEV flag.
				task.result = XMLParser.getXMLFromURLGet(XMLParser.prependHost(URL_LOGIN_TOKEN), true);
			}
		};
		task.callback = new Runnable() {
			@Override
			public void run() {
				String xmlString = null;
				
				// parseXML is called in both branches, so after a missing or empty reply it
				// receives null.
				if (task.result != null && task.result.toString().length() != 0) {
					xmlString = task.result.toString();
				} else {
					JOMAppActivity.serverResponseErrorDialog(MainContainer.instance.getContext());
				}
				
				parseXML(xmlString);
			}
		};
		task.execute();
	}
	
	void parseXML (String xml) {
		Document doc = XMLParser.getDOM(xml);
		
		if (doc != null) {
			NodeList childList = doc.getChildNodes();
			// The token is taken as the value of the document's first child node.
			Node node = childList.item(0);
			String nodeValue = XMLParser.getElementValue(node);
			
			// With token T and origination code C the URL is the host plus
			// "/pages/Token-Redirect.aspx?authToken=T&redirTarget=/Pages/mobilegiving.aspx?sc=C",
			// with the values joined as they are.
			String url = XMLParser.prependHost(URL_REDIRECT) + "?" + URI_PARAM_TOKEN + "=" + nodeValue + "&" + URI_PARAM_TARGET + "=" + URL_TARGET + JOMApplication.instance.getOriginationCode();
			
			// set up the intent to link-out
			Intent i = new Intent(getContext(), WebViewActivity.class);
			Bundle b = new Bundle();
			b.putString(WebViewActivity.KEY_URL, url);
			i.putExtras(b);
			
			// link out
			getContext().startActivity(i);
			
			// The loader is closed after the web view activity has been started.
			ContentContainer.instance.loaderFinish();
		} else {
			ContentContainer.instance.loaderFinish();
		}
	}
	
	
}
