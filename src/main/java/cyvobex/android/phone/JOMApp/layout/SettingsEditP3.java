/*
 * Third page of the account-edit flow: the password step. Continue checks that the typed old
 * password equals the password JOMApplication holds for the current user and that both
 * new-password fields match. It then stores the new password in Settings and loads the fourth
 * page. The keyboard's Done action on the retype field runs the same checks through continueBtn.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import cyvobex.android.phone.JOMApp.CustomEditText;
import cyvobex.android.phone.JOMApp.ErrorTextView;
import cyvobex.android.phone.JOMApp.JOMApplication;
import cyvobex.android.phone.JOMApp.R;
import cyvobex.android.phone.JOMApp.ResponsiveButton;

public class SettingsEditP3 extends RelativeLayout {
	
	String className;

	TextView								editAccountTxtView;
	TextView								oldPasswordTxtView;
	CustomEditText							oldPasswordEditTxt;
	TextView								newPasswordTxtView;
	CustomEditText							newPasswordEditTxt;
	TextView								newPasswordReTxtView;
	CustomEditText							newPasswordReEditTxt;
	ErrorTextView							errorTxtView;
	ResponsiveButton						backBtn;
	ResponsiveButton						continueBtn;

	public SettingsEditP3(Context context, AttributeSet attrs) {
		super(context, attrs);
		className = this.getClass().getSimpleName();
	}
	
	 @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        JOMApplication.instance.mTracker.setScreenName(className);
		JOMApplication.instance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
        // Scrolling is turned on so the three fields stay reachable when the keyboard covers part
        // of the page.
        MainContainer.instance.setScrollingEnabled(true);
        
		Typeface museoSlab500 = !isInEditMode() ? Typeface.createFromAsset(getContext().getAssets(), "fonts/Museo_Slab_500.otf") : null;
		Typeface museoSans700 = !isInEditMode() ? Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_700.otf") : null;
		
		editAccountTxtView 			= (TextView) findViewById(R.id.settingsP3EditAccTxtView);
 		oldPasswordTxtView 			= (TextView) findViewById(R.id.settingsP3OldPassTxtView);
 		newPasswordTxtView 			= (TextView) findViewById(R.id.settingsP3NewPassTxtView);
 		newPasswordReTxtView 		= (TextView) findViewById(R.id.settingsP3NewPassReTxtView);
 		oldPasswordEditTxt 			= (CustomEditText) findViewById(R.id.settingsP3OldPassEditText);
 		newPasswordEditTxt 			= (CustomEditText) findViewById(R.id.settingsP3NewPassEditTxt);
 		newPasswordReEditTxt 		= (CustomEditText) findViewById(R.id.settingsP3NewPassReEditTxt);
 		backBtn 					= (ResponsiveButton) findViewById(R.id.settingsP3BackBtn);
 		continueBtn 				= (ResponsiveButton) findViewById(R.id.settingsP3ContinueBtn);
 		errorTxtView				= (ErrorTextView) findViewById(R.id.settingsP3ErrorTxtView);
 		
 		editAccountTxtView.setTypeface(museoSans700);
 		oldPasswordTxtView.setTypeface(museoSlab500);
 		newPasswordTxtView.setTypeface(museoSlab500);
 		newPasswordReTxtView.setTypeface(museoSlab500);
 		errorTxtView.setTypeface(museoSlab500);
 		
 		// The new fields start with the current password, so continuing with only the old password
 		// typed keeps it unchanged. The old one is left for the user to type: it proves the
 		// password is known.
 		newPasswordEditTxt.setText(JOMApplication.instance.currentUserPassword);
 		newPasswordReEditTxt.setText(JOMApplication.instance.currentUserPassword);
 		
 		//Button this view's backBtn, send the user back to P2
 		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
			    	.setCategory("ui_action")
			    	.setAction("button_press")
			    	.setLabel(className + ":back_button").build());
				ContentContainer.instance.goBack();
			}
		});
 		
 		//Button this view's continueBtn, make sure the user entered valid input
 		//then send the user to P4
		continueBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			    JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
			    	.setCategory("ui_action")
			    	.setAction("button_press")
			    	.setLabel(className + ":continue_button").build());
				
				// Checks run in order and stop at the first failure. An empty old password is
				// reported separately from a wrong one.
				if (oldPasswordEditTxt.length() == 0) {
		 			oldPasswordEditTxt.setBackgroundInvalid();
					errorTxtView.setError("Please enter your old password");
				} else if (!oldPasswordEditTxt.getText().toString().equals(JOMApplication.instance.currentUserPassword)) {
		 			oldPasswordEditTxt.setBackgroundInvalid();
					errorTxtView.setError("Your old password is incorrect. Please try again.");
				} else if (!newPasswordEditTxt.getText().toString().equals(newPasswordReEditTxt.getText().toString())) {
					newPasswordEditTxt.setBackgroundInvalid();
					newPasswordReEditTxt.setBackgroundInvalid();
					errorTxtView.setError("Password doesn't match");
				} else {
					// When the prefilled new fields are left untouched, this stores the current
					// password again.
					Settings.instance.updatePassword = newPasswordEditTxt.getText().toString();
					
					LayoutInflater inflater 	= (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// The parent is passed only for layout params; loadNib performs the actual
					// attach.
					ViewGroup 				nib 			= (ViewGroup) inflater.inflate(R.layout.settings_edit_p4, SettingsEditP3.this, false);
				
					ContentContainer.instance.loadNib(nib, true, false);
					errorTxtView.clearError();
				}
			}
		});
		
		//Setup the editText in order to use the "Done" button on the keyboard - same functionality as the continueBtn
 		newPasswordReEditTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
	        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
				    JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
			    	.setCategory("ui_action")
			    	.setAction("button_press")
			    	.setLabel(className + ":ime_action_done").build());
					continueBtn.performClick();
				}
		        // Returning false leaves the action unconsumed, so the default Done handling still
		        // runs after the simulated click.
		        return false;
			}
		});
    }
}
