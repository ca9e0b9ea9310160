/*
 * Hosts the app's swappable content screens ("nibs") and keeps a back stack of the saved ones,
 * with a spinner overlay and a no-connection message layered above them. Callers push screens
 * through loadNib, go back with goBack, and mark the current screen unloaded with setLoaded(false)
 * so that reload can rebuild it later. The static instance lets other screens reach the container,
 * and the back button is shown or hidden through MainContainer.instance whenever the stack
 * changes.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;

import cyvobex.android.phone.JOMApp.FriendlyRelativeLayout;
import cyvobex.android.phone.JOMApp.JOMApplication;
import cyvobex.android.phone.JOMApp.R;

public class ContentContainer extends FriendlyRelativeLayout {

	/**
	 * Both slide animations are loaded in the constructor but only play while this flag is true.
	 */
	private static boolean ANIMATIONS = false;

	/**
	 * Set by each constructor call, so it points at the most recently built container.
	 */
	public static ContentContainer instance;
	private ViewGroup _activeNib;
	/**
	 * Back stack of saved screens; the last entry is the one goBack leaves, and the one before it
	 * is where goBack returns.
	 */
	private ArrayList<ViewGroup> _activeStack = new ArrayList<ViewGroup>();
	private Loading _loader;
	public boolean loaded = true;
	/**
	 * Layout the active screen was inflated from; -1 means unknown, which makes reload unable to
	 * re-inflate it.
	 */
	public int activeNibLayoutResID = -1;
	Animation inAnimation, outAnimation;
	public TextView noInternet;

	public ContentContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		instance = this;

		inAnimation = AnimationUtils.loadAnimation(context,
				R.anim.slide_in_from_right);
		outAnimation = AnimationUtils.loadAnimation(context,
				R.anim.slide_out_left);

		noInternet = new TextView(context);
		noInternet.setText("Make sure your device is connected to the internet and try again.");
		Typeface museoSans500italic = Typeface.createFromAsset(getContext()
				.getAssets(), "fonts/MuseoSans_500_Italic.otf");
		noInternet.setTypeface(museoSans500italic);
		noInternet.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// setMargins takes pixels, so the 100 px side margins are not scaled by screen density,
		// unlike the 17.5sp text size below.
		lp.setMargins(100, 0, 100, 0);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		noInternet.setLayoutParams(lp);
		noInternet.setGravity(Gravity.CENTER);
		noInternet.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.5f);
		noInternet.setVisibility(INVISIBLE);
	}

	public void loadNib(ViewGroup nib) {
		loadNib(nib, false, false);
	}

	public void loadNib(ViewGroup nib, boolean save, boolean entryTransition) {
		loadNib(nib, save, entryTransition, -1);
	}

	/**
	 * Replaces the visible screen with nib. When save is true, nib is pushed and the back button
	 * appears once the stack holds two or more; otherwise the back button is hidden.
	 * entryTransition is not read here.
	 */
	public void loadNib(ViewGroup nib, boolean save, boolean entryTransition,
			int layoutResID) {
		activeNibLayoutResID = layoutResID;
		if (_activeNib != null) {
			if (ANIMATIONS)
				_activeNib.startAnimation(outAnimation);
			removeView(_activeNib);
		}
		_activeNib = nib;
		addView(_activeNib);
		if (ANIMATIONS)
			_activeNib.startAnimation(inAnimation);
		if (save) {
			_activeStack.add(_activeNib);
			if (MainContainer.instance != null && _activeStack.size() > 1) {
				MainContainer.instance.showBackButton();
			}
		} else {
			if (MainContainer.instance != null) {
				MainContainer.instance.hideBackButton();
			}
		}
		// Re-raises the overlays after the new screen was added: the spinner first, then the
		// no-connection text, which ends up topmost.
		loaderRefresh();
		noInternetRefresh();
	}

	/**
	 * Only acts when the screen was marked unloaded. The featured screen is reloaded through
	 * MainContainer; any other screen with a known layout is inflated again from scratch and
	 * swapped in.
	 */
	public void reload() {
		if (!loaded) {
			if (activeNibLayoutResID == R.layout.featured) {
				MainContainer.instance.clearFeatured();
				MainContainer.instance.loadFeatured();
				setLoaded(true);
			} else if (activeNibLayoutResID >= 0 && _activeNib != null) {
				LayoutInflater inf = LayoutInflater.from(getContext());
				ViewGroup vg = (ViewGroup) inf.inflate(activeNibLayoutResID,
						null, false);
				// The fresh copy is appended at the end of the stack, which is the old place when
				// the stale screen was the top entry.
				boolean wasOnBackStack = _activeStack.remove(_activeNib);
				removeView(_activeNib);
				_activeNib = vg;
				addView(_activeNib);
				if (wasOnBackStack)
					_activeStack.add(_activeNib);
				setLoaded(true);
				loaderRefresh();
			} else {
				setLoaded(true);
			}
		}
	}

	/**
	 * Needs at least two saved screens; with one or none it does nothing.
	 */
	public void goBack() {
		if (_activeStack.size() > 1) {
			setLoaded(true);
			JOMApplication.hideSoftInput(getWindowToken());
			_activeStack.remove(_activeStack.size() - 1);
			ViewGroup ai = _activeStack.get(_activeStack.size() - 1);
			// The previous screen may still be attached elsewhere, and addView inside loadNib
			// would fail on a view that already has a parent.
			if (ai.getParent() != null)
				((ViewGroup) ai.getParent()).removeView(ai);
			// save is false, so the returned-to screen is not pushed a second time; loadNib hides
			// the back button, and the next lines restore it if more history remains.
			loadNib(_activeStack.get(_activeStack.size() - 1), false, true);
			if (_activeStack.size() > 1 && MainContainer.instance != null) {
				MainContainer.instance.showBackButton();
			}
		}
	}

	/**
	 * Drops the top entry without changing the visible screen or the back button; calling it on an
	 * empty stack is a no-op.
	 */
	public void popActiveStack() {
		if (!_activeStack.isEmpty()) {
			_activeStack.remove(_activeStack.size() - 1);
		}
	}

	/**
	 * Also marks the content loaded, which hides the no-connection text, and empties the featured
	 * content.
	 */
	public void clearStack() {
		setLoaded(true);
		_activeStack.clear();
		_activeStack = new ArrayList<ViewGroup>();
		if (MainContainer.instance != null) {
			MainContainer.instance.clearFeatured();
			MainContainer.instance.hideBackButton();
		}
	}

	/**
	 * Each call inflates a new spinner and keeps only the newest in _loader, so loaderFinish
	 * removes just that one.
	 */
	public void loaderStart(String message) {
		JOMApplication.hideSoftInput(getWindowToken());
		LayoutInflater li = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		_loader = (Loading) li.inflate(R.layout.loading, this, false);
		_loader.setMessage(message);
		addView(_loader);
	}

	public void loaderStart() {
		loaderStart(Loading.DEFAULT_MESSAGE);
	}

	/**
	 * Any failure in removal is logged and swallowed; _loader is cleared either way.
	 */
	public void loaderFinish() {
		try {
			removeView(_loader);
		} catch (Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
			Log.i(JOMApplication.TAG,
					"ContentContainer->loaderFinish: " + e.toString());
		}
		_loader = null;
	}

	public void loaderRefresh() {
		if (_loader != null)
			_loader.bringToFront();
	}
	
	/**
	 * Removing and re-adding makes the message the last child, so it draws above every screen
	 * added before it.
	 */
	public void noInternetRefresh() {
		removeView(noInternet);
		addView(noInternet);
	}

	public boolean isActiveView(ViewGroup vg) {
		return _activeNib.equals(vg);
	}

	public void clearActive() {
		if (_activeNib != null) {
			removeView(_activeNib);
			_activeNib = null;
		}
	}
	
	/**
	 * The no-connection text appears only when loading failed and the active screen is not the
	 * featured layout, which handles its own failure.
	 */
	public void setLoaded(boolean l) {
		loaded = l;
		if(!loaded &&
		   activeNibLayoutResID != R.layout.featured) {
			noInternet.setVisibility(VISIBLE);
		}
		else
			noInternet.setVisibility(INVISIBLE);
	}
}
