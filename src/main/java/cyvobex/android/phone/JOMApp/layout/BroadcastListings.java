/*
 * Screen that finds local broadcast times for a location and lists them above a fixed set of
 * national listings. A search starts from the location button, the keyboard's search action or the
 * hardware search key. performSearch gets coordinates from the device or by geocoding the typed
 * text. A background task then fetches the broadcast XML, and its callback passes it to parseXML,
 * which builds one row per broadcast. Every early exit and both callback outcomes close the loader
 * the search opened; pending tasks, location updates and key observation are released when the
 * view leaves the window.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import cyvobex.android.phone.JOMApp.GenericAsyncTask;
import cyvobex.android.phone.JOMApp.JOMAppActivity;
import cyvobex.android.phone.JOMApp.JOMApplication;
import cyvobex.android.phone.JOMApp.KeyDownObserver;
import cyvobex.android.phone.JOMApp.MainActivity;
import cyvobex.android.phone.JOMApp.R;
import cyvobex.android.phone.JOMApp.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BroadcastListings extends RelativeLayout implements KeyDownObserver {
	
	/**
	 * Passed to calculateScrollViewVisibleSize, whose result becomes the scroll view's height.
	 */
	static final float VISIBLE_HEIGHT = 207;
	/**
	 * Added to the search icon's minimum width to give the search box its left padding.
	 */
	static final int SEARCH_ICON_MARGIN = 28;
	static final String LOADING_MESSAGE = "Finding stations";
	
	static final String TAG_BROADCAST = "Broadcast";
	static final String TAG_CHANNEL = "BroadcastChannel";
	static final String TAG_TIME = "BroadcastTime";	
	
	/**
	 * XMLParser.prependHost puts the server host in front of this path; the query string is
	 * appended after it.
	 */
	static String URI = "/_layouts/MobileAPI.asmx/FindBroadcasts"; 	
	static final String URI_PARAM_LATITUDE = "latitude";
	static final String URI_PARAM_LONGITUDE = "longitude";
	static final String URI_PARAM_ZIPCODE = "zipcode";	
	
	EditText searchBox;
	TextView startWeekTxtView;
	TextView listingsLocalTxtView;
	TextView listingsNationalTxtView;
	LinearLayout listingsLocalListings;
	LinearLayout listingsNationalListings;
	ScrollView contentScrollView;
	ImageView clearTextBtn;
	ImageView userLocSearchBtn;	
	LinearLayout listingsSection;
	ImageView middleFrameBkg;
	ImageView enterLocationImgView;
	ImageView sorryImgView;
	
	/**
	 * Every request task started by performSearch, kept so that onDetachedFromWindow can cancel
	 * them.
	 */
	ArrayList<GenericAsyncTask> mTasks = new ArrayList<GenericAsyncTask>();
	
	/**
	 * Coordinates as text from String.valueOf(double). Both are reset to empty at the start of
	 * each search and read by the request task when it builds its URL; an empty latitude is what
	 * marks a failed device lookup.
	 */
	private String _latitude;
	private String _longitude;
	/**
	 * The fix the location listener last received, kept for the next device-location search.
	 */
	private Location _fix;
	
	/**
	 * Keeps the first location update it receives, then stops the updates.
	 */
	private LocationListener locationListener = new LocationListener() {
        
        public void onLocationChanged(Location location) {
        	_fix = location;
        	((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        }

        public void onProviderDisabled(String provider) {

        }

        public void onProviderEnabled(String provider) {

        }

        public void onStatusChanged(String provider, int status,
            Bundle extras) {

        }
    };
    
    /**
     * Simple class name, used as the tracked screen name and as the prefix of every event label
     * sent here.
     */
    String className = getClass().getSimpleName();
	
	public BroadcastListings(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Registers for key events so that update can react to the hardware search key.
		MainActivity.instance.addKeyDownObserver(this);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		JOMApplication.instance.mTracker.setScreenName(className);
	    JOMApplication.instance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	    
	    // Runs only on a device; the layout editor's preview skips the app singletons and the
	    // asset fonts.
	    if(!isInEditMode()){
	    	MainContainer.instance.setScrollingEnabled(false);	    	
	    	MainContainer.instance.setTitle(R.string.title_broadcasts);
	    	
	    	// add Monthly Offer
	    	if (MonthlyOffer.instance == null){	    		
	    		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		RelativeLayout monthlyOffer = (RelativeLayout)inflater.inflate(R.layout.monthly_offer, this, false);
	    		addView(monthlyOffer);
	    	}
	    	else{
	    		// The single offer view is detached from its previous parent first, since a view
	    		// can have only one parent and addView would throw otherwise.
	    		MonthlyOffer.instance.removeFromParent();	    							
	    		addView(MonthlyOffer.instance);
	    	}
	    }
		
		// These stay null in preview, where setTypeface(null) keeps the default font.
		Typeface museoSlab500 = null;
		Typeface museoSlab700 = null;
		if(!isInEditMode()){			
			museoSlab500 = Typeface.createFromAsset(getContext().getAssets(), "fonts/Museo_Slab_500.otf"); 
			museoSlab700 = Typeface.createFromAsset(getContext().getAssets(), "fonts/Museo_Slab_700.otf");
		}
		
		searchBox = (EditText) findViewById(R.id.broadcastSearchBox);
		startWeekTxtView = (TextView) findViewById(R.id.broadcastStartWeekTxtView);
		listingsLocalTxtView = (TextView) findViewById(R.id.broadcastListingsHeaderLocalTxtView);
		listingsNationalTxtView = (TextView) findViewById(R.id.broadcastListingsHeaderNationalTxtView);
		listingsLocalListings = (LinearLayout) findViewById(R.id.broadcastListingsLocalListings);
		listingsNationalListings = (LinearLayout) findViewById(R.id.broadcastListingsNationalListings);
		clearTextBtn = (ImageView) findViewById(R.id.broadcastDeleteBtn);
		userLocSearchBtn = (ImageView) findViewById(R.id.broadcastUserLocBtn);
		enterLocationImgView = (ImageView) findViewById(R.id.broadcastEnterLocImgView);
		sorryImgView = (ImageView) findViewById(R.id.broadcastSorryImgView);
		listingsSection = (LinearLayout) findViewById(R.id.broadcastListingLayout);
		middleFrameBkg = (ImageView) findViewById(R.id.broadcastMiddleFrameBkg);
		contentScrollView = (ScrollView) findViewById(R.id.broadcastContentScrollView);
		
		startWeekTxtView.setTypeface(museoSlab500);
		listingsLocalTxtView.setTypeface(museoSlab700);
		listingsNationalTxtView.setTypeface(museoSlab700);
		
		// set search icon
		Drawable searchIconDrawable = this.getResources().getDrawable(R.drawable.search_icon);
		// Only the left padding changes: an icon 40 wide gives 40 + 28 = 68, so the text starts
		// past the icon area.
		searchBox.setPadding(
				searchIconDrawable.getMinimumWidth() + SEARCH_ICON_MARGIN
				, searchBox.getPaddingTop(), searchBox.getPaddingRight(), searchBox.getPaddingBottom());
		
		// adjust scroll view height
		if (!this.isInEditMode()){
			int visibleSize = JOMAppActivity.calculateScrollViewVisibleSize(VISIBLE_HEIGHT);
			contentScrollView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, visibleSize));
		}
		
		clearTextBtn.setOnClickListener(new OnClickListener(){
        	public void onClick(View v) {
        		searchBox.setText("");
        	}        	
        });
		
		userLocSearchBtn.setOnClickListener(new OnClickListener(){
        	public void onClick(View v) {
        		// true searches by device location rather than by the typed text.
        		performSearch(true);	        		
	        	JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
	    	    .setCategory("ui_action")
	    	    .setAction("button_press")
	    	    .setLabel(className + ":user_loc_search")
	    	    .build());
        	}        	
        });
		
		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning false leaves default handling of the action in place.
				if(actionId == EditorInfo.IME_ACTION_SEARCH){					
					JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
            	    .setCategory("ui_action")
            	    .setAction("button_press")
            	    .setLabel(className + ":ime_action_search")
            	    .build());					
					// false geocodes the text typed in the box.
					performSearch(false);
				}
				
				return false;
			}
		});	
		
	}
	
	/**
	 * Searches by last known GPS fix, or else the fix the listener kept, when currentLocation is
	 * true, otherwise by geocoding the search box text. Every early exit calls parseXML(""), so
	 * national listings still appear and the loader started here is closed.
	 */
	private void performSearch(boolean currentLocation) {				
		// Without a connection only the dialog appears: no loader starts and the listings stay as
		// they were.
		if (!JOMApplication.isConnected(getContext())){
			JOMApplication.instance.dialogNoInternet(getContext());
		}
		else {			
			this._latitude = "";
        	this._longitude = "";
        	// Opened after the connectivity check; parseXML or the request callback closes it.
        	ContentContainer.instance.loaderStart(LOADING_MESSAGE);
        	
        	// use the device location
	        if(currentLocation){	
	        	LocationManager lm = (LocationManager) MainActivity.instance.getSystemService(Context.LOCATION_SERVICE);
	        	// The last GPS fix comes first; the fix locationListener kept from an earlier
	        	// request is the fallback.
	        	Location location = lm.getLastKnownLocation (LocationManager.GPS_PROVIDER);
	        	if( location == null )
	        	{
	        		location = _fix;
	        	}
	        	if( location != null )
	        	{
	        		_longitude = String.valueOf(location.getLongitude());
	            	_latitude = String.valueOf(location.getLatitude());	
	        	}
	        	else
	        	{
	        	    // With no fix at all, both the GPS and network providers are asked for updates
	        	    // every 2000 ms or 10 m. This search still gives up below, but the listener
	        	    // keeps its first fix in _fix for the next tap and then unregisters itself.
	        	    lm.requestLocationUpdates( LocationManager.GPS_PROVIDER,  2000,  10, locationListener);
	        	    lm.requestLocationUpdates( LocationManager.NETWORK_PROVIDER,  2000,  10, locationListener);
	        	}
	        	
	        	// give up if location is still not available
	        	if(_latitude.length() == 0){	        		
	        		noServiceDialog();	
	        		parseXML("");
	        		return;
	        	}
	        }
	        else{	        		        	
	        	// perform manual location lookup
	        	Geocoder coder = new Geocoder(getContext(), Locale.getDefault());
	        	List<Address> addresses = null; 
	        	
	        	try {
					// Asks for at most one match for the typed text; only that first address is
					// used.
					addresses = coder.getFromLocationName(searchBox.getText().toString(), 1);
				} catch (IOException e) {
					// A geocoder I/O failure counts as the service being unavailable, while an
					// empty result below counts as no results.
					Crashlytics.logException(e); e.printStackTrace();
					Log.i(JOMApplication.TAG, e.getMessage());
					
	        		noServiceDialog();	
	        		parseXML("");
	        		return;
				}
	        	
	        	// give up if location is still not available
	        	if(addresses == null || addresses.size() == 0){
	        		Log.i(JOMApplication.TAG, "Unable to determine location.");
	        		noResultsDialog();	
	        		parseXML("");
	        		return;
	        	}
	        	else{
	        		Address location = addresses.get(0);
	        		_longitude = String.valueOf(location.getLongitude());
	            	_latitude = String.valueOf(location.getLatitude());	
	        	}
	        }			
					
			// post & retrieve response
			final GenericAsyncTask task = new GenericAsyncTask();
		    task.background = new Runnable() {				
				public void run() {
					// set up uri					
					String requestString = XMLParser.prependHost(URI); 
					// With latitude "40.5" and longitude "-74.25" the URL ends in
					// FindBroadcasts?latitude=40.5&longitude=-74.25&zipcode=0; the zipcode
					// parameter is always sent as 0.
					requestString += "?" + URI_PARAM_LATITUDE + "=" + _latitude;
					requestString += "&" + URI_PARAM_LONGITUDE + "=" + _longitude;
					requestString += "&" + URI_PARAM_ZIPCODE + "=" + "0";
					
					task.result = XMLParser.getXMLFromURLGet(requestString);
				}
			};
			
			task.callback = new Runnable() {				
				public void run() {		
					// A null or empty body counts as a server error: the error dialog shows, the
					// results area switches to the sorry image, and the loader closes here because
					// parseXML is skipped.
					if (task.result != null && task.result.toString().length() != 0){
						String response = task.result.toString();
						parseXML(response);
					}
					else{
						JOMAppActivity.serverResponseErrorDialog(MainContainer.instance.getContext());
						hideListResults();						
						ContentContainer.instance.loaderFinish();
					}	
				}
			};
			
			task.execute();
			// Added after execute so that detaching the view cancels it too.
			mTasks.add(task);
		}
	}
	
	/**
	 * Fills the local list from the Broadcast elements of response, then rebuilds the fixed
	 * national list, shows the results area and closes the loader opened by performSearch.
	 */
	private void parseXML(String response){
	    // get broadcast nodes & clear listing containers
	    Document xml = XMLParser.getDOM(response);
	    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	    	 		
	    // Local rows are cleared before parsing, so repeated searches never stack; when the
	    // response gives no document the local list just stays empty, with no dialog from here.
	    listingsLocalListings.removeAllViews();
	    
	    if (xml != null){	    	    
		    NodeList broadcastNodes = xml.getElementsByTagName(TAG_BROADCAST);	    
		    // A document with no Broadcast elements brings up the no-results dialog, and only the
		    // national rows then appear.
		    if(broadcastNodes.getLength() > 0)
		    {		    	
				for (int i = 0; i < broadcastNodes.getLength(); i++){
	    			// One inflated row per Broadcast element, with its channel and time child
	    			// values copied into the row's text views; three elements give three rows in
	    			// document order.
	    			BroadcastListingStub listing = (BroadcastListingStub) inflater.inflate(R.layout.broadcast_listings_stub, this, false);
	    	    	Element broadcastNode = (Element) broadcastNodes.item(i);
	    	    	
	    	    	listing.channelTxtView.setText(XMLParser.getValue(broadcastNode, TAG_CHANNEL));
	    	    	listing.timeTxtView.setText(XMLParser.getValue(broadcastNode, TAG_TIME));
	    	    	listingsLocalListings.addView(listing);
	    		}
		    }		    
		    else
		    	noResultsDialog();			    	
	    }
	    
		// populate national listings
	    listingsNationalListings.removeAllViews();
    	// The national rows are cleared and rebuilt on every call, so they appear exactly once
    	// whatever the local outcome; six fixed rows follow.
    	BroadcastListingStub listing = (BroadcastListingStub) inflater.inflate(R.layout.broadcast_listings_stub, this, false);
    	listing.channelTxtView.setText("Discovery");
    	listing.timeTxtView.setText("Sunday 8:00 AM (ET/PT)");
    	listingsNationalListings.addView(listing);
    	BroadcastListingStub listing1 = (BroadcastListingStub) inflater.inflate(R.layout.broadcast_listings_stub, this, false);
    	listing1.channelTxtView.setText("USA");
    	listing1.timeTxtView.setText("Sunday 8:30 AM (ET/PT)");
    	listingsNationalListings.addView(listing1);
    	BroadcastListingStub listing2 = (BroadcastListingStub) inflater.inflate(R.layout.broadcast_listings_stub, this, false);
    	listing2.channelTxtView.setText("Lifetime");
    	listing2.timeTxtView.setText("Sunday 9:00 AM (ET/PT)");
    	listingsNationalListings.addView(listing2);
    	BroadcastListingStub listing3 = (BroadcastListingStub) inflater.inflate(R.layout.broadcast_listings_stub, this, false);
    	listing3.channelTxtView.setText("ABC Family");
    	listing3.timeTxtView.setText("Sunday 12:00 AM (ET/PT)");
    	listingsNationalListings.addView(listing3);
    	BroadcastListingStub listing4 = (BroadcastListingStub) inflater.inflate(R.layout.broadcast_listings_stub, this, false);
    	listing4.channelTxtView.setText("Daystar");
    	listing4.timeTxtView.setText("Tuesday 9:00 PM (CT)\nThursday 4:30 PM (CT)");
    	listingsNationalListings.addView(listing4);
    	BroadcastListingStub listing5 = (BroadcastListingStub) inflater.inflate(R.layout.broadcast_listings_stub, this, false);
    	listing5.channelTxtView.setText("TBN");
    	listing5.timeTxtView.setText("Sunday 7:00 PM (CT)\nMonday 11:00 PM (CT)\nThursday 7:30 PM (CT)");
    	listingsNationalListings.addView(listing5);
    	    	    	
	    // show listings area & dismiss loader dialog	
	    showListResults();
	    // Closes the loader that performSearch opened; reached on every call, including the
	    // early-exit calls.
	    ContentContainer.instance.loaderFinish();
	}
	
	/**
	 * Shows the listings and their background, hiding both placeholder images.
	 */
	private void showListResults() {
		middleFrameBkg.setImageResource(R.drawable.broadcast_bg);
		listingsSection.setVisibility(VISIBLE);
		enterLocationImgView.setVisibility(INVISIBLE);
		sorryImgView.setVisibility(INVISIBLE);
	}
	
	/**
	 * Used after a failed request: hides the listings, shows the sorry image and swaps in the
	 * other background.
	 */
	private void hideListResults() {			
		listingsSection.setVisibility(INVISIBLE);
		enterLocationImgView.setVisibility(INVISIBLE);
		sorryImgView.setVisibility(VISIBLE);
		middleFrameBkg.setImageResource(R.drawable.broadcast_las_bg);
	}
	
	private void noResultsDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
	    	.setMessage("Sorry, there were no results for your search. Only national listings will be displayed.")
	    	.setTitle("No Results")
	    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});	    	
	    
	    builder.create().show();
	    // Also hides the soft keyboard tied to this view's window, as noServiceDialog does.
	    JOMApplication.hideSoftInput(this.getWindowToken());
    }
	
	private void noServiceDialog() {
    	AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
	    	.setMessage("Service unavailable. Only national listings will be displayed.")
	    	.setTitle("Notice")
	    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {				
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});	    	
	    
	    builder.create().show();
	    JOMApplication.hideSoftInput(this.getWindowToken());
    }

	public void update(int keyCode, KeyEvent event) {
		// KeyDownObserver callback; it reacts only to the hardware search key and only while this
		// view is the active content, then searches by the typed text.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && ContentContainer.instance.isActiveView(this)){		// hardware search key
			JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
		    .setCategory("ui_action")
		    .setAction("button_press")
		    .setLabel(className + ":search_button_search")
		    .build());
			performSearch(false);
		}
    }	
	
	/**
	 * cancel(true) on every tracked task, then the list is emptied so the next detach starts from
	 * none.
	 */
	private void cancelTasks(){
		for (GenericAsyncTask task : mTasks)
			task.cancel(true);
		mTasks.clear();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attached again after another screen, it takes the key events again.
		MainActivity.instance.addKeyDownObserver(this);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		cancelTasks();
		// Lets go of the location updates and the key events, so a left screen is not held.
		((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		// Guards against the activity singleton being null by the time the view detaches.
		if (MainActivity.instance != null) {
			MainActivity.instance.removeKeyDownObserver(this);
		}
		super.onDetachedFromWindow();
	}
}
