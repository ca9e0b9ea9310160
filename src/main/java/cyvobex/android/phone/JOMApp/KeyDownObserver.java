/*
 * Callback contract whose update method receives a key code together with its KeyEvent.
 */
package cyvobex.android.phone.JOMApp;

import android.view.KeyEvent;

public interface KeyDownObserver {
	public abstract void update(int keyCode, KeyEvent event);
}
