/*
 * Holds one message's seven string fields, set once by the constructor and read back by getters;
 * nothing is parsed, checked or changed, so nulls pass through as given.
 */
package cyvobex.android.phone.JOMApp;

public class Message {
	
	private String _number;
	private String _title;
	private String _day;
	private String _month;
	private String _date;
	private String _url;
	private String _description;
	
    /**
     * Arguments are stored in order, with desc becoming the description.
     */
    public Message(String number, String title, String day, String month, String date, String url, String desc){
    	_number = number;
    	_title = title;
    	_day = day;
    	_month = month;
    	_date = date;
    	_url = url;
    	_description = desc;
    }	
    
    public String getNumber(){
    	return _number;
    }
    
    public String getTitle(){
    	return _title;
    }
    
    public String getDay(){
    	return _day;
    }
    
    public String getMonth(){
    	return _month;
    }
    
    public String getDate(){
    	return _date;
    }
    
    public String getUrl(){
    	return _url;
    }
    
    public String getDescription(){
    	return _description;
    }
}
