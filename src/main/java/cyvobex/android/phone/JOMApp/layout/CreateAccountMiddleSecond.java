/*
 * The password step: collects a password and its confirmation and requires a non-empty password
 * that matches a non-empty confirmation. On success it stores the password in
 * LoginContainer.instance.createAcctPass, hides the keyboard and loads create_account_end through
 * ContentContainer. Back pops the step, and Done on the confirmation field behaves like continue.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import cyvobex.android.phone.JOMApp.CustomEditText;
import cyvobex.android.phone.JOMApp.ErrorTextView;
import cyvobex.android.phone.JOMApp.JOMApplication;
import cyvobex.android.phone.JOMApp.R;
import cyvobex.android.phone.JOMApp.ResponsiveButton;

public class CreateAccountMiddleSecond extends RelativeLayout {

	CustomEditText passwordEditTxt;
	CustomEditText passConfirmEditTxt;
	TextView passwordTxtView;
	TextView passConfirmTxtView;
	TextView createAccountTxtView;
	ResponsiveButton backBtn;
	ResponsiveButton continueBtn;
	ErrorTextView errorTxtView;
	/**
	 * Used both as the analytics screen name and as the prefix of every event label sent from this
	 * view.
	 */
	String className = this.getClass().getSimpleName();
	
	public CreateAccountMiddleSecond(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        JOMApplication.instance.mTracker.setScreenName(className);
        JOMApplication.instance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        
		Typeface museoSans700 = null;
		Typeface museoSlab500 = null;
		
		// In the layout editor no fonts are loaded, and setTypeface(null) falls back to the
		// default font.
		if (!isInEditMode()) {
		    museoSans700 = Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_700.otf");
		    museoSlab500 = Typeface.createFromAsset(getContext().getAssets(), "fonts/Museo_Slab_500.otf");
		}
		
		createAccountTxtView = (TextView) findViewById(R.id.createAccountMiddle2TitleTxtView);
		passwordTxtView = (TextView) findViewById(R.id.createAccountMiddle2PasswordTxtView);
		passConfirmTxtView = (TextView) findViewById(R.id.createAccountMiddle2ConfirmPassTxtView);
		backBtn = (ResponsiveButton) findViewById(R.id.createAccountMiddle2BackBtn);
		continueBtn = (ResponsiveButton) findViewById(R.id.createAccountMiddle2ContinueBtn);
		passwordEditTxt = (CustomEditText) findViewById(R.id.createAccountMiddle2PasswordTxtFld);
		passConfirmEditTxt = (CustomEditText) findViewById(R.id.createAccountMiddle2ConfirmPassTxtFld);
		errorTxtView = (ErrorTextView) findViewById(R.id.createAccountMiddle2ErrorTxtView);
		
		// Set typefaces
		createAccountTxtView.setTypeface(museoSans700);
		passwordTxtView.setTypeface(museoSlab500);
		passConfirmTxtView.setTypeface(museoSlab500);
		errorTxtView.setTypeface(museoSlab500);
		
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("ui_action")
				.setAction("button_press")
				.setLabel(className + ":back_button")
				.build());
                
				ContentContainer.instance.goBack();
			}
		});
		
		continueBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("ui_action")
				.setAction("button_press")
				.setLabel(className + ":continue_button")
				.build());
				
				// An empty password is reported first. Any other failure, including an empty
				// confirmation, falls to the mismatch branch: with password "abc" and an empty
				// confirmation, both fields are flagged and the error reads "Password doesn't
				// match".
				if (passwordEditTxt.length() == 0) {
					passwordEditTxt.setBackgroundInvalid();
					errorTxtView.setError("Please enter a password");
				} else if (passConfirmEditTxt.length() != 0 && passwordEditTxt.getText().toString().equals(passConfirmEditTxt.getText().toString())) {
					LoginContainer.instance.createAcctPass = passwordEditTxt.getText().toString();
					// The keyboard is hidden before the next step replaces this one.
					JOMApplication.hideSoftInput(continueBtn.getWindowToken());

					LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// This view is the parent only for layout params; loadNib does the actual
					// display.
					RelativeLayout next = (RelativeLayout) li.inflate(R.layout.create_account_end, CreateAccountMiddleSecond.this, false);
			    	
			    	ContentContainer.instance.loadNib(next, true, false);
					
			    	// The error is cleared only on success, after the next step is loaded.
			    	errorTxtView.clearError();
				} else {
					passwordEditTxt.setBackgroundInvalid();
					passConfirmEditTxt.setBackgroundInvalid();
					errorTxtView.setError("Password doesn't match");
				}
			}
		});
		
		passConfirmEditTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Done on the confirmation field runs the same checks as the continue button.
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
		    			.setCategory("ui_action")
		    			.setAction("button_press")
		    			.setLabel(className + ":ime_action_done")
		    			.build());
		            
		        	// performClick runs the full continue handler, so the continue_button event is
		        	// logged after this ime_action_done event.
		        	continueBtn.performClick();
		        }
		        return false;
		    }
		});
	}
}
