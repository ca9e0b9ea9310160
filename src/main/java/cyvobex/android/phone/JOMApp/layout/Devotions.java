/*
 * Lists devotionals from a server XML feed and opens one in a DevotionDetail when its row is
 * tapped. On inflation, and again on pull-to-refresh, it either reads the cached feed or fetches
 * it in a GenericAsyncTask. Each successful fetch is cached, timestamped in shared preferences and
 * passed to parseXML. parseXML rebuilds devotionArray and the adapter rows in the same order, so a
 * tapped row maps back to its Devotional. The loader started during inflation is finished when
 * parseXML runs, and detaching from the window cancels every task kept in mTasks.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import cyvobex.android.phone.JOMApp.Devotional;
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

import yaochangwei.pulltorefreshlistview.widget.RefreshableListView;

public class Devotions extends RelativeLayout {
	
	static final String LOADING_MESSAGE = "Retrieving today's devotional";
	
	RefreshableListView devotionsListView;
	
	/**
	 * Each fetch is added here, and the list is emptied only by cancelTasks.
	 */
	ArrayList<GenericAsyncTask> mTasks = new ArrayList<GenericAsyncTask>();
	
	ArrayList<Devotional> devotionArray = new ArrayList<Devotional>();
	
	/**
	 * Time of the last successful fetch, restored from the DevotionsLastCache preference; null
	 * means none is recorded.
	 */
	Date mLastCache;
	
	/**
	 * The path is relative; XMLParser.prependHost turns it into the full URL, which is also the
	 * cache key, so reads and writes must both prepend it.
	 */
	static String DEVOTION_FEED = "/_layouts/MobileAPI.asmx/ListDevotionals?page=0&resultsPerPage=0";
	
	/**
	 * Element name of each devotional in the feed; the tags below name its child elements, and
	 * four of them double as adapter map keys.
	 */
	static final String TAG_DEVOTIONAL = "Devotional";
	static final String TAG_DATE = "DevotionalDate";
	static final String TAG_DAY = "DevotionalDay";
	static final String TAG_MONTH = "DevotionalMonth";
	static final String TAG_TITLE = "DevotionalTitle";
	static final String TAG_SCRIPTURE = "DevotionalScripture";
	static final String TAG_SCRIPTURE_REF = "DevotionalScriptureReference";
	static final String TAG_BODY = "DevotionalCopyBody";
	static final String TAG_PRAYER = "DevotionalPrayer";
	static final String TAG_URL = "DevotionalBlessingURL";
	
	String className = getClass().getSimpleName();
	
	public Devotions(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	protected void onFinishInflate() {
		super.onFinishInflate();

		JOMApplication.instance.mTracker.setScreenName(className);
		JOMApplication.instance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (!isInEditMode()) {
			MainContainer.instance.setScrollingEnabled(false);
			MainContainer.instance.setTitle(R.string.title_devotions);
			
			// An existing MonthlyOffer view is detached from its previous parent first, because a
			// view that still has a parent cannot be added to another one.
			if (MonthlyOffer.instance == null) {
				RelativeLayout monthlyOffer = (RelativeLayout) inflater.inflate(R.layout.monthly_offer, this, false);
				addView(monthlyOffer);
			} else {
				MonthlyOffer.instance.removeFromParent();
				addView(MonthlyOffer.instance);
			}
			
			ContentContainer.instance.loaderStart(LOADING_MESSAGE);
		}
		devotionsListView = (RefreshableListView) findViewById(R.id.devotionsListView);
		devotionsListView.setDivider(null);
		devotionsListView.setDividerHeight(0);
		devotionsListView.setMinimumHeight(300);
		devotionsListView.setItemsCanFocus(true);
		
		devotionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("ui_action")
						.setAction("listitem_press")
						.setLabel(className + ":" + "item " + (position-1))
						.build());		

				// Inflated without attaching to this view; ContentContainer.loadNib takes over
				// placing it.
				final DevotionDetail detail = (DevotionDetail) inflater.inflate(R.layout.devotions_last, Devotions.this, false);				
				// Row position p maps to array index p-1, so position 1 opens devotionArray
				// element 0.
				Devotional d = devotionArray.get(position-1);
				detail.populate(d);
				ContentContainer.instance.loadNib(detail, true, false);
			}
			
		});
		devotionsListView.setOnUpdateTask(new RefreshableListView.OnUpdateTask() {

			@Override
			public void onUpdateStart() {
				
			}

			@Override
			public void updateBackground() {
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("ui_action")
						.setAction("pull_refresh")
						.setLabel(className)
						.build());		

				// This runs off the main thread, so the fetch is started on it.
				post(new Runnable() {
					public void run() {
						getXML();
					}
				});
			}

			@Override
			public void updateUI() {
				
			}
			
		});
		
		//try to read Last Cache from SharedPreferences
		if (mLastCache == null) {
			// Same preferences file and key that getXML writes after a successful fetch.
			SharedPreferences settings = JOMApplication.instance.getSharedPreferences("JOMPrefs", Context.MODE_PRIVATE);
			long lastCacheTime = settings.getLong("DevotionsLastCache", 0);
	
			// Zero is the default for a missing key, so it is treated as no cache time.
			if (lastCacheTime != 0) {
				mLastCache = new Date(lastCacheTime);
			}
		}
		
		// Worked cases: with no stored time, useCache stays true; with a time after
		// Utils.dailyCacheDate, true; with an older time while connected, false; with an older
		// time while offline, true.
		boolean useCache = true;
		if (mLastCache != null) { //if there is a stored cache date, check whether the cache is still fresh.
			Date cacheCheckDate = Utils.dailyCacheDate();
			
			if (mLastCache.after(cacheCheckDate)) {
				useCache = true; //last cached within server update window, don't make another request.
			} else {
				if (JOMApplication.isConnected(getContext())) {
					useCache = false; //cache is stale and there's a network connection, make another request.
				} else {
					useCache = true;
				}
			}
		}

		if (useCache) {
			// A null result means nothing is cached under the full feed URL.
			String xml = MainActivity.getXmlFromCache(XMLParser.prependHost(DEVOTION_FEED));
			if (xml != null) {
				parseXML(xml);
			} else {
				// Offline with no cache, only a dialog is shown and parseXML is not reached.
				if (!JOMApplication.isConnected(getContext())) {
					JOMApplication.instance.dialogNoCache(getContext());
				} else {
					getXML();
				}
			}
		} else {
			getXML();	
		}
	}
	
	private void getXML() {
		final GenericAsyncTask task = new GenericAsyncTask();
		task.background = new Runnable() {
			@Override
			public void run() {
				// Runs in the task's background step; the result is read later by the callback.
				task.result = XMLParser.getXMLFromURLGet(XMLParser.prependHost(DEVOTION_FEED));
			}
		};
		task.callback = new Runnable() {
			@Override
			public void run() {
				String xml = null;
				// Only a non-null, non-empty result is cached and timestamped, so a failed fetch
				// leaves the previous cache and its time in place.
				if (task.result != null && task.result.toString().length() != 0) {
					xml = task.result.toString();
					MainActivity.addXmlToCache(XMLParser.prependHost(DEVOTION_FEED), xml);
					//write cache date to SharedPreferences
					SharedPreferences settings = JOMApplication.instance.getSharedPreferences("JOMPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					editor.putLong("DevotionsLastCache", new Date().getTime());
					editor.commit();
				} else {
					if (JOMApplication.isConnected(getContext())) {
						JOMAppActivity.serverResponseErrorDialog(MainContainer.instance.getContext());
					} else {
						JOMApplication.instance.dialogNoInternet(getContext());
					}
					
					//there was an error but nothing we can do
				}
				// Called on both paths, with xml still null after a failure.
				parseXML(xml);
			}
		};
		task.execute();
		// Recorded so that cancelTasks can cancel it when the view is detached.
		mTasks.add(task);
	}
	
	private void parseXML(String xml) {
		Document doc = XMLParser.getDOM(xml);
		if (doc != null) {
			NodeList nl = doc.getElementsByTagName(TAG_DEVOTIONAL);
			
			// Clearing the list right before the loop keeps devotionArray and the adapter rows the
			// same length and order; when doc is null both are left as they were.
			devotionArray.clear();
			
			// looping through all devotional nodes <Devotional>
			List<HashMap<String, String>> devotionsList = new ArrayList<HashMap<String, String>>();
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				// reading each child node value
				String date = XMLParser.getValue(e, TAG_DATE);
				String day = XMLParser.getValue(e, TAG_DAY);
				String month = XMLParser.getValue(e, TAG_MONTH);
				String title = XMLParser.getValue(e, TAG_TITLE);
				String scripture = XMLParser.getValue(e, TAG_SCRIPTURE);
				String scriptureRef = XMLParser.getValue(e, TAG_SCRIPTURE_REF);
				String body = XMLParser.getValue(e, TAG_BODY);
				String prayer = XMLParser.getValue(e, TAG_PRAYER);
				String url = XMLParser.getValue(e, TAG_URL);
				
				Devotional d = new Devotional(title, day, month, date, scripture, scriptureRef, body, prayer, url);
				devotionArray.add(d);
				
				// Only the four fields shown in a row go into the adapter map; the full record
				// stays in devotionArray.
				HashMap<String, String> devotion = new HashMap<String, String>();
				
				devotion.put(TAG_DAY, day);
				devotion.put(TAG_MONTH, month);
				devotion.put(TAG_TITLE, title);
				devotion.put(TAG_SCRIPTURE_REF, scriptureRef);
				
				// adding HashMap to list
				devotionsList.add(devotion);
			}
			
			// Adding devotions to ListView
			SimpleAdapter adapter = new SimpleAdapter(getContext(), devotionsList, R.layout.devotions_stub,
					new String[] {TAG_DAY, TAG_MONTH, TAG_TITLE, TAG_SCRIPTURE_REF}, new int[] {
					 R.id.devotionDay, R.id.devotionMonth, R.id.devotionTitle, R.id.devotionScripture});
			
			devotionsListView.setAdapter(adapter);
		}
		ContentContainer.instance.loaderFinish();
	}
	
	/**
	 * Requests cancellation with interruption for every recorded task, then forgets them all.
	 */
	private void cancelTasks() {
		for (GenericAsyncTask task : mTasks) {
			task.cancel(true);
		}
		mTasks.clear();
	}
	
	protected void onDetachedFromWindow() {
		cancelTasks();
	}
}
