/*
 * Final step of account creation: shows the details gathered earlier on LoginContainer.instance,
 * requires the terms box before submit, and posts the account to the server. The request's
 * background runnable fills request.result and its callback reads it to choose between the
 * server-error dialog, the failure dialog and the success path. On success, and on the failure
 * dialog's OK button, the back stack is cleared and a Login screen prefilled with the new email
 * and password is pushed. Navigation goes through ContentContainer.instance, and screen views and
 * button presses are reported to the analytics tracker.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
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

public class CreateAccountEnd extends RelativeLayout {

	public static final String SUCCESS_STRING = "true";
	public static final String URI_PARAM_ZIP = "zip";
	public static final String URI_PARAM_CITY = "city";
	public static final String URI_PARAM_ADDRESS2 = "address2";
	public static final String URI_PARAM_ADDRESS1 = "address1";
	public static final String URI_PARAM_STATE = "state";
	public static final String URI_PARAM_LASTNAME = "lastName";
	public static final String URI_PARAM_FIRSTNAME = "firstName";
	public static final String URI_PARAM_USERNAME = "username";
	public static final String URI_PARAM_SOURCECODE = "sourcecode";
	public static final String URI_PARAM_SUBSCRIPTIONS = "subscriptionLists";
	public static final String URI_PARAM_PASSWORD = "password";
	public static final String URI_PARAM_COUNTRY = "country";

	/**
	 * Path relative to the server host; XMLParser.prependHost builds the full address at submit
	 * time.
	 */
	static String URI = "/_layouts/LRMSCartAPI.asmx/CreateAccountWithSubscriptionAndSourcecode";
	TextView createAccountTxtView, summaryTxtView, emailTxtView,
			firstNameTxtView, lastNameTxtView, passwordTxtView, zipCodeTxtView,
			countryTxtView, mailingTxtView, termsTxtView, emailUserTxtView,
			firstNameUserTxtView, lastNameUserTxtView, passwordUserTxtView,
			zipCodeUserTxtView, countryUserTxtView, legalTxtView;
	CheckBox checkboxMailing, checkboxTerms;
	ResponsiveButton submitBtn;
	ResponsiveButton backBtn;
	static String URI_TERMS = "/Pages/TermsofUse.aspx";

	String className = this.getClass().getSimpleName();

	public CreateAccountEnd(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}
	
	/**
	 * Sends the screen-view hit, then wires fonts, summary text and the three listeners.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		JOMApplication.instance.mTracker.setScreenName(className);
		JOMApplication.instance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		Typeface museoSans700 = null;
		Typeface museoSlab700 = null;
		Typeface museoSlab300 = null;
		// Outside the layout editor only; in edit mode the typefaces stay null and
		// setTypeface(null) leaves the default font.
		if (!isInEditMode()) {
			museoSans700 = Typeface.createFromAsset(getContext()
					.getAssets(), "fonts/MuseoSans_700.otf");
			museoSlab700 = Typeface.createFromAsset(getContext()
					.getAssets(), "fonts/Museo_Slab_700.otf");
			museoSlab300 = Typeface.createFromAsset(getContext()
					.getAssets(), "fonts/Museo_Slab_300.otf");
		}
		createAccountTxtView = (TextView) findViewById(R.id.createAcctTxtViewCAE);
		summaryTxtView = (TextView) findViewById(R.id.acctSumTxtView);
		emailTxtView = (TextView) findViewById(R.id.emailTxtViewCAE);
		emailUserTxtView = (TextView) findViewById(R.id.userEmailTxtCAE);
		firstNameTxtView = (TextView) findViewById(R.id.firstNameTxtViewCAE);
		firstNameUserTxtView = (TextView) findViewById(R.id.userFirstNameTxtCAE);
		lastNameTxtView = (TextView) findViewById(R.id.lastNameTxtViewCAE);
		lastNameUserTxtView = (TextView) findViewById(R.id.userLastNameTxtCAE);
		passwordTxtView = (TextView) findViewById(R.id.passTxtViewCAE);
		passwordUserTxtView = (TextView) findViewById(R.id.userPasswordTxtCAE);
		zipCodeTxtView = (TextView) findViewById(R.id.zipCodeTxtViewCAE);
		zipCodeUserTxtView = (TextView) findViewById(R.id.userZipCodeTxtCAE);
		countryTxtView = (TextView) findViewById(R.id.countryTxtViewCAE);
		countryUserTxtView = (TextView) findViewById(R.id.userCountryTxtCAE);
		checkboxMailing = (CheckBox) findViewById(R.id.createAccountEndMailingCheckbox);
		checkboxTerms = (CheckBox) findViewById(R.id.createAccountEndTermsCheckbox);
		mailingTxtView = (TextView) findViewById(R.id.createAccountEndMailingTxtView);
		termsTxtView = (TextView) findViewById(R.id.createAccountEndTermsTxtView);
		backBtn = (ResponsiveButton) findViewById(R.id.backBtnCAE);
		submitBtn = (ResponsiveButton) findViewById(R.id.submitBtnCAE);
		legalTxtView = (TextView) findViewById(R.id.createAccountEndLegalTxtView);
		createAccountTxtView.setTypeface(museoSans700);
		summaryTxtView.setTypeface(museoSlab700);
		emailTxtView.setTypeface(museoSlab300);
		emailUserTxtView.setTypeface(museoSlab300);
		firstNameTxtView.setTypeface(museoSlab300);
		firstNameUserTxtView.setTypeface(museoSlab300);
		lastNameTxtView.setTypeface(museoSlab300);
		lastNameUserTxtView.setTypeface(museoSlab300);
		passwordTxtView.setTypeface(museoSlab300);
		passwordUserTxtView.setTypeface(museoSlab300);
		zipCodeTxtView.setTypeface(museoSlab300);
		zipCodeUserTxtView.setTypeface(museoSlab300);
		countryTxtView.setTypeface(museoSlab300);
		countryUserTxtView.setTypeface(museoSlab300);
		mailingTxtView.setTypeface(museoSlab300);
		termsTxtView.setTypeface(museoSlab300);
		legalTxtView.setTypeface(museoSlab300);
		
		// Starts disabled because the terms box starts unchecked; the checkbox listener is the
		// only thing here that enables it.
		submitBtn.setEnabled(false);
		
		termsTxtView.setMovementMethod(LinkMovementMethod.getInstance());
		if (!isInEditMode()) {
			emailUserTxtView.setText(LoginContainer.instance.createAcctEmail);
			firstNameUserTxtView
					.setText(LoginContainer.instance.createAcctFirstName);
			lastNameUserTxtView
					.setText(LoginContainer.instance.createAcctLastName);
			// The regex "." matches any single character except line breaks, so a password of
			// "abc12" shows as "*****".
			passwordUserTxtView.setText(
					LoginContainer.instance.createAcctPass.replaceAll(".",
							"*"));
			zipCodeUserTxtView
					.setText(LoginContainer.instance.createAcctPostalCode);
			countryUserTxtView
					.setText(LoginContainer.instance.createAcctCountry);
		}
		
		// Keeps the button's enabled state and its image in step: checked gives the normal image,
		// unchecked the disabled one.
		checkboxTerms
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						submitBtn.setEnabled(isChecked);
						int resID = R.drawable.submit_btn;
						if(!isChecked)
							resID = R.drawable.submit_btn_disabled;
						submitBtn.setImageResource(resID);
					}
				});
		
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ContentContainer.instance.goBack();
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("ui_action")
				.setAction("button_press")
				.setLabel(className + ":back_button")
				.build());
			}
		});
		
		submitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("ui_action")
				.setAction("button_press")
				.setLabel(className + ":submit_button")
				.build());
				// Without a connection only the no-internet dialog appears; no loader starts and
				// nothing is sent.
				if (!JOMApplication.isConnected(getContext()))
					JOMApplication.instance
							.dialogNoInternet(getContext());
				else {
					ContentContainer.instance.loaderStart();
					
					// The two runnables share this task: background fills request.result, and
					// callback reads it afterwards.
					final GenericAsyncTask request = new GenericAsyncTask();
					request.background = new Runnable() {
						@Override
						public void run() {
							ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair(
									URI_PARAM_USERNAME,
									LoginContainer.instance.createAcctEmail));
							params.add(new BasicNameValuePair(
									URI_PARAM_PASSWORD,
									LoginContainer.instance.createAcctPass));
							params.add(new BasicNameValuePair(
									URI_PARAM_FIRSTNAME,
									LoginContainer.instance.createAcctFirstName));
							params.add(new BasicNameValuePair(
									URI_PARAM_LASTNAME,
									LoginContainer.instance.createAcctLastName));
							// Optional parameters
							params.add(new BasicNameValuePair(
									URI_PARAM_ADDRESS1, ""));
							params.add(new BasicNameValuePair(
									URI_PARAM_ADDRESS2, ""));
							params.add(new BasicNameValuePair(
									URI_PARAM_CITY, ""));
							params.add(new BasicNameValuePair(
									URI_PARAM_STATE, ""));
							params.add(new BasicNameValuePair(URI_PARAM_ZIP,
									LoginContainer.instance.createAcctPostalCode));
							params.add(new BasicNameValuePair(
									URI_PARAM_COUNTRY,
									LoginContainer.instance.createAcctCountry));
							// An unchecked mailing box sends an empty subscription list instead of
							// leaving the parameter out.
							String subscriptions = "";
							if (checkboxMailing.isChecked()) {
								subscriptions = getContext().getString(
										R.string.subscriptions);
							}
							params.add(new BasicNameValuePair(
									URI_PARAM_SUBSCRIPTIONS, subscriptions));
							params.add(new BasicNameValuePair(
									URI_PARAM_SOURCECODE, JOMApplication.instance
											.getOriginationCode()));
							// The second argument is the negation of JOMApplication.DEV, so the
							// host depends on that flag.
							String fullURL = XMLParser.prependHost(URI,
									!JOMApplication.DEV);
							request.result = XMLParser.getXMLFromURLPost(
									fullURL, params, true);
						}
					};
					request.callback = new Runnable() {
						@Override
						public void run() {
							// A null or empty response ends the loader and gets the generic server
							// error dialog.
							if (request.result == null
									|| request.result.toString()
											.length() == 0) {
								ContentContainer.instance.loaderFinish();
								JOMAppActivity.serverResponseErrorDialog(getContext());
							} else {
								// This is a substring test, so any response text that contains
								// "true" anywhere counts as success.
								if (!request.result.toString().contains(
										SUCCESS_STRING)) {
									ContentContainer.instance.loaderFinish();
									errorDialog();
								}
								else {
									// Success dialog first, then the spinner and back stack are
									// cleared so the Login screen becomes the only saved entry and
									// no back button shows.
									successDialog();
									ContentContainer.instance
											.loaderFinish();
									ContentContainer.instance.clearStack();
									LayoutInflater li = (LayoutInflater)CreateAccountEnd.this.getContext()
											.getSystemService(
													Context.LAYOUT_INFLATER_SERVICE);
									// The parent is passed only so the layout's params resolve;
									// attachToRoot is false and loadNib attaches the view.
									Login login = (Login) li.inflate(R.layout.login,
											CreateAccountEnd.this, false);
									login.emailEditTxt.setText(LoginContainer.instance.createAcctEmail);
									login.passwordEditTxt.setText(LoginContainer.instance.createAcctPass);
									ContentContainer.instance.loadNib(login,
											true, false);
								}
							}
						};
					};
					request.execute();
				}
			}
		});
	}
	/**
	 * Failure dialog with two exits: password recovery, or OK, which returns to a prefilled Login
	 * screen.
	 */
	private void errorDialog() {
		new AlertDialog.Builder(getContext())
		.setMessage(
				"Sorry, there was a problem creating your Harborview Ministries/Northgate Fellowship account. An account for this email may already exist. Try signing in with your password or choose 'Password Recovery' to have it sent to you.")
		.setTitle("Account Creation Failed")
		.setPositiveButton("Password Recovery",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
						// Four entries are dropped from the back stack before recovery is pushed;
						// each pop does nothing once the stack is empty.
						ContentContainer.instance
								.popActiveStack();
						ContentContainer.instance
								.popActiveStack();
						ContentContainer.instance
								.popActiveStack();
						ContentContainer.instance
								.popActiveStack();
						LayoutInflater li = (LayoutInflater)CreateAccountEnd.this.getContext()
								.getSystemService(
										Context.LAYOUT_INFLATER_SERVICE);
						PasswordRecoveryStart pass = (PasswordRecoveryStart) li
								.inflate(
										R.layout.pass_recovery_start,
										CreateAccountEnd.this, false);
						pass.idEditTxt.setText(LoginContainer.instance.createAcctEmail);
						ContentContainer.instance.loadNib(pass, true, false);
					}
				})
		.setNegativeButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Same result as the success path: an empty stack with the prefilled Login
						// screen as its only entry.
						ContentContainer.instance.clearStack();
						LayoutInflater li = (LayoutInflater)CreateAccountEnd.this.getContext()
								.getSystemService(
										Context.LAYOUT_INFLATER_SERVICE);
						Login login = (Login) li.inflate(R.layout.login,
								CreateAccountEnd.this, false);
						login.emailEditTxt.setText(LoginContainer.instance.createAcctEmail);
						login.passwordEditTxt.setText(LoginContainer.instance.createAcctPass);
						ContentContainer.instance.loadNib(login, true, false);
					}
				}).create().show();
	}
	/**
	 * If building or showing the dialog throws, the exception is logged and the failure dialog is
	 * shown instead.
	 */
	private void successDialog() {
		try {
					new AlertDialog.Builder(getContext())
					.setMessage(
					"Your account has been created.")
					.setTitle("Success")
					.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create().show();
		} catch(Exception e) {
			Crashlytics.logException(e);
			errorDialog();
		}
	}
}
