/*
 * Password-recovery form. The recover button checks connectivity, then the email format, and only
 * then posts the entered text as the username parameter to the ResetPassword path in a
 * GenericAsyncTask. The background runnable stores the reply in task.result, and the callback
 * reads it. An empty or missing reply shows a server error dialog, and a reply without
 * Login.SUCCESS_STRING marks the field as "User not found". On success the email is stored in
 * LoginContainer and the confirmation layout is loaded. The back button calls
 * ContentContainer.goBack.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

import cyvobex.android.phone.JOMApp.CustomEditText;
import cyvobex.android.phone.JOMApp.ErrorTextView;
import cyvobex.android.phone.JOMApp.GenericAsyncTask;
import cyvobex.android.phone.JOMApp.JOMAppActivity;
import cyvobex.android.phone.JOMApp.JOMApplication;
import cyvobex.android.phone.JOMApp.R;
import cyvobex.android.phone.JOMApp.ResponsiveButton;
import cyvobex.android.phone.JOMApp.XMLParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PasswordRecoveryStart extends RelativeLayout {

	String className;
	ResponsiveButton backBtn;
	ResponsiveButton recoverBtn;
	TextView passRecoveryTxtView;
	TextView toRecoverTxtView;
	TextView noteTxtView;
	CustomEditText idEditTxt;
	ErrorTextView errorTxtView;
	
	/**
	 * Path only; the host is prepended at request time, with !JOMApplication.DEV passed as the
	 * second argument.
	 */
	static String URI = "/_layouts/LRMSCartAPI.asmx/ResetPassword";
	/**
	 * Key under which the entered email is posted.
	 */
	public static final String URI_PARAM_USERNAME = "username";

	public PasswordRecoveryStart(Context context, AttributeSet attrs) {
		super(context, attrs);
		className = this.getClass().getSimpleName();

	}
	
	@Override
	protected void onFinishInflate() {
	    super.onFinishInflate();
	  
	    JOMApplication.instance.mTracker.setScreenName(this.className);
	 	JOMApplication.instance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	    	
	    
	    Typeface museoSans700 = null;
	    Typeface museoSlab500 = null;
	   
	    if (!isInEditMode()) {
		    museoSans700 = Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_700.otf");
		    museoSlab500 = Typeface.createFromAsset(getContext().getAssets(), "fonts/Museo_Slab_500.otf");
	    }
	    
	    this.passRecoveryTxtView = (TextView)findViewById(R.id.passRecoveryStartTitleTxtView);
	    this.toRecoverTxtView = (TextView)findViewById(R.id.passRecoveryStartToRecoverTxtView);
	    this.noteTxtView = (TextView)findViewById(R.id.passRecoveryStartNoteTxtView);
	    this.idEditTxt = (CustomEditText)findViewById(R.id.passRecoveryStartEmailTxtFld);
	    this.backBtn = (ResponsiveButton)findViewById(R.id.passRecoveryStartBackBtn);
	    this.recoverBtn = (ResponsiveButton)findViewById(R.id.passRecoveryStartRecoverBtn);
	    this.errorTxtView = (ErrorTextView)findViewById(R.id.passRecoveryStartErrorTxtView);
	    
	    this.passRecoveryTxtView.setTypeface(museoSans700);
	    this.toRecoverTxtView.setTypeface(museoSans700);
	    this.noteTxtView.setTypeface(museoSlab500);
	    this.errorTxtView.setTypeface(museoSlab500);
	    
	    
	    this.backBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel(PasswordRecoveryStart.this.className + ":back_button").build());
				ContentContainer.instance.goBack();
			}
		});

	    this.recoverBtn.setOnClickListener(new OnClickListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel(PasswordRecoveryStart.this.className + ":recover_button").build());
				
				// The checks run in this order, so an offline user gets the no-internet dialog
				// even with a malformed address. Nothing is sent unless both checks pass.
				if (!JOMApplication.isConnected(PasswordRecoveryStart.this.getContext())) {
					JOMApplication.instance.dialogNoInternet(PasswordRecoveryStart.this.getContext());
				}
				else if (!JOMAppActivity.isValidEmail(PasswordRecoveryStart.this.idEditTxt.getText())) {
					// A bad format marks the field and shows the message; no request is made and
					// the loader is not started.
					PasswordRecoveryStart.this.idEditTxt.setBackgroundInvalid();
					PasswordRecoveryStart.this.errorTxtView.setError("Invalid email address");
				}
				else {
					
					// Removes any earlier message before sending, so a previous error does not
					// stay on screen during a new attempt.
					PasswordRecoveryStart.this.errorTxtView.clearError();
					
					
					//Send Request
					ContentContainer.instance.loaderStart();
					//Run the request in a generic background task
					final GenericAsyncTask task = new GenericAsyncTask();
					// Builds a POST body with a single name/value pair and stores the raw reply in
					// task.result. All screen changes are left to the callback.
					task.background = new Runnable() {
						@Override
						public void run() {
							ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair(PasswordRecoveryStart.URI_PARAM_USERNAME, PasswordRecoveryStart.this.idEditTxt.getText().toString()));
							String url = XMLParser.prependHost(URI, !JOMApplication.DEV);
							task.result = XMLParser.getXMLFromURLPost(url, params, true);
						}
					};
					// The loader ends once the answer is in; only a reset the server accepted
					// shows the confirmation.
					task.callback = new Runnable() {
						@Override
						public void run() {
							ContentContainer.instance.loaderFinish();
							// A null or zero-length reply counts as a server failure. The dialog
							// shows and the field is left unmarked.
							if (task.result == null || task.result.toString().length() == 0) {
								JOMAppActivity.serverResponseErrorDialog(getContext());
								return;
							}
							// Any non-empty reply is searched as text for Login.SUCCESS_STRING. A
							// reply lacking it, whatever else it holds, is reported as "User not
							// found".
							if (!task.result.toString().contains(Login.SUCCESS_STRING)) {
								PasswordRecoveryStart.this.idEditTxt.setBackgroundInvalid();
								PasswordRecoveryStart.this.errorTxtView.setError("User not found");
								return;
							}
							
							//Set email
							LoginContainer.instance.recoveryEmail = idEditTxt.getText().toString();
							
							//push the confirmation view
							LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							// recoveryEmail is assigned above, before this inflate, because
							// PasswordRecoveryEnd reads it in onFinishInflate. Passing this view with
							// attachToRoot false applies the root's layout params without adding the view
							// to this layout.
							RelativeLayout nib = (RelativeLayout) inflater.inflate(R.layout.pass_recovery_end, PasswordRecoveryStart.this, false);
							
							ContentContainer.instance.loadNib(nib, true, false);
						}
					};
					// Both runnables are assigned before execute, which is called last.
					task.execute();
				}
			}
	    });
		
	}
}
