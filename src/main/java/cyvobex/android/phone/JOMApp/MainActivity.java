/*
 * Hosts the app's main screen: on creation it restores saved credentials, builds the image and XML
 * caches, clears them weekly or after an update, measures the full-screen layout once and then
 * opens the featured section. It may also show the tutorial and run a version check. The static
 * instance and the static cache helpers let other code reach this activity and its caches while it
 * lives, and both are cleared on back or destroy. Key presses go to registered screens before back
 * and menu are handled. Embedded YouTube players report here, and a one-time data warning can
 * interrupt playback.
 */
package cyvobex.android.phone.JOMApp;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.ErrorReason;
import com.google.android.youtube.player.YouTubePlayer.Provider;
import com.google.android.youtube.player.YouTubePlayerView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import cyvobex.android.phone.JOMApp.layout.Login;
import cyvobex.android.phone.JOMApp.layout.MainContainer;
import cyvobex.android.phone.JOMApp.layout.MonthlyOffer;
import cyvobex.android.phone.JOMApp.layout.Navigation;
import cyvobex.android.phone.JOMApp.layout.SettingsEditP2;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import shared.ui.actionscontentview.ActionsContentView;

public class MainActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener,
													   				   YouTubePlayer.OnFullscreenListener,
													   				   YouTubePlayer.PlaybackEventListener,
													   				   YouTubePlayer.PlayerStateChangeListener{
	
	/**
	 * Static, so the static helpers below can reach the caches without an activity reference; it
	 * exists only after onCreate runs with CACHING_ENABLED.
	 */
	private static ImageCache _imageCache;	
	private static XMLCache _xmlCache;
	/**
	 * Global handle to the live activity, set in onCreate and set back to null on back press and
	 * in onDestroy.
	 */
	public static MainActivity instance;
	String className;
	private static final String IMAGE_CACHE_DIR = "images";
	private static final String XML_CACHE_DIR = "xml";
	public static boolean CACHING_ENABLED = true;
	public static final int CACHE_CLEAR_DAYSPAN = 7;
	/**
	 * Holds the most recent warning dialog created by playVideo, onFullscreen or onPlaying.
	 */
	private Dialog mDialog = null;
	/**
	 * Shared by playVideo, onFullscreen and onPlaying: once any of them has shown the data
	 * warning, none of them shows it again for this activity instance.
	 */
	public boolean wifiWarningShown = false;
	private ArrayList<ViewGroup> mKeyDownObservers = new ArrayList<ViewGroup>();
	/**
	 * Set only when a non-test player initializes; onFullscreen and onPlaying call it without a
	 * null check.
	 */
	public YouTubePlayer mCurrentYouTubePlayer;
	/**
	 * Set by initYouTubePlayer before initialize, because onInitializationSuccess cues it once the
	 * player is ready.
	 */
	private String mCurrentYouTubeVideoId;
	public static final String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";
	CallbackManager callbackManager;
	public ShareDialog shareDialog;
	
	public ActionsContentView navSlider;
	
	public boolean canEmbedYoutube = true;
	/**
	 * One-shot flag: the next successful initialization only clears it and leaves that player
	 * unwired.
	 */
	public boolean canEmbedYoutubeTest = false;
	private boolean youTubeNeedsUpgrade = false;
	private boolean youTubeUpgradePromptDisplayed = false;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The SDK is initialized before the callback manager and ShareDialog are built from it.
        FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);
		
        // A window feature has to be requested before setContentView adds content, so this stays
        // above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        instance = this;
        
        className = getClass().getSimpleName();
        
        SharedPreferences settings = getSharedPreferences("JOMPrefs", Context.MODE_PRIVATE);
      	JOMApplication.instance.currentUserEmail = settings.getString("SavedEmail", "");
      	JOMApplication.instance.currentUserPassword = JOMApplication.openPassword(settings.getString("SavedPassword", ""));
        
        // Caches are built and freshness-checked before the layout is inflated, so views created
        // from it can already use the static cache helpers.
        if(CACHING_ENABLED){
	        ImageCache.ImageCacheParams imageCacheParams = 
	        new ImageCache.ImageCacheParams(this.getApplicationContext(), IMAGE_CACHE_DIR);
	        imageCacheParams.setMemCacheSizePercent(this, 0.10f); //10% of app memory    
	        _imageCache = new ImageCache(imageCacheParams);
	        
	        XMLCache.XMLCacheParams xmlCacheParams = 
	        new XMLCache.XMLCacheParams(this, XML_CACHE_DIR);
	        xmlCacheParams.setMemCacheSizePercent(this, 0.10f); //10% of app memory    
	        _xmlCache = new XMLCache(xmlCacheParams);
	        
	        checkCacheFreshness();
        }
                     
        setContentView(R.layout.app_container);
        
        navSlider = (ActionsContentView)findViewById(R.id.actionsContentView);
        
        final RelativeLayout fullScreenLayout = (RelativeLayout)this.findViewById(R.id.fullScreenLayout);
        ViewTreeObserver vto = fullScreenLayout.getViewTreeObserver();
        // Width and height are only known after the first layout pass, so they are read in a
        // global layout callback.
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first, so the size is recorded and the featured tab
				// is opened only once, not on every later layout.
				fullScreenLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	            JOMApplication.instance.height = fullScreenLayout.getHeight();
	            JOMApplication.instance.width = fullScreenLayout.getWidth();
	            
	            Log.v(JOMApplication.TAG, "Height: " + JOMApplication.instance.height);
				Log.v(JOMApplication.TAG, "Width: " + JOMApplication.instance.width);
				
				// Simulates a tap on the featured nav button, which opens the first screen once
				// the size is known.
				Navigation.instance.featuredBtn.performClick();
			}
        	
        });
        
    	SharedPreferences prefs = getSharedPreferences("JOMPrefs", Context.MODE_PRIVATE);
    	
    	// After an update the flag is reset, so the tutorial is shown again below.
    	if(JOMApplication.wasUpdated(this.getBaseContext())){
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putString("TutorialShown", "false"); // Storing string
    		editor.commit(); // commit changes
    	}
    	
    	String s = prefs.getString("TutorialShown", null); // getting String
        // A missing key gives null, and Boolean.parseBoolean(null) is false, so a first run also
        // shows the tutorial.
        boolean tutShown = Boolean.parseBoolean(s);
        
        if(!tutShown){
        	Intent intent = new Intent(this, TutorialActivity.class);
        	this.startActivity(intent);
        	
    		// The flag is written right after the tutorial starts, so it is not launched again on
    		// the next create.
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putString("TutorialShown", "true"); // Storing string
    		editor.commit(); // commit changes
        }
        
        boolean shouldPromptCheck = true;
        
        // A caller can pass ShouldPromptCheck as false to skip the version check; with no extras,
        // or with no such key, the check runs.
        Bundle extras = getIntent().getExtras();
		if(extras != null){
	        shouldPromptCheck = extras.getBoolean("ShouldPromptCheck", true);
		}
		
		if(shouldPromptCheck)
			JOMApplication.instance.performVersionCheck(this);

    }

    /**
     * A long back press finishes the activity and clears the static handle, and reports it as
     * handled.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
    	boolean handled = false;
    	
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		
    		this.finish();
            
    		instance = null;
    		
    		
    		handled = true;
    	}else{
	        handled = super.onKeyLongPress(keyCode, event);
    	}
        	
        return handled;
    }    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	// Starts as true so back and menu are both reported as consumed; only other keys take
    	// super's answer.
    	boolean handled = true;
    	
    	// Every key, back and menu included, reaches the observers before the activity acts on it.
    	notifyKeyDownObservers(keyCode, event);
    	    	
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		
    		this.finish();
            
    		instance = null;
    		
    	}else if(keyCode == KeyEvent.KEYCODE_MENU){
    		
    		// The keyboard is hidden before the nav drawer opens or closes.
    		JOMApplication.hideSoftInput(MainContainer.instance.getWindowToken());
    		navSlider.toggleActions();
    		
    	}else{
	        handled = super.onKeyDown(keyCode, event);
    	}
        	
        return handled;
    }
    
	public void addKeyDownObserver( ViewGroup view ) {
        // Screens register when built and again when attached; each is told once.
        if (!mKeyDownObservers.contains( view )) {
            mKeyDownObservers.add( view );
        }
    }

    public void removeKeyDownObserver( ViewGroup view ) {
        mKeyDownObservers.remove( view );
    }

    private void notifyKeyDownObservers(int keyCode, KeyEvent event) {
    	
        // Only entries that implement KeyDownObserver are told; other ViewGroups and null entries
        // are skipped.
        for (ViewGroup v : mKeyDownObservers) {
            if( v != null && (v instanceof KeyDownObserver)){
            	((KeyDownObserver)v).update(keyCode, event);
            }
        }
        
    } // notifyKeyDownObservers
	
	

    @Override
    public void onStart() {
        super.onStart();
        
        // Each start sends one screen view hit under the simple class name set in onCreate.
        JOMApplication.instance.mTracker.setScreenName(className);
        JOMApplication.instance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onResume() {
        super.onResume();
        
        SharedPreferences settings = getSharedPreferences("JOMPrefs", Context.MODE_PRIVATE);
        // Both defaults keep the request from being sent: RateShown falls back to true, and
        // SupportBtnClicked at 0 skips it.
        boolean showRatePrompt = settings.getBoolean("RateShown", true);
        long supportBtnClicked = settings.getLong("SupportBtnClicked", 0);
        
        //Check if the user could have been prompted for donation
        if(showRatePrompt && supportBtnClicked != 0){
			final GenericAsyncTask task = new GenericAsyncTask();
			
			task.background = new Runnable(){
	    		@Override
	    		public void run(){
	    	    	// The saved email and password are posted to the login URI, with the host
	    	    	// prepended by XMLParser.
	    	    	ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	    			nameValuePairs.add(new BasicNameValuePair("userName", JOMApplication.instance.currentUserEmail));
	    			nameValuePairs.add(new BasicNameValuePair("password", JOMApplication.instance.currentUserPassword));
			        
			        String uri = Login.URI;
			        uri = XMLParser.prependHost(uri, !JOMApplication.DEV);
	    					
					task.result = XMLParser.getXMLFromURLPost(uri, nameValuePairs, true); // getting XML from URL
	    		}
	    	};
	    	
	    	task.callback = new Runnable(){
	    		@Override
	    		public void run(){		 
        			// The callback treats any response text containing "true" as a successful
        			// login and then checks for a donation; a null result does nothing.
        			if(task.result != null && (task.result.toString().contains("true"))){
    		    		// there is data, prompt for donation
                        JOMApplication.instance.checkForDonation();
        			}
	    		}
	    	};
			
			task.execute();
        }
    }
    
    @Override
    public void onDestroy(){
    	// Flushing and closing rely on the caches built in onCreate under the same flag.
    	if(CACHING_ENABLED){
	    	_imageCache.clearMemoryCache();
	    	_imageCache.flush();
	    	_imageCache.close();
	    	_xmlCache.clearMemoryCache();
	    	_xmlCache.flush();
	    	_xmlCache.close();
    	}
    	
    	// Releases the embedded player's resources; when no player was ever wired, this is
    	// skipped.
    	if(mCurrentYouTubePlayer != null)
    		mCurrentYouTubePlayer.release();
    	
    	// Cleared so static callers do not reach a destroyed activity, nor its offer banner.
    	instance = null;
    	MonthlyOffer.instance = null;
    	super.onDestroy();
    }
    
    @Override
    public void onPause(){
    	try{
            // An exception thrown by super.onPause is logged to Crashlytics and not rethrown, so
            // pausing never crashes here.
            super.onPause();
    	}catch(Exception e){
            Crashlytics.logException(e);
    	}
    }    
    
    /**
     * Each static helper does nothing, or returns null, while CACHING_ENABLED is false, so callers
     * need no check of their own.
     */
    public static void addBitmapToCache(String data, Bitmap value){
    	if(CACHING_ENABLED)
    		_imageCache.addBitmapToCache(data, value);
    }
    
    public static void removeBitmapFromCache(String data){
    	if(CACHING_ENABLED)
    		_imageCache.removeFromCache(data);
    }
    
    public static Bitmap getBitmapFromCache(String data){
    	return CACHING_ENABLED ? _imageCache.getBitmapFromCache(data) : null;
    }
    
    public static void addXmlToCache(String data, String value){
    	if(CACHING_ENABLED)
    		_xmlCache.addXmlToCache(data, value);
    }
    
    public static String getXmlFromCache(String data){
    	return CACHING_ENABLED && _imageCache != null ? _xmlCache.getXmlFromCache(data) : null;
    }
    
    /**
     * Clears both caches and records the time as CacheDate, in the same pattern
     * checkCacheFreshness later parses.
     */
    public void clearCache(){
    	if(CACHING_ENABLED){
	    	_imageCache.clearCache();
	    	_xmlCache.clearCache();
	    	
			SharedPreferences settings = getSharedPreferences("JOMPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();    		
			
			// Formats in the device's default time zone with English digits; checkCacheFreshness
			// parses it back with the same pattern.
			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);
			Date date = new Date();
			String now = dateFormat.format(date);
			editor.putString("CacheDate", now);
			editor.commit();
    	}
    }

    /*
     * This method checks the date the app's cache was last cleared. On the first run the current date
     * is stored; afterwards the cache is cleared if the app was updated or the last clearing happened
     * before this week's Sunday, 3:00 US/Central.
     */
    public void checkCacheFreshness(){
    	if(CACHING_ENABLED){
	    	SharedPreferences settings = getSharedPreferences("JOMPrefs", Context.MODE_PRIVATE);

	    	// The update flag is read before the current version is written under Version just
	    	// below.
	    	boolean updated = JOMApplication.wasUpdated(getApplicationContext());
	    	
    		String version = JOMApplication.getVersion(getBaseContext());
    		
    		SharedPreferences.Editor editor = settings.edit();
    		
    		editor.putString("Version", version);
    		editor.commit();
    		
			final String lastCacheCleared = settings.getString("CacheDate", null);
			
			Date date = new Date();
			Date lastCleared;
			
			DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);

			// On the first run there is nothing to compare, so only the current time is stored and
			// the cache is left as it is.
			if(lastCacheCleared == null){
				String now = dateFormat.format(date);
				
				editor.putString("CacheDate", now);
				editor.commit();
			}else{
			
				// If parsing fails, lastCleared stays at the current time and is compared as if
				// the cache had just been cleared.
				lastCleared = new Date();
				
				try {
					// A parsed time earlier than the computed Sunday triggers a clear. Example: if
					// the cache was cleared on Friday and it is now Monday, Friday falls before
					// Sunday 03:00, so the cache is cleared.
					lastCleared = dateFormat.parse(lastCacheCleared);
				} catch (ParseException e) {
		            Crashlytics.logException(e);
					e.printStackTrace();
				}
					
				// The week is made to start on Sunday, whatever the locale, so this moves to the
				// current week's Sunday at 03:00 US/Central. On a Wednesday that is three days
				// back. Early on Sunday it can be a time later the same day. Seconds and
				// milliseconds keep their current values.
				Calendar cal = Calendar.getInstance();
				cal.setFirstDayOfWeek(Calendar.SUNDAY);
				cal.setTimeZone(TimeZone.getTimeZone("US/Central"));
				cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				cal.set(Calendar.HOUR_OF_DAY, 3);
				cal.set(Calendar.MINUTE, 0);
				Date lastSunday = cal.getTime();
				
				//If so, execute it off the ui threads
				if(updated || lastCleared.before(lastSunday)){
					// clearCache is handed to a GenericAsyncTask as its background work, with an
					// empty callback.
					final GenericAsyncTask task = new GenericAsyncTask();
			    	
					task.background = new Runnable(){
			    		@Override
			    		public void run(){
			    			clearCache();
			    		}
					};
					
					task.callback = new Runnable(){
			    		@Override
			    		public void run(){		    			
			    		}
					};
			    	
					task.execute();
				}
			}
    	}
    }
    
    /**
     * Compares the top task's activity with this one. The top activity's short class name, such as
     * ".MainActivity", loses its first character to become "MainActivity" and is then matched
     * against getLocalClassName.
     */
    public boolean isActive() {
        ActivityManager am = (ActivityManager)this.getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;
    	
    	Log.i(JOMApplication.TAG, this.getLocalClassName());
    	Log.i(JOMApplication.TAG, componentInfo.getShortClassName().substring(1));

    	return componentInfo.getShortClassName().substring(1).equals(this.getLocalClassName());
    }
    
	public void playVideo(final Context context, final String url){
		// When networkConnectionType returns 2 and no warning has been shown yet, the video starts
		// only if the user taps OK. Cancel does nothing. In any other case the player activity
		// opens at once.
		if(!wifiWarningShown && JOMApplication.networkConnectionType(context) == 2){
  		  AlertDialog.Builder builder;
  		  builder = new AlertDialog.Builder(context)
  				  .setTitle("Notice")
  				  .setMessage("You are currently connected to a mobile network. Video streaming may consume a lot of your data plan, and data charges could apply.")
  				  .setPositiveButton("OK", 
  				       new DialogInterface.OnClickListener() {
  				           public void onClick(DialogInterface dialog, int which) {
  				        	   	Intent intent = new Intent(context, VideoPlayerActivity.class);
  				        	   	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
  				        	   	Bundle extras = new Bundle();
		        	   	   	   	extras.putString(VideoPlayerActivity.KEY_URL, url);
		        	   			intent.putExtras(extras);
  				           context.startActivity(intent);
  				           }
  				       })
  				  .setNegativeButton("Cancel", null);
  			
  		    mDialog = builder.create();
  		    mDialog.show();
  		    // Set as soon as the dialog appears, whatever the user then picks, so the warning is
  		    // never repeated.
  		    wifiWarningShown = true;
  		  
  		  }else{
         	   	Intent intent = new Intent(context, VideoPlayerActivity.class);
         	   	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
         	   	Bundle extras = new Bundle();
    	   	   	extras.putString(VideoPlayerActivity.KEY_URL, url);
    			intent.putExtras(extras);
         	   	context.startActivity(intent);
  		  }

	}

	@Override
	public void onInitializationSuccess(Provider provider,
			YouTubePlayer player, boolean wasRestored) {
		
		// A test initialization only checks that embedding works. It clears the flag and does not
		// keep or wire the player.
		if(canEmbedYoutubeTest){
			canEmbedYoutubeTest = false; //Reset back			
		}else{
		    // With the custom layout flag, fullscreen requests arrive at onFullscreen, which opens
		    // YouTubePlayerActivity instead of the player's own fullscreen.
		    player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
		    player.setOnFullscreenListener(this);
		    player.setPlaybackEventListener(this);
		    player.setPlayerStateChangeListener(this);
		    
		    mCurrentYouTubePlayer = player;
		    
		    // Start buffering
		    if (!wasRestored) {
		      player.cueVideo(mCurrentYouTubeVideoId);
		    }
		}

		
	}

	@Override
	public void onInitializationFailure(Provider provider,
			YouTubeInitializationResult errorReason) {
		  
		  Log.i(JOMApplication.TAG, errorReason.toString());

		  // Any failure turns embedding off; only a user-recoverable
		  // SERVICE_VERSION_UPDATE_REQUIRED also marks the YouTube app for an upgrade prompt.
		  this.canEmbedYoutube = false;
		  
		  if (errorReason.isUserRecoverableError() && errorReason == YouTubeInitializationResult.SERVICE_VERSION_UPDATE_REQUIRED) {
			  youTubeNeedsUpgrade  = true;
		  }
		  
	}
	
	/**
	 * The video ID has to be stored before initialize, since the success callback cues
	 * mCurrentYouTubeVideoId.
	 */
	public void initYouTubePlayer(YouTubePlayerView player, String videoID){ 
		mCurrentYouTubeVideoId = videoID;
		
		player.initialize(GOOGLE_API_KEY, this);
	}
	
	/**
	 * With test set, the next success callback only confirms that embedding works and does not
	 * play anything.
	 */
	public void initYouTubePlayer(YouTubePlayerView player, String videoID, boolean test){ 
		if(test)
			canEmbedYoutubeTest = true;
		
		this.initYouTubePlayer(player, videoID);
	}
	 
	//Called when the video has entered fullscreen or exited fullscreen.
	@Override
	public void onFullscreen(boolean fullscreen) {
		
		if(fullscreen){
			// Entering fullscreen hands playback to YouTubePlayerActivity at the current position.
			// With the warning due, the video is paused first, OK hands it off, and Cancel takes
			// the player back out of fullscreen.
			if(!wifiWarningShown && JOMApplication.networkConnectionType(this) == 2){
				
	    		// Stop the video
				this.mCurrentYouTubePlayer.pause();

      		  AlertDialog.Builder builder;
      		  builder = new AlertDialog.Builder(this)
      				  .setTitle("Notice")
      				  .setMessage("You are currently connected to a mobile network. Video streaming may consume a lot of your data plan, and data charges could apply.")
      				  .setPositiveButton("OK", 
      				       new DialogInterface.OnClickListener() {
      				           public void onClick(DialogInterface dialog, int id) {
      				            // User clicked OK button
      				        	   	Intent intent = new Intent(MainActivity.this, YouTubePlayerActivity.class);
      				        	   	Bundle extras = new Bundle();
      		        	   	   		extras.putString(YouTubePlayerActivity.KEY_VIDEO_ID, mCurrentYouTubeVideoId);
      		        	   	   		// The start position goes along as a string of milliseconds,
      		        	   	   		// so the new activity can resume where the embedded player
      		        	   	   		// stopped.
      		        	   	   		extras.putString(YouTubePlayerActivity.KEY_VIDEO_START_MILLIS, Integer.toString(mCurrentYouTubePlayer.getCurrentTimeMillis()));
      		        	   			intent.putExtras(extras);
      		        	   		MainActivity.this.startActivity(intent);
      				           }
      				       })
      				  .setNegativeButton("Cancel",
							  new DialogInterface.OnClickListener() {
								  public void onClick(DialogInterface dialog, int id) {
									  // User cancelled the dialog
									  mCurrentYouTubePlayer.setFullscreen(false);
								  }
							  });
      			
      		    mDialog = builder.create();
      		    mDialog.show();
      		    wifiWarningShown = true;
      		  
      		  }else{
      			Intent intent = new Intent(this, YouTubePlayerActivity.class);
      			Bundle extras = new Bundle();
      			extras.putString(YouTubePlayerActivity.KEY_VIDEO_ID, mCurrentYouTubeVideoId);
      			extras.putString(YouTubePlayerActivity.KEY_VIDEO_START_MILLIS, Integer.toString(mCurrentYouTubePlayer.getCurrentTimeMillis()));
      			intent.putExtras(extras);
      			this.startActivity(intent);
      		  }			
		}
		
		// Runs on both entering and leaving fullscreen, so this activity stays in portrait.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	public void showYoutubeUpgradePrompt(){
		  // Shown at most once, and only after onInitializationFailure has flagged that the
		  // YouTube app needs an upgrade.
		  if (youTubeNeedsUpgrade && !youTubeUpgradePromptDisplayed) {
			  new AlertDialog.Builder(this)
			  	  .setTitle("Update YouTube App")
			  	  .setMessage("Upgrade your YouTube app for the best viewing experience.")
				  .setPositiveButton("Upgrade", new DialogInterface.OnClickListener(){
					  public void onClick(DialogInterface dialog, int id){
						  Intent intent = new Intent(Intent.ACTION_VIEW); 
				          // The market URI opens the YouTube app's store page.
				          intent.setData(Uri.parse("market://details?id=com.google.android.youtube"));
				          startActivity(intent);
					  }
				  })
				  .setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
					  public void onClick(DialogInterface dialog, int id){
						  
					  }
				  })
			  	  .create()
			  	  .show();
			  youTubeUpgradePromptDisplayed = true;
		  }
	  }
	
	@Override
	public void onPlaying() {

		// The first playback while networkConnectionType returns 2 is paused for the warning; OK
		// resumes it, and Cancel leaves it paused.
		if(!wifiWarningShown && JOMApplication.networkConnectionType(this) == 2){
				
				// Stop the video
			this.mCurrentYouTubePlayer.pause();
			
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(this)
					.setTitle("Notice")
					.setMessage("You are currently connected to a mobile network. Video streaming may consume a lot of your data plan, and data charges could apply.")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// User clicked OK button
									mCurrentYouTubePlayer.play();
								}
							})
					.setNegativeButton("Cancel", null);
			
			mDialog = builder.create();
			mDialog.show();
			
			wifiWarningShown = true;
		}
		
	}
	
	@Override
	public void onVideoEnded() {
		  
		  // Each finished video leads to a rate check.
		  JOMApplication.instance.performRateCheck();
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
	    // Request code 1 restores the country spinner in SettingsEditP2 to the position saved in
	    // JOMApplication.
	    if(requestCode == 1){
	    	SettingsEditP2.instance.setSpinnerPosition(JOMApplication.instance.countrySelectedPosition);
	    }
	    
		// Every result is also forwarded to the Facebook callback manager, so ShareDialog outcomes
		// reach their callbacks.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	/*
	 *  YouTube listener
	 */
	
	@Override
	public void onPaused() {
		
	}

	@Override
	public void onSeekTo(int newPositionMillis) {
		
	}

	@Override
	public void onStopped() {
		
	}

	@Override
	public void onAdStarted() {
		
	}

	@Override
	public void onError(ErrorReason reason) {
		
	}

	@Override
	public void onLoaded(String videoId) {
		
	}

	@Override
	public void onLoading() {
		
	}

	@Override
	public void onVideoStarted() {
	
	}

	@Override
	public void onBuffering(boolean isBuffering) {
	
	}
}
