/*
 * Frames the main screen as a lockable scroll view. It holds the logo or title, a back button and
 * a menu button in the same spot, a featured-content area and a YouTube player. Other layouts
 * reach it through the static instance to switch the top button, set the title and show or clear
 * featured content. topActive records which top button is visible, so the wider hit box can
 * forward taps to it. In DEV builds, a dialog lets the user change the host, clear the cache or
 * log out back to JOMAppActivity.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.youtube.player.YouTubePlayerView;

import cyvobex.android.phone.JOMApp.GenericAsyncTask;
import cyvobex.android.phone.JOMApp.JOMAppActivity;
import cyvobex.android.phone.JOMApp.JOMApplication;
import cyvobex.android.phone.JOMApp.LockableScrollView;
import cyvobex.android.phone.JOMApp.MainActivity;
import cyvobex.android.phone.JOMApp.R;
import cyvobex.android.phone.JOMApp.TitleTextView;
import cyvobex.android.phone.JOMApp.XMLParser;

public class MainContainer extends LockableScrollView {

	/**
	 * Set to the most recently constructed container.
	 */
	public static MainContainer instance;
	
	public static float CLIPPING_BACK_BTN = -55.0f;
	public static float CLIPPING_BROADCAST_BACK_BTN = -65.0f;
	public static int CLIPPING_BROADCAST_MIN_WIDTH = 500;

	public ImageView logoImage;

	public Button backBtn;
	public Button navBtn;

	public LinearLayout topBtnHitBox;
	public RelativeLayout featuredContainer;

	public TitleTextView titleText;

	/**
	 * Set only by showNavButton and showBackButton; hideNavButton alone leaves it pointing at the
	 * now-hidden nav button.
	 */
	Button topActive;

	public boolean firstLayout = true;
	
	public Button devBtn;
	EditText devServerInput;
	TextView devServerText;
	Button devClearCacheBtn;
	Button devLogoutBtn;
	Button devCloseBtn;
	LinearLayout devMenu;
	AlertDialog devDialog;  
	
	// YOUTUBE PLAYER
	YouTubePlayerView youtubePlayer;
	
	// Analytics
	String className = this.getClass().getSimpleName();

	public MainContainer(Context context, AttributeSet attrs) {
		super(context, attrs);	
		instance = this;

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		titleText = (TitleTextView) this.findViewById(R.id.mainTitle);
		logoImage = (ImageView) this.findViewById(R.id.mainLogo);
		backBtn = (Button) this.findViewById(R.id.mainBackBtn);
		navBtn = (Button) this.findViewById(R.id.mainNavBtn);
		devBtn = (Button) this.findViewById(R.id.mainDevButton);

		featuredContainer = (RelativeLayout) this.findViewById(R.id.featuredContent);
		topBtnHitBox = (LinearLayout) this.findViewById(R.id.mainTopBtnHitBox);
		youtubePlayer = (YouTubePlayerView)this.findViewById(R.id.mainContainerYouTubePlayerView);
		
		// Hands the player view to MainActivity.instance with a fixed video id on every inflation,
		// outside the firstLayout check below.
		MainActivity.instance.initYouTubePlayer(youtubePlayer, "tVUi4Gb5cck", true);
		
		// initial setup
		if(MainActivity.instance != null && firstLayout) {
			firstLayout = false;
			
			// set topbutton to navbutton
			showNavButton();
			topActive = navBtn;

		}

		backBtn.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				
				// ---------------------------------------------------------
				// ANALYTICS EVENT TRACKING
				// ---------------------------------------------------------
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
			    .setCategory("ui_action")
			    .setAction("button_press")
			    .setLabel(className+":back_button")
			    .build());
				// ---------------------------------------------------------
				
				ContentContainer.instance.loaderFinish();
				ContentContainer.instance.goBack();
			}
		});

		navBtn.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				
				// ---------------------------------------------------------
				// ANALYTICS EVENT TRACKING
				// ---------------------------------------------------------
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
			    .setCategory("ui_action")
			    .setAction("button_press")
			    .setLabel(className+":menu_button")
			    .build());
				// ---------------------------------------------------------

				try {
					JOMApplication.hideSoftInput(getWindowToken());
				} catch(Exception e) {
					Crashlytics.logException(e);
				}

				try {
					MainActivity.instance.navSlider.toggleActions();
				} catch(Exception e) {
					Crashlytics.logException(e);
				}

			}
		});
		
		topBtnHitBox.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Relies on topActive having been set by showNavButton or showBackButton before
				// the first tap.
				topActive.performClick();
			}
		});
		
		if(JOMApplication.DEV) {
			devBtn.setVisibility(VISIBLE);
			
			devMenu = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.dev_menu_main, null);
			devServerText = (TextView)devMenu.findViewById(R.id.devMainServerText);
			devServerText.setText(JOMApplication.HOST);
			devServerInput = (EditText)devMenu.findViewById(R.id.devMainServerInput);
			devClearCacheBtn = (Button)devMenu.findViewById(R.id.devMainClearCacheButton);
			devLogoutBtn = (Button)devMenu.findViewById(R.id.devMainLogoutButton);
			devCloseBtn = (Button)devMenu.findViewById(R.id.devMainCloseButton);

			devClearCacheBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Takes the monthly offer view out of its parent and clears its static
					// reference before the cache is cleared.
					if(MonthlyOffer.instance != null) {
						MonthlyOffer.instance.removeFromParent();
						MonthlyOffer.instance = null;
					}
					
					GenericAsyncTask task = new GenericAsyncTask();
					
					// The cache is cleared in the task's background runnable; the callback has
					// nothing to do.
					task.background = new Runnable() {					
						@Override
						public void run() {
							if(MainActivity.instance != null)
								MainActivity.instance.clearCache();
						}
					};
					
					task.callback = new Runnable() {
						@Override
						public void run() {
							
						}
					};
					
					task.execute();
			
				}
			});
			
			devLogoutBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The dialog is dismissed first. The callback below restarts JOMAppActivity
					// whatever the logout request returned, since the result is never read.
					devDialog.dismiss();
					
					GenericAsyncTask task = new GenericAsyncTask();
					
					task.background = new Runnable() {					
						@Override
						public void run() {
							// Uses the one-argument prependHost, unlike Login, which passes the
							// DEV-based flag.
							XMLParser.getXMLFromURLPost(
								XMLParser.prependHost(Settings.URI_LOGOUT)
							);		
						}
					};
					
					task.callback = new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(getContext(), JOMAppActivity.class);
							
							Bundle dataBundle = new Bundle();
							dataBundle.putBoolean("ShouldPromptCheck", false);	
							intent.putExtras(dataBundle);
					
							getContext().startActivity(intent);
							MainActivity.instance.finish();
						}
					};
					
					task.execute();
					
				}
			});

			devCloseBtn.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					String newServer = devServerInput.getText().toString();
					// Empty input keeps the current host; otherwise the static HOST changes for
					// all later requests and the label shows the new value.
					if(newServer.length() > 0) {
						JOMApplication.HOST = newServer;
						devServerText.setText(JOMApplication.HOST);
					}

					devDialog.dismiss();
				}
			});	
			
			devBtn.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					// The dialog is created on the first tap and reused afterwards.
					if(devDialog == null) {
			            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			            builder.setView(devMenu);
			            devDialog = builder.create();           
					}		
					devDialog.show();
				}
			});

		}

	}

	/**
	 * Replaces the title with the logo and adds a featured layout; each call adds another child,
	 * so callers rely on clearFeatured to remove earlier ones.
	 */
	public void loadFeatured() {

		titleText.setVisibility(GONE);
		titleText.setText("");

		logoImage.setVisibility(VISIBLE);
		featuredContainer.setVisibility(VISIBLE);
		RelativeLayout featuredNib = (RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.featured, this, false);

		featuredContainer.addView(featuredNib);

	}

	public void clearFeatured() {

		featuredContainer.removeAllViews();
		featuredContainer.setVisibility(GONE);

	}

	/**
	 * Only one top button is visible at a time; topActive follows the visible one so hit-box taps
	 * go to Back.
	 */
	public void showBackButton() {
		hideNavButton();
		backBtn.setVisibility(VISIBLE);

		topActive = backBtn;
	}

	/**
	 * Restores the menu button through showNavButton, which also points topActive back at it.
	 */
	public void hideBackButton() {
		backBtn.setVisibility(GONE);
		showNavButton();
	}

	public void showNavButton() {
		navBtn.setVisibility(VISIBLE);

		topActive = navBtn;
	}

	public void hideNavButton() {
		navBtn.setVisibility(GONE);
	}
	
	/**
	 * Takes a string resource id. The logo stays hidden until loadFeatured shows it again.
	 */
	public void setTitle(int string) {
		logoImage.setVisibility(GONE);
		titleText.setText(string);
		titleText.setVisibility(VISIBLE);
	}

	/**
	 * Wrapped so that a missing activity or slider is logged rather than thrown; openNav below has
	 * no such guard.
	 */
	public void closeNav() {
		try {
			MainActivity.instance.navSlider.showContent();
		} catch(Exception e) {
			Crashlytics.logException(e);
		}
	}

	public void openNav() {
		MainActivity.instance.navSlider.showActions();
	}
	
	/**
	 * Changes the existing layout params in place without calling setLayoutParams, so the new size
	 * shows up only on the hit box's next layout pass.
	 */
	public void setTopHitBox(int width, int height) {
		topBtnHitBox.getLayoutParams().width = width;
		topBtnHitBox.getLayoutParams().height = height;
	}

}
