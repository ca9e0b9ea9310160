/*
 * One row of the devotions list. When inflated, it looks up the day, month, title and scripture
 * views and gives all four the same bold font; the text itself is bound from outside by the list
 * adapter using these view ids.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cyvobex.android.phone.JOMApp.R;

public class DevotionStub extends LinearLayout {
	
	TextView dayTxtView;
	TextView monthTxtView;
	TextView titleTxtView;
	TextView scriptureTxtView;

	public DevotionStub(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void onFinishInflate() {
		super.onFinishInflate();
		
		Typeface museoSans700 = null;
		
		// Outside edit mode the font is loaded from assets; in edit mode it stays null and each
		// setTypeface call receives null.
		if (!isInEditMode()) {
			museoSans700 = Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_700.otf");
		}
		
		dayTxtView = (TextView) findViewById(R.id.devotionDay);
		monthTxtView = (TextView) findViewById(R.id.devotionMonth);
		titleTxtView = (TextView) findViewById(R.id.devotionTitle);
		scriptureTxtView = (TextView) findViewById(R.id.devotionScripture);
		
		dayTxtView.setTypeface(museoSans700);
		monthTxtView.setTypeface(museoSans700);
		titleTxtView.setTypeface(museoSans700);
		scriptureTxtView.setTypeface(museoSans700);
	}
}
