/*
 * Shows one devotional in full. Once inflated, it looks up its child views, applies bundled fonts,
 * sizes the scroll area and sets up the blessing video; populate then fills the text from a
 * Devotional. onFinishInflate must run before populate, because populate writes to view fields
 * that are only assigned there. The video is embedded through MainActivity when canEmbedYoutube is
 * set; otherwise the player is hidden and a watch button opens the video URL with an ACTION_VIEW
 * intent.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.youtube.player.YouTubePlayerView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cyvobex.android.phone.JOMApp.Devotional;
import cyvobex.android.phone.JOMApp.JOMAppActivity;
import cyvobex.android.phone.JOMApp.JOMApplication;
import cyvobex.android.phone.JOMApp.MainActivity;
import cyvobex.android.phone.JOMApp.R;
import cyvobex.android.phone.JOMApp.ResponsiveButton;

public class DevotionDetail extends RelativeLayout {
	
	TextView titleTxtView;
	TextView dateTxtView;
	TextView scriptureTxtView;
	TextView scriptureRefTxtView;
	TextView bodyTxtView;
	TextView prayerBodyTxtView;
	
	/**
	 * The URL and the bare ID name the same video: the URL feeds the external intent and the ID
	 * feeds the embedded player, so changing one means changing the other.
	 */
	static final String BLESSING_URL = "http://www.youtube.com/watch?v=tVUi4Gb5cck";
	static final String BLESSING_YOUTUBE_ID = "tVUi4Gb5cck";
	ResponsiveButton watchBtn;
	YouTubePlayerView youTubePlayer;
	
	/**
	 * Used as the analytics screen name and as the prefix of the watch button's event label.
	 */
	String className = getClass().getSimpleName();
	
	TextView prayerTitleTxtView;
	TextView sigTxtView;
	
	Devotional devotional;
	
	ScrollView detailScrlView;
	/**
	 * Passed to JOMAppActivity.calculateScrollViewVisibleSize, whose result becomes the scroll
	 * view's height.
	 */
	static final float SCROLLVIEW_VISIBLE_HEIGHT = 141.8f;
	
	LinearLayout aboveView;

	public DevotionDetail(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Keeps the devotional and copies its fields into the views; each setText dereferences a field
	 * set in onFinishInflate, so calling this earlier fails.
	 */
	public void populate(Devotional d) {
		devotional = d;

		titleTxtView.setText(devotional.getTitle());
		try {
			// Dates arrive as two-digit month, day and four-digit year and are shown with the
			// month spelled out, for example a month of 03 becomes March while the day keeps its
			// leading zero; the English locale keeps month names independent of the device
			// language.
			DateFormat dfInput = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
			DateFormat dfOutput = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH);
			Date date = dfInput.parse(devotional.getDate());
			dateTxtView.setText(dfOutput.format(date));
		} catch (ParseException e) {
			Crashlytics.logException(e);
			e.printStackTrace();
		}
		
		scriptureTxtView.setText(d.getScripture());
		scriptureRefTxtView.setText(d.getScriptureRef());
		bodyTxtView.setText(d.getBody());
		prayerBodyTxtView.setText(d.getPrayer());
	}
	
	protected void onFinishInflate() {
		super.onFinishInflate();

		// A screen view is sent each time this layout is inflated.
		JOMApplication.instance.mTracker.setScreenName(className);
		JOMApplication.instance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		Typeface museoSlab500 = null;
		Typeface museoSlab700 = null;
		Typeface museoSlab500Italic = null;
		Typeface museoSans700 = null;
		
		// In edit mode no assets are loaded, so every typeface stays null and each setTypeface
		// call below receives null.
		if (!isInEditMode()) {
			museoSlab500 = Typeface.createFromAsset(getContext().getAssets(), "fonts/Museo_Slab_500.otf");
			museoSlab700 = Typeface.createFromAsset(getContext().getAssets(), "fonts/Museo_Slab_700.otf");
			museoSlab500Italic = Typeface.createFromAsset(getContext().getAssets(), "fonts/Museo_Slab_500italic.otf");
			museoSans700 = Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_700.otf");
		}		
		
		titleTxtView = (TextView) findViewById(R.id.devotionEndTitleTxtView);
		dateTxtView = (TextView) findViewById(R.id.devotionEndDateTxtView);
		scriptureTxtView = (TextView) findViewById(R.id.devotionEndScriptureTxtView);
		scriptureRefTxtView = (TextView) findViewById(R.id.devotionEndScriptureRefTxtView);
		bodyTxtView = (TextView) findViewById(R.id.devotionEndBodyTxtView);
		prayerTitleTxtView = (TextView) findViewById(R.id.devotionEndPrayerHeaderTxtView);
		prayerBodyTxtView = (TextView) findViewById(R.id.devotionEndPrayerTxtView);
		sigTxtView = (TextView) findViewById(R.id.devotionEndSigTxtView);	
		watchBtn = (ResponsiveButton) findViewById(R.id.devotionEndWatchBtn);
		detailScrlView = (ScrollView) findViewById(R.id.devotionEndContentScrollView);
		aboveView = (LinearLayout) findViewById(R.id.devAboveLinLay);
		
		youTubePlayer = (YouTubePlayerView) findViewById(R.id.devotionEndYoutubePlayer);
		
		titleTxtView.setTypeface(museoSans700);
		dateTxtView.setTypeface(museoSans700);
		scriptureTxtView.setTypeface(museoSlab500Italic);
		scriptureRefTxtView.setTypeface(museoSlab700);
		bodyTxtView.setTypeface(museoSlab500);
		prayerTitleTxtView.setTypeface(museoSlab700);
		prayerBodyTxtView.setTypeface(museoSlab500Italic);
		sigTxtView.setTypeface(museoSlab700);
		
		// In edit mode the scroll view keeps the size given in the layout file.
		if (!isInEditMode()) {
			int visibleHeight = JOMAppActivity.calculateScrollViewVisibleSize(SCROLLVIEW_VISIBLE_HEIGHT);
			
			// The width fills the parent; only the height is computed.
			detailScrlView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, visibleHeight));	
		}
		
		watchBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any exception from the tracker or from starting the activity, such as no app
				// being able to handle the URL, is logged and swallowed so the click does not
				// crash the screen.
				try {
					JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
							.setCategory("ui_action")
							.setAction("button_press")
							.setLabel(className + ":" + "watch_button")
							.build());		
					
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(BLESSING_URL));
					getContext().startActivity(i);
				} catch (Exception e) {
					e.printStackTrace();
					Crashlytics.logException(e);
				}
			}

		});
		
		// The embedded player and the watch button are alternatives: embedding leaves the button
		// as the layout defines it, while the fallback hides the player, shows the button and asks
		// MainActivity to prompt for a player upgrade.
		if (MainActivity.instance.canEmbedYoutube) {
			MainActivity.instance.initYouTubePlayer(youTubePlayer, BLESSING_YOUTUBE_ID);
		} else {
			youTubePlayer.setVisibility(GONE);
			watchBtn.setVisibility(VISIBLE);
			MainActivity.instance.showYoutubeUpgradePrompt();
		}
	}
}
