/*
 * Row view for one broadcast listing: after inflation it finds its time and channel text views,
 * which callers fill in directly, and gives both the bundled slab font. In the layout editor's
 * preview the font stays null, so the default typeface is used.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cyvobex.android.phone.JOMApp.R;

public class BroadcastListingStub extends LinearLayout {
	TextView timeTxtView;
	TextView channelTxtView;

	public BroadcastListingStub(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		Typeface museoSlab500 = null;		
		if (!isInEditMode()){					
			museoSlab500 = Typeface.createFromAsset(getContext().getAssets(), "fonts/Museo_Slab_500.otf");
		}
		
		timeTxtView = (TextView) findViewById(R.id.broadcastStubTimeTxtView);
		channelTxtView = (TextView) findViewById(R.id.broadcastStubChannelTxtView);
		
		timeTxtView.setTypeface(museoSlab500);
		channelTxtView.setTypeface(museoSlab500);
	}	
}
