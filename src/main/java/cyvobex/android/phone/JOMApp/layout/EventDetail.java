/*
 * Shows one event. On inflation it records a screen view, sets the title, looks up its child
 * views, applies fonts and scales the header image up to the screen width less side padding;
 * populate then fills location, date, venue, description and the ticket action from an Event and
 * relies on those views already being assigned. An empty ticket URL hides the button and shows a
 * tickets-soon message. Otherwise a click checks connectivity and opens the URL in
 * WebViewActivity.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cyvobex.android.phone.JOMApp.Event;
import cyvobex.android.phone.JOMApp.JOMApplication;
import cyvobex.android.phone.JOMApp.R;
import cyvobex.android.phone.JOMApp.ResponsiveButton;
import cyvobex.android.phone.JOMApp.WebViewActivity;

public class EventDetail extends RelativeLayout {
	
	Event event;
	
	TextView locationTxtView;
	TextView dateTimeTxtView;
	TextView venueTxtView;
	TextView bodyTxtView;
	TextView ticketsSoonTxtView;
	ResponsiveButton getTicketsBtn;
	
	ImageView imageHeader;
	
	/**
	 * Target header width in pixels: screen width minus 28dp of padding on each side, set in
	 * onFinishInflate.
	 */
	int desiredHeaderWidth = 0;

	String className = getClass().getSimpleName();
	

	public EventDetail(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void populate(Event e) {
		event = e;

		// Shown as city, a comma and a space, then state.
		locationTxtView.setText(event.getCity() + ", " + event.getState());
		try {
			DateFormat dfInput = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
			DateFormat dfOutput = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH);
			Date date = dfInput.parse(event.getDate());
			// The date is reformatted with the month spelled out, and the raw time string is
			// appended after " at "; on a parse failure the view keeps whatever text it had.
			dateTimeTxtView.setText(dfOutput.format(date) + " at " + event.getTime());
		} catch (ParseException err) {
			Crashlytics.logException(err);
			err.printStackTrace();
		}
		
		// An empty venue hides its view entirely; getVenue is dereferenced, so it must not be
		// null.
		if (event.getVenue().length() == 0) {
			venueTxtView.setVisibility(GONE);
		} else {
			venueTxtView.setText(event.getVenue());
		}
		bodyTxtView.setText(e.getDesc());
		// With an empty URL no click listener is attached, and the tickets-soon text replaces the
		// button.
		if (event.getUrl().length() == 0) {
			getTicketsBtn.setVisibility(GONE); 
			ticketsSoonTxtView.setVisibility(VISIBLE);
		} else {
			getTicketsBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
							.setCategory("ui_action")
							.setAction("button_press")
							.setLabel(className + ":" + "get_tickets_button")
							.build());		

					// Connectivity is checked at click time, not when the screen is filled.
					if (!JOMApplication.isConnected(getContext())) {
						JOMApplication.instance.dialogNoInternet(getContext());
					} else {
						Intent intent = new Intent(getContext(), WebViewActivity.class);
						Bundle bundle = new Bundle();
						
						// WebViewActivity receives the URL under its KEY_URL extra.
						bundle.putString(WebViewActivity.KEY_URL, event.getUrl());
						intent.putExtras(bundle);
						getContext().startActivity(intent);
					}
				}
				
			});
		}
	}
	
	protected void onFinishInflate() {
		super.onFinishInflate();

		JOMApplication.instance.mTracker.setScreenName(className);
		JOMApplication.instance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		if (!isInEditMode()) {
			MainContainer.instance.setTitle(R.string.title_events);
		}
		
		// 28dp for each side, so 56dp converted to pixels.
		int paddingWidthPixels = JOMApplication.dp2px(28*2);
		desiredHeaderWidth = JOMApplication.instance.width - paddingWidthPixels;
		
		Typeface museoSlab500 = null;
		Typeface museoSans700 = null;
		
		if (!isInEditMode()) {
			museoSlab500 = Typeface.createFromAsset(getContext().getAssets(), "fonts/Museo_Slab_500.otf");
			museoSans700 = Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_700.otf");
		}		
		
		locationTxtView = (TextView) findViewById(R.id.eventDetailLocationTxt);
		dateTimeTxtView = (TextView) findViewById(R.id.eventDetailTimeTxt);	
		venueTxtView = (TextView) findViewById(R.id.eventDetailVenueTxt);
		bodyTxtView = (TextView) findViewById(R.id.eventDetailBodyTxt);
		ticketsSoonTxtView = (TextView) findViewById(R.id.eventDetailTicketsSoonTxt);
		imageHeader = (ImageView) findViewById(R.id.eventDetailImg);
		getTicketsBtn = (ResponsiveButton) findViewById(R.id.eventDetailGetTicketsBtn);
		
		locationTxtView.setTypeface(museoSans700);
		dateTimeTxtView.setTypeface(museoSans700);
		venueTxtView.setTypeface(museoSans700);
		bodyTxtView.setTypeface(museoSlab500);
		ticketsSoonTxtView.setTypeface(museoSans700);
		
		
		// Scaling keeps the aspect ratio: with a target width of 1024 and a 512 by 200 bitmap, the
		// ratio is 2.0 and the result is 1024 by 400.
		Bitmap image = BitmapFactory.decodeResource(getResources(),
				R.drawable.events_night_hope);
		int width = image.getWidth();
		int height = image.getHeight();
		// When the bitmap is already at least as wide as the target, this code does not change
		// imageHeader.
		if (desiredHeaderWidth > width) {
			float ratio = (float) desiredHeaderWidth / width;
			int heightWanted = (int) (height * ratio);
			image = Bitmap.createScaledBitmap(image, desiredHeaderWidth, heightWanted, false);
			imageHeader.setImageBitmap(image);
		}
	}
}
