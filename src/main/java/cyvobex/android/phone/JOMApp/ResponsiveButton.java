/*
 * Darkens an ImageButton's image while it is pressed, by tying a color filter to its drawable
 * state.
 */
package cyvobex.android.phone.JOMApp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button that shows it is pressed: darkened while touched.
 */
public class ResponsiveButton extends ImageButton {
	/**
	 * Black at alpha 90 of 255, about 35 % shade.
	 */
	private static final int PRESSED_SHADE = Color.argb(90, 0, 0, 0);

	public ResponsiveButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (isPressed()) {
			// SRC_ATOP shades only the image's opaque pixels and leaves its transparent parts
			// clear.
			setColorFilter(PRESSED_SHADE, PorterDuff.Mode.SRC_ATOP);
		} else {
			clearColorFilter();
		}
	}
}
