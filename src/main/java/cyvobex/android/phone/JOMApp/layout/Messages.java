/*
 * Message list screen. On inflation it records a screen view, disables the main container's
 * scrolling, sets the title, attaches the shared MonthlyOffer banner, starts the loader and
 * configures the pull-to-refresh list. The feed comes from the XML cache, or over the network in
 * two chained requests. parseXML turns it into both messageArray and the adapter rows, in the same
 * order. Tapping a row inflates a MessageDetail, fills it from messageArray and hands it to the
 * content container. Every started task is kept in mTasks and cancelled when the view is detached.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import cyvobex.android.phone.JOMApp.GenericAsyncTask;
import cyvobex.android.phone.JOMApp.JOMAppActivity;
import cyvobex.android.phone.JOMApp.JOMApplication;
import cyvobex.android.phone.JOMApp.MainActivity;
import cyvobex.android.phone.JOMApp.Message;
import cyvobex.android.phone.JOMApp.R;
import cyvobex.android.phone.JOMApp.XMLParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import yaochangwei.pulltorefreshlistview.widget.RefreshableListView;

public class Messages extends RelativeLayout{
    
    /**
     * Text shown by the loader that onFinishInflate starts.
     */
    static final String LOADING_MESSAGE = "Retrieving the newest messages";
    /**
     * Prefixed to each number in the list row; MessageDetail uses its own "#" prefix instead.
     */
    static final String NUMBER_PREFIX = "Message #";
    
    // XML node keys
    static final String TAG_MESSAGE = "Video"; // parent node
    /**
     * Child tags read inside each Video element. TAG_DAY and TAG_MONTH are not read from the XML;
     * they only serve as adapter keys for the day and month derived from the date.
     */
    static final String TAG_NUMBER = "num";
    static final String TAG_DAY = "MessageDay";
    static final String TAG_MONTH = "MessageMonth";
    static final String TAG_TITLE = "header";
    static final String TAG_DESC = "body";
    static final String TAG_DATE = "date";
    static final String TAG_URL = "url";
    
    RefreshableListView messagesListView;
    
    /**
     * Holds every task started by getXML, including the nested feed task, so onDetachedFromWindow
     * can cancel them. It is only cleared by cancelTasks.
     */
    ArrayList<GenericAsyncTask> mTasks = new ArrayList<GenericAsyncTask>();
    
    /**
     * Parsed messages in feed order. Index i backs list position i+1; see the item click handler.
     */
    ArrayList<Message> messageArray = new ArrayList<Message>();

    String className = this.getClass().getSimpleName();
    
    /**
     * Feed path. Its host-prefixed form is also the cache key, so cache reads and writes must
     * build it with the same prependHost call.
     */
    static String MESSAGE_FEED = "/_layouts/jomhelper.asmx/GetVideoListMobile";
    
    public Messages(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
    	JOMApplication.instance.mTracker.setScreenName(className);
    	JOMApplication.instance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        
        final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        if(!this.isInEditMode()){
        	MainContainer.instance.setScrollingEnabled(false);
        	MainContainer.instance.setTitle(R.string.title_messages);
        	
        	// One MonthlyOffer is shared. When none exists yet, one is inflated here, and its
        	// constructor sets MonthlyOffer.instance. Later screens detach that same instance from
        	// its old parent and re-add it, keeping its title, image and click handler.
        	if(MonthlyOffer.instance == null){
        		RelativeLayout monthlyOffer = (RelativeLayout)inflater.inflate(R.layout.monthly_offer, this, false);
        		addView(monthlyOffer);
        	}else{
        		MonthlyOffer.instance.removeFromParent();
        		addView(MonthlyOffer.instance);
        	}
        	
			// The loader started here is stopped by parseXML, or by dialogNoCache, through loaderFinish.
			ContentContainer.instance.loaderStart(LOADING_MESSAGE);
        }
        
        messagesListView = (RefreshableListView)findViewById(R.id.messagesListView);
        messagesListView.setMinimumHeight(300);
        messagesListView.setDivider(null);
        messagesListView.setDividerHeight(0);
        messagesListView.setItemsCanFocus(true);

        messagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position,
                    long id) {

            	// Logs position-1, matching the messageArray index used below.
            	JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action")
            			.setAction("listitem_press").setLabel(className + ":item " + (position-1)).build());
            	
                // Inflating runs MessageDetail.onFinishInflate, so its views are bound before
                // populate is called. The parent is passed only for layout params; the view is not
                // attached to it here.
                MessageDetail messageItem = 
                        (MessageDetail)inflater.inflate(R.layout.messages_last, Messages.this, false);
                
                // List positions are offset by one from messageArray: position 1 maps to index 0.
                Message message = messageArray.get(position-1);
                
                messageItem.populate(message);
                ContentContainer.instance.loadNib(messageItem, true, false);
            }
           
        });

        messagesListView.setOnUpdateTask(new RefreshableListView.OnUpdateTask(){
            
            @Override
            public void updateBackground() {
            	JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action")
            			.setAction("pull_refresh").setLabel(className).build());
            	// Pull-to-refresh always goes to the network, bypassing the cache check below. This
            	// runs off the main thread, so the fetch is started on it.
            	post(new Runnable(){
            		public void run() {
            			getXML();
            		}
            	});
            }

            @Override
            public void updateUI() {}

            @Override
            public void onUpdateStart() {}
            
        });
        
        // Cache first. A cached feed is parsed at once with no request. With no cache and no
        // connection, the no-cache dialog is shown instead of a fetch. Otherwise the network load
        // runs.
        String xml = MainActivity.getXmlFromCache(XMLParser.prependHost(MESSAGE_FEED));
        
        if(xml != null){
        	parseXML(xml);
        }else if(!JOMApplication.isConnected(getContext())){
        	JOMApplication.instance.dialogNoCache(getContext());
        }else{
        	getXML();
        }
    }
    
    /**
     * Runs two chained requests. The first POSTs the current user's email and password to the
     * login endpoint, and only its callback starts the second, a GET of the feed. The login result
     * is not inspected, so the feed request follows either way. Each task is added to mTasks right
     * after it starts.
     */
    private void getXML(){

    	final GenericAsyncTask task = new GenericAsyncTask();
        
        task.background = new Runnable(){
            @Override
            public void run() {
                // Building Parameters
                ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
                parameters.add(new BasicNameValuePair("userName", JOMApplication.instance.currentUserEmail));
                parameters.add(new BasicNameValuePair("password", JOMApplication.instance.currentUserPassword));
            
                // Getting XML from URL - Using POST method
                String url = XMLParser.prependHost(Login.URI, !JOMApplication.DEV);
                task.result = XMLParser.getXMLFromURLPost(url, parameters, true);
            }
       };
       
       task.callback = new Runnable(){
            @Override
            public void run() {            
       		 	// A new task shadows the outer one, so the inner callbacks read the feed result,
       		 	// not the login result.
       		 	final GenericAsyncTask task = new GenericAsyncTask();
                 
                task.background = new Runnable(){
                    @Override
                    public void run() {
                        task.result = XMLParser.getXMLFromURLGet(XMLParser.prependHost(MESSAGE_FEED), true);
                    }
                };
                
                task.callback = new Runnable(){
                    @Override
                    public void run() {            
                        String xmlString = null;
                        // A missing or empty response shows the no-internet dialog when offline
                        // and a server error dialog otherwise. In both cases xmlString stays null.
                        if(task.result == null || task.result.toString().length() == 0){
                            if(!JOMApplication.isConnected(getContext())){
                                JOMApplication.instance.dialogNoInternet(getContext());
                            }else{
                            	JOMAppActivity.serverResponseErrorDialog(MainContainer.instance.getContext());
                            }
                        }else{
                            xmlString = task.result.toString();
                            // Only non-empty responses are cached, so a failed fetch never
                            // overwrites a cached copy.
                            MainActivity.addXmlToCache(XMLParser.prependHost(MESSAGE_FEED), xmlString);
                        }
                        
                        // Called even with null so that the loader is still finished.
                        parseXML(xmlString);
                    }
                };
                task.execute();
                mTasks.add(task);
            }
        };
        task.execute();
        mTasks.add(task);
    }
    
    
    /**
     * Rebuilds messageArray and the adapter data in one pass over the Video elements, so rows and
     * messages keep the same order and count. If XMLParser.getDOM returns null, both are left as
     * they were, but the loader is still finished.
     */
    private void parseXML(String xmlString){
        Document doc = XMLParser.getDOM(xmlString);
        
        if(doc != null){
            NodeList nodes = doc.getElementsByTagName(TAG_MESSAGE);
         
            // Cleared before refilling so that a refresh replaces the messages that item clicks
            // index into, rather than appending to them.
            messageArray.clear();
         
            // looping through all item nodes to parse.
            List<HashMap<String, String>> messagesList = new ArrayList<HashMap<String, String>>();
            for(int i = 0; i < nodes.getLength(); i++){
                Element e = (Element) nodes.item(i);
                String number = XMLParser.getValue(e, TAG_NUMBER);
                String title = XMLParser.getValue(e, TAG_TITLE);
                String date = XMLParser.getValue(e, TAG_DATE);
                String url = XMLParser.getValue(e, TAG_URL);
                String desc = XMLParser.getValue(e, TAG_DESC);
                String messageDay = "";
                String messageMonth = "";
                
                try{
                    // Month 03, day 05 yields day "05" and month "Mar". If parsing fails, both
                    // stay empty strings and the message is still added with its raw date.
                    DateFormat dfInput = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
                    
                    Date messageDate = dfInput.parse(date);
    
                    DateFormat dfOutput = new SimpleDateFormat("dd", Locale.ENGLISH);
                    
                    messageDay = dfOutput.format(messageDate);
    
                    dfOutput = new SimpleDateFormat("MMM", Locale.ENGLISH);
                    
                    messageMonth = dfOutput.format(messageDate);
                    
                }catch(ParseException error){
                	Crashlytics.logException(error);
                    error.printStackTrace();
                }
                
                // The raw date string is stored; MessageDetail reformats it itself.
                messageArray.add(new Message(number, title, messageDay, messageMonth, date, url, desc));
    
                // Create a new HashMap
                HashMap<String, String> map = new HashMap<String, String>();
    
                // Adding each parsed data to HashMap
                map.put(TAG_DAY, messageDay);
                map.put(TAG_MONTH, messageMonth);
                map.put(TAG_TITLE, title);
                // Number 12 is shown as "Message #12".
                map.put(TAG_NUMBER, NUMBER_PREFIX + number);
                messagesList.add(map);
            }
         
            // The from-keys and to-ids are paired by position: TAG_DAY fills messageDayMSG,
            // TAG_MONTH fills messageMonthMSG, and so on. Both arrays must keep the same order.
            SimpleAdapter messageAdapter = new SimpleAdapter(
                    this.getContext(),
                    messagesList, R.layout.messages_stub,
                    new String[] { TAG_DAY, TAG_MONTH, TAG_TITLE, TAG_NUMBER },
                    new int[] { R.id.messageDayMSG, R.id.messageMonthMSG, R.id.messageTitleMSG, R.id.messageNumMSG});
    
            // A new adapter is set on each parse, replacing the previous one after a refresh.
            messagesListView.setAdapter(messageAdapter);
        }
        
        // Runs whether or not a document was parsed, so a failed load still stops the loader.
        ContentContainer.instance.loaderFinish();
    }
    
    /**
     * Requests cancellation of every task getXML has started, then forgets them all.
     */
    private void cancelTasks(){
        for(GenericAsyncTask task: mTasks){
            task.cancel(true);
        }
        
        mTasks.clear();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // Cancels before the superclass detach so that the login and feed tasks started for this
        // screen are cancelled when it is removed.
        cancelTasks();
        super.onDetachedFromWindow();
    }
}
