/*
 * Robolectric tests that drive the sign-in side of the app through its views. They cover the
 * launcher's sign-in form and update offer, sign in with its field checks and failures, password
 * recovery, and the multi-step account creation. Each test starts from openLoginScreen and reaches
 * the screens shown in the loginContent container through the screen helper, typing with setText
 * and pressing with click. Server answers come from the service at HOST, which some tests point at
 * localhost:9 and then expect the server-problem dialog. fillAccountForm is shared by both
 * account-creation tests and stops on the last screen, ready to submit.
 */
package cyvobex.android.phone.JOMApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import cyvobex.android.phone.JOMApp.layout.ContentContainer;
import cyvobex.android.phone.JOMApp.layout.CreateAccountEnd;
import cyvobex.android.phone.JOMApp.layout.CreateAccountMiddle;
import cyvobex.android.phone.JOMApp.layout.CreateAccountMiddleSecond;
import cyvobex.android.phone.JOMApp.layout.CreateAccountStart;
import cyvobex.android.phone.JOMApp.layout.Login;
import cyvobex.android.phone.JOMApp.layout.PasswordRecoveryEnd;
import cyvobex.android.phone.JOMApp.layout.PasswordRecoveryStart;

/** Jobs 1 to 4: start, sign in, password recovery, create account. */
public class SignInSideTest extends AppTestCase {

	/**
	 * Looks the wanted screen type up inside the login activity's content container, so callers
	 * name only the screen class.
	 */
	private <T extends View> T screen(Activity activity, Class<T> type) throws Exception {
		return screen((ContentContainer) activity.findViewById(R.id.loginContent), type);
	}

	@Test
	public void launcherShowsSignInFormAndOffersNewerVersion() throws Exception {
		// With the installed versionName set to 0.9.0, the Update dialog must appear, and its
		// positive button must open a market details page.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "0.9.0";
		JOMAppActivity activity = openLoginScreen();
		Login login = screen(activity, Login.class);
		assertEquals(View.VISIBLE, find(login, R.id.emailAddTxtFldLogin).getVisibility());
		assertEquals(View.VISIBLE, find(login, R.id.signInBtn).getVisibility());
		AlertDialog update = waitForDialog("Update");
		click(update.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(nextStartedActivity(activity).getData().toString().startsWith("market://details?id="));
	}

	@Test
	public void noUpdateOfferWhenInstalledVersionIsCurrent() throws Exception {
		openLoginScreen();
		// With the real installed version, no dialog is expected, so after settling the latest
		// dialog text must be empty.
		settle();
		assertEquals("", dialogText(org.robolectric.shadows.ShadowDialog.getLatestDialog()));
	}

	@Test
	public void signInSavesCredentialsAndOpensMainShell() throws Exception {
		JOMAppActivity activity = openLoginScreen();
		Login login = screen(activity, Login.class);
		((EditText) find(login, R.id.emailAddTxtFldLogin)).setText(DEMO_EMAIL);
		EditText password = find(login, R.id.passTxtFldLogin);
		password.setText(DEMO_PASSWORD);
		// Pressing Done on the password field is enough to start sign in; the activity then
		// finishes and starts MainActivity.
		password.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		waitUntil(activity::isFinishing);
		Intent next = nextStartedActivity(activity);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The JOMPrefs entry must not hold the password as plain text. Yet after
		// currentUserPassword is cleared, MainActivity started with the intent that sign in sent
		// must put the plain password back.
		String saved = context.getSharedPreferences("JOMPrefs", Context.MODE_PRIVATE).getString("SavedPassword", "");
		assertFalse("the password is not stored readable", saved.contains(DEMO_PASSWORD));
		JOMApplication.instance.currentUserPassword = "";
		Robolectric.buildActivity(MainActivity.class, next).setup();
		assertEquals(DEMO_PASSWORD, JOMApplication.instance.currentUserPassword);
	}

	@Test
	public void signInFormChecksAndWrongPair() throws Exception {
		JOMAppActivity activity = openLoginScreen();
		Login login = screen(activity, Login.class);
		TextView error = find(login, R.id.loginErrorTxtView);
		EditText email = find(login, R.id.emailAddTxtFldLogin);
		EditText password = find(login, R.id.passTxtFldLogin);

		// The checks fire in order: the email format first, then an empty password, each shown in
		// the error view.
		email.setText("not an email");
		password.setText("x");
		click(find(login, R.id.signInBtn));
		assertEquals("Invalid email address", error.getText().toString());

		email.setText(DEMO_EMAIL);
		password.setText("");
		click(find(login, R.id.signInBtn));
		assertEquals("Invalid password", error.getText().toString());

		// A well-formed but wrong pair gets its User not found message later, hence waitUntil, and
		// the sign-in screen stays open.
		password.setText("wrong-password");
		click(find(login, R.id.signInBtn));
		waitUntil(() -> "User not found".equals(error.getText().toString()));
		assertFalse(activity.isFinishing());

		// With HOST pointed at localhost:9, sign in must end in the server-problem dialog, which
		// is dismissed before the next case.
		JOMApplication.HOST = "localhost:9";
		click(find(login, R.id.signInBtn));
		click(waitForDialog("problem accessing the server").getButton(AlertDialog.BUTTON_POSITIVE));

		// After setNetwork(-1), sign in must show the No Internet dialog instead.
		setNetwork(-1);
		click(find(login, R.id.signInBtn));
		waitForDialog("No Internet");
	}

	@Test
	public void passwordRecoveryReturnsToSignIn() throws Exception {
		JOMAppActivity activity = openLoginScreen();
		Login login = screen(activity, Login.class);
		((EditText) find(login, R.id.emailAddTxtFldLogin)).setText(DEMO_EMAIL);
		// Forgot password carries the typed email over into the recovery screen.
		click(find(login, R.id.forgotPassBtn));
		PasswordRecoveryStart start = screen(activity, PasswordRecoveryStart.class);
		EditText id = find(start, R.id.passRecoveryStartEmailTxtFld);
		assertEquals(DEMO_EMAIL, id.getText().toString());
		id.setText("bad");
		click(find(start, R.id.passRecoveryStartRecoverBtn));
		assertEquals("Invalid email address", ((TextView) find(start, R.id.passRecoveryStartErrorTxtView)).getText().toString());
		// An address the server does not know must leave the recovery start screen active, with no
		// confirmation shown.
		id.setText("nobody@example.org");
		click(find(start, R.id.passRecoveryStartRecoverBtn));
		TextView error = find(start, R.id.passRecoveryStartErrorTxtView);
		waitUntil(() -> "User not found".equals(error.getText().toString()));
		assertTrue("no confirmation for a reset the server refused", ContentContainer.instance.isActiveView(start));
		id.setText(DEMO_EMAIL);
		// A known address moves on to the end screen, which echoes the email, and its return
		// button brings back Login.
		click(find(start, R.id.passRecoveryStartRecoverBtn));
		PasswordRecoveryEnd end = screen(activity, PasswordRecoveryEnd.class);
		assertEquals(DEMO_EMAIL, ((TextView) find(end, R.id.passRecoveryEndUserEmailTxtView)).getText().toString());
		click(find(end, R.id.passRecoveryEndReturnBtn));
		screen(activity, Login.class);
	}

	/**
	 * Walks account creation from Login through its four screens, checking each screen's field
	 * rules in the order they fire. It returns the last screen with the terms accepted but not
	 * submitted. The email is a parameter so callers can pass a fresh address or one that is
	 * already registered.
	 */
	private CreateAccountEnd fillAccountForm(JOMAppActivity activity, String email) throws Exception {
		click(find(screen(activity, Login.class), R.id.createAccountBtn));
		CreateAccountStart start = screen(activity, CreateAccountStart.class);
		TextView startError = find(start, R.id.createAccountStartErrorTxtView);
		// Each continue click reports one missing field at a time, the first name before the last
		// name.
		click(find(start, R.id.createAccountStartContinueBtn));
		assertEquals("Please enter your first name", startError.getText().toString());
		((EditText) find(start, R.id.createAccountStartFirstNameTxtFld)).setText("Terry");
		click(find(start, R.id.createAccountStartContinueBtn));
		assertEquals("Please enter your last name", startError.getText().toString());
		((EditText) find(start, R.id.createAccountStartLastNameTxtFld)).setText("Tester");
		click(find(start, R.id.createAccountStartContinueBtn));

		CreateAccountMiddle middle = screen(activity, CreateAccountMiddle.class);
		settle();
		TextView middleError = find(middle, R.id.createAccountMiddleErrorTxtView);
		((EditText) find(middle, R.id.createAccountMiddleEmailTxtFld)).setText("bad@");
		click(find(middle, R.id.createAccountMiddleContinueBtn));
		assertEquals("Invalid email address", middleError.getText().toString());
		((EditText) find(middle, R.id.createAccountMiddleEmailTxtFld)).setText(email);
		click(find(middle, R.id.createAccountMiddleContinueBtn));
		assertEquals("Please enter your zip code", middleError.getText().toString());
		((EditText) find(middle, R.id.createAccountMiddleZipTxtFld)).setText("75201");

		// The country comes from a separate picker activity. The test builds the picker from the
		// intent the screen started, finds the United States row by its Name entry, then scrolls
		// it into view and clicks it.
		click(find(middle, R.id.createAccountMiddleSpinnerContainer));
		Intent picker = nextStartedActivity(activity);
		assertEquals(CountryPickerActivity.class.getName(), picker.getComponent().getClassName());
		CountryPickerActivity pickerActivity = Robolectric.buildActivity(CountryPickerActivity.class, picker).setup().get();
		android.widget.ListView list = find(pickerActivity.getWindow().getDecorView(), R.id.countryPickerListview);
		int unitedStates = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("United States".equals(((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get("Name"))) {
				unitedStates = i;
			}
		}
		list.setSelection(unitedStates);
		settle();
		// The child index is relative to the first visible row, because a ListView holds views
		// only for the rows on screen.
		list.performItemClick(list.getChildAt(unitedStates - list.getFirstVisiblePosition()), unitedStates, unitedStates);
		waitUntil(pickerActivity::isFinishing);
		// Robolectric does not hand the picker's result back by itself, so it is delivered here.
		// The data passed is null, yet the alpha code view must read US, so the choice reaches the
		// form without the result extras.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, null);
		assertEquals("US", ((TextView) find(middle, R.id.createAccountMiddleCountryAlphaTxtView)).getText().toString());
		click(find(middle, R.id.createAccountMiddleContinueBtn));

		CreateAccountMiddleSecond second = screen(activity, CreateAccountMiddleSecond.class);
		TextView secondError = find(second, R.id.createAccountMiddle2ErrorTxtView);
		// The password step checks for an empty password first, then for a mismatch with the
		// confirmation.
		click(find(second, R.id.createAccountMiddle2ContinueBtn));
		assertEquals("Please enter a password", secondError.getText().toString());
		((EditText) find(second, R.id.createAccountMiddle2PasswordTxtFld)).setText("secret12");
		((EditText) find(second, R.id.createAccountMiddle2ConfirmPassTxtFld)).setText("secret13");
		click(find(second, R.id.createAccountMiddle2ContinueBtn));
		assertEquals("Password doesn't match", secondError.getText().toString());
		((EditText) find(second, R.id.createAccountMiddle2ConfirmPassTxtFld)).setText("secret12");
		click(find(second, R.id.createAccountMiddle2ContinueBtn));

		CreateAccountEnd end = screen(activity, CreateAccountEnd.class);
		assertEquals("United States", ((TextView) find(end, R.id.userCountryTxtCAE)).getText().toString());
		View submit = find(end, R.id.submitBtnCAE);
		// Submit stays disabled until the terms box is checked.
		assertFalse(submit.isEnabled());
		((CheckBox) find(end, R.id.createAccountEndTermsCheckbox)).setChecked(true);
		assertTrue(submit.isEnabled());
		TextView terms = find(end, R.id.createAccountEndTermsTxtView);
		((Spanned) terms.getText()).getSpans(0, terms.length(), URLSpan.class)[0].onClick(terms);
		assertEquals("http://www.example.org/Pages/TermsofUse.aspx", nextStartedActivity(activity).getDataString());
		return end;
	}

	@Test
	public void createAccountThenSignInPrefilled() throws Exception {
		// A nanoTime-based address makes each run's new account distinct from earlier ones.
		String email = "new" + System.nanoTime() + "@example.org";
		JOMAppActivity activity = openLoginScreen();
		// Submitting returns to Login with the new email filled in and shows a Success dialog.
		// Clicking sign in with no further typing then finishes the activity.
		click(find(fillAccountForm(activity, email), R.id.submitBtnCAE));
		Login login = screen(activity, Login.class);
		assertEquals(email, ((EditText) find(login, R.id.emailAddTxtFldLogin)).getText().toString());
		waitForDialog("Success");
		click(find(login, R.id.signInBtn));
		waitUntil(activity::isFinishing);
	}

	@Test
	public void createAccountWithExistingEmailOrNoAnswerFails() throws Exception {
		JOMAppActivity activity = openLoginScreen();
		CreateAccountEnd end = fillAccountForm(activity, DEMO_EMAIL);
		// The first submit goes to localhost:9 and must show the server-problem dialog with the
		// loader gone. Back on localhost, the demo email is already registered, so creation fails.
		JOMApplication.HOST = "localhost:9";
		click(find(end, R.id.submitBtnCAE));
		waitForDialog("problem accessing the server");
		assertFalse("the loader ends with no answer", showsLoader(ContentContainer.instance));
		JOMApplication.HOST = "localhost";
		click(find(end, R.id.submitBtnCAE));
		waitForDialog("Account Creation Failed");
	}
}
