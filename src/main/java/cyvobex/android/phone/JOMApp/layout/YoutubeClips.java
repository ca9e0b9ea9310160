/*
 * Lists video clips read from an XML feed and opens a detail view for the tapped clip. On
 * inflation it records a screen view, turns off MainContainer scrolling, attaches the single
 * MonthlyOffer view and opens the loader. It then parses cached XML, fetches the feed, or shows
 * the no-cache dialog when offline. getXML runs the request in a GenericAsyncTask whose callback
 * caches a non-empty response, reports failures and hands the text to parseXML. parseXML fills
 * clipArray and the adapter's row maps in the same order, which lets a tapped row be looked up by
 * position.
 */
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

import cyvobex.android.phone.JOMApp.GenericAsyncTask;
import cyvobex.android.phone.JOMApp.JOMAppActivity;
import cyvobex.android.phone.JOMApp.JOMApplication;
import cyvobex.android.phone.JOMApp.MainActivity;
import cyvobex.android.phone.JOMApp.R;
import cyvobex.android.phone.JOMApp.XMLParser;
import cyvobex.android.phone.JOMApp.YoutubeClip;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import yaochangwei.pulltorefreshlistview.widget.RefreshableListView;

public class YoutubeClips extends RelativeLayout {

    /**
     * Relative path; XMLParser.prependHost turns it into the full URL used both for the request
     * and as the cache key, so reads and writes share one entry.
     */
    static String FEED = "/_layouts/MobileAPI.asmx/ListFBVideos";

    /**
     * Each element with this tag becomes one clip, with the four child tags below read as its
     * fields.
     */
    static final String TAG_VIDEO = "FBVideo";
    static final String TAG_TITLE = "Title";
    static final String TAG_CATEGORY = "Category";
    static final String TAG_URL = "VideoURL";
    static final String TAG_DESC = "Description";

    static final String LOADING_MESSAGE = "Updating the video list";

    /**
     * Fetch tasks started by getXML, cancelled and cleared on detach.
     */
    ArrayList<GenericAsyncTask> mTasks = new ArrayList<GenericAsyncTask>();

    RefreshableListView videoListView;
    /**
     * Filled by parseXML in the same order as the adapter rows, so list positions map onto it.
     */
    ArrayList<YoutubeClip> clipArray = new ArrayList<YoutubeClip>();

    String className;

    public YoutubeClips(Context context, AttributeSet attrs) {
        super(context, attrs);
        className = getClass().getSimpleName();
    }

    protected void onFinishInflate() {
        super.onFinishInflate();

        //Send screen name to google analytics
        JOMApplication.instance.mTracker.setScreenName(className);
        JOMApplication.instance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        final LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (!this.isInEditMode()) {
            MainContainer.instance.setScrollingEnabled(false);
            MainContainer.instance.setTitle(R.string.title_youtube_clips);

            // Only one MonthlyOffer view is kept: a new one is inflated when none exists,
            // otherwise the existing view is first removed from its current parent, since a view
            // can have only one parent.
            if (MonthlyOffer.instance == null) {
                final RelativeLayout monthlyOffer = (RelativeLayout)inflater.inflate(R.layout.monthly_offer, this, false);
                this.addView(monthlyOffer);
            } else {
                MonthlyOffer.instance.removeFromParent();
                this.addView(MonthlyOffer.instance);
            }

            // parseXML closes this loader, both on the cache path and after a fetch; with neither
            // cache nor network, dialogNoCache does.
            ContentContainer.instance.loaderStart(LOADING_MESSAGE);
        }

        videoListView = (RefreshableListView) this.findViewById(R.id.youtubeClipsListView);
        videoListView.setDivider(null);
        videoListView.setDividerHeight(0);
        videoListView.setMinimumHeight(300);
        videoListView.setItemsCanFocus(true);
        videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("listitem_press")
                        .setLabel(className + ":item " + (index - 1))
                        .build());
                final YoutubeClipDetail clipDetail =
                        (YoutubeClipDetail)inflater.inflate(R.layout.youtube_detail,
                                YoutubeClips.this, false);

                // Position p reads clipArray index p - 1, so position 1 opens the first clip; the
                // analytics label above uses the same offset.
                final YoutubeClip clip = clipArray.get(index - 1);
                clipDetail.populate(clip);
                // The detail view is inflated without attaching to this layout, filled, then
                // handed to ContentContainer.loadNib for display.
                ContentContainer.instance.loadNib(clipDetail, true, false);
            }
        });

        videoListView.setOnUpdateTask(new RefreshableListView.OnUpdateTask() {
            // Pull-to-refresh only uses the background hook; the start and UI hooks do nothing.
            public void onUpdateStart() {

            }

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

            public void updateUI() {

            }
        });

        // Get XML from cache
        String xml = MainActivity.getXmlFromCache(XMLParser.prependHost(FEED));

        // A cached copy is shown without any request; the feed is fetched again only when there is
        // no cache or on pull-to-refresh.
        if (xml != null) { // If XML string is found in cache then parse it
            parseXML(xml);
        } else { // Begin loading XML
            if (!JOMApplication.isConnected(getContext())) { // no net connection
                JOMApplication.instance.dialogNoCache(getContext());
            } else { // establish connection
                getXML();
            }
        }
    }

    private void getXML() {
        final GenericAsyncTask task = new GenericAsyncTask();
        task.background = new Runnable() {
            public void run() {
                task.result = XMLParser.getXMLFromURLPost(XMLParser.prependHost(FEED));
            }
        };
        task.callback = new Runnable() {
            public void run() {
                String xml = null;
                // A null or empty result counts as a failure: the cache keeps its old entry and a
                // dialog reports either a bad response or no connection.
                if (task.result != null && task.result.toString().length() != 0) {
                    xml = task.result.toString();
                    MainActivity.addXmlToCache(XMLParser.prependHost(FEED), xml);
                } else {
                    if (JOMApplication.isConnected(getContext())) { // Connected but bad response
                        JOMAppActivity.serverResponseErrorDialog(MainContainer.instance.getContext());
                    } else { // no net connection
                        JOMApplication.instance.dialogNoInternet(getContext());
                    }
                }
                // Reached on failure too, with xml still null.
                parseXML(xml);
            }
        };
        task.execute();
        mTasks.add(task);
    }

    // Load XML
    private void parseXML(final String xml) {
        final Document doc = XMLParser.getDOM(xml);

        // When doc is null, neither clipArray nor the adapter changes, so the clips already listed
        // stay on screen.
        if (doc != null) {
            final NodeList videoNodes = doc.getElementsByTagName(TAG_VIDEO);

            clipArray.clear();

            // Parse XML into hashArray
            List<HashMap<String, String>> hashArray = new ArrayList<HashMap<String, String>>();
            for (int i = 0; i < videoNodes.getLength(); i++) {
                Element e = (Element)videoNodes.item(i);
                final String title = XMLParser.getValue(e, TAG_TITLE);
                // The category is camel-cased once, and that same string goes into both the clip
                // and the row map.
                final String category = JOMAppActivity.toCamelCase(XMLParser.getValue(e, TAG_CATEGORY));
                final String url = XMLParser.getValue(e, TAG_URL);
                final String desc = XMLParser.getValue(e, TAG_DESC);

                final YoutubeClip clip = new YoutubeClip(title, category, url, desc);
                clipArray.add(clip);

                // Add to List of hashes.
                HashMap<String,String> hash = new HashMap<String,String>();
                hash.put(TAG_TITLE, title);
                hash.put(TAG_CATEGORY, category);
                hashArray.add(hash);
            }

            // Create list adapter
            SimpleAdapter adapter = new SimpleAdapter(getContext(), hashArray, R.layout.youtube_stub,
                    new String[] {TAG_TITLE, TAG_CATEGORY}, new int[] { R.id.youtubeStubTitleTxtView,
                    R.id.youtubeStubCategoryTxtView });



            // Setting a new adapter rebuilds every row from hashArray; its two keys bind in order
            // to the stub's title and category text views.
            videoListView.setAdapter(adapter);
        }

        ContentContainer.instance.loaderFinish();
    }

    /**
     * Calls cancel(true) on each tracked fetch task, then empties the list.
     */
    private void cancelTasks() {
        for (final GenericAsyncTask task : mTasks) {
            task.cancel(true);
        }
        mTasks.clear();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending fetches are cancelled as the list leaves the window, before the superclass
        // handles the detach.
        cancelTasks();
        super.onDetachedFromWindow();
    }
}
