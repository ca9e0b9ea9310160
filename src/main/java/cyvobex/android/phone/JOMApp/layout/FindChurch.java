/*
 * A screen that finds churches near a typed place or near the device and lists them; tapping a row
 * opens a FindChurchDetail. Searches start from the keyboard's search action, the hardware search
 * key (through update, as a KeyDownObserver) or the location button. performSearch turns the input
 * into latitude and longitude strings, then a GenericAsyncTask fetches XML from the server and its
 * callback hands it to parseXML. parseXML fills churchArray and the list adapter in step, and the
 * failure paths end the loader started by performSearch. Detaching cancels pending tasks and stops
 * location updates and key events.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import cyvobex.android.phone.JOMApp.Church;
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

public class FindChurch extends RelativeLayout implements KeyDownObserver {
	
	/**
	 * Search tasks started by performSearch, cancelled and cleared by cancelTasks on detach.
	 */
	ArrayList<GenericAsyncTask> mTasks = new ArrayList<GenericAsyncTask>();
	String className = getClass().getSimpleName();
	
	EditText searchBox;
	ImageView clearTextBtn;
	ImageView middleFrameBkg;
	ImageView userLocSearchBtn;
	ImageView enterLocationImgView;
	ListView churchesListView;
	
	/**
	 * Filled by performSearch before the task starts and read by the task's request; an empty
	 * latitude marks a failed location lookup.
	 */
	private String _latitude;
	private String _longitude;
	/**
	 * The fix the location listener last received, kept for the next device-location search.
	 */
	private Location _fix;
	
	
	/**
	 * Element names read from each Church node. TAG_DISTANCE, TAG_NAME and TAG_PASTOR also serve
	 * as keys in the adapter row maps.
	 */
	static final String TAG_NAME = "ChurchName";
	static final String TAG_DISTANCE = "ChurchDistance";
	static final String TAG_PHONE = "ChurchPhone";
	static final String TAG_WEBSITE_URL = "ChurchWebsiteURL";
	static final String TAG_INVITATION = "ChurchInvitation";
	static final String TAG_DESCRIPTION = "Description";
	static final String TAG_LOGO_URL = "ChurchLogo";
	static final String TAG_PASTOR = "ChurchPastorName";
	static final String TAG_PASTOR_PHOTO_URL = "ChurchPastorPhoto";
	static final String TAG_CITY = "City";
	static final String TAG_STATE = "State";
	static final String TAG_ADDRESS_LINE1 = "Line1";
	
	static final String TAG_CHURCH = "Church";
	static final String TAG_CHURCH_SERVICE_TIMES = "ChurchServiceTimes";
	static final String TAG_SERVICE_TIME = "ServiceTime";
	
	static final String TAG_LOCATION_INFO = "LocationInformation";
	static final String TAG_CHURCH_DESCRIPTION = "ChurchDescription";
	
	static final String LOADING_MESSAGE = "Finding churches";
	
    static final String URI_PARAM_LATITUDE = "latitude";
    static final String URI_PARAM_LONGITUDE = "longitude";
    static final String URI_PARAM_DISTANCE = "Distance";
    static final String URI_PARAM_ZIPCODE = "zipcode";
    
	/**
	 * Used as both key and value in each row map, so the stub's miles text view always shows this
	 * word.
	 */
	static final String MILES = "MILES";
	/**
	 * Search radius sent as the Distance query parameter.
	 */
	static final String DISTANCE = "50";
	
	/**
	 * Path only; XMLParser.prependHost adds the host when the request is built.
	 */
	static String URI = "/_layouts/MobileAPI.asmx/FindChurches";
	
	static final int SEARCH_ICON_MARGIN = 28;
	
	/**
	 * Index i holds the church shown at list position i.
	 */
	ArrayList<Church> churchArray = new ArrayList<Church>();
	
	public FindChurch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets update receive hardware key presses for this screen.
        MainActivity.instance.addKeyDownObserver(this);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		JOMApplication.instance.mTracker.setScreenName(className);
        JOMApplication.instance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The singletons are not available in the layout editor, so this setup runs only on a
		// device.
		if(!isInEditMode()) {
			MainContainer.instance.setScrollingEnabled(false);
			MainContainer.instance.setTitle(R.string.title_find_church);
			
			if(MonthlyOffer.instance == null) {
				RelativeLayout monthlyOffer = (RelativeLayout) inflater.inflate(R.layout.monthly_offer, this, false);
				addView(monthlyOffer);
			} else {
				// Detached from its previous parent first, since addView throws if the child
				// already has a parent.
				MonthlyOffer.instance.removeFromParent();
				addView(MonthlyOffer.instance);
			}
		}
		
		searchBox = (EditText) findViewById(R.id.findChurchSearchBox);
		enterLocationImgView = (ImageView) findViewById(R.id.findChurchEnterLocImgView);
		middleFrameBkg = (ImageView) findViewById(R.id.findChurchMiddleFrameBkg);
		churchesListView = (ListView) findViewById(R.id.findChurchListView);
		clearTextBtn = (ImageView) findViewById(R.id.findChurchDeleteBtn);
		userLocSearchBtn = (ImageView) findViewById(R.id.findChurchUserLocBtn);
		
		churchesListView.setDivider(null);
		churchesListView.setDividerHeight(0);

		churchesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
        		.setCategory("ui_action")
        		.setAction("listitem_press")
        		.setLabel(className + ":item " + position)
        		.build());
                
                // Inflated with this as parent but not attached; ContentContainer.loadNib takes
                // the view instead.
                FindChurchDetail detail = (FindChurchDetail) inflater.inflate(R.layout.find_church_detail,  FindChurch.this, false);
                
                Church church = churchArray.get(position);
                
                detail.populate(church);
                
                ContentContainer.instance.loadNib(detail, true, false);
            }
        });
		
		Drawable searchIcon = getResources().getDrawable(R.drawable.search_icon);
		
		// Left padding clears the search icon plus a margin, e.g. a 40 px icon gives 68 px, so
		// typed text starts after the icon.
		searchBox.setPadding(searchIcon.getMinimumWidth() + SEARCH_ICON_MARGIN, searchBox.getPaddingTop(), searchBox.getPaddingRight(), searchBox.getPaddingBottom());
		
		clearTextBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				searchBox.setText("");
			}
		});
		
		userLocSearchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
        		.setCategory("ui_action")
        		.setAction("button_press")
        		.setLabel(className + ":user_loc_search")
        		.build());
				performSearch(true);
			}
		});
		
		searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                	JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
            		.setCategory("ui_action")
            		.setAction("button_press")
            		.setLabel(className + ":ime_action_search")
            		.build());
    				
                	performSearch(false);
                }
                // Returning false leaves the editor's default handling of the action in place.
                return false;
            }           
        });
	}
	
	private void performSearch(boolean byLocation) {
	    if(!JOMApplication.isConnected(getContext())) {
	    	JOMApplication.instance.dialogNoInternet(getContext());
	    } else {
	    	
	    	// Reset so a coordinate from an earlier search is never reused; the empty check below
	    	// depends on this.
	    	_latitude = "";
			_longitude = "";
			
			ContentContainer.instance.loaderStart(LOADING_MESSAGE);
	    	
			if(byLocation) {
				LocationManager lm = (LocationManager) MainActivity.instance.getSystemService(Context.LOCATION_SERVICE);
				
				
		        // Prefers the GPS provider's last known location and falls back to the fix kept by
		        // the listener.
		        Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		        if (location == null) {
		        	location = _fix;
		        }
		        
		        if (location != null) {
		            _longitude = String.valueOf(location.getLongitude());
		            _latitude = String.valueOf(location.getLatitude());
		        } else {
		        	// Updates go to locationListener after this method returns, with at least 2000
		        	// ms and 10 m between them. This call therefore still sees an empty latitude
		        	// and ends with the notice dialog; the next search uses the fix.
		        	lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, locationListener);
	                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 10, locationListener);
		        }
	        	// Reached only on the location path; the address path returns early on its own
	        	// failures.
	        	if(_latitude.length() == 0) {
	        		noServiceDialog();
	        		ContentContainer.instance.loaderFinish();
	        		hideListResults();
		        	return;
		        }
			} else {
			    if(!isInEditMode()) {
			    	Geocoder coder = new Geocoder(getContext(), Locale.getDefault());
					
			    	List<Address> addresses = null;
					try {
						// Asks for at most one match, and only the first address is used.
						addresses = coder.getFromLocationName(searchBox.getText().toString(), 1);
					} catch (IOException e) {
						Crashlytics.logException(e);
						e.printStackTrace();
						Log.i(JOMApplication.TAG, e.getMessage());
						hideListResults();
						ContentContainer.instance.loaderFinish();
						noServiceDialog();
						return;
					}
					
					if (addresses == null || addresses.size() == 0) {
						Log.i(JOMApplication.TAG, "Unable to determine location.");
						hideListResults();
						ContentContainer.instance.loaderFinish();
						noResultsDialog();
						return;
					} 
					
					Address location = addresses.get(0);
					_longitude = String.valueOf(location.getLongitude());
					_latitude = String.valueOf(location.getLatitude());
				}			
			}
	
			final GenericAsyncTask task = new GenericAsyncTask();
			task.background = new Runnable() {
				public void run() {
					// Example: host plus the path, then
					// ?latitude=40.7128&longitude=-74.006&Distance=50&zipcode=0, with the
					// coordinates in String.valueOf(double) form.
					String request = XMLParser.prependHost(URI) + "?"+ URI_PARAM_LATITUDE + "=" + _latitude + "&" + URI_PARAM_LONGITUDE + "=" + _longitude + "&" + URI_PARAM_DISTANCE + "=" + DISTANCE + "&"  + URI_PARAM_ZIPCODE + "=" + "0";
					task.result = XMLParser.getXMLFromURLGet(request);
				}
			};
			
			task.callback = new Runnable() {
				public void run() {
					// A null or empty body counts as a server error and ends the loader here,
					// since parseXML is not reached.
					if(task.result == null || task.result.toString().length() == 0) {
						JOMAppActivity.serverResponseErrorDialog(MainContainer.instance.getContext());
						hideListResults();
						ContentContainer.instance.loaderFinish();
					} else {
						parseXML(task.result.toString());
					}
				}
			};
			task.execute();
			mTasks.add(task);
	    }
	}
	
	private void parseXML(String xml) {
		Document doc = XMLParser.getDOM(xml);
		
		// An unparseable document hides the list without a dialog.
		if(doc == null) {
			hideListResults();
		} else {
			NodeList nl = doc.getElementsByTagName(TAG_CHURCH);
			
			if (nl.getLength() == 0) {
				hideListResults();
				noResultsDialog();
			} else {
				// Cleared before refilling so positions start again at 0 for the new adapter.
				churchArray.clear();
				
				List<HashMap<String,String>> churchList = new ArrayList<HashMap<String,String>>();
				
				for (int i = 0; i < nl.getLength(); i++) {
					Element e = (Element) nl.item(i);
					
					String name = XMLParser.getValue(e, TAG_NAME);
					String pastor = XMLParser.getValue(e, TAG_PASTOR);
					String logoUrl = XMLParser.getValue(e, TAG_LOGO_URL);
					String pastorPhotoUrl = XMLParser.getValue(e, TAG_PASTOR_PHOTO_URL);
					String invitation = XMLParser.getValue(e, TAG_INVITATION);
					String phone = XMLParser.getValue(e, TAG_PHONE);
					String websiteUrl = XMLParser.getValue(e, TAG_WEBSITE_URL);
					String description = XMLParser.getValue(e, TAG_CHURCH_DESCRIPTION);
					String city = XMLParser.getValue(e, TAG_CITY);
					String state = XMLParser.getValue(e, TAG_STATE);
					String address = XMLParser.getValue(e, TAG_ADDRESS_LINE1);
					String distance = XMLParser.getValue(e, TAG_DISTANCE);
					
					// Fixed US symbols make the separator a dot whatever the device locale.
					DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
					symbols.setDecimalSeparator('.');
					symbols.setGroupingSeparator(',');
					
					DecimalFormat mileStubFormatter = new DecimalFormat("#.#", symbols);
		            DecimalFormat mileDetailFormatter = new DecimalFormat("#.##", symbols);
		            
					// Double.valueOf expects the distance text to be a number. Distances of 10 or
					// more keep one decimal, smaller ones two, and trailing zeros are dropped:
					// 12.345 becomes 12.3, 3.456 becomes 3.46, 5.00 becomes 5.
					if(Double.valueOf(distance) >= 10) {
						distance = mileStubFormatter.format(Double.valueOf(distance));
					} else {
						distance = mileDetailFormatter.format(Double.valueOf(distance));
					}
					
					Church church = new Church(name,pastor,distance,logoUrl,pastorPhotoUrl,invitation,description,phone,websiteUrl,city,state,address);
					
					// Searches only the descendants of this Church element, so each church gets
					// its own service times.
					NodeList nlsub = e.getElementsByTagName(TAG_SERVICE_TIME);
					ArrayList<Church.Service> services = new ArrayList<Church.Service>();
					
					for (int n = 0; n < nlsub.getLength(); n++) {
						Element f = (Element) nlsub.item(n);
						
						String serviceTimeText = XMLParser.getValue(f, TAG_DESCRIPTION);
						String serviceTimeLocation = XMLParser.getValue(f, TAG_LOCATION_INFO);
						
						// Service is an inner class, so each instance is created bound to its
						// church.
						services.add(church.new Service(serviceTimeText, serviceTimeLocation));
					}
					
					church.setServices(services);
					
					// churchArray and churchList are appended in the same order. The item click
					// listener relies on list position matching the index in churchArray.
					churchArray.add(church);
					
					HashMap<String,String> map = new HashMap<String,String>();
					map.put(TAG_DISTANCE, distance);
					map.put(MILES, MILES);
					map.put(TAG_NAME, name);
					map.put(TAG_PASTOR, pastor);
					
					churchList.add(map);				
				}
				
				// The from keys and to view ids pair up by position, e.g. TAG_DISTANCE fills the
				// miles number text.
				SimpleAdapter adapter = new SimpleAdapter(getContext(), churchList, R.layout.find_church_stub,
	                     new String[] { TAG_DISTANCE, MILES, TAG_NAME, TAG_PASTOR },
	                     new int[] { R.id.findChurchStubMilesNumberTxt, R.id.findChurchStubMilesTxt, R.id.findChurchStubNameTxt, R.id.findChurchStubPastorTxt });
	            
				churchesListView.setAdapter(adapter);
				
				showListResults();
			}
		}
		// Runs for each parseXML outcome, so the loader ends whether the list is shown or hidden.
		ContentContainer.instance.loaderFinish();
	}

	/**
	 * Swaps the background to the list frame and shows results in place of the enter-location
	 * image.
	 */
	private void showListResults() {
		middleFrameBkg.setImageResource(R.drawable.find_church_bg);
		churchesListView.setVisibility(View.VISIBLE);
		enterLocationImgView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Undoes showListResults, bringing back the circle background and the enter-location image.
	 */
	private void hideListResults() {
		middleFrameBkg.setImageResource(R.drawable.circle_bg);
		churchesListView.setVisibility(View.INVISIBLE);
		enterLocationImgView.setVisibility(View.VISIBLE);
	}
	
	private LocationListener locationListener = new LocationListener() {
       
        @Override
        public void onLocationChanged(Location location) {
            // Only keeps the fix for the next performSearch. One fix is enough, so the updates
            // stop here.
            _fix = location;
            ((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        }
       
        @Override
        public void onProviderDisabled(String provider) {
        }
       
        @Override
        public void onProviderEnabled(String provider) {
        }
       
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
   };
   
   private void noResultsDialog() {
		// Besides the dialog, hides the soft keyboard so it does not cover the message.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage("Sorry, there were no results for your search.").setTitle("No Results").setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
			});
		
		builder.create().show();
		JOMApplication.hideSoftInput(getWindowToken());
	}
   
   private void noServiceDialog() {
		// Shown when no coordinates are available or the geocoder fails.
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage("Service unavailable. Please check your GPS settings and try again.").setTitle("Notice").setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
			});
		
		builder.create().show();
		JOMApplication.hideSoftInput(getWindowToken());
	}
   
   @Override
   	public void update(int keyCode, KeyEvent event) {
   		if(keyCode == KeyEvent.KEYCODE_SEARCH) {
   			if(ContentContainer.instance.isActiveView(this)) {
   				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
	    		.setCategory("ui_action")
	    		.setAction("button_press")
	    		.setLabel(className + ":search_button_search")
	    		.build());
	    		
   				performSearch(false);
   			}
   		}
   	}
   
   private void cancelTasks() {
    	for(GenericAsyncTask task : mTasks) {
    		// cancel(true) also interrupts a task already running its background work.
    		task.cancel(true);
    	}
    	mTasks.clear();
    }
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Back from a detail attaches this screen again, and the search key reaches it again.
		MainActivity.instance.addKeyDownObserver(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancels pending searches so their callbacks do not update a detached view, and lets go
		// of the location updates and the key events.
		cancelTasks();
		((LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		if (MainActivity.instance != null) {
			MainActivity.instance.removeKeyDownObserver(this);
		}
		super.onDetachedFromWindow();
	}
}
