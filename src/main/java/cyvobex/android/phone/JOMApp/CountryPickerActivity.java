/*
 * Shows a list of country names taken from the application's countryAdapterList and records the
 * tapped row's index in JOMApplication.instance.countrySelectedPosition. JOMAppActivity reads that
 * index in onActivityResult for request code 1, so the index must stay aligned with the list
 * order. After a tap the row is checked, and the activity finishes a short delay later.
 */
package cyvobex.android.phone.JOMApp;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

public class CountryPickerActivity extends Activity {
	public static final int FINISH_DELAY = 300;
	private TextView mTitleTextView;
	private ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.country_picker);
        
    	Typeface museoSlab_700 = Typeface.createFromAsset(getBaseContext().getAssets(), "fonts/Museo_Slab_700.otf");

        mTitleTextView = (TextView) findViewById(R.id.countryPickerTitle);
        mTitleTextView.setTypeface(museoSlab_700);
        
        mListView = (ListView) findViewById(R.id.countryPickerListview);
		mListView.setDivider(null);
		mListView.setDividerHeight(0);
		
		// Each list entry is a map whose "Name" value fills the row's text view.
		SimpleAdapter adapter = new SimpleAdapter(this, JOMApplication.instance.countryAdapterList, R.layout.picker_item,  
                new String[] { "Name" },    
                new int[] { R.id.pickerItemText });
		
        mListView.setAdapter(adapter);
        
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, final View view, int pos, long id) {
		        // Clearing the listener first makes later taps do nothing, so a second tap during
		        // the delay cannot overwrite the chosen position.
		        mListView.setOnItemClickListener(null);
		        
		        CheckedTextView checkedTextView = (CheckedTextView) view.findViewById(R.id.pickerItemText);
		        checkedTextView.setChecked(true);
		        
		        JOMApplication.instance.countrySelectedPosition = pos;
		        
				// The sleep runs off the UI thread, leaving FINISH_DELAY milliseconds (300) for
				// the checked mark to show before the activity closes.
				Thread t = new Thread() {

				    public void run() {
				      try {
				    	  sleep(FINISH_DELAY);
				    	  CountryPickerActivity.this.finish();
				      } catch (Exception e) {
				    	  Crashlytics.logException(e);
				    	  e.printStackTrace();
				      }
				    }
				  };

				   t.start();
		    }
		});
    }
}
