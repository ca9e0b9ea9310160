/*
 * Text view for error messages, drawn in a fixed red and hidden until setError shows it with a
 * message; clearError hides it again but keeps the old text.
 */
package cyvobex.android.phone.JOMApp;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

public class ErrorTextView extends TextView {
	private final static String TEXT_COLOR = "#9F3338";
	
	public ErrorTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		int textColor = Color.parseColor(TEXT_COLOR);
		this.setTextColor(textColor);
		this.setVisibility(GONE);
	}
	
	public void setError(String text) {
		this.setText(text);
		this.setVisibility(VISIBLE);
	}
	
	public void clearError() {
		this.setVisibility(GONE);
	}
}
