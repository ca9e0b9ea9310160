/*
 * Applies one bold custom font to the title and category text views of a clip row once the row is
 * inflated.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cyvobex.android.phone.JOMApp.R;

public class YoutubeClipStub extends LinearLayout {

    TextView titleTxtView;
    TextView categoryTxtView;

    public YoutubeClipStub(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Init custom font
        Typeface museoSans700 = null;
        // In the layout editor preview the font stays null, so both text views keep their default
        // face.
        if (!this.isInEditMode())
            museoSans700 = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/MuseoSans_700.otf");

        // Get resources
        titleTxtView = (TextView) this.findViewById(R.id.youtubeStubTitleTxtView);
        categoryTxtView = (TextView) this.findViewById(R.id.youtubeStubCategoryTxtView);

        // Set custom fonts
        titleTxtView.setTypeface(museoSans700);
        categoryTxtView.setTypeface(museoSans700);
    }
}
