/*
 * The first step of account creation: collects first and last name and requires both to be
 * non-empty. It stores them in LoginContainer.instance and loads the create_account_middle layout
 * through ContentContainer. Back pops the step, and Done on the last-name field behaves like
 * continue.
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

public class CreateAccountStart extends RelativeLayout {

	CustomEditText firstNameEditTxt;
	CustomEditText lastNameEditTxt;
	TextView firstNameTxtView;
	TextView lastNameTxtView;
	TextView createAccountTxtView;
	ResponsiveButton backBtn;
	ResponsiveButton continueBtn;
	ErrorTextView errorTxtView;
	/**
	 * Used as the analytics screen name and as the prefix of each event label.
	 */
	String className = this.getClass().getSimpleName();
	
	public CreateAccountStart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        JOMApplication.instance.mTracker.setScreenName(className);
        JOMApplication.instance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        
		Typeface museoSans700 = null;
		Typeface museoSlab500 = null;
		
		// No fonts are loaded in the layout editor; null typefaces leave the default font in
		// place.
		if (!isInEditMode()) {
		    museoSans700 = Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_700.otf");
		    museoSlab500 = Typeface.createFromAsset(getContext().getAssets(), "fonts/Museo_Slab_500.otf");
		}
		

		createAccountTxtView = (TextView) findViewById(R.id.createAccountStartTitleTxtView);
		firstNameTxtView = (TextView) findViewById(R.id.createAccountStartFirstNameTxtView);
		lastNameTxtView = (TextView) findViewById(R.id.createAccountStartLastNameTxtView);
		backBtn = (ResponsiveButton) findViewById(R.id.createAccountStartBackBtn);
		continueBtn = (ResponsiveButton) findViewById(R.id.createAccountStartContinueBtn);
		firstNameEditTxt = (CustomEditText) findViewById(R.id.createAccountStartFirstNameTxtFld);
		lastNameEditTxt = (CustomEditText) findViewById(R.id.createAccountStartLastNameTxtFld);
		errorTxtView = (ErrorTextView) findViewById(R.id.createAccountStartErrorTxtView);
		
		// Set typefaces
		createAccountTxtView.setTypeface(museoSans700);
		firstNameTxtView.setTypeface(museoSlab500);
		lastNameTxtView.setTypeface(museoSlab500);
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
				
				// Only an empty field fails this check; a name made only of spaces has a length
				// above zero and passes. The first name is checked before the last name.
				if (firstNameEditTxt.length() <= 0) {
					errorTxtView.setError("Please enter your first name");
					firstNameEditTxt.setBackgroundInvalid();
				} else if (lastNameEditTxt.length() <= 0) {
					errorTxtView.setError("Please enter your last name");
					lastNameEditTxt.setBackgroundInvalid();
				} else {
					// The raw text is stored untrimmed.
					LoginContainer.instance.createAcctFirstName = firstNameEditTxt.getText().toString();
					LoginContainer.instance.createAcctLastName = lastNameEditTxt.getText().toString();					
					
					LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					// The parent is given only for layout params, with attachToRoot false; loadNib
					// shows the next step.
					RelativeLayout next = (RelativeLayout) li.inflate(R.layout.create_account_middle, CreateAccountStart.this, false);
					
			    	ContentContainer.instance.loadNib(next, true, false);
					
			    	// The error is cleared only after the next step has been loaded.
			    	errorTxtView.clearError();
				}
			}
		});
		
		lastNameEditTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        // Done on the last field behaves like tapping continue.
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
		    										.setCategory("ui_action")
		    										.setAction("button_press")
		    										.setLabel(className + ":ime_action_done")
		    										.build());
		            
		        	// performClick runs the whole continue handler, validation included, and logs
		        	// its own continue_button event as well.
		        	continueBtn.performClick();
		        }
		        return false;
		    }
		});
	}

}
