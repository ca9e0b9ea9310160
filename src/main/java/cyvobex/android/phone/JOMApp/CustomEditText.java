/*
 * Text field with a fixed font, colour, size and nine-patch backgrounds that flag invalid input.
 * Email, person-name and password fields are checked when they lose focus, and they switch to the
 * error background if the email fails the pattern or the text is empty. While the user types, the
 * watcher only switches back to the normal background once the input becomes acceptable, so the
 * error look stays until the user fixes it.
 */
package cyvobex.android.phone.JOMApp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.io.InputStream;

public class CustomEditText extends EditText {
	private Drawable bgInvalid, bgValid;
	private final static int BKG_INVALID_RES_ID = R.drawable.account_error_txt_fld;
	private final static int BKG_VALID_RES_ID = R.drawable.txt_fld;
	private final static String TEXT_COLOR = "#3f4f55";
	private final static int TEXT_SIZE_DIP = 14;
	private static final int PADDING_LEFT = 15;
	private static final int PADDING_TOP = 8;
	
	public CustomEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both backgrounds are decoded once per view from the raw drawable resources; a read
		// failure is logged and leaves that drawable null.
		try (InputStream is = getResources().openRawResource(BKG_VALID_RES_ID)) {
			bgValid = NinePatchDrawable.createFromStream(is, null);
		} catch (IOException e) {
			Crashlytics.logException(e);
		}

		try (InputStream is = getResources().openRawResource(BKG_INVALID_RES_ID)) {
			bgInvalid = NinePatchDrawable.createFromStream(is, null);
		} catch (IOException e) {
			Crashlytics.logException(e);
		}
		
		// Fields start out in the valid look before any input has been checked.
		setBackgroundValid();
		
		int textColor = Color.parseColor(TEXT_COLOR);
		setTextColor(textColor);
		
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE_DIP);
		
    	Typeface museoSlab500 = Typeface.createFromAsset(getContext().getAssets(), "fonts/Museo_Slab_500.otf");
    	this.setTypeface(museoSlab500);
		
		this.setHeight(JOMApplication.px2dp(31));
		
		addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Strip the text class bit to get the variation
				int type = getInputType() - InputType.TYPE_CLASS_TEXT;

				switch (type) {
					case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
						if (JOMAppActivity.isValidEmail(s)) {
							setBackgroundValid();
						}
						break;
						
					case InputType.TYPE_TEXT_VARIATION_PERSON_NAME:
					case InputType.TYPE_TEXT_VARIATION_PASSWORD:
						if (s.length() != 0) {
							setBackgroundValid();
						}
						break;
						
					default:
						break;
				}
			}
		});

		setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// Strip the text class bit to get the variation
					int type = getInputType() - InputType.TYPE_CLASS_TEXT;

					switch (type) {
						case InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS:
							if (!JOMAppActivity.isValidEmail(getText())) {
								setBackgroundInvalid();
							} else {
								setBackgroundValid();
							}
							break;
							
						case InputType.TYPE_TEXT_VARIATION_PERSON_NAME:
						case InputType.TYPE_TEXT_VARIATION_PASSWORD:
							if (getText().length() == 0) {
								setBackgroundInvalid();
							} else {
								setBackgroundValid();
							}
							break;
							
						default:
							break;
					}
				}				
			}
		});		
	}
	
    public void setBackgroundInvalid() {
    	// Padding is set again after the background because a nine-patch background brings its own
    	// padding; this keeps the text at 15 left and 8 top in both states.
    	setBackgroundDrawable(bgInvalid);
    	this.setPadding(PADDING_LEFT, PADDING_TOP, this.getPaddingRight(), this.getPaddingBottom());
    }
    
    public void setBackgroundValid()
    {		
    	setBackgroundDrawable(bgValid);   
    	this.setPadding(PADDING_LEFT, PADDING_TOP, this.getPaddingRight(), this.getPaddingBottom());
    }
}
