/*
 * Banner for the current offer. It reads the offer feed from the cache or over the network, shows
 * the first offer's subtitle and image, and opens the offer page in WebViewActivity when tapped.
 * The constructor publishes the newest instance through the static instance field, which Messages
 * uses to move one banner between screens. onFinishInflate binds views and fonts before loading,
 * and reload repeats the same load later. Both end in parseXml, which sets the click handler and
 * then fills the image from the bitmap cache or a download. refreshPos pins the banner to the
 * bottom of a RelativeLayout parent.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;

import java.io.InputStream;
import java.net.URL;

import cyvobex.android.phone.JOMApp.GenericAsyncTask;
import cyvobex.android.phone.JOMApp.JOMApplication;
import cyvobex.android.phone.JOMApp.MainActivity;
import cyvobex.android.phone.JOMApp.R;
import cyvobex.android.phone.JOMApp.WebViewActivity;
import cyvobex.android.phone.JOMApp.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MonthlyOffer extends RelativeLayout{
	
	/**
	 * Feed path. Its host-prefixed form is the key for both reading and writing the XML cache.
	 */
	static String ACO_FEED = "/_layouts/JomHelper.asmx/GetCurrentACO";
	
    static final String TAG_ACO = "ACO"; // parent node
    static final String TAG_SUBTITLE = "Subtitle";
    static final String TAG_OFFER_URL = "OfferURL";
    static final String TAG_IMAGE_URL = "OfferImageURL";
    
    // Points to the most recently created instance so others have access to it.
    public static MonthlyOffer instance;
    
    TextView titleTxtView;
    TextView tapTxtView;
    TextView thisMonthTxtView;
    ImageView image;
    
    /**
     * Set true once an image has been shown, from the bitmap cache or a finished download. It
     * stays false if the download yields no bitmap.
     */
    public boolean loaded = false;
    
    String className = this.getClass().getSimpleName();
    
    public MonthlyOffer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each new banner replaces the previous one as instance, even while the old one is still
        // attached.
        instance = this;
    }
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    	super.onLayout(changed, l, t, r, b);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        Typeface museoSans500 = null;
        Typeface museoSans500Italic = null;
        Typeface museoSans700 = null;
        
		// Fonts stay null in the layout editor, where assets are not loaded, so the preview uses
		// the default typeface.
		if(!this.isInEditMode()){
			museoSans500 = Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_500.otf");
			museoSans500Italic = Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_500_Italic.otf");
			museoSans700 = Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_700.otf");
		}
        
        image = (ImageView)findViewById(R.id.monthlyAdImageView);
        titleTxtView = (TextView)findViewById(R.id.monthlyAdTxtView);
        tapTxtView = (TextView)findViewById(R.id.monthlyTapTxtView);
        thisMonthTxtView = (TextView)findViewById(R.id.monthlyThisMonthTxtView);
        
        titleTxtView.setTypeface(museoSans700);
        tapTxtView.setTypeface(museoSans500Italic);
        thisMonthTxtView.setTypeface(museoSans500);
            
        // Cached XML is parsed at once. Otherwise it is fetched with a POST and parsed in the
        // callback, where an empty reply is passed on as null and is not cached.
        final String url = XMLParser.prependHost(ACO_FEED);
        String xmlString = MainActivity.getXmlFromCache(url);
        
        if(xmlString != null){
        	parseXml(xmlString);
        }else{
	        final GenericAsyncTask task = new GenericAsyncTask();
	        
	        task.background = new Runnable(){
	            @Override
	            public void run() {
	                task.result = XMLParser.getXMLFromURLPost(url);
	            }
	        };
	        
	        task.callback = new Runnable(){
	            @Override
	            public void run() {            
	                String xmlString = null;
	               
	                if(task.result != null && task.result.toString().length() > 0){
		                xmlString = task.result.toString();
		                MainActivity.addXmlToCache(url, xmlString);
	                }
	                
	                parseXml(xmlString);
	            }
	        };
	        
	        task.execute();
        	// Runs right after the fetch starts, not in its callback, so the banner is pinned
        	// while its content loads.
        	refreshPos();
        }
    }
    
    /**
     * Repeats the cache-or-fetch sequence of onFinishInflate without view or font setup, so
     * onFinishInflate must have bound the views first. A cached feed is reused, so this does not
     * force a new download.
     */
    public void reload(){
        final String url = XMLParser.prependHost(ACO_FEED);
        String xmlString = MainActivity.getXmlFromCache(url);
        
        if(xmlString != null){
        	parseXml(xmlString);
        }else{
	        final GenericAsyncTask task = new GenericAsyncTask();
	        
	        task.background = new Runnable(){
	            @Override
	            public void run() {
	                task.result = XMLParser.getXMLFromURLPost(url);
	            }
	        };
	        
	        task.callback = new Runnable(){
	            @Override
	            public void run() {            
	                String xmlString = null;
	               
	                if(task.result != null && task.result.toString().length() > 0){
		                xmlString = task.result.toString();
		                MainActivity.addXmlToCache(url, xmlString);
	                }
	                
	                parseXml(xmlString);
	            }
	        };
	        
	        task.execute();
        	refreshPos();
        }
    }

    /**
     * Reads only the first ACO element. Each call installs a new click listener, which replaces
     * the previous one because a view holds a single click listener.
     */
    private void parseXml(String xmlString){
    	Document doc = XMLParser.getDOM(xmlString);
    	
    	if(doc != null){
    		NodeList nodes = doc.getElementsByTagName(TAG_ACO);
         
			// only the first ACO node is used
			Element acoElement = (Element)nodes.item(0);
				
			final String title = XMLParser.getValue(acoElement, TAG_SUBTITLE);
			final String url = XMLParser.getValue(acoElement, TAG_OFFER_URL);
			final String imageURL = XMLParser.getValue(acoElement, TAG_IMAGE_URL);
    		
    		titleTxtView.setText(title);
			
			this.setOnClickListener(new OnClickListener(){

				@Override
                public void onClick(View v) {
                	JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action")
                			.setAction("button_press").setLabel(className + ":" + title).build());
                	
                	// Connectivity is checked at tap time, so a banner filled from the cache still
                	// shows the no-internet dialog when offline.
                	if(!JOMApplication.isConnected(MonthlyOffer.this.getContext())){
                		JOMApplication.instance.dialogNoInternet(MonthlyOffer.this.getContext());
                	}else{
                		Intent i = new Intent(MonthlyOffer.this.getContext(), WebViewActivity.class);
                		Bundle b = new Bundle();
                		b.putString(WebViewActivity.KEY_URL, url);
                		i.putExtras(b);
    					MonthlyOffer.this.getContext().startActivity(i);
                	}
                }
            });
			
			// The image URL is the bitmap cache key. Cached bitmaps were already rescaled when
			// stored, so they are shown as they are.
			Bitmap bitmap = MainActivity.getBitmapFromCache(imageURL);
			
			if(bitmap != null){
				image.setImageBitmap(bitmap);
				loaded = true;
        		refreshPos();
	    	}else{
	    		final GenericAsyncTask task = new GenericAsyncTask();
	    		task.background = new Runnable(){
	    			@Override
                    public void run() {
	    				
	    				// A bad URL or read error is only reported and printed, leaving
	    				// task.result null. An undecodable stream also gives null.
	    				// try-with-resources closes the stream in every case.
	    				try{
		    				URL url = new URL(imageURL);
		    				try (InputStream in = url.openConnection().getInputStream()) {
		    					task.result = BitmapFactory.decodeStream(in);
		    				}
	    				}catch(Exception e){
	    					Crashlytics.logException(e);
	    					e.printStackTrace();
	    				}
                    }
	    		};
	    			
	    		task.callback = new Runnable(){
	    			@Override
                    public void run() {
	    				if(task.result != null){
	    					Bitmap bitmap = (Bitmap)task.result;
		    				if(bitmap != null){
		    					// Width and height each go through JOMApplication.px2dp. The
		    					// bitmap is scaled to those sizes without filtering, then cached
		    					// and shown.
		    					bitmap = Bitmap.createScaledBitmap(bitmap, JOMApplication.px2dp(bitmap.getWidth()), JOMApplication.px2dp(bitmap.getHeight()), false);
		    					
		    					MainActivity.addBitmapToCache(imageURL, bitmap);
		    					
			    				image.setImageBitmap(bitmap);
			    				loaded = true;			    				
		    				}
	    				}
                    }
	    		};
	    		
	    		task.execute();
	    		// Runs right after the download starts; the download callback itself does not
	    		// reposition the banner.
	    		refreshPos();
	    	}
    	}
    }
    
    /**
     * Adds ALIGN_PARENT_BOTTOM to the current params and reapplies them so the parent lays the
     * banner out again. If there are no params yet, or they are not RelativeLayout params, the
     * exception is caught, reported and logged, and the position is left unchanged.
     */
    public void refreshPos(){
		RelativeLayout.LayoutParams params;
		try{
			params = (RelativeLayout.LayoutParams)getLayoutParams();
			params.addRule(ALIGN_PARENT_BOTTOM);
			setLayoutParams(params);
		} catch(Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
			Log.i(JOMApplication.TAG, e.toString());
		}
    }
    
    /**
     * Detaches the banner so it can be added to another parent, as Messages does, since a view
     * that still has a parent cannot be added elsewhere. Does nothing when the banner is already
     * detached.
     */
    public void removeFromParent(){
		ViewGroup parent = (ViewGroup)getParent();
	    if(parent != null){
			parent.removeView(this);
		}
    }
}
