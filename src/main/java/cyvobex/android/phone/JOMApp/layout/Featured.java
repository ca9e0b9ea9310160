package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import cyvobex.android.phone.JOMApp.CountDownTimer;
import cyvobex.android.phone.JOMApp.FeaturedPager;
import cyvobex.android.phone.JOMApp.GenericAsyncTask;
import cyvobex.android.phone.JOMApp.JOMAppActivity;
import cyvobex.android.phone.JOMApp.JOMApplication;
import cyvobex.android.phone.JOMApp.MainActivity;
import cyvobex.android.phone.JOMApp.R;
import cyvobex.android.phone.JOMApp.Utils;
import cyvobex.android.phone.JOMApp.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Looping pager of featured ads. mTabs holds a copy of the last ad at index 0 and a copy of the
 * first ad at the end, so swiping past either edge lands on a copy and is then moved to the
 * matching real page.
 */
public class Featured extends RelativeLayout {
	/**
	 * Set in the constructor and cleared on detach. FeaturedPagerLoaderAdapter reads it, so it
	 * must be set before that adapter is created.
	 */
	public static Featured instance;
	
    static final String TAG_ADBIN = "AdBin";
	static final String TAG_URL_LINK = "MobileURL2"; 
	static final String TAG_URL_IMAGE = "MobileAd2"; 
	static final String TAG_RUNNING_TIME = "MobileRunningTime2";

	/**
	 * In seconds. It becomes 7000 ms once converted in parseXML.
	 */
	static final int DEFAULT_RUNNING_TIME = 7;

	static final String FEATURED_FEED = "/_layouts/MobileAPI.asmx/GetCurrentAdSet"; 
    // FeaturedTab adds its image tasks from the parse thread, even while cancelTasks walks the list.
    List<GenericAsyncTask> mTasks = new CopyOnWriteArrayList<>();
	ArrayList<FeaturedTab> mTabs = new ArrayList<>();
	
	TextView messageTitleTxt;
	TextView watchTxt;
	RelativeLayout watchContainer;
	
	FeaturedPager mPager;
	PagerAdapter mPagerAdapter;
	int mPageImageWidth;
	int mPageImageHeightMax;

	int mSelectedPageIndex;
	/**
	 * Counts toward mTabCount. tabFinishedLoading builds the real pager when the two are equal.
	 */
	int mTabLoadedCount;
	int mTabCount;
	boolean mTabsLoaded;
	
	CountDownTimer mTimer;
	String videoUrl;

	Date mLastCache;

	String className;

	public Featured(Context context, AttributeSet attrs) {
		super(context, attrs);

		instance = this;

		mSelectedPageIndex = 0;
		
		mTabLoadedCount = 0;
		mTabCount = 0;
		mTabsLoaded = false;

		className = getClass().getSimpleName();
	}

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

		// Tracker: ScreenView
		JOMApplication.instance.mTracker.setScreenName(className);
		JOMApplication.instance.mTracker.send(new HitBuilders.ScreenViewBuilder().
				build());

		Typeface museoSlab700 = null;
		Typeface museoSlab500Italic = null;

		// In edit mode the typefaces stay null, and setTypeface(null) keeps the default font.
		if (!isInEditMode()) {
			museoSlab700 = Typeface.createFromAsset(getContext().getAssets(), "fonts/Museo_Slab_700.otf");
			museoSlab500Italic = Typeface.createFromAsset(getContext().getAssets(), "fonts/Museo_Slab_500italic.otf");
		}

		messageTitleTxt = (TextView)findViewById(R.id.featuredMessageTitleTxtView);
		watchTxt = (TextView)findViewById(R.id.featuredMessageWatchTxtView);
		watchContainer = (RelativeLayout)findViewById(R.id.featuredWatchContainer);

		mPager = (FeaturedPager)findViewById(R.id.featuredPager);

		// Set fonts
		messageTitleTxt.setTypeface(museoSlab500Italic);
		watchTxt.setTypeface(museoSlab700);
		

		int paddingPageWidthPixels = JOMApplication.dp2px(22);
		// Calculate offset for tab image height
		int marginPageImageTopPixels = JOMApplication.dp2px(43);
		int marginPageImageBottomPixels = JOMApplication.dp2px(55);
		
		// If dp2px triples its input, a 1080 px width gives 1080 - 66 = 1014, and a 1920 px height
		// gives 1920 - 129 - 165 = 1626.
		mPageImageWidth = JOMApplication.instance.width - paddingPageWidthPixels;
		mPageImageHeightMax = JOMApplication.instance.height - marginPageImageTopPixels - marginPageImageBottomPixels;

		// Disable scroll pager until the tabs are ready to view
		mPager.setPagingEnabled(false); 
		
		// Create an adapter with the loading nib
		mPagerAdapter = new FeaturedPagerLoaderAdapter();
		// Placeholder adapter with a single loading page, until every tab has reported in.
		mPager.setAdapter(mPagerAdapter);

		// Default presentation is the first real AD
		mSelectedPageIndex = 1;

		// Set the current page of the pager
		mPager.setCurrentItem(mSelectedPageIndex, false);
	
		// Cancel the timer if the user swipes the ad
		mPager.setOnTouchListener(new OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				if (mTimer != null) {
					mTimer.cancel();
				}
				// Returning false lets the pager still handle the swipe. The timer restarts when
				// scrolling goes idle.
				return false;
			}
		});
		
		// Track the current page and override the users last choice
		// This gives us a looping presentation of all the active tabs
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

		    @Override
		    public void onPageSelected(int position) {
		        super.onPageSelected(position);
		        
		        // Track the current page
		    	mSelectedPageIndex = position;
		    	
		    	// Fix user page if necessary for looping
		    	if (mSelectedPageIndex == 0) {
		    		// With 3 ads, mTabs is [C', A, B, C, A'] (size 5). Position 0 maps to 3, the
		    		// real C, and position 4 maps to 1, the real A.
		    		mSelectedPageIndex = mTabs.size() - 2;
		    	}
		    	if (mSelectedPageIndex == mTabs.size() - 1) {
		    		mSelectedPageIndex = 1;
		    	}	        	
		    }

		    @Override 
		    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
		    }

		    @Override
		    public void onPageScrollStateChanged(int state) {
		        super.onPageScrollStateChanged(state);
		    
				// After we've swiped and page has settled, then cycle to the real page
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					// Move to the correct loop if necessary
					mPager.setCurrentItem(mSelectedPageIndex, false);
					setAdTimer();
		    	}
		    }
		});
		
		watchContainer.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				// Tracker: CustomEvent
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().
						setCategory("ui_action").
						setAction("button_press").
						setLabel(className + ":watch_button").
						build());

	            try {
					if (videoUrl == null) {
						// No video loaded so look up the URL
						// And play it once we have it
						getVideoXML(true);
					}
					else {
						// Play the video we already have
						MainActivity.instance.playVideo(getContext(), videoUrl);
					}
	            } catch(Exception e) {
					// Exceptions from the lookup or playback are logged rather than allowed to
					// crash the click.
					Crashlytics.logException(e);
	            }
			}
		});

		// Stays true when no cache date is known, so any cached feed is used. An expired cache is
		// used only when offline.
		boolean liveCache = true;

		// If mLastCache is NULL, check shared prefs
		if (mLastCache == null) {
			// Get the last known cache date from the shared preferences
			SharedPreferences settings = JOMApplication.instance.getSharedPreferences("JOMPrefs", Context.MODE_PRIVATE);
			// 0 means no fetch time has ever been stored.
			long timeInMillis = settings.getLong("FeaturedLastCache", 0);
			if (timeInMillis != 0) {
				mLastCache = new Date(timeInMillis);
			}
		}

		// See if the cache is expired
		if (mLastCache != null) {
			Date cacheCheckDate = Utils.twiceDailyCacheDate();

			// The cache is valid only if it was stored after the twice-daily cutoff.
			if (mLastCache.after(cacheCheckDate)) {
				// Cache is valid
				liveCache = true;
			}
			else {
				// Cache is EXPIRED
				liveCache = !JOMApplication.isConnected(getContext());
			}
		}

		if (liveCache) {
			// If the file is accessible in the full cache array, use that
			String xmlString = MainActivity.getXmlFromCache(XMLParser.prependHost(FEATURED_FEED));
			if (xmlString != null) {
				parseXML(xmlString);

				// Get the video info
				getVideoXML(false);

				// The cached path ends here and skips the network fetch below.
				return;
			}
		}
		
		// Cache is invalid OR is empty
		if (!JOMApplication.isConnected(getContext())) { 
			// Reset the refresh button
			ContentContainer.instance.noInternetRefresh();
			
			// Turn off the loader
			((FeaturedPagerLoaderAdapter)mPagerAdapter).loaderOff();

			// Prompt the user
			JOMApplication.instance.dialogNoCache(getContext());

			// With no network the fetch below could only fail
			return;
		}
	
        GenericAsyncTask task = new GenericAsyncTask();
        task.background = new Runnable(){
        	public void run(){
				task.result = XMLParser.getXMLFromURLPost(XMLParser.prependHost(FEATURED_FEED));
        	}
        };
        
        // Define what to do when the task completes
        task.callback = new Runnable(){
        	public void run(){
                String xmlString = null;

        		// Check for result
        		if (task.result == null || task.result.toString().length() == 0){
                    // Seems the server is failing us
                    JOMAppActivity.serverResponseErrorDialog(MainActivity.instance);
        		}
        		else {
                    xmlString = task.result.toString();
                    MainActivity.addXmlToCache(XMLParser.prependHost(FEATURED_FEED), xmlString);

					SharedPreferences settings = JOMApplication.instance.getSharedPreferences("JOMPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// The fetch time in ms since the epoch. The next inflate compares it against
					// twiceDailyCacheDate.
					editor.putLong("FeaturedLastCache", new Date().getTime());
					editor.commit();
                }

				// Also reached with null on failure.
				parseXML(xmlString);
        	}
        };
        
        // Execute the options loader        
        task.execute();
	    mTasks.add(task);        

		// Get the video info
		getVideoXML(false);
	}

	/**
	 * Builds one FeaturedTab per AdBin node. Every node must end in one tabFinishedLoading call
	 * for the count to reach mTabCount. Invalid entries make that call here.
	 */
	private void parseXML(final String xmlString) {
        GenericAsyncTask parseTask = new GenericAsyncTask();
        parseTask.background = new Runnable() {
			public void run() {
				// Pull the data from the XML
				Document doc = XMLParser.getDOM(xmlString);

				if (doc != null) {
					NodeList nl = doc.getElementsByTagName(TAG_ADBIN);
					// Set the number of tabs for loader comparison
					mTabCount = nl.getLength();
					
					LayoutInflater inflater = LayoutInflater.from(getContext());
					// Process each tab
					for (int i = 0; i < nl.getLength(); i++) {
						Element e = (Element) nl.item(i);

						// Get the image URL
						String imageUrl = XMLParser.getValue(e, TAG_URL_IMAGE);
						// Get the pop link if it exists
						String linkUrl = XMLParser.getValue(e, TAG_URL_LINK);
						// Get the running time if it exists
						int runningTime = 0;
						String time = XMLParser.getValue(e, TAG_RUNNING_TIME);
						try{
							// "7" gives 7, and after the conversion below 7000 ms. A missing or
							// non-numeric value falls to the default and is logged.
							runningTime = Integer.parseInt(time);
							// Fall back to the default for non-positive values
							if (runningTime <= 0) {
								runningTime = DEFAULT_RUNNING_TIME;
							}
						}
						catch(Exception ex){
							runningTime = DEFAULT_RUNNING_TIME;
							Crashlytics.logException(ex);
						}

						// Convert from seconds to milliseconds
						runningTime = runningTime * 1000;

						boolean errorInData = false;

						// Validate the image URL
						URL url = null;
						try {
							url = new URL(imageUrl);
						} catch (MalformedURLException e1) {
							e1.printStackTrace();
						}
						if (imageUrl == null || imageUrl.length() <= 0 || url == null) {
							// Failed
							errorInData = true;
						} else {
							// Remove from URL cache
							MainActivity.removeBitmapFromCache(imageUrl);

							// Build the stub but don't load the image data
							FeaturedTab tab = (FeaturedTab) inflater.inflate(R.layout.featured_tab, Featured.this, false);
							tab.setData(linkUrl, imageUrl, runningTime);

							// Add the stub and let the pager adapter pull when it needs the view
							mTabs.add(tab);
						}

						// A tab with bad data still counts as finished loading
						if (errorInData) {
							tabFinishedLoading();
						}
					}
				}
			}
        };

        parseTask.callback = new Runnable(){
        	public void run(){
        		// Nothing to do
        	}
        };

		parseTask.execute();
		mTasks.add(parseTask);        
	}
	
	/**
	 * Runs once per AdBin entry. Only the call that makes the count equal mTabCount builds the
	 * final pager, and that work is posted to the UI thread.
	 */
	public void tabFinishedLoading() {
		++mTabLoadedCount;

		// If this is the last tab to finish, instantiate the adapter
		// with the full set of pages
		if (mTabLoadedCount == mTabCount) {
			try {
				MainActivity.instance.runOnUiThread(new Runnable(){
					public void run() {
						// One ad becomes [A, A', A''] (size 3). onPageSelected maps both position
						// 0 and position 2 to index 1.
						if (mTabs.size() == 1) {
							// Special Case: If there is only one ad in the set
							// Load the same one two more times to fill the set for the looping logic
							while (mTabs.size() < 3) {
								// Add a duplicate of the first tab for each needed view 
								mTabs.add(mTabs.get(0).duplicate());
							}
						}
						else if (mTabs.size() != 0) {
							// Add leading/trailing tabs for looping presentation
							int last = mTabs.size() - 1;
							// Two ads [A, B] become [B', A, B, A'].
							FeaturedTab posFirst = mTabs.get(last).duplicate();
							FeaturedTab posLast = mTabs.get(0).duplicate();
							
							mTabs.add(0, posFirst);
							mTabs.add(posLast);		
	    				}
						
						// The adapter keeps mTabs itself, not a copy, so later changes to mTabs,
						// such as removeTab, change its pages.
						mPagerAdapter = new FeaturedPagerAdapter(mTabs);

						// Re-assign the adapter with the full page set
						mPager.setAdapter(mPagerAdapter);
						
						try {
							// Start at 1, the first real page
							mSelectedPageIndex = 1;
							mPager.setCurrentItem(mSelectedPageIndex, false);
						}
						catch (Exception ex) {
							Crashlytics.logException(ex);
							mPager.setCurrentItem(1, false);
						}
						
						// Clear all the view loaders
						for (FeaturedTab tab : mTabs) {
							if (tab != null) {
								tab.clearLoader();
							}
						}
						
						// setAdTimer does nothing until this is set.
						mTabsLoaded = true;
						mPager.setPagingEnabled(true);
						
						// Set the TIMER
						setAdTimer();
					}
				});
			}
			catch (Exception ex) {
				Crashlytics.logException(ex);
			}

		}
	}
	
	public void removeTab(FeaturedTab tab) {
		mTabs.remove(tab);
	}
	
	/**
	 * Always shows exactly one page, the same loading view.
	 */
	public static class FeaturedPagerLoaderAdapter extends PagerAdapter {
		FeaturedTab mLoadPage;

		public FeaturedPagerLoaderAdapter() {
			// Add the loading nib and start the loader
			LayoutInflater inflater = LayoutInflater.from(instance.getContext());
			mLoadPage = (FeaturedTab)inflater.inflate(R.layout.featured_tab, instance, false);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mLoadPage);
			return mLoadPage;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		/**
		 * Hides only the spinner; the loading page stays in place.
		 */
		public void loaderOff() {
			mLoadPage.mProgressBar.setVisibility(INVISIBLE);
		}
	}
	
	public static class FeaturedPagerAdapter extends PagerAdapter {
		ArrayList<FeaturedTab> mPages;
		
		public FeaturedPagerAdapter(ArrayList<FeaturedTab> pages) {
			mPages = pages;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			FeaturedTab tab = mPages.get(position);
			// Null entries are skipped when adding views, but they are still returned as the page
			// object.
			if (tab != null) {
				container.addView(tab);
			}
			return tab;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return mPages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	
	
	/**
	 * Reads the same message feed cache as Messages. When open is true, the video plays as soon as
	 * its URL is known.
	 */
	private void getVideoXML(final boolean open){
		String xmlString = MainActivity.getXmlFromCache(XMLParser.prependHost(Messages.MESSAGE_FEED));
		if (xmlString != null) {
			parseVideoXML(xmlString, open);
		}
		else {
	        GenericAsyncTask task = new GenericAsyncTask();
	        task.background = new Runnable(){
	        	public void run(){
					task.result = XMLParser.getXMLFromURLPost(XMLParser.prependHost(Messages.MESSAGE_FEED));
	        	}
	        };
	        
	        // Define what to do when the task completes
	        task.callback = new Runnable(){
	        	public void run(){
	        		String xmlString = null;

	        		// Check for result
	        		if (task.result == null || task.result.toString().length() == 0){
	                    // Seems the server is failing us
	                    JOMAppActivity.serverResponseErrorDialog(MainActivity.instance);

						// With no video URL, the watch button is hidden.
						watchContainer.setVisibility(View.INVISIBLE);
	        		}
	        		else {
						xmlString = task.result.toString();
						MainActivity.addXmlToCache(XMLParser.prependHost(Messages.MESSAGE_FEED), xmlString);
					}

	        		parseVideoXML(xmlString, open);
	        	}
	        };

	        task.execute();
	        mTasks.add(task);      
		}
	}
	
    private void parseVideoXML(String xmlString, boolean open) {
        // getting DOM element
        Document doc = XMLParser.getDOM(xmlString);
        
        if (doc != null) {
		    NodeList nl = doc.getElementsByTagName("Video");
	        
	        // Use the first video node; with none there is no message to watch
	        Element e = (Element) nl.item(0);
	        if (e == null) {
	        	return;
	        }
	        String messageTitle = XMLParser.getValue(e, "header");
	        messageTitleTxt.setText(messageTitle);

	        videoUrl = XMLParser.getValue(e, "url");

			// Make the message visible
			watchContainer.setVisibility(View.VISIBLE);

			if (open) {
				MainActivity.instance.playVideo(getContext(), videoUrl);
			}
        }
    }	

	/**
	 * Restarts the rotation for the current page. It cancels any earlier timer, so only one timer
	 * runs at a time.
	 */
	private void setAdTimer(){
		if (!mTabsLoaded) {
			// Nothing to do
			return;
		}
		
		// Cancel any existing times
		if (mTimer != null) {
			mTimer.cancel();
		}
		
		// Get the active tab
		if (mTabs.size() < mSelectedPageIndex) {
			// Something broke, bail
			return;
		}
		FeaturedTab current = mTabs.get(mSelectedPageIndex); 
		if (current == null) {
			// Something broke, bail
			return;
		}

		// The ticks do nothing. Only onFinish matters, after the tab's running time in ms.
		mTimer = new CountDownTimer(current.getRunningTime(), 1000) {

	     	 public void onTick(long millisUntilFinished) {
    	     }

    	     public void onFinish() {
    	    	// Cycle the ad
    	    	cycle();
    	     }
    	  }.start();
	}
	
	public void cycle() {
        // Advancing onto the trailing copy is folded back to page 1 by the page-change listener.
        mPager.setCurrentItem(mSelectedPageIndex + 1, true);
        // The idle handler also calls setAdTimer, and the later call cancels the earlier timer.
        setAdTimer();
	}

    private void cancelTasks() {
        for (GenericAsyncTask task : mTasks) {
            task.cancel(true);
        }
        mTasks.clear();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Remove the views and cancel all the tasks
        removeAllViews();
        cancelTasks();
		mTabs.clear();
		mPager.setAdapter(null);
		mPagerAdapter = null;

		// Stop the ad rotation timer
        if (mTimer != null) {
        	mTimer.cancel();
        }

		// Cleared on detach. A new Featured sets it again in its constructor.
		instance = null;

        super.onDetachedFromWindow();
    }
}
