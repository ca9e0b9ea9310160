/*
 * Shows one message in full: a numbered title, a reformatted date, the description in a scroll
 * view sized for the screen, and a button that plays the message's video. onFinishInflate runs
 * first. It binds the child views, applies the bundled fonts, records a screen view and wires the
 * button. populate is then called with a Message. It fills the text and stores the message that
 * the button reads, so it must come after inflation and before the button is pressed.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cyvobex.android.phone.JOMApp.JOMAppActivity;
import cyvobex.android.phone.JOMApp.JOMApplication;
import cyvobex.android.phone.JOMApp.MainActivity;
import cyvobex.android.phone.JOMApp.Message;
import cyvobex.android.phone.JOMApp.R;
import cyvobex.android.phone.JOMApp.ResponsiveButton;

public class MessageDetail extends LinearLayout{
    /**
     * Design height passed to JOMAppActivity.calculateScrollViewVisibleSize, which returns the
     * pixel height given to the scroll view in onFinishInflate.
     */
    static final float SCROLLVIEW_VISIBLE_HEIGHT = 180.8f;
    
    static final String NUMBER_PREFIX = "#";
    static final String DIVIDER = " - ";
    
    TextView titleTxtView;
    TextView dateTxtView;
    TextView descTxtView;
    ResponsiveButton watchBtn;
    ScrollView scrollView;

    /**
     * Set by populate. The watch button's listener reads its URL at click time.
     */
    Message message;
    
    String className = this.getClass().getSimpleName();
    
    public MessageDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void populate(Message message){
        this.message = message;
        // For example, number 12 and title "Hope" become "#12 - Hope".
        titleTxtView.setText(NUMBER_PREFIX + message.getNumber() + DIVIDER + message.getTitle());
        
        descTxtView.setText(message.getDescription());

        try{
            // The feed gives dates as month/day/year, so month 03 and day 05 is shown as "March
            // 05," followed by the four-digit year. Locale.ENGLISH keeps month names in English
            // whatever the device language.
            DateFormat dfInput = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
            DateFormat dfOutput = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH);

            Date date = dfInput.parse(message.getDate());
            dateTxtView.setText(dfOutput.format(date));
        }catch(ParseException e){
        	// If the date does not match the input pattern, the date view keeps whatever text it
        	// already had, and the error is only reported and printed.
        	Crashlytics.logException(e);
            e.printStackTrace();
        }
        
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    	JOMApplication.instance.mTracker.setScreenName(className);
    	JOMApplication.instance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        
    	// Fonts stay null in the layout editor, where assets are not loaded, so setTypeface(null)
    	// leaves the default typeface in the preview.
    	Typeface museoSans700 = null;
    	Typeface museoSlab500 = null;
    	
		if(!this.isInEditMode()){
			museoSans700 = Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_700.otf");
			museoSlab500 = Typeface.createFromAsset(getContext().getAssets(), "fonts/Museo_Slab_500.otf");
		}
        
        titleTxtView = (TextView)findViewById(R.id.messageDetailTitleTxtView);
        dateTxtView = (TextView)findViewById(R.id.messageDetailDateTxtView);
        descTxtView = (TextView)findViewById(R.id.messageDetailDescTxtView);
        watchBtn = (ResponsiveButton)findViewById(R.id.messageDetailWatchNowBtn);
        scrollView = (ScrollView)findViewById(R.id.messageDetailScrollView);
        
        titleTxtView.setTypeface(museoSans700);
        dateTxtView.setTypeface(museoSans700);
        descTxtView.setTypeface(museoSlab500);

        if(!this.isInEditMode()){
        	// Skipped in edit mode so the preview keeps its declared height. Otherwise new
        	// FrameLayout params replace the old ones, with full width and the computed height.
        	int visibleHeight = JOMAppActivity.calculateScrollViewVisibleSize(SCROLLVIEW_VISIBLE_HEIGHT);
        	scrollView.setLayoutParams(
        			new FrameLayout.LayoutParams(MarginLayoutParams.MATCH_PARENT, visibleHeight));
        }

        watchBtn.setOnClickListener(new OnClickListener(){

            @Override
            public void onClick(View v) {

            	JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action")
            			.setAction("button_press").setLabel(className + ":watch_button").build());
            	
            	// Reads the message stored by populate when the click happens, so a later populate
            	// changes which video plays.
            	MainActivity.instance.playVideo(getContext(), message.getUrl());
            }
        
        });
    }
}
