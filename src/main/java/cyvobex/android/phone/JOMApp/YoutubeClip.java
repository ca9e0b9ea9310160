/*
 * Holds one video clip's title, category, source URL and description, and builds YouTube addresses
 * from the 11-character id found in that URL. The id is pulled out by a regex on first use and
 * cached for the watch and thumbnail URLs. getRtspUrl sends the id as a feed query in a background
 * task and waits for it to finish. It then scans the returned entries for one by the given user
 * and takes that entry's first media content URL that contains "rtsp".
 */
package cyvobex.android.phone.JOMApp;

import com.crashlytics.android.Crashlytics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class YoutubeClip {
	/**
	 * Group 1 is the marker and group 2 the 11 characters right after it: in
	 * ".../watch?v=abcdefghijk&x=1" the match is "v=" followed by "abcdefghijk".
	 */
	static final String YOUTUBE_ID_PATTERN = "(v/|q=|v=)(.{11})";
	
	final static String URL_WATCH_PREFIX = "http://www.youtube.com/watch?v=";	
	final static String USER = "examplechannel";
	final static String GDATA = "http://gdata.youtube.com/feeds/api/videos?q=";
	final static String TAG_ENTRY = "entry";
	final static String TAG_AUTHOR = "name";
	final static String TAG_MEDIA_CONTENT = "media:content";
	final static String TAG_ATTR_URL = "url";
	final static String URL_THUMB_PREFIX = "http://img.youtube.com/vi/";

	private String _id;
	private String _title;
	private String _category;
	private String _url;
	private String _description;
	
	public YoutubeClip(String title, String category, String url, String desc){
		_title = title;
		_category = category;
		_url = url;
		_description = desc;
	}
	
	public String getTitle() {
		return _title;
	}

	public String getCategory() {
		return _category;
	}

	public String getUrl() {
		return _url;
	}
	
	public String getDescription() {
		return _description;
	}

	public String getWatchUrl() {
		return URL_WATCH_PREFIX + getId();
	}
	
	public String getId(){
		// A null result is not cached, so the regex runs again on every call while no id is found.
		if (_id == null)
			_id = getId(_url);		
		return _id;
	}
	
	public static String getId(String url){	
		Pattern reg = Pattern.compile(YOUTUBE_ID_PATTERN);
		Matcher match = reg.matcher(url);
		// find() takes the leftmost match anywhere in the string; null comes back when no marker
		// is followed by at least 11 characters.
		return match.find() ? match.group(2) : null;
	}
	
	public String getThumbnailUrl(int thumbnail){
		// Indices outside 0 to 3 fall back to 0, so 5 yields ".../vi/<id>/0.jpg".
		if (thumbnail > 3 || thumbnail < 0)
			thumbnail = 0;
		return URL_THUMB_PREFIX + getId() + "/" + thumbnail + ".jpg";
	}
	
	public String getThumbnailUrl(){
		return getThumbnailUrl(0);
	}
	
	public String getRtspUrl(){
		return getRtspUrl(_url, USER);
	}
	
	public static String getRtspUrl(String url, String user){		
		final String id = getId(url);	
		String rtspUrl = "";
		
		// call api for video info
		final GenericAsyncTask task = new GenericAsyncTask();
		task.background = new Runnable() {			
			public void run() {
				task.result = XMLParser.getXMLFromURLGet(GDATA + id);
			}
		};
		task.callback = new Runnable() {			
			public void run() {
							
			}
		};
		task.execute();
		
		// wait for task to finish
		try {
			// A failure while waiting is only logged; task.result is then checked for null or
			// empty as usual, which ends in an empty return value.
			task.get();
		}
		catch(Exception e) {
			Crashlytics.logException(e);
		    e.printStackTrace();
		}
		
		// handle response
		if (task.result != null && task.result.toString().length() != 0){
			String response = task.result.toString();
			Document xml = XMLParser.getDOM(response);
			if (xml != null){	
				// get entries
				NodeList entries = xml.getElementsByTagName(TAG_ENTRY);
				
				// filter by author & get rtsp clip
				for (int i = 0; i < entries.getLength() && rtspUrl.length() <= 0; i ++){
					Element entry = (Element) entries.item(i);
					String author = XMLParser.getValue(entry, TAG_AUTHOR);
					if (author.contentEquals(user)){						
						 NodeList mediaContent = entry.getElementsByTagName(TAG_MEDIA_CONTENT);					
						 for (int j = 0; j < mediaContent.getLength(); j++){
							 String currentUrl = ((Element) mediaContent.item(j)).getAttribute(TAG_ATTR_URL);
							 if (currentUrl.contains("rtsp")){
								 rtspUrl = currentUrl;
								 break;
							 }
						 }					
					}					
				}
			}
		}
			
		// Empty string rather than null when no entry matched, since rtspUrl is only ever replaced
		// by a getAttribute value.
		return rtspUrl;
	}
}
