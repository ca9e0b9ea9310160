/*
 * Builds the scrolling side menu once its layout has inflated, wiring nine section buttons and
 * four social-media image buttons. Each section button gets its resources in onFinishInflate and
 * is added to _buttons. On click it logs an analytics event and goes through handleButtonClick,
 * which selects it and deselects every other entry in _buttons. Each social button logs an event,
 * then opens an app link when the matching app is found or a web link otherwise, and swaps its
 * background image while pressed. The static instance lets other code reach the menu without
 * holding a reference.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

import cyvobex.android.phone.JOMApp.JOMApplication;
import cyvobex.android.phone.JOMApp.MainActivity;
import cyvobex.android.phone.JOMApp.NavButton;
import cyvobex.android.phone.JOMApp.R;

public class Navigation extends ScrollView {

	public NavButton featuredBtn;
	NavButton messagesBtn;
	NavButton devotionalsBtn;
	NavButton supportBtn;
	NavButton broadcastsBtn;
	NavButton eventsBtn;	
	NavButton findChurchBtn;
	NavButton youtubeClipsBtn;
	NavButton settingsBtn;
	ImageView facebookBtn;
	ImageView twitterBtn;
	ImageView youtubeBtn;	
	ImageView instagramBtn;
	/**
	 * The nine section buttons in menu order, filled once in onFinishInflate. handleButtonClick
	 * walks this list to deselect everything but the pressed button, so a section button left out
	 * of it would never be deselected.
	 */
	private ArrayList<NavButton> _buttons = new ArrayList<>();
	public static Navigation instance;

	/**
	 * Simple name of the runtime class, used as the prefix of every analytics label, e.g.
	 * "Navigation:events_button". A subclass would report its own name instead.
	 */
	String className;

	/**
	 * Normal and pressed background drawables for the four social buttons. The touch listeners
	 * switch to the _DOWN image on press and back to the normal one on release.
	 */
	final static int FACEBOOK_IMAGE_ID = R.drawable.nav_facebook;
	final static int TWITTER_IMAGE_ID = R.drawable.nav_twitter;
	final static int YOUTUBE_IMAGE_ID = R.drawable.nav_youtube;
	final static int INSTAGRAM_IMAGE_ID = R.drawable.nav_instagram;	
	
	final static int FACEBOOK_IMAGE_DOWN_ID = R.drawable.nav_facebook_down;
	final static int TWITTER_IMAGE_DOWN_ID = R.drawable.nav_twitter_down;
	final static int YOUTUBE_IMAGE_DOWN_ID = R.drawable.nav_youtube_down;
	final static int INSTAGRAM_IMAGE_DOWN_ID = R.drawable.nav_instagram_down;	
	
	public Navigation(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A second inflation replaces the earlier reference.
		instance = this;

		this.className = this.getClass().getSimpleName();
	}

	 @Override
	 protected void onFinishInflate() {
		// Child views exist only after inflation, so all findViewById lookups and listener setup
		// happen here rather than in the constructor.
		super.onFinishInflate();
	

		this.facebookBtn = (ImageView) findViewById(R.id.navFacebookBtn);
		this.twitterBtn = (ImageView) findViewById(R.id.navTwitterBtn);
		this.youtubeBtn = (ImageView) findViewById(R.id.navYoutubeBtn);
		this.instagramBtn = (ImageView) findViewById(R.id.navInstagramBtn);

		this.featuredBtn = (NavButton) findViewById(R.id.navFeaturedBtn);
		// Each section button receives its _active drawable, its normal drawable and the layout
		// resource of its section, in that order. The same argument order holds for all nine
		// buttons.
		this.featuredBtn.setResources(R.drawable.nav_featured_active, R.drawable.nav_featured, R.layout.featured);

		this.messagesBtn = (NavButton) findViewById(R.id.navMessagesBtn);
		this.messagesBtn.setResources(R.drawable.nav_messages_active, R.drawable.nav_messages, R.layout.messages_first);

		this.devotionalsBtn = (NavButton) findViewById(R.id.navDevotionalsBtn);
		this.devotionalsBtn.setResources(R.drawable.nav_devotionals_active, R.drawable.nav_devotionals, R.layout.devotions_first);

		this.supportBtn = (NavButton) findViewById(R.id.navSupportBtn);
		this.supportBtn.setResources(R.drawable.nav_support_active, R.drawable.nav_support, R.layout.support);

		this.broadcastsBtn = (NavButton) findViewById(R.id.navBroadcastsBtn);
		this.broadcastsBtn.setResources(R.drawable.nav_broadcasts_active, R.drawable.nav_broadcasts, R.layout.broadcast_listings);

		this.eventsBtn = (NavButton) findViewById(R.id.navEventsBtn);
		this.eventsBtn.setResources(R.drawable.nav_events_active, R.drawable.nav_events, R.layout.events_first);

		this.findChurchBtn = (NavButton) findViewById(R.id.navFindChurchBtn);
		this.findChurchBtn.setResources(R.drawable.nav_find_church_active, R.drawable.nav_find_church, R.layout.find_church_loc);

		this.youtubeClipsBtn = (NavButton) findViewById(R.id.navYoutubeClipsBtn);
		this.youtubeClipsBtn.setResources(R.drawable.nav_youtube_clips_active, R.drawable.nav_youtube_clips, R.layout.youtube_clips);

		this.settingsBtn = (NavButton) findViewById(R.id.navSettingsBtn);
		this.settingsBtn.setResources(R.drawable.nav_settings_active, R.drawable.nav_settings, R.layout.settings);

		// The list has to be filled before any click reaches handleButtonClick. That holds because
		// the listeners are attached only below.
		this._buttons.add(this.featuredBtn);
		this._buttons.add(this.messagesBtn);
		this._buttons.add(this.devotionalsBtn);
		this._buttons.add(this.supportBtn);
		this._buttons.add(this.broadcastsBtn);
		this._buttons.add(this.eventsBtn);
		this._buttons.add(this.findChurchBtn);
		this._buttons.add(this.youtubeClipsBtn);
		this._buttons.add(this.settingsBtn);

		this.featuredBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {				
				// Every click first sends a ui_action/button_press event labelled with className
				// plus a per-button suffix, and only then changes the selection.
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel(Navigation.this.className + ":featured_button").build());
				handleButtonClick(Navigation.this.featuredBtn);
			}
		});

		this.messagesBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel(Navigation.this.className + ":mesages_button").build());
				handleButtonClick(Navigation.this.messagesBtn);
			}
		});

		this.devotionalsBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel(Navigation.this.className + ":devotionals_button").build());
				handleButtonClick(Navigation.this.devotionalsBtn);
			}
		});

		this.supportBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel(Navigation.this.className + ":support_button").build());
				handleButtonClick(Navigation.this.supportBtn);
			}
		});

		this.broadcastsBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel(Navigation.this.className + ":broadcasts_button").build());
				handleButtonClick(Navigation.this.broadcastsBtn);
			}
		});

		this.eventsBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel(Navigation.this.className + ":events_button").build());
				handleButtonClick(Navigation.this.eventsBtn);
			}
		});

		this.findChurchBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel(Navigation.this.className + ":find_church_button").build());
				handleButtonClick(Navigation.this.findChurchBtn);
			}
		});

		this.youtubeClipsBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel(Navigation.this.className + ":youtube_clips_button").build());
				handleButtonClick(Navigation.this.youtubeClipsBtn);
			}
		});

		this.settingsBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel(Navigation.this.className + ":settings_button").build());
				// Settings alone checks connectivity first. When offline, the no-internet dialog
				// shows and no button is selected or deselected, so the menu state stays as it
				// was.
				if (!JOMApplication.isConnected(Navigation.this.getContext())) {
					JOMApplication.instance.dialogNoInternet(Navigation.this.getContext());
				} else {
					handleButtonClick(Navigation.this.settingsBtn);
				}
			}
		});
		
		this.facebookBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel(Navigation.this.className + ":facebook_button").build());
				
				// getPackageInfo throws when the package is not installed, so the catch falls back
				// to the web URL. A failure to start the app-link intent lands in the same catch
				// and also opens the web URL.
				try {
					Navigation.this.getContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Navigation.this.getContext().getString(R.string.facebook_app_url)));
					MainActivity.instance.startActivity(intent);
					
				} catch (Exception e) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Navigation.this.getContext().getString(R.string.facebook_url)));
					MainActivity.instance.startActivity(intent);
				}
			}
		});
		
		// Returning false leaves the event unconsumed, so the click listener above still fires.
		// For a tap, ACTION_DOWN sets the down image, ACTION_UP restores the normal one, and then
		// onClick runs.
		this.facebookBtn.setOnTouchListener(new OnTouchListener() {
					
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				  if(event.getAction() == MotionEvent.ACTION_DOWN){ 
					  v.setBackgroundResource(FACEBOOK_IMAGE_DOWN_ID);
			        }else if(event.getAction() == MotionEvent.ACTION_UP) {
			        	v.setBackgroundResource(FACEBOOK_IMAGE_ID);
			        }
			        return false;
			}
		});
		
		this.twitterBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel(Navigation.this.className + ":twitter_button").build());
				
				// Same lookup-then-fallback as the first social button, with this app's package
				// and URLs.
				try {
					Navigation.this.getContext().getPackageManager().getPackageInfo("com.twitter.android", 0);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Navigation.this.getContext().getString(R.string.twitter_app_url)));
					MainActivity.instance.startActivity(intent);
					
				} catch (Exception e) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Navigation.this.getContext().getString(R.string.twitter_url)));
					MainActivity.instance.startActivity(intent);
				}
			}
		});
		
		this.twitterBtn.setOnTouchListener(new OnTouchListener() {
					
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				  if(event.getAction() == MotionEvent.ACTION_DOWN){ 
					  v.setBackgroundResource(TWITTER_IMAGE_DOWN_ID);
			        }else if(event.getAction() == MotionEvent.ACTION_UP) {
			        	v.setBackgroundResource(TWITTER_IMAGE_ID);
			        }
			        return false;
			}
		});
		
		this.youtubeBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel(Navigation.this.className + ":youtube_button").build());
				
				// Unlike the other three, no package lookup is made here. The intent is pinned to
				// one package with setPackage; when that app is absent, startActivity throws
				// ActivityNotFoundException and the catch opens the web URL instead.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setPackage("com.google.android.youtube");
					intent.setData(Uri.parse(Navigation.this.getContext().getString(R.string.youtube_app_url)));
					
					MainActivity.instance.startActivity(intent);
					
				} catch (Exception e) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Navigation.this.getContext().getString(R.string.youtube_url)));
					MainActivity.instance.startActivity(intent);
				}
			}
		});
		
		this.youtubeBtn.setOnTouchListener(new OnTouchListener() {
					
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				  if(event.getAction() == MotionEvent.ACTION_DOWN){ 
					  v.setBackgroundResource(YOUTUBE_IMAGE_DOWN_ID);
			        }else if(event.getAction() == MotionEvent.ACTION_UP) {
			        	v.setBackgroundResource(YOUTUBE_IMAGE_ID);
			        }
			        return false;
			}
		});
		
		this.instagramBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel(Navigation.this.className + ":instagram_button").build());
				
				// Same lookup-then-fallback as the first social button, with this app's package
				// and URLs.
				try {
					Navigation.this.getContext().getPackageManager().getPackageInfo("com.instagram.android", 0);
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Navigation.this.getContext().getString(R.string.instagram_app_url)));
					MainActivity.instance.startActivity(intent);
					
				} catch (Exception e) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Navigation.this.getContext().getString(R.string.instagram_url)));
					MainActivity.instance.startActivity(intent);
				}
			}
		});
		
		this.instagramBtn.setOnTouchListener(new OnTouchListener() {
					
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				  if(event.getAction() == MotionEvent.ACTION_DOWN){ 
					  v.setBackgroundResource(INSTAGRAM_IMAGE_DOWN_ID);
			        }else if(event.getAction() == MotionEvent.ACTION_UP) {
			        	v.setBackgroundResource(INSTAGRAM_IMAGE_ID);
			        }
			        return false;
			}
		});

	 }

	/**
	 * Every section click in this class comes through here, so reload is always false on these
	 * paths.
	 */
	private void handleButtonClick(NavButton btn) {
		this.handleButtonClick(btn, false);
	}

	/**
	 * Selects btn with the given flag, then calls deselect on every other list entry, compared by
	 * reference. For example, pressing events calls eventsBtn.select(false) and deselect() on the
	 * other eight. The pressed button is never deselected, even when it was already selected.
	 */
	private void handleButtonClick(NavButton btn, boolean reload) {
		btn.select(reload);

		for (NavButton button : this._buttons) {
			if (button != btn) {
				button.deselect();
			}
		}
	}
}
