/*
 * Acts as the scrolling root of the login screen. The constructor publishes the view as the static
 * instance. On its first inflation, and only while JOMAppActivity.instance exists, it loads the
 * login layout into its ContentContainer child. In DEV builds it shows a button that opens a
 * dialog for switching JOMApplication.HOST or skipping sign-in. Its public string fields are not
 * read here and are left for the forgot-password and create-account layouts to share.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cyvobex.android.phone.JOMApp.JOMAppActivity;
import cyvobex.android.phone.JOMApp.JOMApplication;
import cyvobex.android.phone.JOMApp.MainActivity;
import cyvobex.android.phone.JOMApp.R;

public class LoginContainer extends ScrollView {

	/**
	 * Holds the most recently constructed container, assigned in the constructor.
	 */
	public static LoginContainer instance;
	public boolean firstLayout = true;

	Button devBtn;
	EditText devServerInput;
	TextView devServerText;
	Button devBypassLoginBtn;
	Button devCloseBtn;
	LinearLayout devMenu;
	AlertDialog devDialog;   
	
	// FORGOT PASSWORD
	public String recoveryEmail;

	// CREATE AN ACCOUNT
	public String createAcctFirstName;
	public String createAcctLastName;
	public String createAcctEmail;
	public String createAcctPass;
	public String createAcctCountry;
	public String createAcctPostalCode;

	public LoginContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		instance = this;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Needs JOMAppActivity.instance, which also keeps this branch out of the layout editor;
		// firstLayout makes the load happen once per container.
		if(JOMAppActivity.instance != null && firstLayout) {
			firstLayout = false;

			ContentContainer contentContainer = (ContentContainer) this.findViewById(R.id.loginContent);

			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Parented to this container only for layout params; loadNib does the actual
			// attaching.
			RelativeLayout loginNib = (RelativeLayout)inflater.inflate(R.layout.login, this, false);

			contentContainer.loadNib(loginNib, true, false);

		}

		// dev menu
		devBtn = (Button) this.findViewById(R.id.loginContainerDevButton);
		if(JOMApplication.DEV) {
			devBtn.setVisibility(VISIBLE);
			
			// The menu view is inflated on each inflation in DEV builds, but it goes into a dialog
			// only on the first tap of devBtn.
			devMenu = (LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.dev_menu_login, null);
			devServerText = (TextView)devMenu.findViewById(R.id.devLoginServerText);
			devServerText.setText(JOMApplication.HOST);
			devServerInput = (EditText)devMenu.findViewById(R.id.devLoginServerInput);
			devBypassLoginBtn = (Button)devMenu.findViewById(R.id.devLoginBypassButton);
			devCloseBtn = (Button)devMenu.findViewById(R.id.devLoginCloseButton);

			// Opens MainActivity without credentials and without the ShouldPromptCheck extra that
			// loginSuccess sends.
			devBypassLoginBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// reset container
					ContentContainer.instance.clearStack();

					Intent intent = new Intent(getContext(), MainActivity.class);
					getContext().startActivity(intent);
					JOMAppActivity.instance.finish();
				}
			});

			devCloseBtn.setOnClickListener(new OnClickListener() {			
				@Override
				public void onClick(View v) {
					String newServer = devServerInput.getText().toString();
					// Empty input keeps the current host. HOST is static, so a new value affects
					// every later prependHost call.
					if(newServer.length() > 0) {
						JOMApplication.HOST = newServer;
						devServerText.setText(JOMApplication.HOST);
					}

					devDialog.dismiss();
				}
			});	
			
			devBtn.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					// The dialog is built on the first tap and reused afterwards, so devMenu is
					// given to a builder only once.
					if(devDialog == null) {
			            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			            builder.setView(devMenu);
			            devDialog = builder.create();           
					}		
					devDialog.show();
				}
			});

		}

	}

}
