/*
 * One row of the service list in FindChurchDetail. After inflation it finds its two text views and
 * gives both the MuseoSans 500 font, and its package-private fields let FindChurchDetail write the
 * address and description directly.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cyvobex.android.phone.JOMApp.R;

public class FindChurchServiceStub extends LinearLayout {
	
	/**
	 * Receives the service description from FindChurchDetail and is null until onFinishInflate.
	 */
	TextView timeTxtView;
	TextView addressTxtView;
	
	public FindChurchServiceStub(Context context, AttributeSet attrs) {

		super(context, attrs);
		
	}
	
	@Override
	protected void onFinishInflate() {

		super.onFinishInflate();
		
		Typeface typefaceSans500 = null;
		
		if (!this.isInEditMode()) {
	    	typefaceSans500 = Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_500.otf");
		}
		
		timeTxtView = (TextView) findViewById(R.id.findChurchServiceDayTxt);
		addressTxtView = (TextView) findViewById(R.id.findChurchServiceAddressTxt);
		
		timeTxtView.setTypeface(typefaceSans500);
		addressTxtView.setTypeface(typefaceSans500);
		
	}
	
}
