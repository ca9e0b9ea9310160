/*
 * Shows one video's title, category and description with share buttons, plus either an embedded
 * player or a tappable thumbnail, chosen by MainActivity.instance.canEmbedYoutube. onFinishInflate
 * looks up the views, applies fonts, sizes the scroll view and installs the listeners. populate
 * must run afterwards, since it writes into those views and sets the video that every click
 * handler reads. populate opens the shared loader and closes it on each path: at once when
 * embedding or on a cached thumbnail, otherwise in a download callback. Download tasks are kept so
 * that detaching the view cancels them.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.youtube.player.YouTubePlayerView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import cyvobex.android.phone.JOMApp.GenericAsyncTask;
import cyvobex.android.phone.JOMApp.JOMAppActivity;
import cyvobex.android.phone.JOMApp.JOMApplication;
import cyvobex.android.phone.JOMApp.MainActivity;
import cyvobex.android.phone.JOMApp.R;
import cyvobex.android.phone.JOMApp.YoutubeClip;

public class YoutubeClipDetail extends RelativeLayout {
    /**
     * Holds each thumbnail download started by populate until cancelTasks cancels them and empties
     * the list on detach.
     */
    ArrayList<GenericAsyncTask> mTasks = new ArrayList<GenericAsyncTask>();

    /**
     * Passed to JOMAppActivity.calculateScrollViewVisibleSize, whose result becomes the scroll
     * view's fixed height.
     */
    static final float SCROLLVIEW_VISIBLE_HEIGHT = 184;

    TextView titleTxtView, categoryTxtView, descTxtView, shareTxtView;
    ImageButton facebookBtn, twitterBtn, emailBtn;
    ImageView thumbnail;
    ScrollView youtubeScrlView;
    YouTubePlayerView youTubePlayer;
    RelativeLayout mThumbnailContainer;

    /**
     * Set by populate and read by the thumbnail and share listeners, so populate has to run before
     * any of those taps.
     */
    private YoutubeClip video;
    String videoTitle;
    String videoCategory;

    /**
     * Copied from video.getUrl() in populate and used as the link in the email and tweet text; the
     * thumbnail tap and the Facebook share use the watch URL instead.
     */
    String youtubeUrl;

    Context mContext;

    /**
     * Simple class name, used as the analytics screen name and as the prefix of each event label.
     */
    String className;

    public YoutubeClipDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
        className = getClass().getSimpleName();
    }

    /**
     * Every branch below ends in loaderFinish, either directly or in the download callback, which
     * balances the loaderStart here.
     */
    public void populate(final YoutubeClip vid) {
        ContentContainer.instance.loaderStart();
        video = vid;
        titleTxtView.setText(video.getTitle());
        categoryTxtView.setText(video.getCategory());
        descTxtView.setText(video.getDescription());
        youtubeUrl = video.getUrl();

        // When embedding is available the player gets the clip id; otherwise the upgrade prompt is
        // shown and the thumbnail takes the player's place.
        if (MainActivity.instance.canEmbedYoutube) {
            MainActivity.instance.initYouTubePlayer(youTubePlayer, video.getId());
            ContentContainer.instance.loaderFinish();
        } else {
            MainActivity.instance.showYoutubeUpgradePrompt();
            // Get thumbnail from cache or remote url
            final String thumbnailUrl = video.getThumbnailUrl();
            // Thumbnails are cached by their URL, so a clip shown before displays its image
            // without a network request.
            Bitmap bitmap = MainActivity.getBitmapFromCache(thumbnailUrl);
            if (bitmap != null) {
                thumbnail.setImageBitmap(bitmap);
                ContentContainer.instance.loaderFinish();
            } else {
                final GenericAsyncTask task = new GenericAsyncTask();
                task.background = new Runnable() {
                    public void run() {
                        try {
                            // Runs as the task's background step; try-with-resources closes the
                            // stream, and any failure is printed and logged, leaving task.result
                            // unset.
                            URL url = new URL(thumbnailUrl);
                            try (InputStream in = url.openConnection().getInputStream()) {
                                task.result = BitmapFactory.decodeStream(in);
                            }
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            e.printStackTrace();
                        }
                    }
                };
                // Stores the decoded bitmap under the same URL key read above, so the next
                // populate of this clip hits the cache.
                task.callback = new Runnable() {
                    public void run() {
                        Bitmap bitmap = (Bitmap)task.result;
                        MainActivity.addBitmapToCache(thumbnailUrl, bitmap);
                        thumbnail.setImageBitmap(bitmap);
                        ContentContainer.instance.loaderFinish();
                    }
                };
                task.execute();
                // Tracked so onDetachedFromWindow can cancel a download still running when the
                // view leaves the window.
                mTasks.add(task);
            }
        }
    }

    protected void onFinishInflate() {
        super.onFinishInflate();

        //Send screen name to google analytics
        JOMApplication.instance.mTracker.setScreenName(className);
        JOMApplication.instance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        if (!this.isInEditMode())
            MainContainer.instance.setTitle(R.string.title_youtube_clips);

        // Init custom fonts
        Typeface museoSans700 = null, museoSlab500 = null;
        // In the layout editor preview both fonts stay null, and setTypeface(null) below leaves
        // the default face.
        if (!this.isInEditMode()) {
            museoSlab500 = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/Museo_Slab_500.otf");
            museoSans700 = Typeface.createFromAsset(this.getContext().getAssets(), "fonts/MuseoSans_700.otf");
        }

        // Get resources
        titleTxtView = (TextView) this.findViewById(R.id.youtubeDetailTiteTxt);
        categoryTxtView = (TextView) this.findViewById(R.id.youtubeDetailCategoryTxt);
        descTxtView = (TextView) this.findViewById(R.id.youtubeDetailDescTxt);
        shareTxtView = (TextView) this.findViewById(R.id.youtubeDetailShareTxt);
        facebookBtn = (ImageButton) this.findViewById(R.id.youtubeDetailFacebookBtn);
        twitterBtn = (ImageButton) this.findViewById(R.id.youtubeDetailTwitterBtn);
        emailBtn = (ImageButton) this.findViewById(R.id.youtubeDetailEmailBtn);
        thumbnail = (ImageView) this.findViewById(R.id.youtubeDetailThumbnail);
        youtubeScrlView = (ScrollView) this.findViewById(R.id.youtubeDetailScrlViewmine);
        youTubePlayer = (YouTubePlayerView) this.findViewById(R.id.youtubeClipDetailYoutubePlayer);
        mThumbnailContainer = (RelativeLayout) this.findViewById(R.id.youtubeDetailThumbnailContainer);

        // Captures the title text as inflated, before populate replaces it with the clip's title.
        videoTitle = titleTxtView.getText().toString();

        // Set custom fonts
        titleTxtView.setTypeface(museoSans700);
        categoryTxtView.setTypeface(museoSans700);
        descTxtView.setTypeface(museoSlab500);
        shareTxtView.setTypeface(museoSans700);

        // Matches populate's choice: without embedding, the player is removed from the layout and
        // the thumbnail container is shown instead.
        if (!MainActivity.instance.canEmbedYoutube) {
            youTubePlayer.setVisibility(GONE);
            mThumbnailContainer.setVisibility(VISIBLE);
        }

        // Set scrollview height
        if (!this.isInEditMode()) {
            int visibleHeight = JOMAppActivity.calculateScrollViewVisibleSize(SCROLLVIEW_VISIBLE_HEIGHT);
            // The layout params are replaced whole, so the width is reset to MATCH_PARENT together
            // with the computed height.
            this.youtubeScrlView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, visibleHeight));
        }

        // Set thumbnail onclick listener that launches youtube app or youtube site
        thumbnail.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("ui_action")
                            .setAction("button_press")
                            .setLabel(className + ":thumbnail_image")
                            .build());
                    // ACTION_VIEW on the watch URL lets the system pick an app or browser; any
                    // failure, such as having no handler, is printed and logged.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(video.getWatchUrl()));
                    getContext().startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
        });

        // Set onclick listener that launches email app
        emailBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("button_press")
                        .setLabel(className + ":share_email_button")
                        .build());
                Intent i = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type narrows the chooser to mail-capable apps; if no activity
                // can take it, the ActivityNotFoundException is caught and nothing happens.
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_SUBJECT, video.getTitle());
                i.putExtra(Intent.EXTRA_TEXT	, "Enjoy this video from Harbor Light Media: \n\n" +
                        youtubeUrl);
                try {
                    getContext().startActivity(Intent.createChooser(i, "Send mail..."));
                } catch (android.content.ActivityNotFoundException ex) {
                }
            }
        });

        // Set touch listener that activates button pressed state
        emailBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Swaps to the pressed image on down and back on up; returning false lets the
                // touch go on to the click listener.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setBackgroundResource(R.drawable.email_btn_down);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.email_btn);
                }
                return false;
            }
        });

        // Set onClick listener that launches twitter app or twitter site
        twitterBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("button_press")
                        .setLabel(className + ":share_twitter_button")
                        .build());
                // URL video title + url
                final String message = video.getTitle() + "\n" + youtubeUrl;

                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");

                boolean usedNative = false;
                // See if official Twitter app is found
                try {
                    final PackageManager packManager = getContext().getPackageManager();
                    // Lists the activities that accept a plain-text send and looks for the one
                    // named PostActivity; the first match is targeted by package and class,
                    // started, and ends the loop.
                    final List<ResolveInfo> resolvedInfoList = packManager.queryIntentActivities(intent, 0);

                    for (int i = 0, len = resolvedInfoList.size(); i < len; i ++) {
                        final ResolveInfo resolveInfo = resolvedInfoList.get(i);
                        if ("com.twitter.android.PostActivity".equals(resolveInfo.activityInfo.name)) {
                            usedNative = true;
                            final ActivityInfo activity = resolveInfo.activityInfo;
                            final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                            intent.setComponent(name);
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                            getContext().startActivity(intent);
                            break;
                        }
                    }
                } catch (final Exception e) {
                    // Any exception during the lookup or launch sends the tap to the web fallback
                    // below.
                    usedNative = false;
                }

                // If twitter app is not found then launch Twitter mobile site
                if (!usedNative) {
                    final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    // Uri.encode escapes the message for the query string, so the newline becomes
                    // %0A and spaces become %20; a missing browser is caught silently.
                    viewIntent.setData(Uri.parse("http://twitter.com/?status=" + Uri.encode(message)));
                    try {
                        getContext().startActivity(viewIntent);
                    } catch (final android.content.ActivityNotFoundException ex) { }
                }
            }
        });

        // Set touch listener that activates button pressed state
        twitterBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Same pressed-state swap as the email button, using the tweet images.
                    v.setBackgroundResource(R.drawable.twitter_btn_down);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.twitter_btn);
                }
                return false;
            }
        });

        // Set onClick listener that enables user to share video on Facebook
        facebookBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ui_action")
                        .setAction("button_press")
                        .setLabel(className + ":share_facebook_button")
                        .build());
                // When the dialog cannot show link content, the tap only records the analytics
                // event.
                if (ShareDialog.canShow(ShareLinkContent.class)) {
                    // Link, title, description and image all come from the clip given to populate.
                    ShareLinkContent content = new ShareLinkContent.Builder()
                            .setContentUrl(Uri.parse(video.getWatchUrl()))
                            .setContentTitle(video.getTitle())
                            .setContentDescription(video.getDescription())
                            .setImageUrl(Uri.parse(video.getThumbnailUrl()))
                            .build();

                    MainActivity.instance.shareDialog.show(content);
                }
            }
        });

        // Set touch listener that activates button pressed state
        facebookBtn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Same pressed-state swap as the email button, using the Facebook images.
                    v.setBackgroundResource(R.drawable.facebook_btn_down);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setBackgroundResource(R.drawable.facebook_btn);
                }
                return false;
            }
        });
    }

    /**
     * Calls cancel(true) on each tracked task, then empties the list so no task is cancelled
     * twice.
     */
    private void cancelTasks() {
        for (final GenericAsyncTask task : mTasks) {
            task.cancel(true);
        }
        mTasks.clear();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Tasks are cancelled as the view leaves the window, before the superclass handles the
        // detach.
        cancelTasks();
        super.onDetachedFromWindow();
    }
}
