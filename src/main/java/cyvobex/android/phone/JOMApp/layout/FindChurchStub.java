/*
 * A list row holding a distance number, a distance label, the church name and the pastor. Each
 * view is looked up after inflation and given the MuseoSans 700 font.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cyvobex.android.phone.JOMApp.R;

public class FindChurchStub extends LinearLayout {

	/**
	 * Package-private so that other classes in this package can set the row text. These fields
	 * stay null until onFinishInflate has run.
	 */
	TextView milesNumberTxtView;
	TextView milesTxtView;
	TextView nameTxtView;
	TextView pastorTxtView;
	
	public FindChurchStub(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {

		super.onFinishInflate();
		
		Typeface typefaceSans700 = null;
		
		// Loaded only outside the layout editor; in the editor the typeface stays null and is
		// passed on as is.
		if (!this.isInEditMode()) {
			typefaceSans700 = Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_700.otf");
		}
		
		milesNumberTxtView = (TextView) findViewById(R.id.findChurchStubMilesNumberTxt);
		milesTxtView = (TextView) findViewById(R.id.findChurchStubMilesTxt);
		nameTxtView = (TextView) findViewById(R.id.findChurchStubNameTxt);
		pastorTxtView = (TextView) findViewById(R.id.findChurchStubPastorTxt);
		
		milesNumberTxtView.setTypeface(typefaceSans700);
		milesTxtView.setTypeface(typefaceSans700);
		nameTxtView.setTypeface(typefaceSans700);
		pastorTxtView.setTypeface(typefaceSans700);
		
	}
	
}
