/*
 * A rounded loading panel. The constructor paints its background from the android:background
 * attribute, and after inflation the message view gets an italic font so that setMessage can
 * change its text.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cyvobex.android.phone.JOMApp.R;

public class Loading extends RelativeLayout {
	
	public static final String DEFAULT_MESSAGE = "please wait";
	
	TextView loadingTxtView;
	
	public Loading(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Reads android:background as an int, falling back to white, and draws it with a corner
		// radius of 10 as the panel's background drawable.
		int backgroundColor = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "background", Color.WHITE);
		
		PaintDrawable d = new PaintDrawable();
		d.getPaint().setColor(backgroundColor);
		d.setCornerRadius( 10 );
		
		setBackgroundDrawable( d );
		
	}

	@Override
	protected void onFinishInflate() {

		super.onFinishInflate();
		
		Typeface typefaceSans500Italic = null;
		
		if (!this.isInEditMode()) {
			typefaceSans500Italic = Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_500_Italic.otf");
		}
		
		loadingTxtView = (TextView) findViewById(R.id.loadingTxtView);
		
		loadingTxtView.setTypeface(typefaceSans500Italic);
		
	}
	
	/**
	 * Only usable after onFinishInflate has looked up loadingTxtView.
	 */
	public void setMessage(String message) {
		loadingTxtView.setText(message);
	}
	
}
