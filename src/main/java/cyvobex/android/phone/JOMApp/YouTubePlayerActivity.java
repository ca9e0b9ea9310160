/*
 * Hosts a YouTubePlayerView, initializes it, and acts as the listener for both initialization and
 * full-screen changes. On success it loads the video id and start offset taken from the intent's
 * string extras; a failed initialization finishes the activity.
 */
package cyvobex.android.phone.JOMApp;

import android.os.Bundle;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

/**
 * Plays the YouTube video KEY_VIDEO_ID full screen in landscape from KEY_VIDEO_START_MILLIS;
 * leaving full screen closes it.
 */
public class YouTubePlayerActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener,
		YouTubePlayer.OnFullscreenListener {
	public static final String KEY_VIDEO_ID = "videoId";
	public static final String KEY_VIDEO_START_MILLIS = "videoStartMillis";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.youtube_player);
		((YouTubePlayerView) findViewById(R.id.youtubePlayerView)).initialize(MainActivity.GOOGLE_API_KEY, this);
	}

	@Override
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
		// With the custom-layout flag the player leaves the layout change on entering or leaving
		// full screen to the app instead of making it itself.
		player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
		player.setOnFullscreenListener(this);
		// A restored player already holds its video and position, so loading again would restart
		// it.
		if (!wasRestored) {
			String start = getIntent().getStringExtra(KEY_VIDEO_START_MILLIS);
			// The offset arrives as a string of milliseconds and is parsed to an int; without it,
			// playback begins at 0.
			player.loadVideo(getIntent().getStringExtra(KEY_VIDEO_ID), start == null ? 0 : Integer.parseInt(start));
		}
	}

	@Override
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
		// With no player there is nothing to show, so the activity closes.
		finish();
	}

	@Override
	public void onFullscreen(boolean fullscreen) {
		if (!fullscreen) {
			finish();
		}
	}
}
