/*
 * Stand-in for the YouTube Android Player API's player and its listeners.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {
	int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 1;

	void addFullscreenControlFlag(int flag);

	void setOnFullscreenListener(OnFullscreenListener listener);

	void setPlaybackEventListener(PlaybackEventListener listener);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);

	void cueVideo(String videoId);

	void loadVideo(String videoId, int timeMillis);

	void play();

	void pause();

	boolean isPlaying();

	void setFullscreen(boolean fullscreen);

	int getCurrentTimeMillis();

	void release();

	/**
	 * Only three reasons in this stub; the library's ErrorReason has many more, such as
	 * EMBEDDING_DISABLED and INTERNAL_ERROR.
	 */
	enum ErrorReason {
		NETWORK_ERROR, NOT_PLAYABLE, UNKNOWN
	}

	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
	}

	interface OnFullscreenListener {
		void onFullscreen(boolean fullscreen);
	}

	interface PlaybackEventListener {
		void onPlaying();

		void onPaused();

		void onStopped();

		void onBuffering(boolean isBuffering);

		void onSeekTo(int newPositionMillis);
	}

	interface PlayerStateChangeListener {
		void onLoading();

		void onLoaded(String videoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason reason);
	}
}
