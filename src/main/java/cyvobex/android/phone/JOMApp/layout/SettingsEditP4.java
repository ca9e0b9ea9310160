/*
 * Shows the account edits collected earlier in Settings.instance as a read-only summary and, on
 * submit, sends them to the server. submitContactChange posts the full contact record, mixing the
 * edited email, names, postal code and country with the untouched fields of the stored contact
 * element. If that update succeeds and the edited password differs from the current one, it chains
 * into submitPasswordChange, first signing in again when the email also changed. The loader
 * started by the submit button is closed from those callbacks once a result dialog is shown, and
 * successDialog returns the user to the settings screen.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

import cyvobex.android.phone.JOMApp.GenericAsyncTask;
import cyvobex.android.phone.JOMApp.JOMAppActivity;
import cyvobex.android.phone.JOMApp.JOMApplication;
import cyvobex.android.phone.JOMApp.R;
import cyvobex.android.phone.JOMApp.ResponsiveButton;
import cyvobex.android.phone.JOMApp.XMLParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Element;

public class SettingsEditP4 extends RelativeLayout {
	TextView editAccountTxtView;
	TextView accountSummaryTxtView;
	TextView emailTxtView;
	TextView emailUserTxtView;
	TextView firstNameTxtView;
	TextView firstNameUserTxtView;
	TextView lastNameTxtView;
	TextView lastNameUserTxtView;
	TextView passwordTxtView;
	TextView passwordUserTxtView;
	TextView zipcodeTxtView;
	TextView zipcodeUserTxtView;
	TextView countryTxtView;
	TextView countryUserTxtView;
	ResponsiveButton backBtn;
	ResponsiveButton submitBtn;
	
	/**
	 * Relative path of the contact update call; the URI_PARAM_* names below are its POST form
	 * keys, all filled in submitContactChange.
	 */
	static String URI_UPDATE = "/_layouts/LRMSCartAPI.asmx/UpdateContact";
	static String URI_PARAM_USERID = "userid";
	static String URI_PARAM_COUNTRY = "Country";
	static String URI_PARAM_STATE = "State";
	static String URI_PARAM_FIRSTNAME = "FirstName";
	static String URI_PARAM_LASTNAME = "LastName";
	static String URI_PARAM_PHONENUMBER = "PhoneNumber";
	static String URI_PARAM_STREET1 = "Street1";
	static String URI_PARAM_STREET2 = "Street2";
	static String URI_PARAM_CITY = "City";
	static String URI_PARAM_ZIP = "Zip";
	static String URI_PARAM_ADDRESSNAME = "AddressName";
	static String URI_PARAM_EMAIL = "Email";
	static String URI_PARAM_OKEMAIL = "OKEmail";
	static String URI_PARAM_OKPOST = "OKPost";
	
	/**
	 * Child element names read from Settings.instance.contact, covering the fields this screen
	 * does not edit, so the update resends their current values.
	 */
	static String TAG_CONTACT_ID = "Contactid";
	static String TAG_STATE = "Address1_Stateorprovince";
	static String TAG_PHONE_NUMBER = "Telephone2";
	static String TAG_ADDRESS_LINE1 = "Address1_Line1";
	static String TAG_ADDRESS_LINE2 = "Address1_Line2";
	static String TAG_CITY = "Address1_City";
	static String TAG_ADDRESS_NAME = "Address1_Name";
	static String TAG_DO_NOT_EMAIL = "Donotemail";
	static String TAG_DO_NOT_POST = "Donotpostalmail";
	
	/**
	 * Matched as a substring of the update reply, so any reply text containing "ok" counts as
	 * success.
	 */
	static String SUCCESS_UPDATE = "ok";
	
	/**
	 * Password change call, sent only from submitPasswordChange after a successful contact update.
	 */
	static String URI_CHANGE_PASSWORD = "/_layouts/LRMSCartAPI.asmx/ChangePassword";
	static String URI_PARAM_PASS_OLD = "oldPassword";
	static String URI_PARAM_PASS_NEW = "newPassword";
	
	/**
	 * Substring the password change reply must contain to count as success.
	 */
	static String SUCCESS_PASS_CHANGE = "true";
	
	/**
	 * Simple class name used as the analytics screen name and as the prefix of button event
	 * labels, for example "SettingsEditP4:submit_button".
	 */
	String className = getClass().getSimpleName();
	
	public SettingsEditP4(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		JOMApplication.instance.mTracker.setScreenName(className);
        JOMApplication.instance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		MainContainer.instance.setScrollingEnabled(true);
		
		// create our typefaces
		
		Typeface museoSlab500 = null;
		Typeface museoSlab700 = null;
		Typeface museoSans700 = null;
		
		// In the layout editor no assets are loaded, so the three typefaces stay null and
		// setTypeface(null) keeps the default face.
		if (!isInEditMode()) {
			museoSlab500 = Typeface.createFromAsset(getContext().getAssets(),
					"fonts/Museo_Slab_500.otf");
			museoSlab700 = Typeface.createFromAsset(getContext().getAssets(),
					"fonts/Museo_Slab_700.otf");
			museoSans700 = Typeface.createFromAsset(getContext().getAssets(),
					"fonts/MuseoSans_700.otf");
		}
		
		// find the views
		editAccountTxtView = (TextView)findViewById(R.id.settingsEditP4EditAccTxtView);
		accountSummaryTxtView = (TextView)findViewById(R.id.settingsEditP4SummaryTxtView);
		emailTxtView = (TextView)findViewById(R.id.settingsEditP4EmailTxtView);
		emailUserTxtView = (TextView)findViewById(R.id.settingsEditP4EmailUserTxtView);
		firstNameTxtView = (TextView)findViewById(R.id.settingsEditP4FirstNameTxtView);
		firstNameUserTxtView = (TextView)findViewById(R.id.settingsEditP4FirstNameUserTxtView);
		lastNameTxtView = (TextView)findViewById(R.id.settingsEditP4LastNameTxtView);
		lastNameUserTxtView = (TextView)findViewById(R.id.settingsEditP4LastNameUserTxtView);
		passwordTxtView = (TextView)findViewById(R.id.settingsEditP4PasswordTxtView);
		passwordUserTxtView = (TextView)findViewById(R.id.settingsEditP4PasswordUserTxtView);
		zipcodeTxtView = (TextView)findViewById(R.id.settingsEditP4ZipcodeTxtView);
		zipcodeUserTxtView = (TextView)findViewById(R.id.settingsEditP4ZipcodeUserTxtView);
		countryTxtView = (TextView)findViewById(R.id.settingsEditP4CountryTxtView);
		countryUserTxtView = (TextView)findViewById(R.id.settingsEditP4CountryUserTxtView);
		backBtn = (ResponsiveButton)findViewById(R.id.settingsEditP4BackBtn);
		submitBtn = (ResponsiveButton)findViewById(R.id.settingsEditP4SubmitBtn);
		
		// apply typefaces
		
		editAccountTxtView.setTypeface(museoSans700);
		accountSummaryTxtView.setTypeface(museoSlab700);
		emailTxtView.setTypeface(museoSlab500);
		emailUserTxtView.setTypeface(museoSlab500);
		firstNameTxtView.setTypeface(museoSlab500);
		firstNameUserTxtView.setTypeface(museoSlab500);
		lastNameTxtView.setTypeface(museoSlab500);
		lastNameUserTxtView.setTypeface(museoSlab500);
		passwordTxtView.setTypeface(museoSlab500);
		passwordUserTxtView.setTypeface(museoSlab500);
		zipcodeTxtView.setTypeface(museoSlab500);
		zipcodeUserTxtView.setTypeface(museoSlab500);
		countryTxtView.setTypeface(museoSlab500);
		countryUserTxtView.setTypeface(museoSlab500);
		
		// load passed in information
		
		emailUserTxtView.setText(Settings.instance.updateEmail);
		firstNameUserTxtView.setText(Settings.instance.updateFirstName);
		lastNameUserTxtView.setText(Settings.instance.updateLastName);
		// The regex "." matches each character, so the password is masked with one asterisk per
		// character; "abc12" shows as "*****".
		passwordUserTxtView.setText(Settings.instance.updatePassword.replaceAll(".", "*"));
		zipcodeUserTxtView.setText(Settings.instance.updatePostalCode);
		countryUserTxtView.setText(Settings.instance.updateCountry);
		
		// back btn
		
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
			    .setCategory("ui_action")
			    .setAction("button_press")
			    .setLabel(className + ":" + "back_button")
			    .build());
				
				// Going back sends nothing; the pending edits stay in Settings.instance.
				ContentContainer.instance.goBack();
			}	
		});
		
		// submit btn
		
		submitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
			    .setCategory("ui_action")
			    .setAction("button_press")
			    .setLabel(className + ":" + "submit_button")
			    .build());
				
				// The loader shown here is hidden by the update and password callbacks after they
				// show their error or success dialog.
				ContentContainer.instance.loaderStart();
				submitContactChange();
			}
		});
	}
	
	private void submitContactChange() {
		// The background Runnable stores the server reply in task.result, and the callback
		// Runnable then reads it to choose the next step.
		GenericAsyncTask task = new GenericAsyncTask();
		task.background = new Runnable() {
			@Override
			public void run() {
				
				Element el = Settings.instance.contact;
				String donotEmail = XMLParser.getValue(el, TAG_DO_NOT_EMAIL);
				String donotPost = XMLParser.getValue(el, TAG_DO_NOT_POST);
				
				String okEmail = "";
				String okPost = "";
				
				// The contact stores opt-outs while the update takes opt-ins, so each flag is
				// inverted: "false" in any case becomes "true", and every other value, including
				// an empty one, becomes "false".
				if (donotEmail.equalsIgnoreCase("false")) {
					okEmail = "true";
				} else {
					okEmail = "false";
				}
				
				if (donotPost.equalsIgnoreCase("false")) {
					okPost = "true";
				} else {
					okPost = "false";
				}
				
				// Every field of the contact is sent: edited values come from Settings.instance
				// and the rest are copied from the stored contact element, so they are posted
				// unchanged.
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair(URI_PARAM_USERID, 
						XMLParser.getValue(el, TAG_CONTACT_ID)));
				params.add(new BasicNameValuePair(URI_PARAM_COUNTRY,
						Settings.instance.updateCountry));
				params.add(new BasicNameValuePair(URI_PARAM_STATE,
						XMLParser.getValue(el, TAG_STATE)));
				params.add(new BasicNameValuePair(URI_PARAM_FIRSTNAME,
						Settings.instance.updateFirstName));
				params.add(new BasicNameValuePair(URI_PARAM_LASTNAME,
						Settings.instance.updateLastName));
				params.add(new BasicNameValuePair(URI_PARAM_PHONENUMBER,
						XMLParser.getValue(el, TAG_PHONE_NUMBER)));
				params.add(new BasicNameValuePair(URI_PARAM_STREET1,
						XMLParser.getValue(el, TAG_ADDRESS_LINE1)));
				params.add(new BasicNameValuePair(URI_PARAM_STREET2,
						XMLParser.getValue(el, TAG_ADDRESS_LINE2)));
				params.add(new BasicNameValuePair(URI_PARAM_CITY,
						XMLParser.getValue(el, TAG_CITY)));
				params.add(new BasicNameValuePair(URI_PARAM_ZIP,
						Settings.instance.updatePostalCode));
				params.add(new BasicNameValuePair(URI_PARAM_ADDRESSNAME,
						XMLParser.getValue(el, TAG_ADDRESS_NAME)));
				params.add(new BasicNameValuePair(URI_PARAM_EMAIL,
						Settings.instance.updateEmail));
				params.add(new BasicNameValuePair(URI_PARAM_OKEMAIL,
						okEmail));
				params.add(new BasicNameValuePair(URI_PARAM_OKPOST,
						okPost));

				String path = XMLParser.prependHost(URI_UPDATE, !JOMApplication.DEV);
				task.result = XMLParser.getXMLFromURLPost(path, params, true);
			}
		};
		task.callback = new Runnable() {
			@Override
			public void run() {
				// A missing or empty reply shows the generic server error dialog instead of the
				// update error dialog.
				if (task.result != null && task.result.toString().length() != 0) {
					// check for successful update
					if (task.result.toString().contains(SUCCESS_UPDATE)) {
						
						// The old email is captured before it is overwritten, so the change can
						// still be detected here and again in the password branch.
						String previousEmail = JOMApplication.instance.currentUserEmail;
						JOMApplication.instance.currentUserEmail = Settings.instance.updateEmail;
						
						// SavedEmail is rewritten only when the email really changed.
						if (!previousEmail.equals(JOMApplication.instance.currentUserEmail)) {
							// save the new email if it was changed
								SharedPreferences settings = getContext().getSharedPreferences("JOMPrefs", Context.MODE_PRIVATE);
						    	SharedPreferences.Editor editor = settings.edit();
						    	editor.putString("SavedEmail", JOMApplication.instance.currentUserEmail);
						    	editor.commit();
						}
						
						// check for password change
						if (!JOMApplication.instance.currentUserPassword.equals(Settings.instance.updatePassword)) {
							
							// if we previously changed our email, we need to login with the email
							if (!previousEmail.equals(JOMApplication.instance.currentUserEmail)) {
								// Signs in with the new email and the still-current password
								// before the password change request; the change is sent only if
								// that reply contains "true".
								GenericAsyncTask task = new GenericAsyncTask();
								task.background = new Runnable() {
									@Override
									public void run() {
										ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
										params.add(new BasicNameValuePair("userName", 
												JOMApplication.instance.currentUserEmail));
										params.add(new BasicNameValuePair("password",
												JOMApplication.instance.currentUserPassword));
										String actualURL = XMLParser.prependHost(Login.URI, !JOMApplication.DEV);
										task.result = XMLParser.getXMLFromURLPost(actualURL, params, true);
										
									}
								};
								task.callback = new Runnable() {
									@Override
									public void run() {
										// A null reply means no response at all, while a reply
										// without "true" is treated as rejected credentials and
										// ends the flow.
										if (task.result == null) {
											JOMAppActivity.serverResponseErrorDialog(MainContainer.instance.getContext());
										} else {
											// incorrect login credentials
									    	if (!task.result.toString().contains("true")) {
									    		errorDialog();
									    		
									    		ContentContainer.instance.loaderFinish();
									    	}
									    	else {
									    		submitPasswordChange();
									    	}
										}
									}
								};
								task.execute();
							}
							// otherwise, we're set to change our password immediately
							else {
								submitPasswordChange();
							}
						}
						// otherwise, all information was possibly updated
						else {
							successDialog();
							ContentContainer.instance.loaderFinish();
						}
						
					} else {
						// Any non-empty reply without "ok" means the server refused the update; no
						// local state has been changed at this point.
						errorDialog();
						ContentContainer.instance.loaderFinish();
					}
				} else {
					JOMAppActivity.serverResponseErrorDialog(MainContainer.instance.getContext());
				}
			}
		};
		task.execute();
	}
	
	private void submitPasswordChange() {
		// Sends the current password as the old one and the edited password as the new one, both
		// read when the background Runnable runs.
		GenericAsyncTask task = new GenericAsyncTask();
		task.background = new Runnable() {
			@Override
			public void run() {
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair(URI_PARAM_PASS_OLD, 
						JOMApplication.instance.currentUserPassword));
				params.add(new BasicNameValuePair(URI_PARAM_PASS_NEW, 
						Settings.instance.updatePassword));
				
				String path = XMLParser.prependHost(URI_CHANGE_PASSWORD, !JOMApplication.DEV);
				task.result = XMLParser.getXMLFromURLPost(path, params, true);
			}
		};
		task.callback = new Runnable() {
			@Override
			public void run() {
				if (task.result != null && task.result.toString().length() != 0) {
					if (task.result.toString().contains(SUCCESS_PASS_CHANGE)) {
						
							// currentUserPassword is replaced only after the server confirmed,
							// because the request above reads it as the old password.
							JOMApplication.instance.currentUserPassword = Settings.instance.updatePassword;
							SharedPreferences settings = getContext().getSharedPreferences("JOMPrefs", Context.MODE_PRIVATE);
					    	SharedPreferences.Editor editor = settings.edit();
					    	// The value stored under SavedPassword is what
					    	// JOMApplication.sealPassword returns for the new password.
					    	editor.putString("SavedPassword", JOMApplication.sealPassword(JOMApplication.instance.currentUserPassword));
					    	editor.commit();
						
						successDialog();
						ContentContainer.instance.loaderFinish();
					}
					else {
						errorDialog();
						ContentContainer.instance.loaderFinish();
					}
				} else {
					JOMAppActivity.serverResponseErrorDialog(MainContainer.instance.getContext());
				}
			}
		};
		task.execute();
	}
	
	/**
	 * Shown for refused updates or rejected credentials; closing it leaves the user on this
	 * screen.
	 */
	private void errorDialog() {
		new AlertDialog.Builder(getContext())
		.setMessage("Your information could not be updated. Please try again later.")
		.setTitle("Error")
		.setPositiveButton("Close", new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}
	
	private void successDialog() {
		new AlertDialog.Builder(getContext())
		.setMessage("Your information has been updated.")
		.setTitle("Success")
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Four entries are popped from the active stack before the settings layout is
				// inflated and loaded again.
				ContentContainer.instance.popActiveStack();
				ContentContainer.instance.popActiveStack();
				ContentContainer.instance.popActiveStack();
				ContentContainer.instance.popActiveStack();
				
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Passing this view as parent with attachToRoot false only supplies layout
				// parameters; the new view is handed to loadNib rather than added here.
				ViewGroup nib = (ViewGroup)inflater.inflate(R.layout.settings, SettingsEditP4.this, false);
				
				ContentContainer.instance.loadNib(nib, true, false);
			}
		}).create().show();
	}
}
