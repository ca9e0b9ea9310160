/*
 * Login screen activity that also holds static helpers used elsewhere: email validation, a server
 * error dialog, visible scroll height and word capitalizing. On create it publishes itself as
 * instance, hides the title bar and keyboard, and runs the application's version check unless the
 * launching intent sets ShouldPromptCheck to false. Back and Home key presses finish it. A result
 * for request code 1 passes the country picked in CountryPickerActivity to the account form
 * spinner.
 */
package cyvobex.android.phone.JOMApp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;

import cyvobex.android.phone.JOMApp.layout.ContentContainer;
import cyvobex.android.phone.JOMApp.layout.CreateAccountMiddle;

public class JOMAppActivity extends Activity {
	public static JOMAppActivity instance;
	String className;
	
	public final static boolean isValidEmail(CharSequence target) {
	    return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        className = getClass().getSimpleName();
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        try 
        { 
            // Loads AsyncTask's class here on the UI thread, so its static initialization has
            // already run on this thread before any later code uses it.
            Class.forName("android.os.AsyncTask"); 
        } 
        catch(ClassNotFoundException e) 
        { 
            e.printStackTrace(); 
        }
        
        setContentView(R.layout.login_container);
        
        // Find check version value
        boolean shouldPromptCheck = true;
		Bundle extras = getIntent().getExtras(); 
		
		if (extras != null) {
			shouldPromptCheck = extras.getBoolean("ShouldPromptCheck", true);
		}

		if (shouldPromptCheck) {
	        JOMApplication.instance.performVersionCheck(this);
		}
    }
    
    public static void serverResponseErrorDialog(Context context) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder.setMessage("There was a problem accessing the server. Please try again later.")
				   .setTitle("Error")
			       .setPositiveButton("Close", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   try {
							dialog.dismiss();
							// Closing the dialog also ends the content loader; failures here, such
							// as having no ContentContainer instance, are logged instead of
							// thrown.
							ContentContainer.instance.loaderFinish();
			        	   } catch (Exception e) {
			        		   Crashlytics.log(e.toString());
			        	   }
			           }
			       });
			               
			AlertDialog dialog = builder.create();
			dialog.show();
		} catch (Exception e) {
			Crashlytics.logException(e);
		}
    }
    
    /**
     * Height in pixels of the default display minus the scroll view's top offset after
     * JOMApplication.px2dp converts it; it relies on MainActivity.instance being set.
     */
    public static int calculateScrollViewVisibleSize(float scrollViewYpos) {
		int height = MainActivity.instance.getWindowManager().getDefaultDisplay().getHeight();
		return height - JOMApplication.px2dp(scrollViewYpos);
    }
    
    public static String capitalize(String s) {
        // Upper-cases the first letter and lower-cases the rest, so "hELLO" becomes "Hello"; an
        // empty string comes back unchanged, and null throws.
        return (s.length() == 0) ? s : s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }
    
    public static String toCamelCase(String s) {
    	String str = s;
    	if (s.length() != 0) {
	        // Splits on single whitespace characters, so "new  york" yields an empty middle word
	        // and becomes "New  York" with both spaces kept; trailing whitespace is dropped
	        // because split discards trailing empty parts.
	        String[] words = s.split("\\s");
	        str = capitalize(words[0]);
	        
	        for (int ii = 1; ii < words.length; ii++) {
	            str += ' ' + capitalize(words[ii]);
	        }
    	}
        return str;
    }
    
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
       if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_HOME) {
			return super.onKeyLongPress(keyCode, event);
		}
		
		this.finish();
		return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_HOME) {
			return super.onKeyDown(keyCode, event);
		}
		
		this.finish();
		return true;
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
        	case 1:
        		// Any result code is handled the same way; the spinner takes the position last
        		// stored by the picker.
        		CreateAccountMiddle.instance.setSpinnerPosition(JOMApplication.instance.countrySelectedPosition);
        		break;
        }
    }
}
