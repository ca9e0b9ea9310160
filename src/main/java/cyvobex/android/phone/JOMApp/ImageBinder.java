/*
 * Binds a Bitmap into an ImageView for SimpleAdapter rows; returning false for any other view lets
 * the adapter bind it in the default way.
 */
package cyvobex.android.phone.JOMApp;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

public class ImageBinder implements SimpleAdapter.ViewBinder {

	@Override
	public boolean setViewValue(View view, Object data,
			String textRepresentation) {
		if (!(view instanceof ImageView)) {
			return false;
		}
		ImageView imageView = (ImageView) view;

		// Data mapped to an ImageView must be a Bitmap, or this cast throws.
		Bitmap imageBitmap = (Bitmap)data;
		imageView.setImageBitmap(imageBitmap);
		
        return true;
	}
}
