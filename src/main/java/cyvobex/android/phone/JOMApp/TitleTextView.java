package cyvobex.android.phone.JOMApp;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The top bar's title, in the app's slab font.
 */
public class TitleTextView extends TextView {

	public TitleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Museo_Slab_700.otf"));
		}
	}
}
