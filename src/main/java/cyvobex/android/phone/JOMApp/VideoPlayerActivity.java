/*
 * Plays the video whose URL arrives in the KEY_URL string extra in a VideoView with standard
 * controls, and finishes on completion.
 */
package cyvobex.android.phone.JOMApp;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at KEY_URL full screen and closes when it ends.
 */
public class VideoPlayerActivity extends Activity {
	public static final String KEY_URL = "url";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_player);
		VideoView videoView = (VideoView) findViewById(R.id.videoPlayerView);
		// MediaController supplies play, pause and seek controls over the video.
		videoView.setMediaController(new MediaController(this));
		// Registered before start so that the end of playback closes the activity.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(KEY_URL)));
		videoView.start();
	}
}
