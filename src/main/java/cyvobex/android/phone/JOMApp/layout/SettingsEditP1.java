/*
 * First page of editing the account: edits first and last name, prefilled from Settings.instance,
 * the Settings view that must already exist. Continue checks both fields in order, writes them
 * back to Settings.instance.updateFirstName and updateLastName, and loads the second edit page;
 * Back returns without saving. Pressing Done on the last-name field runs the same path as
 * Continue.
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

public class SettingsEditP1 extends RelativeLayout {
    TextView editAccountTxtView, firstNameTxtView, lastNameTxtView;
    ErrorTextView errorTxtView;
    ResponsiveButton backBtn, continueBtn;
    CustomEditText firstNameEditTxt, lastNameEditTxt;
    String className;

    public SettingsEditP1(Context context, AttributeSet attrs) {
        super(context, attrs);
        className = this.getClass().getSimpleName();
    }

    protected void onFinishInflate() {
        super.onFinishInflate();

        JOMApplication.instance.mTracker.setScreenName(className);
        JOMApplication.instance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Scrolling is turned on here, while the Settings page turns it off.
        MainContainer.instance.setScrollingEnabled(true);
        Typeface museoSlab_500 = null;
        Typeface museoSans_700 = null;
        if (!this.isInEditMode()) {
            museoSlab_500 = Typeface.createFromAsset(getContext().getAssets(), "fonts/Museo_Slab_500.otf");
            museoSans_700 = Typeface.createFromAsset(getContext().getAssets(), "fonts/MuseoSans_700.otf");
        }

        editAccountTxtView = (TextView) findViewById(R.id.settingsMidEditAccTxtView);
        firstNameTxtView = (TextView) findViewById(R.id.settingsMidFirstNameTxtView);
        lastNameTxtView = (TextView) findViewById(R.id.settingsMidLastNameTxtView);
        backBtn = (ResponsiveButton) findViewById(R.id.settingsMidBackBtn);
        continueBtn = (ResponsiveButton) findViewById(R.id.settingsMidContinueBtn);
        firstNameEditTxt = (CustomEditText) findViewById(R.id.settingsMidFirstNameTxtBx);
        lastNameEditTxt = (CustomEditText) findViewById(R.id.settingsMidLastNameTxtBx);
        errorTxtView = (ErrorTextView) findViewById(R.id.settingsMidErrorTxtView);

        editAccountTxtView.setTypeface(museoSans_700);
        firstNameTxtView.setTypeface(museoSlab_500);
        lastNameTxtView.setTypeface(museoSlab_500);
        errorTxtView.setTypeface(museoSlab_500);

        // Prefills from values parseContact stored, or from earlier edits if the user returned to
        // this page.
        firstNameEditTxt.setText(Settings.instance.updateFirstName);
        lastNameEditTxt.setText(Settings.instance.updateLastName);

        backBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action")
                        .setAction("button_press")
                        .setLabel(className+":back_button")
                        .build());
                ContentContainer.instance.goBack();
            }
        });

        continueBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action")
                        .setAction("button_press")
                        .setLabel(className+":continue_button")
                        .build());
                // Checks stop at the first empty field, so with both empty only the first-name
                // error is shown. Only empty text fails; a name of spaces passes.
                if (firstNameEditTxt.length() <= 0) {
                    errorTxtView.setError("Please enter your first name");
                    firstNameEditTxt.setBackgroundInvalid();
                } else if (lastNameEditTxt.length() <= 0) {
                    errorTxtView.setError("Please enter your last name");
                    lastNameEditTxt.setBackgroundInvalid();
                } else {
                    // Stored before the next page loads so later pages see the edited names.
                    Settings.instance.updateFirstName = firstNameEditTxt.getText().toString();
                    Settings.instance.updateLastName = lastNameEditTxt.getText().toString();
                    
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    ViewGroup nib = (ViewGroup) inflater.inflate(R.layout.settings_edit_p2, SettingsEditP1.this, false);
                    ContentContainer.instance.loadNib(nib, true, false);
                    // The error is cleared only after a successful continue, so an old message
                    // stays visible while either field is still empty.
                    errorTxtView.clearError();
                }

            }
        });
        
        lastNameEditTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action")
                            .setAction("button_press")
                            .setLabel(className+":ime_action_done")
                            .build());
                    // Reuses the Continue handler so validation and navigation match the button
                    // exactly.
                    continueBtn.performClick();
                }
                // Returning false lets the default Done handling, such as closing the keyboard,
                // still happen.
                return false;
            }
        });

    }
}
