/*
 * Stand-in for the YouTube Android Player API, which no registry serves and whose real player
 * needs the YouTube app: the base activity of screens that hold a player.
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
