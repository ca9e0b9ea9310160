package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cyvobex.android.phone.JOMApp.Event;
import cyvobex.android.phone.JOMApp.GenericAsyncTask;
import cyvobex.android.phone.JOMApp.JOMAppActivity;
import cyvobex.android.phone.JOMApp.JOMApplication;
import cyvobex.android.phone.JOMApp.MainActivity;
import cyvobex.android.phone.JOMApp.R;
import cyvobex.android.phone.JOMApp.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import yaochangwei.pulltorefreshlistview.widget.RefreshableListView;

/**
 * Scrollable list of events, read from the cached feed when there is one and otherwise fetched.
 * List row positions run one ahead of eventArray, so row 1 is eventArray[0].
 */
public class Events extends RelativeLayout {

    // XML node keys
    static final String TAG_EVENT = "Event"; 
	static final String TAG_TITLE = "EventTitle";
	static final String TAG_CITY = "EventCity";
	static final String TAG_STATE = "EventState";
	static final String TAG_DAY = "EventDay";
	static final String TAG_MONTH = "EventMonth";
	static final String TAG_DATE = "EventDate";
	static final String TAG_TIME = "EventStartTime";
	static final String TAG_VENUE = "EventVenue";
	static final String TAG_URL = "TicketURL"; 
	
	/**
	 * A path only: prependHost turns it into the full URL, and that URL is also the cache key in
	 * getXmlFromCache and addXmlToCache.
	 */
	static String EVENT_FEED = "/_layouts/MobileAPI.asmx/ListEvents"; 
	static final String LOADING_MESSAGE = "Updating the event list";    
	
    RefreshableListView eventListView;
    ArrayList<GenericAsyncTask> mTasks = new ArrayList<>();
    ArrayList<Event> eventArray = new ArrayList<>();

    String className = getClass().getSimpleName();

	public Events(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        JOMApplication.instance.mTracker.setScreenName(className);
        JOMApplication.instance.mTracker.send(new HitBuilders.ScreenViewBuilder().
                build());

		// Get Layout inflater
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The layout editor has no running app, so the shared containers and the monthly offer are
		// only touched at run time.
		if (!isInEditMode()) {
			// Disable scrolling on the main container
			MainContainer.instance.setScrollingEnabled(false);
			// Set the title
			MainContainer.instance.setTitle(R.string.title_events);

			// Create Monthly Offer header + place it at the top
			if (MonthlyOffer.instance == null) {
				RelativeLayout monthlyOffer = (RelativeLayout)inflater.inflate(R.layout.monthly_offer, this, false);
				addView(monthlyOffer);
			}
			else {
				// Our only copy of MonthlyOffer needs to be moved into the proper layout
				MonthlyOffer.instance.removeFromParent();
				// A view can have only one parent, so the single MonthlyOffer view must be
				// detached from its old layout before addView.
				addView(MonthlyOffer.instance);
			}
		}

		// The overlay started here is cleared at the end of parseXML, or by dialogNoCache.
		if (!isInEditMode()) {
			// Show a loader overlay while the list loads
			ContentContainer.instance.loaderStart(LOADING_MESSAGE);
		}

			eventListView = (RefreshableListView)findViewById(R.id.eventsListView);
			eventListView.setDivider(null);
			eventListView.setDividerHeight(0);
			eventListView.setMinimumHeight(300);
			
			// Override the default focus behavior
			eventListView.setItemsCanFocus(true);		
			
		    // Assign an onItemClickListener to the ListView
			eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Tracker: CustomEvent
					JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().
						setCategory("ui_action").
						setAction("listitem_press").
						setLabel(className + ":item " + (position - 1)).
						build());

					// Instantiate the Event Detail layout
					EventDetail eventDetail = (EventDetail)inflater.inflate(R.layout.events_detail, Events.this, false);
					// Look up the record that was touched
					Event event = eventArray.get(position - 1);

					// Populate the layout
					eventDetail.populate(event);
		
					ContentContainer.instance.loadNib(eventDetail, true, false);
				}
			});
			
			eventListView.setOnUpdateTask(new RefreshableListView.OnUpdateTask(){

				@Override
				public void onUpdateStart() {}

				@Override
				public void updateBackground() {
					// Tracker: CustomEvent
					JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().
							setCategory("ui_action").
							setAction("pull_refresh").
							setLabel(className).
							build());

					// Pull-to-refresh is the only path here that refetches once a cached copy
					// exists. This runs off the main thread, so the fetch is started on it.
					post(new Runnable() {
						public void run() {
							getXML();
						}
					});
				}
	
				@Override
				public void updateUI() {}
	        });

        // A cached feed is used as is, with no network request.
        String xmlString = MainActivity.getXmlFromCache(XMLParser.prependHost(EVENT_FEED));
        if (xmlString != null) {
            parseXML(xmlString);
        }
		else {
			if (!JOMApplication.isConnected(getContext())) {
				// Cache is empty and there is no connection
				JOMApplication.instance.dialogNoCache(getContext());
			}
			else {
				// Pull the file from the server
				getXML();
			}
		}
	}
    
    /**
     * Fetches the feed in a GenericAsyncTask. On failure xmlString stays null and still goes
     * through parseXML, whose loader clearing does not depend on a document.
     */
    private void getXML(){
        GenericAsyncTask task = new GenericAsyncTask();
        task.background = new Runnable(){
        	public void run(){
				task.result = XMLParser.getXMLFromURLPost(XMLParser.prependHost(EVENT_FEED));
        	}
        };
        
        // Define what to do when the task completes
        task.callback = new Runnable(){
        	public void run(){
                String xmlString = null;

        		// Check for result
        		if (task.result == null || task.result.toString().length() == 0){
                    // Empty or missing results are split into "offline" and "server failed"
                    // dialogs.
                    if (!JOMApplication.isConnected(getContext())) {
                        // No internet connection
                        JOMApplication.instance.dialogNoInternet(getContext());
                    } else {
                        // Seems the server is failing us
                        JOMAppActivity.serverResponseErrorDialog(MainContainer.instance.getContext());
                    }
        		}
        		else {
                    // Add XML to cache
                    xmlString = task.result.toString();
                    // Only non-empty results reach the cache, so a failed fetch never replaces a
                    // good cached copy.
                    MainActivity.addXmlToCache(XMLParser.prependHost(EVENT_FEED), xmlString);
                }

                parseXML(xmlString);
        	}
        };

        task.execute();
        // Kept so onDetachedFromWindow can cancel it.
        mTasks.add(task);        
    }

    /**
     * Rebuilds eventArray and the adapter rows in the same order, so row i always maps to
     * eventArray[i]. When doc is null, the previous list is left unchanged.
     */
    private void parseXML(String xmlString) {
        // getting DOM element
        Document doc = XMLParser.getDOM(xmlString);
        if (doc != null) {
			NodeList nl = doc.getElementsByTagName(TAG_EVENT);
            // Cleared first so a refresh replaces the events instead of appending duplicates.
            eventArray.clear();
			
			// Iterate through each event
            // Use this to populate the SimpleAdapter
            List<HashMap<String, String>> eventList = new ArrayList<>();
			for (int i = 0; i < nl.getLength(); i++) {
				HashMap<String, String> map = new HashMap<>();
				Element e = (Element) nl.item(i);

				String eventTitle = XMLParser.getValue(e, TAG_TITLE);
				String eventCity = XMLParser.getValue(e, TAG_CITY);
				String eventState = XMLParser.getValue(e, TAG_STATE);
				String eventDay = XMLParser.getValue(e, TAG_DAY);
				String eventMonth = XMLParser.getValue(e, TAG_MONTH);
				String eventDate = XMLParser.getValue(e, TAG_DATE);
				String eventTime = XMLParser.getValue(e, TAG_TIME);
				String eventVenue = XMLParser.getValue(e, TAG_VENUE);
				String eventUrl = XMLParser.getValue(e, TAG_URL);
			
				// Build Event and add to the Array
				Event event = new Event(eventTitle, eventCity, eventState, eventDay, eventMonth, eventDate, eventTime, eventVenue, eventUrl);
				eventArray.add(event);
				
				// Populate the map for the SimpleAdapter
				map.put(TAG_DAY, eventDay);
				map.put(TAG_MONTH, eventMonth);
				// Combined display value, for example "Houston" and "TX" give "Houston, TX".
				map.put("EventCityState", eventCity + ", " + eventState);
				map.put(TAG_VENUE, eventVenue);
				
				// adding HashList to ArrayList
				eventList.add(map);
			}

            // The keys and view ids pair up by position. Both arrays must keep the same order and
            // length.
            SimpleAdapter sAdap = new SimpleAdapter(getContext(), eventList, R.layout.events_stub,
                    new String[]{TAG_DAY, TAG_MONTH, "EventCityState", TAG_VENUE},
                    new int[]{R.id.eventStubDay, R.id.eventStubMonth, R.id.eventStubCityState, R.id.eventStubVenue});

            eventListView.setAdapter(sAdap);
        }

        // Clear the loader overlay
        ContentContainer.instance.loaderFinish();
    }

    private void cancelTasks() {
        for (GenericAsyncTask task : mTasks) {
            task.cancel(true);
        }
        mTasks.clear();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending fetches are cancelled when the layout leaves the window.
        cancelTasks();
        super.onDetachedFromWindow();
    }
}
