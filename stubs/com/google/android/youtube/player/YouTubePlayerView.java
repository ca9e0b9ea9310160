/*
 * Stand-in for the YouTube Android Player API's player view. The real player needs the YouTube
 * app, so initialize reports success on the main looper with a player that keeps the video id,
 * whether it plays and its position, and tells its listeners of the changes.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
			}
		});
	}

	static class Player implements YouTubePlayer {
		private String videoId;
		private int positionMillis;
		private long playingSince = -1;
		private OnFullscreenListener fullscreenListener;
		private PlaybackEventListener playbackListener;
		private PlayerStateChangeListener stateListener;

		@Override
		public void addFullscreenControlFlag(int flag) {
			// full screen is always left to the listener here, so the flags change nothing
		}

		@Override
		public void setOnFullscreenListener(OnFullscreenListener listener) {
			fullscreenListener = listener;
		}

		@Override
		public void setPlaybackEventListener(PlaybackEventListener listener) {
			playbackListener = listener;
		}

		@Override
		public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
			stateListener = listener;
		}

		@Override
		public void cueVideo(String videoId) {
			this.videoId = videoId;
			positionMillis = 0;
			playingSince = -1;
			if (stateListener != null) {
				stateListener.onLoaded(videoId);
			}
		}

		@Override
		public void loadVideo(String videoId, int timeMillis) {
			cueVideo(videoId);
			positionMillis = timeMillis;
			play();
		}

		@Override
		public void play() {
			if (videoId != null && !isPlaying()) {
				playingSince = SystemClock.uptimeMillis();
				if (playbackListener != null) {
					playbackListener.onPlaying();
				}
			}
		}

		@Override
		public void pause() {
			if (isPlaying()) {
				positionMillis = getCurrentTimeMillis();
				playingSince = -1;
				if (playbackListener != null) {
					playbackListener.onPaused();
				}
			}
		}

		@Override
		public boolean isPlaying() {
			return playingSince >= 0;
		}

		@Override
		public void setFullscreen(boolean fullscreen) {
			if (fullscreenListener != null) {
				fullscreenListener.onFullscreen(fullscreen);
			}
		}

		@Override
		public int getCurrentTimeMillis() {
			return isPlaying() ? positionMillis + (int) (SystemClock.uptimeMillis() - playingSince) : positionMillis;
		}

		@Override
		public void release() {
			playingSince = -1;
			fullscreenListener = null;
			playbackListener = null;
			stateListener = null;
		}
	}
}
