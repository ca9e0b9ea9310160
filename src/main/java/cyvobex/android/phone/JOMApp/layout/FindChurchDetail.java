/*
 * Shows the detail screen for one Church. populate fills the views in a fixed chain: the logo
 * first, then the pastor photo, then the text sections. Each image download runs on a
 * GenericAsyncTask, and the next step starts only from that task's callback. onFinishInflate must
 * run before populate, because it looks up every child view, sets the fonts, starts the shared
 * loader and wires the map and website buttons. populateDetails ends the chain by stopping that
 * loader, and detaching the view cancels every task kept in mTasks.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

import cyvobex.android.phone.JOMApp.Church;
import cyvobex.android.phone.JOMApp.GenericAsyncTask;
import cyvobex.android.phone.JOMApp.JOMAppActivity;
import cyvobex.android.phone.JOMApp.JOMApplication;
import cyvobex.android.phone.JOMApp.MainActivity;
import cyvobex.android.phone.JOMApp.R;
import cyvobex.android.phone.JOMApp.ResponsiveButton;
import cyvobex.android.phone.JOMApp.WebViewActivity;
import cyvobex.android.phone.JOMApp.XMLParser;

public class FindChurchDetail extends FrameLayout {

	/**
	 * Base of the directions URL built in the map button handler; saddr carries the start point
	 * and daddr the destination.
	 */
	static final String URI_GMAPS = "http://www.google.com/maps";
	static final String URI_PARAM_SADDR = "saddr";
	static final String URI_PARAM_DADDR = "daddr";
	/**
	 * Shown when the church's invitation text is empty.
	 */
	static final String INVITATION_DEFAULT = "This church has been highly recommended to us by our ministry partners. While every church is different, we believe these pastors are gifted and dedicated to helping you reach your potential.";
	static final String SERVICE_TIME = "Service Time";
	static final String SERVICE_LOCATION = "Service Location";
	/**
	 * Passed to JOMAppActivity.calculateScrollViewVisibleSize to size the scroll view in
	 * onFinishInflate.
	 */
	static final float VISIBLE_HEIGHT = 80.3f;
	
	/**
	 * Child views are looked up in onFinishInflate and are null before it, so populate must not be
	 * called earlier.
	 */
	TextView logoTxtView;
	ImageView logoImageView;
	LinearLayout pastorLayout;
	ImageView pastorImageView;
	TextView pastorTxtView;
	TextView invitationTxtView;
	
	LinearLayout serviceTimesLayout;
	TextView serviceHeaderTxtView;
	LinearLayout serviceTimesList;
	
	TextView contactTxtView;
	TextView phoneHeaderTxtView;
	TextView phoneTxtView;
	TextView webHeaderTxtView;
	TextView webAddressTxtView;
	
	ResponsiveButton visitWebsiteBtn;
	ResponsiveButton viewMapBtn;
	
	LinearLayout aboutSectionLayout;
	TextView aboutHeaderTxtView;
	TextView descriptionTxtView;
	
	ScrollView contentScrollView;
	
	/**
	 * Set by populate and read by the download callbacks and both button handlers, so the buttons
	 * rely on populate having run.
	 */
	Church church;
	/**
	 * Every task started by the populate chain; cancelTasks cancels and clears them when the view
	 * leaves the window.
	 */
	ArrayList<GenericAsyncTask> mTasks;
	/**
	 * The simple class name, used as the analytics screen name and as the prefix of button event
	 * labels.
	 */
	String className;
	
	public FindChurchDetail(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mTasks = new ArrayList<GenericAsyncTask>();
		className = this.getClass().getSimpleName();
		
	}
	
	/**
	 * Entry point of the fill chain. An empty logo URL shows the church name as text and goes
	 * straight to populatePastor; otherwise the next step waits for the download. The Church
	 * getters are expected to return non-null strings, since their lengths are read directly.
	 */
	public void populate(Church churchObject) {
		
		this.church = churchObject;
		
		// LOGO
		if (church.getLogoUrl().length() == 0) {
			logoTxtView.setText(church.getName());
			logoTxtView.setVisibility(TextView.VISIBLE);
			logoImageView.setVisibility(ImageView.GONE);
			populatePastor();
		} else {
			final GenericAsyncTask task = new GenericAsyncTask();
			task.background = new Runnable() { public void run() {
				try {

					// Decodes at the width held by JOMApplication.instance and at half that width;
					// for example, 1080 gives a 1080 by 540 request. An exception is logged and
					// leaves result null, which the callback treats as having no logo.
					task.result = JOMApplication.decodeBitmapFromUrl(
							church.getLogoUrl(),
							JOMApplication.instance.width,
							JOMApplication.instance.width / 2);

				} catch (Exception e) {
					Crashlytics.logException(e);
					e.printStackTrace();
				}
			}};
			task.callback = new Runnable() { public void run() {

				Bitmap bm = (Bitmap) task.result;
				// A failed or empty download falls back to the name text, the same as an empty
				// URL.
				if (bm == null) {
					logoTxtView.setText(church.getName());
					logoTxtView.setVisibility(TextView.VISIBLE);
					logoImageView.setVisibility(ImageView.GONE);
				} else {
					logoImageView.setImageBitmap(bm);
				}
				
				// The next step runs only from this callback, so populatePastor waits for the logo
				// download whichever way it ends.
				populatePastor();
				
			}};
			// The task is kept in mTasks so that cancelTasks can stop it if the view is detached
			// first.
			task.execute();
			mTasks.add(task);
		}

	}
	
	/**
	 * Second step of the chain. The pastor name is set in both branches, while an empty photo URL
	 * hides pastorLayout and moves on at once.
	 */
	private void populatePastor() {
		
		// PASTOR
		pastorTxtView.setText(church.getPastor());
		if (church.getPastorPhotoUrl().length() == 0) {
			pastorLayout.setVisibility(LinearLayout.GONE);
			populateDetails();
		} else {
			final GenericAsyncTask task = new GenericAsyncTask();
			task.background = new Runnable() { public void run() {
				try {

					// Requested as a square of half the JOMApplication width; for example, 1080
					// gives 540 by 540.
					task.result = JOMApplication.decodeBitmapFromUrl(
							church.getPastorPhotoUrl(),
							JOMApplication.instance.width / 2,
							JOMApplication.instance.width / 2);

				} catch (Exception e) {
					Crashlytics.logException(e);
					e.printStackTrace();
				}
			}};
			task.callback = new Runnable() { public void run() {

				// The result is set whatever its value, and the chain then continues to the text
				// sections.
				pastorImageView.setImageBitmap((Bitmap) task.result);
				populateDetails();
				
			}};
			task.execute();
			mTasks.add(task);
		}
		
	}
	
	/**
	 * Last step of the chain. It fills the text sections and hides the service and about blocks
	 * when they are empty.
	 */
	private void populateDetails() {
		
		// INVITATION
		if (church.getInvitation().length() == 0) {
			invitationTxtView.setText(INVITATION_DEFAULT);
		} else {
			invitationTxtView.setText(church.getInvitation());
		}
		
		// SERVICE TIMES AND LOCATIONS
		if (church.getServices().size() == 0) {
			serviceTimesLayout.setVisibility(LinearLayout.GONE);
		} else {
			
			ArrayList<Church.Service> services = church.getServices();
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				      Context.LAYOUT_INFLATER_SERVICE);
			
			for (int i=0; i<services.size(); i++) {
				
				Church.Service service = services.get(i);
				
				// Inflated with this view as parent only for layout params, without attaching it,
				// and then added to serviceTimesList. Stubs are appended in list order, and the
				// list is not cleared here.
				FindChurchServiceStub stub = (FindChurchServiceStub) inflater.inflate(R.layout.find_church_service_stub, this, false);
				stub.addressTxtView.setText(service.getAddress());
				stub.timeTxtView.setText(service.getDescription());
				
				serviceTimesList.addView(stub);
				
			}
			
		}
		
		// PHONE NUMBER
		phoneTxtView.setText(church.getPhone());
		
		// WEB URL
		webAddressTxtView.setText(church.getWebsiteUrl());
		
		// ABOUT
		if (church.getDescription().length() == 0) {
			aboutSectionLayout.setVisibility(LinearLayout.GONE);
		} else {
			descriptionTxtView.setText(church.getDescription());
		}
		
		// Returns to the top after the content has grown.
		contentScrollView.smoothScrollTo(0, 0);
		// Pairs with loaderStart in onFinishInflate. It is reached only at the end of the chain,
		// after any downloads have called back.
		ContentContainer.instance.loaderFinish();
		
	}
	
	@Override
	protected void onFinishInflate() {

		super.onFinishInflate();
		
		// Each inflation records a screen view under className.
		JOMApplication.instance.mTracker.setScreenName(className);
		JOMApplication.instance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		// The loader starts here and is stopped only by populateDetails, so it stays up until
		// populate has run through its chain.
		if (!this.isInEditMode())
			ContentContainer.instance.loaderStart();
		
		Typeface typefaceSlab700 = null;
		Typeface typefaceSlab500 = null;
		Typeface typefaceSans700 = null;
		
		// Font assets are skipped in the layout editor, which leaves the typefaces null.
		if (!this.isInEditMode()) {
			typefaceSlab700 = Typeface.createFromAsset(getContext().getAssets(), "fonts/Museo_Slab_700.otf");
	    	typefaceSlab500 = Typeface.createFromAsset(getContext().getAssets(), "fonts/Museo_Slab_500.otf");
	    	typefaceSans700 = Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_700.otf");
		}
		
		logoTxtView = (TextView) findViewById(R.id.findChurchDetailNameTxtView);
		logoImageView = (ImageView) findViewById(R.id.findChurchDetailLogoImage);
		
		pastorLayout = (LinearLayout) findViewById(R.id.findChurchDetailPastorLayout);
		pastorImageView = (ImageView) findViewById(R.id.findChurchDetailPastorImage);
		pastorTxtView = (TextView) findViewById(R.id.findChurchDetailPastorTxt);
		
		invitationTxtView = (TextView) findViewById(R.id.findChurchDetailInvitationTxt);
		
		serviceTimesLayout = (LinearLayout) findViewById(R.id.findChurchDetailServiceLayout);
		serviceHeaderTxtView = (TextView) findViewById(R.id.findChurchDetailServiceTimesTxt);
		serviceTimesList = (LinearLayout) findViewById(R.id.findChurchDetailServiceList);
		
		contactTxtView = (TextView) findViewById(R.id.findChurchDetailContactTxt);
		phoneHeaderTxtView = (TextView) findViewById(R.id.findChurchDetailPhoneHeaderTxt);
		phoneTxtView = (TextView) findViewById(R.id.findChurchDetailPhoneTxt);
		webHeaderTxtView = (TextView) findViewById(R.id.findChurchDetailWebHeaderTxt);
		webAddressTxtView = (TextView) findViewById(R.id.findChurchDetailWebAddressTxt);
		
		visitWebsiteBtn = (ResponsiveButton) findViewById(R.id.findChurchDetailVisitWebBtn);
		viewMapBtn = (ResponsiveButton) findViewById(R.id.findChurchDetailViewMapBtn);
		
		aboutSectionLayout = (LinearLayout) findViewById(R.id.findChurchDetailAboutLayout);
		aboutHeaderTxtView = (TextView) findViewById(R.id.findChurchDetailAboutHeaderTxt);
		descriptionTxtView = (TextView) findViewById(R.id.findChurchDetailAboutTxt);
		
		contentScrollView = (ScrollView) findViewById(R.id.findChurchDetailScrView);
		
		logoTxtView.setTypeface(typefaceSans700);
		pastorTxtView.setTypeface(typefaceSans700);
		
		invitationTxtView.setTypeface(typefaceSlab500);
		
		serviceHeaderTxtView.setTypeface(typefaceSlab700);
		
		contactTxtView.setTypeface(typefaceSlab700);
		
		phoneHeaderTxtView.setTypeface(typefaceSlab500);
		phoneTxtView.setTypeface(typefaceSlab500);
		webHeaderTxtView.setTypeface(typefaceSlab500);
		webAddressTxtView.setTypeface(typefaceSlab500);
		
		aboutHeaderTxtView.setTypeface(typefaceSlab700);
		descriptionTxtView.setTypeface(typefaceSlab500);
		
		// calculate height of scroll view
		if (!this.isInEditMode()) {
			// The computed height replaces the scroll view's layout params, giving full width by
			// that height.
			int visibleHeight = JOMAppActivity.calculateScrollViewVisibleSize(VISIBLE_HEIGHT);
			contentScrollView.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, visibleHeight ) );
		}
		
		// OPEN IN MAPS
		viewMapBtn.setOnClickListener(new OnClickListener() {public void onClick(View v) {
			
			// track button press
			JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
		    .setCategory("ui_action")
		    .setAction("button_press")
		    .setLabel(className + ":view_map_button")
		    .build());
			
			// The last known GPS fix is read before the provider check and again after it. If the
			// second read returns null, the values from the first read stay.
			LocationManager locManager = (LocationManager) MainActivity.instance.getSystemService(Context.LOCATION_SERVICE);

	        Location location = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			
			String longitude = "";
			String latitude = "";
			
			if (location != null) {
				longitude = String.valueOf(location.getLongitude());
				latitude = String.valueOf(location.getLatitude());
		    }

			try {

				// A disabled GPS provider throws to reach the catch block, which offers to open
				// the location settings instead of building the URL.
				if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					
				  throw new Exception("trip");
				  
			    }
				
				// With no fix yet the map starts from "My Location".
				location = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location != null) {
			        longitude = String.valueOf(location.getLongitude());
			        latitude = String.valueOf(location.getLatitude());
				}
		        
		        String address = "My Location";
		        if (longitude.length() > 0) {
		        	address = latitude + "," + longitude;
		        }
		        
		        // Example: a fix at 1.5, 103.8 gives saddr=1.5,103.8, with daddr set to the
		        // church's formatted address inserted as is, followed by t=m and zoom 12.
		        String fullAddress = URI_GMAPS + "?" + URI_PARAM_SADDR + "="
				+ address + "&" + URI_PARAM_DADDR + "=" + church.getFormattedAddress() + "&t=m&z=12";
	    		
	    		// With no connection, the app's no-internet dialog is shown instead of opening
	    		// WebViewActivity.
	    		if (!JOMApplication.isConnected(getContext())) {
					JOMApplication.instance.dialogNoInternet(getContext());
				}

				else {
					Intent launchBrowser = new Intent(getContext(), WebViewActivity.class);
					Bundle mBundle = new Bundle();
					mBundle.putString(WebViewActivity.KEY_URL,
							fullAddress);
					launchBrowser.putExtras(mBundle);
					getContext().startActivity(launchBrowser);
				}
				

			  } catch(Exception e) {
			    
		        // warn user
		        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
		 
		        // set title
		        alertDialogBuilder.setTitle("Notice");
		        
		     // set dialog message
		        alertDialogBuilder
		            .setMessage("Your GPS is not enabled on this device. Would you like to see the menu to enable it?")
		            .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
		                // Yes opens the system location source settings; Cancel just closes the
		                // dialog.
		                public void onClick(DialogInterface dialog,int id) {
		                	// open gps settings
		                	Intent intent =  new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		                    getContext().startActivity(intent);
		                }
		              })
		            .setNegativeButton("Cancel", null);
		 
		            AlertDialog alertDialog = alertDialogBuilder.create();
		            alertDialog.show();
			    
			  }
			
		}});
		
		// Uses the same connection check as the map button. The church website URL goes through
		// XMLParser.addHttpPrefix before it is handed to WebViewActivity under KEY_URL.
		visitWebsiteBtn.setOnClickListener(new OnClickListener() {public void onClick(View v) {
			
			// track button press
			JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
		    .setCategory("ui_action")
		    .setAction("button_press")
		    .setLabel(className + ":visit_website_button")
		    .build());
			
			if (!JOMApplication.isConnected(getContext())) {
				JOMApplication.instance.dialogNoInternet(getContext());
			}

			else {
				Intent launchBrowser = new Intent(getContext(), WebViewActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putString(WebViewActivity.KEY_URL,
						XMLParser.addHttpPrefix(church.getWebsiteUrl()));
				launchBrowser.putExtras(mBundle);
				getContext().startActivity(launchBrowser);
			}
			
		}});
		
	}
	
	/**
	 * Calls cancel(true) on each tracked task and then empties the list.
	 */
	private void cancelTasks() {
		for (GenericAsyncTask task : mTasks) {
			task.cancel(true);
		}
		mTasks.clear();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Downloads started for this view are cancelled before the superclass detach runs.
		cancelTasks();
		super.onDetachedFromWindow();
	}
	
}
