/*
 * Extends ViewPager with a flag; when the flag is cleared, both touch handlers return false, so
 * drags neither scroll the pager nor are taken from its children.
 */
package cyvobex.android.phone.JOMApp;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The ad pager; while paging is disabled a swipe does nothing.
 */
public class FeaturedPager extends ViewPager {
	private boolean mPagingEnabled = true;

	public FeaturedPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPagingEnabled(boolean enabled) {
		mPagingEnabled = enabled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Short-circuits, so while paging is disabled the ViewPager's own handling is never called
		// and it sees no part of the gesture.
		return mPagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return mPagingEnabled && super.onInterceptTouchEvent(event);
	}
}
