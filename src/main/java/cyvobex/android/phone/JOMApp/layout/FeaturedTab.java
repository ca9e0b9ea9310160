/*
 * A tappable tile that shows one featured image and opens its link URL in a browser. setData
 * stores the link, image URL and running time, then takes the image from MainActivity's cache or
 * builds it with a GenericAsyncTask: decode, scale to the page width, crop to the page's maximum
 * height, round the corners and cache it. Either way the tab reports to Featured.instance, and a
 * tab whose image comes out null removes itself. clearLoader shows whatever mBitmap holds and
 * hides the placeholder, so it shows the image only once loading has set mBitmap.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;

import cyvobex.android.phone.JOMApp.GenericAsyncTask;
import cyvobex.android.phone.JOMApp.JOMApplication;
import cyvobex.android.phone.JOMApp.MainActivity;
import cyvobex.android.phone.JOMApp.R;

public class FeaturedTab extends RelativeLayout {
	/**
	 * Used as the prefix of the analytics event label.
	 */
	String className = getClass().getSimpleName();
	
	private final static int CORNER_RADIUS = 6;

	ImageView mImageView;
	ImageView mLoadingImageView;
	ProgressBar mProgressBar;
	Bitmap mBitmap;
	int mRunningTime;
	String mImageUrl;
	String mLinkUrl;
	
	public FeaturedTab(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		mImageView = (ImageView) findViewById(R.id.featuredTabImage);
		mLoadingImageView = (ImageView) findViewById(R.id.featuredTabLoadingImage);
		mProgressBar = (ProgressBar) findViewById(R.id.featuredTabProgressBar);
		
        mLoadingImageView.setBackgroundResource(R.drawable.rectangle_white);
		
		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps do nothing until a link is set and Featured reports its tabs loaded. Any
				// exception in the handler is logged and reported to Crashlytics, including
				// startActivity finding no app for the URI.
				if(mLinkUrl != null && Featured.instance.mTabsLoaded) {
					try {
						JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
							.setCategory("ui_action")
							.setAction("button_press")
							.setLabel(className + ":content_image")
							.build());
						
						if(!JOMApplication.isConnected(getContext())) {
							JOMApplication.instance.dialogNoInternet(getContext());
						} else {
							Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse(mLinkUrl));
							getContext().startActivity(browse);	
						}
						
					} catch(Exception e) {
						e.printStackTrace();
						Crashlytics.logException(e);
					}
				}				
			}
		});
	}
	
	public void setData(String urlLink, String urlImage, int runningTime) {
		mRunningTime = runningTime;
		mLinkUrl = urlLink;
		mImageUrl = urlImage;
		
		// A cache hit reports finished straight away, so no task is started for that image.
		Bitmap bitmap = MainActivity.getBitmapFromCache(mImageUrl);
		if(bitmap != null) {
			mBitmap = bitmap;
			if(Featured.instance != null) {
				Featured.instance.tabFinishedLoading();
			}
		} else {
			GenericAsyncTask task = new GenericAsyncTask();
			task.background = new Runnable() {
				public void run() {
					if(Featured.instance != null) {
				       	Bitmap bitmap = JOMApplication.decodeBitmapFromUrl(mImageUrl, Featured.instance.mPageImageWidth, 
								Featured.instance.mPageImageHeightMax);
				       	// getResizedBitmap returns null for a null decode, so a failed download
				       	// reaches the null check below.
				       	bitmap = JOMApplication.getRoundedCornerBitmap(getResizedBitmap(bitmap), CORNER_RADIUS);
						// Both outcomes still call tabFinishedLoading below, so Featured hears
						// back whether the image loaded or the tab was removed.
						if(bitmap != null) {
							MainActivity.addBitmapToCache(mImageUrl, bitmap);
							mBitmap = bitmap;
						} else if(Featured.instance != null){
							Featured.instance.removeTab(FeaturedTab.this);
						}

						if(Featured.instance != null) {
							Featured.instance.tabFinishedLoading();
						}
					}
				}
			};
			task.callback = new Runnable() {
				public void run() {
				}
			};
			task.execute();
			// Registers the task in Featured's task list alongside those of the other tabs.
			Featured.instance.mTasks.add(task);
		}
	}
	
	public void clearLoader() {
		if(mImageView != null) {
			mImageView.setImageBitmap(mBitmap);
		}
		if(mLoadingImageView != null) {
	        mLoadingImageView.setBackgroundResource(0);
		}
		if(mProgressBar != null) {
	        mProgressBar.setVisibility(View.GONE);
		}
        
	}
	
	public int getRunningTime() {
		return mRunningTime;
	}
	
    public FeaturedTab duplicate() {
    	// Passing this as parent with attachToRoot false gives the copy layout params without
    	// adding it. The copy shares the same Bitmap object and still shows its loading
    	// placeholder until clearLoader is called on it.
    	FeaturedTab copy = (FeaturedTab) LayoutInflater.from(getContext()).inflate(R.layout.featured_tab, this, false);
    	copy.mBitmap = mBitmap;
    	copy.mImageUrl = mImageUrl;
    	copy.mLinkUrl = mLinkUrl;
    	copy.mRunningTime = mRunningTime;
    	
    	return copy;
    }
    
	/**
	 * Scales to the required width keeping aspect ratio, then cuts rows off the bottom beyond the
	 * maximum height. For a 400x300 source, width 800 and max 500: scale 2.0 gives 800x600,
	 * sizeDifference is 100, and the top 800x500 is kept. A result at or under the maximum is not
	 * cropped.
	 */
	private Bitmap getResizedBitmap(Bitmap bm) {
		Bitmap resizedBitmap = null;
		
		if(bm == null) {
			return resizedBitmap;
		}
		
		int width = bm.getWidth();
		int height = bm.getHeight();
		int width_required = Featured.instance.mPageImageWidth;
		int height_required = Featured.instance.mPageImageHeightMax;
		
		float scaleWidth = ((float) width_required) / width;
		
		int resizedHeight = (int) (scaleWidth * height);		
		int sizeDifference = Math.max(0, resizedHeight - height_required);

		// puts bitmap on matrix and transforms it to fit a certain aspect ratio
		Matrix matrix = new Matrix();
		// resize the bit map
		matrix.postScale(scaleWidth, scaleWidth);
		Bitmap bitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix,
				true);
		
		int nh = bitmap.getHeight() - sizeDifference;
		resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				nh);

		return resizedBitmap;

	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Drops the bitmap and view references, and clearLoader's null checks make a later call
		// harmless.
		mBitmap = null;
		mImageView = null;
		mLoadingImageView = null;
		mProgressBar = null;
		
		super.onDetachedFromWindow();
	}
}
