/*
 * Second page of the account-edit flow: it collects an email address, postal code and country, and
 * writes them into the shared Settings instance before moving on to the next page. The country
 * list comes from one of three places. A cached feed is used first; with no network the bundled
 * raw file is used; otherwise a background POST is made, and only a response that contains country
 * entries is cached. Every one of these paths ends in parseXML, which fills the parallel name and
 * code lists and calls loaderFinish to stop the loader started in onFinishInflate. The country
 * itself is picked in a separate activity, and setSpinnerPosition shows the chosen code
 * afterwards.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import cyvobex.android.phone.JOMApp.CountryPickerActivity;
import cyvobex.android.phone.JOMApp.CustomEditText;
import cyvobex.android.phone.JOMApp.ErrorTextView;
import cyvobex.android.phone.JOMApp.GenericAsyncTask;
import cyvobex.android.phone.JOMApp.JOMAppActivity;
import cyvobex.android.phone.JOMApp.JOMApplication;
import cyvobex.android.phone.JOMApp.MainActivity;
import cyvobex.android.phone.JOMApp.R;
import cyvobex.android.phone.JOMApp.ResponsiveButton;
import cyvobex.android.phone.JOMApp.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SettingsEditP2 extends RelativeLayout {

	/**
	 * Public static handle to the page; each construction of a page replaces it.
	 */
	public static SettingsEditP2 			instance;
	
	TextView								editAccountTxtView;
	TextView								emailTxtView;
	CustomEditText							emailEditTxt;
	TextView								countryTxtView;
	FrameLayout								spinnerContainer;
	Spinner									countrySpinner;
	TextView								countryAlphaTxtView;
	TextView								postalCodeTxtView;
	CustomEditText							postalCodeEditTxt;
	ErrorTextView							errorTxtView;
	ResponsiveButton						backBtn;
	ResponsiveButton						continueBtn;

	public static final String 				TAG_COUNTRY 		= "CartCountry";
	public static final String 				TAG_NAME 			= "Name";  
	public static final String 				TAG_ALPHA2 			= "Alpha2";
	
	/**
	 * Relative path, joined to the host by XMLParser.prependHost before it is requested or used as
	 * the cache key.
	 */
	public static String					COUNTRY_FEED 		= "/_layouts/LRMSCartAPI.asmx/GetCountryList"; //pull in for list of countries
	/**
	 * One single-entry map per parsed country, keyed by TAG_NAME, handed to JOMApplication as
	 * countryAdapterList.
	 */
	private ArrayList<HashMap<String, String>> _adapterList 	= new ArrayList<HashMap<String, String>>();
	private Map<String, String>				_countries 			= new HashMap<String, String>();
	/**
	 * _countryNames and _countryAlphas are parallel: index i in both describes the same country,
	 * and _countries maps each name to its code.
	 */
	private ArrayList<String>				_countryNames 		= new ArrayList<String>();
	private ArrayList<String>				_countryAlphas 		= new ArrayList<String>();
	
	String className;
	
	public SettingsEditP2(Context context, AttributeSet attrs) {
		super(context, attrs);

		instance = this;
		className = this.getClass().getSimpleName();
	}
    
    @Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		JOMApplication.instance.mTracker.setScreenName(className);
		JOMApplication.instance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		MainContainer.instance.setScrollingEnabled(true);
		
		if (!isInEditMode()) {
			// Paired with the loaderFinish call at the end of parseXML, which every branch of the
			// country loading below reaches.
			ContentContainer.instance.loaderStart();
		}
		
		// Fonts are loaded only on a device; in the layout editor the typeface is null, which
		// setTypeface accepts.
		Typeface museoSlab500 = !isInEditMode() ? Typeface.createFromAsset(getContext().getAssets(), "fonts/Museo_Slab_500.otf") : null;
		Typeface museoSans700 = !isInEditMode() ? Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_700.otf") : null;
		
		editAccountTxtView 			= (TextView) findViewById(R.id.settingsMidSecEditAccTxtView);
 		emailTxtView 				= (TextView) findViewById(R.id.settingsMidSecEmailTxtView);
 		postalCodeTxtView 			= (TextView) findViewById(R.id.settingsMidSecPostalCodeTxtView);
 		countryTxtView 				= (TextView) findViewById(R.id.settingsMidSecCountryTxtView);
 		countryAlphaTxtView 		= (TextView) findViewById(R.id.settingsMidSecCountryAlphaTxtView);
 		emailEditTxt 				= (CustomEditText) findViewById(R.id.settingsMidSecEmailTxtBx);
 		postalCodeEditTxt 			= (CustomEditText) findViewById(R.id.settingsMidSecPostalCodeEditTxt);
 		spinnerContainer			= (FrameLayout) findViewById(R.id.settingsMidSecSpinnerContainer);
 		countrySpinner 				= (Spinner) findViewById(R.id.settingsMidSecCountrySpinner);
 		backBtn 					= (ResponsiveButton) findViewById(R.id.settingsMidSecBackBtn);
 		continueBtn 				= (ResponsiveButton) findViewById(R.id.settingsMidSecContinueBtn);
 		errorTxtView				= (ErrorTextView) findViewById(R.id.settingsMidSecErrorTxtView);
 		
 		editAccountTxtView.setTypeface(museoSans700);
 		emailTxtView.setTypeface(museoSlab500);
 		postalCodeTxtView.setTypeface(museoSlab500);
 		countryTxtView.setTypeface(museoSlab500);
 		countryAlphaTxtView.setTypeface(museoSlab500);
 		errorTxtView.setTypeface(museoSlab500);
 		
 		// Prefilled from Settings so that returning to this page shows the values continue last
 		// stored.
 		emailEditTxt.setText(Settings.instance.updateEmail);
 		postalCodeEditTxt.setText(Settings.instance.updatePostalCode);
 		
 		//Button this view's backBtn, send the user back to P1
 		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
			    	.setCategory("ui_action")
			    	.setAction("button_press")
			    	.setLabel(className + ":back_button").build());
				ContentContainer.instance.goBack();
			}
		});
 		
		//Button this view's continueBtn, make sure the user entered valid input
 		//then send the user to P3
		continueBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
			    	.setCategory("ui_action")
			    	.setAction("button_press")
			    	.setLabel(className + ":continue_button").build());
			    
				// Checks run in order and stop at the first failure, so only one error shows at a
				// time. The postal code only has to be non-empty.
				if (!JOMAppActivity.isValidEmail(emailEditTxt.getText())) {
					emailEditTxt.setBackgroundInvalid();
					errorTxtView.setError("Invalid email address");
				} else if (postalCodeEditTxt.length() == 0) {
					postalCodeEditTxt.setBackgroundInvalid();
					errorTxtView.setError("Please enter your zip code");
				} else  {
					Settings.instance.updateEmail = emailEditTxt.getText().toString();
					Settings.instance.updatePostalCode = postalCodeEditTxt.getText().toString();
					
		            // Maps the displayed code back to a country name. With codes [A, B, C] and "B"
		            // shown, index is 1 and names[1] is stored. A code not in the list gives -1,
		            // which the next line turns into 0.
		            int index = _countryAlphas.indexOf(countryAlphaTxtView.getText().toString());
	            	index = Math.max(index, 0); // fall back to the first country
	            	// With an empty list, get(0) would throw, so updateCountry keeps its previous
	            	// value instead.
	            	if (_countryNames.size() != 0) {
	            		Settings.instance.updateCountry = _countryNames.get(index);
	            	}
					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// The parent is passed only so the layout params resolve; attaching is left to
					// loadNib.
					ViewGroup nib 			= (ViewGroup) inflater.inflate(R.layout.settings_edit_p3, SettingsEditP2.this, false);
				
					ContentContainer.instance.loadNib(nib, true, false);
					errorTxtView.clearError();
				} 
			}
		});
		
		//Setup the editText in order to use the "Done" button on the keyboard - same functionality as the continueBtn
 		postalCodeEditTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
			    	.setCategory("ui_action")
			    	.setAction("button_press")
			    	.setLabel(className + ":ime_action_done").build());
					continueBtn.performClick();
				}
		        // Returning false leaves the action unconsumed, so the default Done handling still
		        // runs after the simulated click.
		        return false;
			}
		});
		
		//We only want to allow the user to click the spinnerContainer, not the spinner itself
 		//This will open a new view for country picking
 		countrySpinner.setEnabled(false);
 		countrySpinner.setClickable(false);
 		
		spinnerContainer.setOnClickListener( new OnClickListener() {
			
			@Override
			public void onClick( View v ) {
				Intent intent = new Intent(getContext(), CountryPickerActivity.class);
				try {
					// Started from MainActivity because a view cannot receive an activity result.
					// A failure to launch is printed and reported to Crashlytics rather than
					// crashing the page.
					MainActivity.instance.startActivityForResult(intent, 1);
				} catch (Exception e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}
			}
		});	
 		 
		final String url = XMLParser.prependHost(COUNTRY_FEED);
		String xml = MainActivity.getXmlFromCache(url); // check cache 
		// A cache hit skips both the connectivity check and the network request.
		if (xml != null) {
			// use cached data
			parseXML(xml);
		}  else {
			// check network
			if(!(JOMApplication.isConnected(getContext()))) { // no network - use the bundled country list
				xml = JOMApplication.readRawTextFile(getContext(), R.raw.country_list);
				parseXML(xml);
			} else { // pull info from network
				final GenericAsyncTask task = new GenericAsyncTask();  
				task.background = new Runnable() {
					@Override
					public void run() {
						task.result = XMLParser.getXMLFromURLPost(url);	
					}
				};
				
				task.callback = new Runnable() {
					@Override
					public void run() {
						// A null result, or text without the CartCountry tag, falls back to the
						// bundled list. Because of this check, only a response holding country
						// entries is written to the cache.
						if (task.result == null || !task.result.toString().contains(TAG_COUNTRY)) {
							String xml = JOMApplication.readRawTextFile(getContext(), R.raw.country_list);
							parseXML(xml);
						} else {
							String xml = task.result.toString(); 
							MainActivity.addXmlToCache(url, xml); 
							parseXML(xml);
						}
					}
				};
				// The callback runs after the background request, so parsing and loaderFinish
				// happen later than onFinishInflate's return on this path.
				task.execute();
			}
		}
	}
    
    /**
     * Parses a country-list XML document. When getDOM returns null, the lists keep their old
     * contents, but the selection lookup and loaderFinish still run.
     */
    private void parseXML(String xml) {
    	Document doc = XMLParser.getDOM(xml);
		if (doc != null) {
			
			NodeList countryNodes = doc.getElementsByTagName(TAG_COUNTRY);
			// The three lookup collections are cleared so that a second parse does not leave stale
			// entries from the first.
			_countries.clear();
			_countryAlphas.clear();
			_countryNames.clear();
			for (int i = 0; i < countryNodes.getLength(); i++) {
				Element countryElm = (Element) countryNodes.item(i);
				String name = XMLParser.getValue(countryElm, TAG_NAME);
				String alpha = XMLParser.getValue(countryElm, TAG_ALPHA2);
				_countries.put(name, alpha);
				_countryNames.add(name);
				_countryAlphas.add(alpha);

				HashMap<String, String> map = new HashMap<String, String>();

				map.put(TAG_NAME, name);
				_adapterList.add(map);
			}
		}
		
		JOMApplication.instance.countryAdapterList = _adapterList;
		// Restores the stored country. If it is found, its position is published for the picker
		// and its code is displayed. If it is not found, the code view keeps whatever text it had.
		int index = _countryNames.indexOf(Settings.instance.updateCountry);
		if (index != -1) {
			JOMApplication.instance.countrySelectedPosition = index;
			
		    String cselected = _countryNames.get(index);
		    String cselectedAlpha = _countries.get(cselected);
		    countryAlphaTxtView.setText(cselectedAlpha);
		}

    	ContentContainer.instance.loaderFinish();
	}
    
	/**
	 * Shows the code of the country at pos. pos must be a valid index into _countryNames whenever
	 * that list is non-empty.
	 */
	public void setSpinnerPosition(int pos) {
	    if (_countryNames.size() != 0) {
		    String cselected = _countryNames.get(pos);
		    String cselectedAlpha = _countries.get(cselected);
		    countryAlphaTxtView.setText(cselectedAlpha);
	    }
	}

}
