/*
 * Shows the signed-in user's account settings and offers edit, sign-out and content-refresh
 * actions. On inflation it first posts the stored credentials to the login endpoint; only a reply
 * containing "true" leads to fetching the contact feed, whose first LrmsContact element fills the
 * text views and the public update* fields. The static instance lets the edit pages read those
 * fields as defaults and write edited values back. Load tasks are kept in mTasks and cancelled
 * when the view leaves the window; each task's callback reads the result its background step
 * stored.
 */
package cyvobex.android.phone.JOMApp.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

import cyvobex.android.phone.JOMApp.GenericAsyncTask;
import cyvobex.android.phone.JOMApp.JOMAppActivity;
import cyvobex.android.phone.JOMApp.JOMApplication;
import cyvobex.android.phone.JOMApp.MainActivity;
import cyvobex.android.phone.JOMApp.R;
import cyvobex.android.phone.JOMApp.ResponsiveButton;
import cyvobex.android.phone.JOMApp.XMLParser;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Settings extends RelativeLayout {
    /**
     * Set by the constructor to the most recently built Settings; SettingsEditP1 depends on it
     * being non-null to prefill and store names.
     */
    public static Settings instance;
    TextView signedInAsTxtView, emailAsTxtView, accountInfoTxtView,
            emailTxtView, firstNameTxtView, lastNameTxtView,
            passwordTxtView,firstNameHeaderTxtView,lastNameHeaderTxtView,
            passwordHeaderTxtView, emailHeaderTxtView, clickBeSureTxtView,
            appContentTxtView, zipHeaderTxtView, zipCodeTxtView,
            countryHeaderTxtView, countryTxtView;
    ResponsiveButton editInfoBtn, signOutBtn, updateBtn;
    String className;

    /**
     * Relative paths; XMLParser.prependHost turns them into full URLs before each request.
     */
    static String CONTACT_FEED = "/_layouts/LRMSCartAPI.asmx/GetCurrentContact";
    static String URI_LOGOUT = "/_layouts/LRMSCartAPI.asmx/Logout";
    /**
     * Tag names read from the contact XML: TAG_CONTACT picks the element, the rest are read as
     * children of it.
     */
    static final String TAG_CONTACT = "LrmsContact";
    static final String TAG_EMAIL = "Emailaddress1";
    static final String TAG_NAME_FIRST = "Firstname";
    static final String TAG_NAME_LAST = "Lastname";
    static final String TAG_POSTALCODE = "Address1_Postalcode";
    static final String TAG_COUNTRY = "Address1_Country";
    static final String LOADING_MESSAGE = "Loading user information";
    
    /**
     * First LrmsContact element of the last parsed contact feed; null until parseContact succeeds.
     */
    public Element contact;
    /**
     * The update* fields start empty, are filled by parseContact and are then read and overwritten
     * by the edit pages, so they carry edits between screens.
     */
    public String updateEmail = "";
    public String updateFirstName = "";
    public String updateLastName = "";
    public String updateCountry = "";
    public String updatePostalCode = "";
    public String updatePassword = "";

    /**
     * Only the login check and contact fetch are recorded here; the sign-out and refresh tasks are
     * not, so cancelTasks leaves them running.
     */
    ArrayList<GenericAsyncTask> mTasks = new ArrayList<GenericAsyncTask>();
    TextView version;

    public Settings(Context context, AttributeSet attrs) {
        super(context, attrs);
        instance = this;
        className = this.getClass().getSimpleName();
    }

    protected void onFinishInflate() {
        super.onFinishInflate();

        JOMApplication.instance.mTracker.setScreenName(className);
        JOMApplication.instance.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The layout editor preview skips these calls to the shared containers.
        if (!this.isInEditMode()) {
            MainContainer.instance.setScrollingEnabled(false);
            MainContainer.instance.setTitle(R.string.title_settings);
            ContentContainer.instance.loaderStart(LOADING_MESSAGE);
        }

        // In edit mode fonts are not read from assets and the views get a null typeface.
        Typeface museoSlab_500 = null;
        Typeface museoSlab_700 = null;
        if (!this.isInEditMode()) {
            museoSlab_500 = Typeface.createFromAsset(getContext().getAssets(), "fonts/Museo_Slab_500.otf");
            museoSlab_700 = Typeface.createFromAsset(getContext().getAssets(), "fonts/Museo_Slab_700.otf");
        }

        signedInAsTxtView = (TextView) findViewById(R.id.settingsSignedAsTxtView);
        emailAsTxtView = (TextView) findViewById(R.id.settingsSignedAsEmailTxtView);
        accountInfoTxtView = (TextView) findViewById(R.id.settingsAccInfoTxtView);
        emailTxtView = (TextView) findViewById(R.id.settingsEmailUserTxtView);
        firstNameTxtView = (TextView) findViewById(R.id.settingsFirstNameUserTxt);
        lastNameTxtView = (TextView) findViewById(R.id.settingsLastNameUserTxtView);
        passwordTxtView = (TextView) findViewById(R.id.settingsPassUserTxtView);
        firstNameHeaderTxtView = (TextView) findViewById(R.id.settingsFirstNameHeaderTxtView);
        lastNameHeaderTxtView = (TextView) findViewById(R.id.settingsLastNameHeaderTxtView);
        passwordHeaderTxtView = (TextView) findViewById(R.id.settingsPassHeaderTxtView);
        emailHeaderTxtView = (TextView) findViewById(R.id.settingsEmailHeaderTxtView);
        zipHeaderTxtView = (TextView) findViewById(R.id.settingsZipCodeHeaderTxtView);
        zipCodeTxtView = (TextView) findViewById(R.id.settingsZipCodeUserTxtView);
        countryHeaderTxtView = (TextView) findViewById(R.id.settingsCountryHeaderTxtView);
        countryTxtView = (TextView) findViewById(R.id.settingsCountryUserTxtView);
        appContentTxtView = (TextView) findViewById(R.id.settingsAppContentTxtView);
        clickBeSureTxtView = (TextView) findViewById(R.id.settingsClickBeSureTxtView);
        version = (TextView) findViewById(R.id.settingsStartAppVersionNumber);
        editInfoBtn = (ResponsiveButton) findViewById(R.id.settingsEditInfoBtn);
        signOutBtn = (ResponsiveButton) findViewById(R.id.settingsSignOutBtn);
        updateBtn = (ResponsiveButton) findViewById(R.id.settingsUpdateInfoBtn);

        signedInAsTxtView.setTypeface(museoSlab_500);
        emailAsTxtView.setTypeface(museoSlab_500);
        accountInfoTxtView.setTypeface(museoSlab_700);
        emailTxtView.setTypeface(museoSlab_500);
        firstNameTxtView.setTypeface(museoSlab_500);
        lastNameTxtView.setTypeface(museoSlab_500);
        passwordTxtView.setTypeface(museoSlab_500);
        firstNameHeaderTxtView.setTypeface(museoSlab_500);
        lastNameHeaderTxtView.setTypeface(museoSlab_500);
        passwordHeaderTxtView.setTypeface(museoSlab_500);
        emailHeaderTxtView.setTypeface(museoSlab_500);
        appContentTxtView.setTypeface(museoSlab_700);
        clickBeSureTxtView.setTypeface(museoSlab_500);
        zipHeaderTxtView.setTypeface(museoSlab_500);
        zipCodeTxtView.setTypeface(museoSlab_500);
        countryHeaderTxtView.setTypeface(museoSlab_500);
        countryTxtView.setTypeface(museoSlab_500);
        version.setTypeface(museoSlab_500);

        String ver = "";
        try {
            ver = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        // Keeps everything before the last dot, so a version name of "2.3.1" is shown as "2.3".
        ver = ver.substring(0, ver.lastIndexOf("."));
        version.setText(ver);

        editInfoBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action")
                        .setAction("button_press")
                        .setLabel(className+":edit_info_button")
                        .build());
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated against this view for layout params but not attached; loadNib takes
                // ownership of showing it.
                ViewGroup nib = (ViewGroup) inflater.inflate(R.layout.settings_edit_p1, Settings.instance, false);
                ContentContainer.instance.loadNib(nib, true, false);
            }
        });

        signOutBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shows the loader for the rest of sign-out; it is not finished here because the
                // activity is replaced at the end.
                ContentContainer.instance.loaderStart();
                JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action")
                        .setAction("button_press")
                        .setLabel(className+":sign_out_button")
                        .build());
                // commit writes the preference synchronously, so the flag is already false before
                // the logout request and restart.
                SharedPreferences settings = MainActivity.instance.getSharedPreferences("JOMPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("KeepLoggedIn", "false");
                editor.commit();

                // Three steps are chained through callbacks: the logout request, then clearing the
                // cache, then restarting. Nesting makes each step wait for the one before.
                final GenericAsyncTask task = new GenericAsyncTask();
                task.background = new Runnable() {

                    @Override
                    public void run() {
                        XMLParser.getXMLFromURLPost(XMLParser.prependHost(URI_LOGOUT));
                    }
                };
                task.callback = new Runnable() {

                    @Override
                    public void run() {
                        GenericAsyncTask task = new GenericAsyncTask();
                        task.background = new Runnable() {

                            @Override
                            public void run() {
                                if (MainActivity.instance != null) {
                                    MainActivity.instance.clearCache();
                                }
                            }
                        };
                        task.callback = new Runnable() {

                            @Override
                            public void run() {
                                // ShouldPromptCheck=false is passed to the new JOMAppActivity, and
                                // MainActivity is finished so the signed-out session cannot be
                                // returned to.
                                Intent intent = new Intent(getContext(), JOMAppActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("ShouldPromptCheck", false);
                                intent.putExtras(bundle);
                                getContext().startActivity(intent);
                                MainActivity.instance.finish();
                            }
                        };
                        task.execute();
                    }
                };
                task.execute();
            }
        });

        updateBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                JOMApplication.instance.mTracker.send(new HitBuilders.EventBuilder().setCategory("ui_action")
                        .setAction("button_press")
                        .setLabel(className+":update_content_button")
                        .build());
                // The monthly offer view is removed and its static reference dropped so it is
                // rebuilt after the cache is cleared.
                if (MonthlyOffer.instance != null) {
                    MonthlyOffer.instance.removeFromParent();
                    MonthlyOffer.instance = null;
                }

                GenericAsyncTask task = new GenericAsyncTask();
                task.background = new Runnable() {

                    @Override
                    public void run() {
                        if (MainActivity.instance != null) {
                            MainActivity.instance.clearCache();
                        }
                    }
                };
                task.callback = new Runnable() {

                    @Override
                    public void run() {
                        // The success dialog's OK button is what calls loaderFinish for this flow.
                        clearCacheDialog();
                    }
                };

                task.execute();
            }
        });

        // Re-validates the saved email and password with the login endpoint before asking for
        // contact data; the second argument to prependHost is the negation of JOMApplication.DEV.
        final GenericAsyncTask task = new GenericAsyncTask();
        task.background = new Runnable() {

            @Override
            public void run() {
                ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
                pairs.add(new BasicNameValuePair("userName", JOMApplication.instance.currentUserEmail));
                pairs.add(new BasicNameValuePair("password", JOMApplication.instance.currentUserPassword));
                String url = XMLParser.prependHost(Login.URI, !JOMApplication.DEV);
                task.result = XMLParser.getXMLFromURLPost(url, pairs, true);
            }
        };
        task.callback = new Runnable() {

            @Override
            public void run() {
                // Null means no response: show the generic server error and leave the page. A
                // reply is treated as a successful login if its text contains "true" anywhere, for
                // example "<boolean>true</boolean>".
                if (task.result == null) {
                    JOMAppActivity.serverResponseErrorDialog(MainContainer.instance.getContext());
                    ContentContainer.instance.goBack();
                } else if (!task.result.toString().contains("true")) {
                    errorDialog();
                } else {
                    getContact();
                }
            }
        };
        task.execute();
        mTasks.add(task);
    }
    
    /**
     * Posts to the contact feed and hands a non-empty response to parseContact; a null or
     * zero-length result shows the server error and navigates back.
     */
    private void getContact() {
        final GenericAsyncTask task = new GenericAsyncTask();
        task.background = new Runnable() {

            @Override
            public void run() {
                String url = XMLParser.prependHost(CONTACT_FEED, !JOMApplication.DEV);
                task.result = XMLParser.getXMLFromURLPost(url, true);
            }
        };
        task.callback = new Runnable() {

            @Override
            public void run() {
                if (task.result == null || task.result.toString().length() == 0) {
                    JOMAppActivity.serverResponseErrorDialog(MainContainer.instance.getContext());
                    ContentContainer.instance.goBack();
                } else {
                    parseContact(task.result.toString());
                }
            }
        };
        task.execute();
        mTasks.add(task);
    }
    
    /**
     * Parses the contact XML, copies the five fields into both the update* fields and the visible
     * labels, and ends the loader; if the text does not parse as a DOM the error dialog handles
     * navigation instead.
     */
    private void parseContact(String contactXML) {
        Document doc = XMLParser.getDOM(contactXML);
        if (doc == null) {
            errorDialog();
        } else {
            // Only the first LrmsContact element is used if the feed has several.
            contact = (Element) doc.getElementsByTagName(TAG_CONTACT).item(0);
            String email = XMLParser.getValue(contact, TAG_EMAIL);
            String firstName = XMLParser.getValue(contact, TAG_NAME_FIRST);
            String lastName = XMLParser.getValue(contact, TAG_NAME_LAST);
            String postalCode = XMLParser.getValue(contact, TAG_POSTALCODE);
            String country = XMLParser.getValue(contact, TAG_COUNTRY);
            
            updateEmail = email;
            updateFirstName = firstName;
            updateLastName = lastName;
            updatePostalCode = postalCode;
            updateCountry = country;
            
            emailAsTxtView.setText(email);
            emailTxtView.setText(email);
            firstNameTxtView.setText(firstName);
            lastNameTxtView.setText(lastName);
            zipCodeTxtView.setText(postalCode);
            countryTxtView.setText(country);
            // The password is never shown; the regex "." turns each character into a star, so
            // "abc1" becomes "****".
            passwordTxtView.setText(JOMApplication.instance.currentUserPassword.replaceAll(".", "*"));
            ContentContainer.instance.loaderFinish();
        }

    }
    
    /**
     * The OK button both leaves the page and stops the loader, since the load started in
     * onFinishInflate never reaches loaderFinish on this path.
     */
    private void errorDialog() {
        new AlertDialog.Builder(getContext())
        .setMessage("Unable to retrieve your Settings information right now. Please try again later.")
        .setTitle("Notice")
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ContentContainer.instance.goBack();
                ContentContainer.instance.loaderFinish();
            }})
            .create()
            .show();
    }
    
    private void clearCacheDialog() {
        new AlertDialog.Builder(getContext())
        .setMessage("Content up to date.")
        .setTitle("Success")
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ContentContainer.instance.loaderFinish();
            }})
            .create()
            .show();
    }
    
    /**
     * cancel(true) asks each recorded task to stop, interrupting if running; the list is cleared
     * so a task is cancelled once.
     */
    private void cancelTasks() {
        for (GenericAsyncTask task : mTasks) {
            task.cancel(true);
        }
        mTasks.clear();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here keeps late callbacks from updating labels or showing dialogs for a page
        // that is no longer attached.
        cancelTasks();
    }
}
