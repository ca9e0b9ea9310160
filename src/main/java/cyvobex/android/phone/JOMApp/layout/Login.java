/*
 * Drives the sign-in screen. It is a RelativeLayout inflated from XML, and once its children exist
 * it sets their fonts and fills the email field from the "JOMPrefs" preferences. It then wires the
 * buttons. Sign-in validates the form, posts the credentials through a GenericAsyncTask, and
 * treats any response text containing "true" as success. On success, loginSuccess stores the login
 * in preferences and in JOMApplication.instance, then swaps JOMAppActivity for MainActivity.
 * Forgot-password and create-account hand new layouts to ContentContainer.instance, and the
 * keyboard's Done action on the password field replays the sign-in click.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

import cyvobex.android.phone.JOMApp.CustomEditText;
import cyvobex.android.phone.JOMApp.ErrorTextView;
import cyvobex.android.phone.JOMApp.GenericAsyncTask;
import cyvobex.android.phone.JOMApp.JOMAppActivity;
import cyvobex.android.phone.JOMApp.JOMApplication;
import cyvobex.android.phone.JOMApp.MainActivity;
import cyvobex.android.phone.JOMApp.R;
import cyvobex.android.phone.JOMApp.ResponsiveButton;
import cyvobex.android.phone.JOMApp.XMLParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Login extends RelativeLayout {
	
	/**
	 * A path only: prependHost adds the host when the request is built, so a host change made from
	 * the dev menu applies to the next sign-in.
	 */
	public static String URI = "/_layouts/Auth.asmx/Login";
	public static final String URI_PARAM_EMAIL = "userName";
	public static final String URI_PARAM_PASS = "password";
	/**
	 * The check is a substring test on the whole response text, so a reply such as
	 * "<boolean>true</boolean>" passes, as does any other text that contains "true".
	 */
	public static final String SUCCESS_STRING = "true";
	
	TextView emAddTxtView;
	TextView passTxtView;
	
	TextView getStartedTxtView;
	TextView forgotPassBtn;
	ResponsiveButton createAccountBtn;
	ResponsiveButton signInBtn;
	
	CustomEditText emailEditTxt;
	CustomEditText passwordEditTxt;
	
	ErrorTextView errorTxtView;
	
	TextView noAccountTxtView;
	
	/**
	 * Used as the analytics screen name and as the label prefix, giving labels such as
	 * "Login:sign_in_button".
	 */
	String className = this.getClass().getSimpleName();
	
	/**
	 * Only the XML constructor exists; child views are looked up in onFinishInflate because they
	 * are not attached yet at this point.
	 */
	public Login(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	
	
	@Override
	protected void onFinishInflate() {
		
		super.onFinishInflate();
		
		// ---------------------------------------------------------
		// ANALYTICS TRACKER
		// ---------------------------------------------------------
		JOMApplication.instance.mTracker.setScreenName(className);
        // Sent before the edit-mode check, so a screen view goes out each time this layout is
        // inflated.
        JOMApplication.instance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// ---------------------------------------------------------
		
		final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);	

		// isInEditMode is true in the layout editor preview, where assets, preferences and the
		// static app instances are not available, so all wiring is skipped there.
		if(!this.isInEditMode()) {
			
			// ---------------------------------------------------------
			// CUSTOM FONTS
			// ---------------------------------------------------------
			Typeface museoSans700 = Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_700.otf");
			Typeface museoSlab500 = Typeface.createFromAsset(getContext().getAssets(), "fonts/Museo_Slab_500.otf");
			Typeface museoSans300Italic = Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_300_Italic.otf");
			// ---------------------------------------------------------
	
			// ---------------------------------------------------------
			// LAYOUT view SETUP
			// ---------------------------------------------------------
			getStartedTxtView = (TextView) this.findViewById(R.id.getStartedTxtView);
			emAddTxtView = (TextView) this.findViewById(R.id.emAddTxtView);
			passTxtView = (TextView) this.findViewById(R.id.passTxtView);
			noAccountTxtView = (TextView) this.findViewById(R.id.noAccountTxtView);
			forgotPassBtn = (TextView) this.findViewById(R.id.forgotPassBtn);
			createAccountBtn = (ResponsiveButton) this.findViewById(R.id.createAccountBtn);
			signInBtn = (ResponsiveButton) this.findViewById(R.id.signInBtn);
			emailEditTxt = (CustomEditText) this.findViewById(R.id.emailAddTxtFldLogin);
			passwordEditTxt = (CustomEditText) this.findViewById(R.id.passTxtFldLogin);
			errorTxtView = (ErrorTextView) this.findViewById(R.id.loginErrorTxtView);
			// ---------------------------------------------------------
			
			// ---------------------------------------------------------
			// CUSTOM FONTS
			// ---------------------------------------------------------
			getStartedTxtView.setTypeface(museoSans700);
			emAddTxtView.setTypeface(museoSlab500);
			passTxtView.setTypeface(museoSlab500);
			forgotPassBtn.setTypeface(museoSans300Italic);
			noAccountTxtView.setTypeface(museoSans700);
			errorTxtView.setTypeface(museoSlab500);
			// ---------------------------------------------------------
			
			
			// ---------------------------------------------------------
			// IF USER HAS SAVED EMAIL ADDRESS, POPULATE FIELD
			// ---------------------------------------------------------
			SharedPreferences mPrefs = JOMAppActivity.instance.getSharedPreferences("JOMPrefs", Context.MODE_PRIVATE);
			// An empty default stands for "no saved email", and the field then keeps its inflated
			// text; loginSuccess is what writes this key.
			String lastEmail = mPrefs.getString("SavedEmail", "");
			if(!lastEmail.isEmpty()) {
				emailEditTxt.setText(lastEmail);
			}
			// ---------------------------------------------------------
			
			// ---------------------------------------------------------
			// LOGIN BUTTON
			// ---------------------------------------------------------
			signInBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// ---------------------------------------------------------
					// ANALYTICS EVENT TRACKING
					// ---------------------------------------------------------
					JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
				    .setCategory("ui_action")
				    .setAction("button_press")
				    .setLabel(className+":sign_in_button")
				    .build());
					// ---------------------------------------------------------
					
					if(!JOMApplication.isConnected(getContext())) {
						JOMApplication.instance.dialogNoInternet(getContext());
					}
					else {
						// check form before sending any data
						boolean formGood = true;
						
						// Both checks always run, so both fields can be marked invalid at once;
						// the error text then shows the password message because it is set last.
						if(!JOMAppActivity.isValidEmail(emailEditTxt.getText())) {
							errorTxtView.setError("Invalid email address");
							emailEditTxt.setBackgroundInvalid();
							formGood = false;
						}
						// Only an empty password is rejected; there is no length or content rule
						// here.
						if(passwordEditTxt.length() == 0) {
							errorTxtView.setError("Invalid password");
							passwordEditTxt.setBackgroundInvalid();
							formGood = false;
						}
						
						if(formGood) {
							// ---------------------------------------------------------
							// LOADING INDICATOR
							// ---------------------------------------------------------
							final Loading loading = (Loading)inflater.inflate(R.layout.loading, Login.this, false);
							loading.setMessage(Loading.DEFAULT_MESSAGE);
							Login.this.addView(loading);
							// ---------------------------------------------------------
							passwordEditTxt.setBackgroundValid();
							emailEditTxt.setBackgroundValid();
							errorTxtView.clearError();
							
							// task.background performs the network post and stores task.result,
							// and task.callback then reads that result to update the views.
							final GenericAsyncTask task = new GenericAsyncTask();
							
							task.background = new Runnable() {
								
								@Override
								public void run() {
									// The field texts are read when the background runnable runs,
									// not when the button was pressed.
									final ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
									nameValuePairs.add(new BasicNameValuePair(URI_PARAM_EMAIL, emailEditTxt.getText().toString()));
									nameValuePairs.add(new BasicNameValuePair(URI_PARAM_PASS, passwordEditTxt.getText().toString()));
									// The host choice is flipped by the DEV flag: prependHost
									// receives true for non-dev builds and false for dev builds.
									String uri = XMLParser.prependHost(URI, !JOMApplication.DEV);

									task.result = XMLParser.getXMLFromURLPost(uri, nameValuePairs, true);
								}
							};
							
							task.callback = new Runnable() {
								
								@Override
								public void run() {
									// ---------------------------------------------------------
									// CHECK IF XML RESPONSE RETURNED ERROR OR WAS NULL
									// IF SUCCESS - RETRIEVE XML DATA AND SET PREFS LOGIN SUCCESS
									// ---------------------------------------------------------
									if(task.result == null || task.result.toString().length() == 0) {		
										JOMAppActivity.serverResponseErrorDialog(Login.this.getContext());
										Login.this.removeView(loading);
									}
									else {	
										// The response does not say which field was wrong, so both
										// are marked invalid.
										if(!task.result.toString().contains(SUCCESS_STRING)) {
										    // login failure
											errorTxtView.setError("User not found");
											passwordEditTxt.setBackgroundInvalid();
											emailEditTxt.setBackgroundInvalid();
											Login.this.removeView(loading);
										}
										else {
											// success redirect to main menu
											Login.this.loginSuccess();							
										} // end success						
									} // end xml null
									// ---------------------------------------------------------
								}
							};
							
							task.execute();
							
						} // end formGood
						
					} // end isConnected
				}
			});
			// ---------------------------------------------------------
			
			// ---------------------------------------------------------
			// HANDLE ENTER BUTTON ON KEYBOARD
			// ---------------------------------------------------------
			passwordEditTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {  
			    @Override  
			    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {  
			        // Only the Done action triggers sign-in; any other editor action just falls
			        // through.
			        if (actionId == EditorInfo.IME_ACTION_DONE) { 
						
						// ---------------------------------------------------------
						// ANALYTICS EVENT TRACKING
						// ---------------------------------------------------------
						JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
					    .setCategory("ui_action")
					    .setAction("button_press")
					    .setLabel(className+":ime_action_done")
					    .build());
						// ---------------------------------------------------------
						
			            signInBtn.performClick();  
			        }  
			        // Returning false means the event is not reported as consumed, so the editor's
			        // default handling for the action also runs.
			        return false;  
			    }  
			}); 
			// ---------------------------------------------------------
						
			// ---------------------------------------------------------
			// FORGOT PASSWORD BUTTON
			// ---------------------------------------------------------
			forgotPassBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// Hides the keyboard before the content is swapped.
					JOMApplication.hideSoftInput(forgotPassBtn.getWindowToken());
					
					// ---------------------------------------------------------
					// ANALYTICS EVENT TRACKING
					// ---------------------------------------------------------
					JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
				    .setCategory("ui_action")
				    .setAction("button_press")
				    .setLabel(className+":forgot_password_button")
				    .build());
					// ---------------------------------------------------------
					
					PasswordRecoveryStart nib = (PasswordRecoveryStart)inflater.inflate(R.layout.pass_recovery_start, null);
					
					// Copies a typed email into the recovery form so the user does not retype it;
					// idEditTxt must already be set up by that layout's own inflation.
					if(emailEditTxt.getText().length() > 0) {
						nib.idEditTxt.setText(emailEditTxt.getText());
					}
					
					ContentContainer.instance.loadNib(nib, true, false);
				
				}
			});
			
			// ---------------------------------------------------------
			
			// ---------------------------------------------------------
			// CREATE ACCOUNT BUTTON
			// ---------------------------------------------------------	
			createAccountBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					// ---------------------------------------------------------
					// ANALYTICS EVENT TRACKING
					// ---------------------------------------------------------
					JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
				    .setCategory("ui_action")
				    .setAction("button_press")
				    .setLabel(className+":create_account_button")
				    .build());
					// ---------------------------------------------------------
					
					RelativeLayout nib = (RelativeLayout)inflater.inflate(R.layout.create_account_start, null);
					ContentContainer.instance.loadNib(nib, true, false);
				}
			});
			// ---------------------------------------------------------
		
			
		}
		
	}

	// ---------------------------------------------------------
	// FUNCTIONS
	// ---------------------------------------------------------	
	public void loginSuccess() {
		
		// set isLoggedIn flag, save current user email and password
		SharedPreferences settings = JOMAppActivity.instance.getSharedPreferences("JOMPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("KeepLoggedIn", "true");
		editor.putString("SavedEmail", emailEditTxt.getText().toString());
		// Only the value returned by JOMApplication.sealPassword is persisted, whereas the
		// in-memory copy below keeps the typed text.
		editor.putString("SavedPassword", JOMApplication.sealPassword(passwordEditTxt.getText().toString()));
		editor.commit();
		
		JOMApplication.instance.currentUserEmail = emailEditTxt.getText().toString();
		JOMApplication.instance.currentUserPassword = passwordEditTxt.getText().toString();
		
		// Empties ContentContainer.instance's stack before leaving this activity.
		ContentContainer.instance.clearStack();
		
		Intent intent = new Intent(getContext(), MainActivity.class);
		Bundle dataBundle = new Bundle();
		// MainActivity receives ShouldPromptCheck set to false; the dev logout path in
		// MainContainer sends the same flag to JOMAppActivity.
		dataBundle.putBoolean("ShouldPromptCheck", false);	
		intent.putExtras(dataBundle);
		getContext().startActivity(intent);
		// Finishing the login activity means Back from the main screen does not return here.
		JOMAppActivity.instance.finish();

	}
	// ---------------------------------------------------------

}
