/*
 * The second step of account creation: a layout that collects an email address and a postal code,
 * lets the user choose a country, and then moves on to the password step. When inflation finishes
 * it logs a screen view, starts the shared loader and wires up its views. It then loads the
 * country list from either a bundled raw resource or a POSTed feed, and each branch ends in
 * parseXML, which fills the country lists and stops the loader. Entered values are written to
 * LoginContainer.instance, and parseXML also reads the stored country from there to restore an
 * earlier choice.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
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
import cyvobex.android.phone.JOMApp.R;
import cyvobex.android.phone.JOMApp.ResponsiveButton;
import cyvobex.android.phone.JOMApp.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CreateAccountMiddle extends RelativeLayout {

	/**
	 * Set by the constructor, so it always points at the most recently constructed view; a later
	 * inflation replaces it.
	 */
	public static CreateAccountMiddle instance;
    String className;
	CustomEditText emailEditTxt;
	CustomEditText postalCodeEditTxt;
	TextView countryTxtView;
	TextView postalCodeTxtView;
	TextView emailAddTxtView;
	TextView createAccountTxtView;
	TextView countryAlphaTxtView;
	ResponsiveButton backBtn;
	ResponsiveButton continueBtn;
	Spinner countrySpinner;
	FrameLayout spinnerContainer;
	RelativeLayout loader;
	ErrorTextView errorTxtView;
	/**
	 * A host-relative path; XMLParser.prependHost turns it into the full URL before the request is
	 * made.
	 */
	public static String COUNTRY_FEED = "/_layouts/LRMSCartAPI.asmx/GetCountryList";
	
	/**
	 * TAG_COUNTRY selects each country element in parseXML, and TAG_NAME and TAG_ALPHA2 pick out
	 * its child values. The download callback checks for the same "CartCountry" text when it
	 * decides whether the response is usable.
	 */
	public static final String TAG_COUNTRY = "CartCountry";
	public static final String TAG_NAME = "Name";
	public static final String TAG_ALPHA2 = "Alpha2";
	
	// ALL COUNTRIES ADAPTER LISTS
	private ArrayList<HashMap<String,String>> _adapterList = new ArrayList<HashMap<String,String>>();
	/**
	 * Maps a country name to its alpha-2 code; if two names are the same, the later code wins.
	 */
	private Map<String, String> _countries = new HashMap<String,String>();
	/**
	 * _countryNames and _countryAlphas are parallel: index i in both refers to the same country,
	 * so an alpha code can be mapped back to its name by index.
	 */
	private ArrayList<String> _countryNames = new ArrayList<String>();
	private ArrayList<String> _countryAlphas = new ArrayList<String>();
	
	public CreateAccountMiddle(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		CreateAccountMiddle.instance = this;
		className = this.getClass().getSimpleName();
	}
	
	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        JOMApplication.instance.mTracker.setScreenName(className);
        JOMApplication.instance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Paired with loaderFinish at the end of parseXML, which every country-loading branch
        // below reaches.
        ContentContainer.instance.loaderStart();
        
		Typeface museoSans700 = null;
		Typeface museoSlab500 = null;
		
		// Font assets are skipped in the layout editor; the typefaces then stay null, and
		// setTypeface(null) keeps the default font.
		if (!isInEditMode()) {
		    museoSans700 = Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_700.otf");
		    museoSlab500 = Typeface.createFromAsset(getContext().getAssets(), "fonts/Museo_Slab_500.otf");	
		}
		
		countryAlphaTxtView = (TextView) findViewById(R.id.createAccountMiddleCountryAlphaTxtView);
		createAccountTxtView = (TextView) findViewById(R.id.createAccountMiddleTitleTxtView);
		emailAddTxtView = (TextView) findViewById(R.id.createAccountMiddleEmailTxtView);
		postalCodeTxtView = (TextView) findViewById(R.id.createAccountMiddleZipTxtView);
		countryTxtView = (TextView) findViewById(R.id.createAccountMiddleCountryTxtView);
		backBtn = (ResponsiveButton) findViewById(R.id.createAccountMiddleBackBtn);
		continueBtn = (ResponsiveButton) findViewById(R.id.createAccountMiddleContinueBtn);
		emailEditTxt = (CustomEditText) findViewById(R.id.createAccountMiddleEmailTxtFld);
		postalCodeEditTxt = (CustomEditText) findViewById(R.id.createAccountMiddleZipTxtFld);
		countrySpinner = (Spinner) findViewById(R.id.createAccountMiddleSpinner);
		spinnerContainer = (FrameLayout) findViewById(R.id.createAccountMiddleSpinnerContainer);
		errorTxtView = (ErrorTextView) findViewById(R.id.createAccountMiddleErrorTxtView);
		
		// Set typefaces
		countryAlphaTxtView.setTypeface(museoSlab500);
		createAccountTxtView.setTypeface(museoSans700);
		emailAddTxtView.setTypeface(museoSlab500);
		postalCodeTxtView.setTypeface(museoSlab500);
		countryTxtView.setTypeface(museoSlab500);
		errorTxtView.setTypeface(museoSlab500);
		
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ContentContainer.instance.goBack();
				
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
													.setCategory("ui_action")
													.setAction("button_press")
													.setLabel(className + ":back_button")
													.build());
			}
		});
		
		continueBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("ui_action")
						.setAction("button_press")
						.setLabel(className + ":continue_button")
						.build());
				
				// Email is checked before postal code, so only the first failing field is flagged
				// and reported.
				if (!JOMAppActivity.isValidEmail(emailEditTxt.getText())) {
					emailEditTxt.setBackgroundInvalid();
					errorTxtView.setError("Invalid email address");
				} else if (postalCodeEditTxt.length() == 0) {
					postalCodeEditTxt.setBackgroundInvalid();
					errorTxtView.setError("Please enter your zip code");
				} else {
					LoginContainer.instance.createAcctEmail = emailEditTxt.getText().toString();
					LoginContainer.instance.createAcctPostalCode = postalCodeEditTxt.getText().toString();
					// The displayed alpha code is mapped back to a country name. If it is not in
					// the list, for example empty text before any pick, indexOf returns -1 and the
					// index is clamped to 0, which selects the first country.
					int index = _countryAlphas.indexOf(countryAlphaTxtView.getText().toString());
					index = Math.max(index, 0);
					// Guards get(0) when no country list has been parsed yet; in that case
					// createAcctCountry keeps its previous value.
					if (_countryNames.size() != 0) {
						LoginContainer.instance.createAcctCountry = _countryNames.get(index);
					}
					
					JOMApplication.hideSoftInput(v.getWindowToken());
					
					LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// The parent is passed only to resolve layout params (attachToRoot is false);
					// loadNib is what displays the next step.
					RelativeLayout next = (RelativeLayout) li.inflate(R.layout.create_account_middle_second, CreateAccountMiddle.this, false);
					
			    	ContentContainer.instance.loadNib(next, true, false);
					
					errorTxtView.clearError();
				}
			}
		});
		
		postalCodeEditTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Returning false still lets the editor do its default Done handling after the
		        // click.
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("ui_action")
					.setAction("button_press")
					.setLabel(className + ":ime_action_done")
					.build());
		            
		        	// performClick runs the continue listener, validation included, so pressing
		        	// Done logs both this event and continue_button.
		        	continueBtn.performClick();
		        }
		        return false;
		    }
		});
		
		// The spinner is only a display. Taps on its container open CountryPickerActivity with
		// request code 1, and the chosen country comes back through the activity result.
		countrySpinner.setEnabled(false);
		countrySpinner.setClickable(false);
		spinnerContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), CountryPickerActivity.class);
                // Any failure to start the picker is logged to Crashlytics, and the screen stays
                // unchanged.
                try {
                    JOMAppActivity.instance.startActivityForResult(intent, 1);
                } catch (Exception e) {
                	e.printStackTrace();
                	Crashlytics.logException(e);
                }
            }
        });
	
		final String url = XMLParser.prependHost(COUNTRY_FEED);
		// When offline, the bundled list is parsed right away, so the loader is finished before
		// onFinishInflate returns.
		if (!JOMApplication.isConnected(getContext())) {
			parseXML(JOMApplication.readRawTextFile(getContext(), R.raw.country_list));
		} else {
			// The background runnable stores the POST response in task.result, and the callback
			// then parses it.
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
	            	// A null response, or one without any CartCountry element text (for example an
	            	// error page), falls back to the bundled list.
	            	if (task.result == null || !task.result.toString().contains("CartCountry")) {
	                	parseXML(JOMApplication.readRawTextFile(getContext(), R.raw.country_list));
	                }
	            	else {
	            		parseXML(task.result.toString());
	            	}
	            }
	        };
	        task.execute();
		}
	}
	
	/**
	 * Parses the country XML into the lists and map, restores a stored selection, and always
	 * finishes the loader. If the DOM is null, the lists keep whatever they held before.
	 */
	private void parseXML(String xml) {
		Document doc = XMLParser.getDOM(xml);
		
		if (doc != null) {
			NodeList nl = doc.getElementsByTagName(TAG_COUNTRY);
			
			// Clearing first keeps a re-parse from duplicating entries in the name and alpha
			// lists.
			_countries.clear();
			_countryAlphas.clear();
			_countryNames.clear();
						
			// Looping through all items in nodelist
			for (int i = 0; i < nl.getLength(); i++) {
				
				Element e = (Element) nl.item(i);
				String name = XMLParser.getValue(e, TAG_NAME);
				String alpha2 = XMLParser.getValue(e, TAG_ALPHA2);
				_countries.put(name, alpha2);
				_countryNames.add(name);
				_countryAlphas.add(alpha2);
				
				HashMap<String,String> map = new HashMap<String, String>();
				// Add a name to the map.
				map.put(TAG_NAME, name);
				// Add the map to the list.
				_adapterList.add(map);	
			}
		}
		
		JOMApplication.instance.countryAdapterList = _adapterList;
		
		// Restores a country chosen on an earlier visit. A null or unknown createAcctCountry gives
		// -1, and the alpha text is left unchanged.
		int index = _countryNames.indexOf(LoginContainer.instance.createAcctCountry);
		if(index != -1) {
			JOMApplication.instance.countrySelectedPosition = index;
			String cselected = _countryNames.get(index);
	        String cselectedAlpha = _countries.get(cselected);
	        countryAlphaTxtView.setText(cselectedAlpha);
		}
		
		ContentContainer.instance.loaderFinish();
	}

	/**
	 * pos must be within 0 to size-1, or get throws; with an empty list the call does nothing. For
	 * example, with names [A, B, C], pos 2 shows C's alpha code, and continue later maps that code
	 * back to C.
	 */
	public void setSpinnerPosition(final int pos) {
	    if (_countryNames.size() != 0) {
	        String cselected = _countryNames.get(pos);
	        String cselectedAlpha = _countries.get(cselected);
	        countryAlphaTxtView.setText(cselectedAlpha);
	    }
	}
}
