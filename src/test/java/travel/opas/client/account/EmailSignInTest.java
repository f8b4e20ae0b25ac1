/*
 * Drives the email sign-in end to end under Robolectric: each test opens SettingsActivity, taps
 * the sign-in preference, builds the activities AccountManager and the sign-in screens start, and
 * fills the email, sign-up and confirmation forms. The helpers have to run in the order
 * openEmailSignIn, signUp, confirm, finishSignIn, because next records the authenticator activity
 * and the email screen's intent in fields that finishSignIn later reads. All waiting idles the
 * main looper while the sign-in requests finish on background threads. Outcomes are checked
 * against the codes, tokens and requests the servers record, and the static signedIn reuses the
 * same steps on a fresh instance.
 */
package travel.opas.client.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.StubServers;
import travel.opas.client.app.TestDevice;
import travel.opas.client.R;
import travel.opas.client.account.aws.AWSUser;
import travel.opas.client.ui.SettingsActivity;

/**
 * Signing in with an email from the settings screen, through AccountManager (the host part in
 * HostAccountManager), AWSAuthenticator, AWSAuthenticatorActivity and EmailSignInActivity, against the stand-in
 * sign-in service and private API.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class EmailSignInTest {
    /**
     * Password of every successful sign-up; signUp waits for the confirmation step only when the
     * password it is given is non-empty.
     */
    private static final String PASSWORD = "secret12";
    /**
     * Set in setUp and reset there, so the codes, tokens and requests read by the assertions come
     * from the current test.
     */
    private StubServers mServers;
    private Application mApp;

    /**
     * Starts the servers once before the class runs; setUp calls start again to get the instance
     * it keeps.
     */
    @BeforeClass
    public static void servers() {
        StubServers.start();
    }

    @Before
    public void setUp() throws Exception {
        TestDevice.prepare();
        mServers = StubServers.start();
        mServers.reset();
        mApp = RuntimeEnvironment.getApplication();
        // Granted so that the app's AccountManager calls pass Robolectric's permission check
        // during the flow.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
    }

    /** The signed-in user is kept in a singleton that outlives the test's application: sign it out. */
    @After
    public void signOut() {
        // Runs after every test, failed ones included, so the next test starts with no signed-in
        // user.
        AWSUser.getUser(mApp).logOut();
    }

    @Test
    public void signUpConfirmAndSignIn_leaveTheAccountAndATokenThePrivateApiAccepts() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.getIntent(mApp)).setup().get();
        EmailSignInActivity email = openEmailSignIn(settings, "anna@example.org");
        signUp(email, PASSWORD);
        // the confirmation step's "Verify later" reads on the screen's white
        TextView later = email.findViewById(R.id.email_confirmation_verify_later);
        assertNotEquals(email.getColor(R.color.base_background), later.getCurrentTextColor());
        confirm(email, mServers.cognito.sentCodes.get("anna@example.org"));
        finishSignIn(settings, email);

        Account account = Authenticator.getAccount(mApp);
        AccountManager accountManager = AccountManager.get(mApp);
        // The account must be among those AccountManager lists for its type, not just an object
        // getAccount builds.
        assertTrue(java.util.Arrays.asList(accountManager.getAccountsByType(account.type)).contains(account));
        // The token the sign-in cached under this token type; the private API's token check must
        // accept it.
        String token = accountManager.peekAuthToken(account, "auth_token_type_parse_user");
        assertNotNull(token);
        assertTrue(mServers.privateApi.tokens.test(token));
        // the app told the private API of the sign-in with that token
        assertNotNull(mServers.privateApi.user(token).signInInfo);
        // Fails with a NullPointerException if the settings list has no sign-out preference, so it
        // also checks that the list was rebuilt after sign-in.
        assertEquals(mApp.getString(R.string.pref_sign_out_title), preference(settings, R.string.pref_sign_out_title).getTitle());
    }

    @Test
    public void anEmptyPasswordAndAWrongCodeAreRefusedWithTheAppsMessages() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.getIntent(mApp)).setup().get();
        EmailSignInActivity email = openEmailSignIn(settings, "ben@example.org");
        signUp(email, "");
        assertEquals(mApp.getString(R.string.password_validation_empty), error(email, R.id.input_layout_password));
        assertNull("no sign-up was sent", mServers.cognito.sentCodes.get("ben@example.org"));

        signUp(email, PASSWORD);
        // Picks a code sure to differ from the one sent: if the sent code is 000000 it enters
        // 111111, otherwise 000000.
        confirm(email, "000000".equals(mServers.cognito.sentCodes.get("ben@example.org")) ? "111111" : "000000");
        assertEquals(mApp.getString(R.string.email_error_wrong_verification_code), error(email, R.id.email_confirmation_code_input_layout));
        assertFalse(AuthTokenProvider.isUserAuthenticated(mApp));
    }

    @Test
    public void signingOutDropsTheToken() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.getIntent(mApp)).setup().get();
        EmailSignInActivity email = openEmailSignIn(settings, "cleo@example.org");
        signUp(email, PASSWORD);
        confirm(email, mServers.cognito.sentCodes.get("cleo@example.org"));
        finishSignIn(settings, email);
        Account account = Authenticator.getAccount(mApp);
        assertNotNull(AccountManager.get(mApp).peekAuthToken(account, "auth_token_type_parse_user"));

        click(settings, R.string.pref_sign_out_title);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Moves the looper clock on 3 s so that work the sign-out posts with a delay runs; await
        // then polls until the user is no longer authenticated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> !AuthTokenProvider.isUserAuthenticated(mApp));

        assertNull(AccountManager.get(mApp).peekAuthToken(account, "auth_token_type_parse_user"));
        assertEquals(mApp.getString(R.string.toast_settings_signed_out_successfully), ShadowToast.getTextOfLatestToast());
        assertEquals(mApp.getString(R.string.pref_sign_in_title), preference(settings, R.string.pref_sign_in_title).getTitle());
    }

    /** A new user signed in from the settings screen, as before a sync; answers the token the app then holds. */
    public static String signedIn(String address) throws Exception {
        // A plain instance with setUp called by hand, outside JUnit; no @After runs for it, so the
        // calling test has to sign the user out itself.
        EmailSignInTest flow = new EmailSignInTest();
        flow.setUp();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.getIntent(flow.mApp)).setup().get();
        EmailSignInActivity email = flow.openEmailSignIn(settings, address);
        flow.signUp(email, PASSWORD);
        flow.confirm(email, flow.mServers.cognito.sentCodes.get(address));
        flow.finishSignIn(settings, email);
        return AccountManager.get(flow.mApp).peekAuthToken(Authenticator.getAccount(flow.mApp), "auth_token_type_parse_user");
    }

    /** Sign in on the settings screen, the email on the sign-in screen AccountManager opens, then the email flow. */
    private EmailSignInActivity openEmailSignIn(SettingsActivity settings, String address) {
        click(settings, R.string.pref_sign_in_title);
        // next builds the activity the click started and keeps it in mAuthenticator for
        // finishSignIn.
        AWSAuthenticatorActivity auth = (AWSAuthenticatorActivity) next(settings);
        ((EditText) auth.findViewById(R.id.aws_email)).setText(address);
        auth.findViewById(R.id.aws_email_continue).performClick();
        // For this activity next keeps its intent in mEmailIntent, which finishSignIn hands back
        // as the result.
        EmailSignInActivity email = (EmailSignInActivity) next(auth);
        // the unknown email leads to the sign-up screen
        await(() -> email.findViewById(R.id.layout_sign_up_button) != null);
        return email;
    }

    /**
     * Fills password and name and taps sign-up; with an empty password it returns at once, since
     * the form refuses it and no confirmation step appears to wait for.
     */
    private void signUp(EmailSignInActivity email, String password) {
        ((EditText) email.findViewById(R.id.edit_text_password)).setText(password);
        ((EditText) email.findViewById(R.id.edit_text_name)).setText("Anna Test");
        email.findViewById(R.id.layout_sign_up_button).performClick();
        if (!password.isEmpty()) {
            await(() -> email.findViewById(R.id.email_confirmation_verify) != null);
        }
    }

    private void confirm(EmailSignInActivity email, String code) {
        ((EditText) email.findViewById(R.id.email_confirmation_code)).setText(code);
        email.findViewById(R.id.email_confirmation_verify).performClick();
        // Waits for either outcome, the screen finishing on success or an error on the code field,
        // so both the success and the wrong-code tests can use it.
        await(() -> email.isFinishing() || error(email, R.id.email_confirmation_code_input_layout) != null);
    }

    /** The email screen's result goes back to the sign-in screen, whose result goes to AccountManager and the settings. */
    private void finishSignIn(SettingsActivity settings, EmailSignInActivity email) {
        assertTrue(email.isFinishing());
        // Read from the field next filled in, so openEmailSignIn must have run earlier on this
        // instance.
        AWSAuthenticatorActivity authenticator = mAuthenticator;
        // Robolectric passes no results between activities by itself: the intent that started the
        // email screen comes back to the authenticator as RESULT_OK with no data.
        shadowOf(authenticator).receiveResult(mEmailIntent, Activity.RESULT_OK, null);
        await(authenticator::isFinishing);
        // Authentication and the rebuilt preference list are awaited together, since the settings
        // update after the token is stored.
        await(() -> AuthTokenProvider.isUserAuthenticated(mApp) && preference(settings, R.string.pref_sign_out_title) != null);
        // the sign-in also syncs the user's attributes, on a thread of its own with the same credentials: a sign-out
        // before that sync has asked the sync service races it (the identity read back under the one being cleared)
        await(() -> {
            // The request log is locked while it is streamed, as the sign-in's background threads
            // may add to it meanwhile.
            synchronized (mServers.requests) {
                return mServers.requests.stream().anyMatch(r -> r.contains("cognito-sync"));
            }
        });
    }

    /**
     * Set by next when it builds an AWSAuthenticatorActivity; finishSignIn delivers the email
     * screen's result to it.
     */
    private AWSAuthenticatorActivity mAuthenticator;
    /**
     * The intent of any other activity next builds, in this flow the email screen's; finishSignIn
     * replays it as the request.
     */
    private Intent mEmailIntent;

    /** The activity started over the given one, created and shown. */
    private Activity next(Activity from) {
        // Takes the next intent the activity started; the assertion fails when the last click
        // started nothing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        // setup takes the new activity through create, start and resume, so its views can be found
        // and clicked.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(classOf(intent), intent).setup();
        if (controller.get() instanceof AWSAuthenticatorActivity) {
            mAuthenticator = (AWSAuthenticatorActivity) controller.get();
        } else {
            mEmailIntent = intent;
        }
        return controller.get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Finds the preference by its displayed title among the settings list's adapter items, clicks
     * that row, then idles the looper so the click's work runs; a missing title fails the test.
     */
    private static void click(Activity settings, int titleId) {
        ListView list = settings.findViewById(android.R.id.list);
        String title = settings.getString(titleId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && title.contentEquals(String.valueOf(((Preference) item).getTitle()))) {
                // Position doubles as the id, and no row view is passed, since only the list's
                // item-click listener needs to see the click.
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + title);
    }

    /**
     * The same search as click, but it answers null when the title is absent, so callers can wait
     * for a preference to appear.
     */
    private static Preference preference(Activity settings, int titleId) {
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && settings.getString(titleId).contentEquals(String.valueOf(((Preference) item).getTitle()))) {
                return (Preference) item;
            }
        }
        return null;
    }

    /**
     * Error text of a TextInputLayout, or null when no view has that id on the current screen or
     * it shows no error; a view with that id must be a TextInputLayout.
     */
    private static String error(Activity activity, int layoutId) {
        View layout = activity.findViewById(layoutId);
        CharSequence error = layout == null ? null : ((TextInputLayout) layout).getError();
        return error == null ? null : error.toString();
    }

    /** Runs the main looper until the condition holds; the requests run on background threads meanwhile. */
    private static void await(BooleanSupplier condition) {
        // Allows 30 s; each round idles the looper, checks, then sleeps 20 ms so the background
        // threads make progress.
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
