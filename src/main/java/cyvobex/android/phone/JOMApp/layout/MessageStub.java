/*
 * Row view for one entry of the message list. Once inflated, it binds its day, month, title and
 * number text views and gives all four the same bold bundled font. It sets no text itself. These
 * are the same view ids that the SimpleAdapter in Messages fills from each parsed message.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import cyvobex.android.phone.JOMApp.R;

public class MessageStub extends LinearLayout{

    TextView dayTxtView;
    TextView monthTxtView;
    TextView titleTxtView;
    TextView numberTxtView;

    
    public MessageStub(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        // Left null in the layout editor, where asset fonts are not loaded, so the preview uses
        // the default typeface.
        Typeface museoSans700 = null;
        
		if(!this.isInEditMode()){
			museoSans700 = Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_700.otf");
		}
        
        dayTxtView = (TextView)findViewById(R.id.messageDayMSG);
        monthTxtView = (TextView)findViewById(R.id.messageMonthMSG);
        titleTxtView = (TextView)findViewById(R.id.messageTitleMSG);
        numberTxtView = (TextView)findViewById(R.id.messageNumMSG);
        
        dayTxtView.setTypeface(museoSans700);
        monthTxtView.setTypeface(museoSans700);
        titleTxtView.setTypeface(museoSans700);
        numberTxtView.setTypeface(museoSans700);
    }
}
