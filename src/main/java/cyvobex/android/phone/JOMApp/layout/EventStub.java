/*
 * One row of the events list. When inflated, it looks up the day, month, city/state and venue
 * views, sets the venue text to a fixed placeholder and gives all four views the same bold font,
 * loaded only outside edit mode.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cyvobex.android.phone.JOMApp.R;

public class EventStub extends LinearLayout {

	TextView dayTxtView;
	TextView monthTxtView;
	TextView cityStateTxtView;
	TextView venueTxtView;
	

	public EventStub(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		Typeface museoSans700 = null;
		
		if (!isInEditMode()) {
			museoSans700 = Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_700.otf");
		}
		
		dayTxtView = (TextView) findViewById(R.id.eventStubDay);
		monthTxtView = (TextView) findViewById(R.id.eventStubMonth);
		cityStateTxtView = (TextView) findViewById(R.id.eventStubCityState);
		venueTxtView = (TextView) findViewById(R.id.eventStubVenue);
		
		// Every row starts with this venue text; any real venue has to be written over it later.
		venueTxtView.setText("Coming Soon");
		
		// In edit mode museoSans700 is still null, so each of these calls receives null.
		dayTxtView.setTypeface(museoSans700);
		monthTxtView.setTypeface(museoSans700);
		cityStateTxtView.setTypeface(museoSans700);
		venueTxtView.setTypeface(museoSans700);
	}
}
