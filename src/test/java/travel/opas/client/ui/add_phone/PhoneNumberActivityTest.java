/*
 * Exercises phone-number registration against the stub phone service. Its sentCodes map gives the
 * code issued for a number and its subscriptions map sets what that number holds, while
 * backendDown and revoke produce failures. register types the number, submits it and waits for the
 * code field; submitCode fills that field and submits it. waitFor idles the main looper until a
 * condition holds or 20 seconds pass. Granted features and the stored number are read back through
 * ExternalServicesHelper's shared instance. The stub is reset before each test.
 */
package travel.opas.client.ui.add_phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.gson.JsonParser;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.GlobalScope;
import kotlinx.coroutines.JobKt;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.server.StubServers;
import travel.opas.client.R;
import travel.opas.client.api.ApiCallBox;
import travel.opas.client.app.Screen;
import travel.opas.client.ui.main.MainActivity;
import travel.opas.client.util.ExternalServicesHelper;

/** A phone number is registered and verified, and its subscriptions grant their features. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNumberActivityTest {
    /**
     * Typed without its leading plus by register, while the stub's maps are keyed by this full
     * form.
     */
    private static final String NUMBER = "+4915112345678";
    /**
     * A one-entry subscription list whose only feature is ads_free.
     */
    private static final String AD_FREE = "[{\"active\": true, \"state\": \"Subscribed\", \"partner_subscription\": {\"id\": 7, "
            + "\"name\": \"Ad-free pass\", \"partner\": {\"id\": 3, \"name\": \"Carrier\"}, \"features\": {\"ads_free\": true}}}]";
    /**
     * Grants ads_free, access to all paid content and one listed tour id, each checked separately
     * in the revocation test.
     */
    private static final String ALL_FREE = "[{\"active\": true, \"partner_subscription\": {\"id\": 8, \"name\": \"Travel pass\", "
            + "\"features\": {\"ads_free\": true, \"free_access_to_all_paid_content\": true, \"free_access_to_paid_content\": [\"tour-1\"]}}}]";
    private static StubServers sStub;

    @BeforeClass
    public static void startServers() {
        sStub = StubServers.start();
    }

    @Before
    public void reset() throws Exception {
        travel.opas.client.app.TestDevice.prepare();
        // The shared stub is reset so codes and subscriptions from an earlier test are not seen.
        sStub.reset();
    }

    @Test
    public void theCodeSentToTheNumberVerifiesItAndListsItsSubscriptions() {
        // Stored before registration so the first listing after verification already includes the
        // subscription.
        sStub.phone.subscriptions.put(NUMBER, JsonParser.parseString(AD_FREE).getAsJsonArray());
        Activity activity = register();
        String code = sStub.phone.sentCodes.get(NUMBER);

        // Makes a wrong code by changing only the first character: 1 becomes 2 and anything else
        // becomes 1, so 123456 turns into 223456 and 987654 into 187654.
        submitCode(activity, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        waitFor(() -> shows(activity.getWindow().getDecorView(), activity.getString(R.string.error_auth)));
        // A rejected code must leave no phone token stored.
        assertTrue(ExternalServicesHelper.Companion.getInstance(activity).getPhoneToken().isEmpty());

        submitCode(activity, code);
        // The list view appears after verification, and exactly one row matches the single
        // subscription in AD_FREE.
        waitFor(() -> activity.findViewById(R.id.subscriptionsRecyclerView) != null
                && ((RecyclerView) activity.findViewById(R.id.subscriptionsRecyclerView)).getChildCount() == 1);
        View row = ((RecyclerView) activity.findViewById(R.id.subscriptionsRecyclerView)).getChildAt(0);
        assertEquals("Ad-free pass", ((TextView) row.findViewById(R.id.subscriptionTextView)).getText().toString());
        assertEquals(activity.getString(R.string.active), ((TextView) row.findViewById(R.id.activeLabelTextView)).getText().toString());
        assertEquals(NUMBER, ((TextView) activity.findViewById(R.id.phoneNumberTextView)).getText().toString());
        // the subscription's ads_free turns the app's ads off
        assertTrue(ExternalServicesHelper.Companion.getInstance(activity).getAdsFreeFeature());
    }

    /** What the main screen runs at each start: a subscription added since the verification turns the ads off. */
    @Test
    public void anAdsFreeSubscriptionAddedLaterTurnsTheAdsOffAtTheNextStart() {
        // No subscriptions are stored for the number here, so the ads feature is expected to start
        // off.
        Activity activity = register();
        submitCode(activity, sStub.phone.sentCodes.get(NUMBER));
        waitFor(() -> activity.findViewById(R.id.phoneNumberTextView) != null);
        ExternalServicesHelper helper = ExternalServicesHelper.Companion.getInstance(activity);
        assertFalse(helper.getAdsFreeFeature());

        sStub.phone.subscriptions.put(NUMBER, JsonParser.parseString(AD_FREE).getAsJsonArray());
        // Runs the start-time refresh on the global scope with a null activity; the helper is then
        // polled until the ads flag turns on.
        new ApiCallBox(activity.getApplicationContext(), null).refreshExternalServices(GlobalScope.INSTANCE);

        waitFor(helper::getAdsFreeFeature);
    }

    /**
     * At each start the main screen reads the number's subscriptions again: a failing service (500) leaves the granted
     * features, while access that the partner revoked (401 AuthError) drops them and the number, and the app says so.
     */
    @Test
    public void revokedAccessIsDroppedAtTheNextStartWhileAFailingServiceLeavesIt() {
        sStub.phone.subscriptions.put(NUMBER, JsonParser.parseString(ALL_FREE).getAsJsonArray());
        Activity activity = register();
        submitCode(activity, sStub.phone.sentCodes.get(NUMBER));
        ExternalServicesHelper helper = ExternalServicesHelper.Companion.getInstance(activity);
        waitFor(() -> activity.findViewById(R.id.phoneNumberTextView) != null && helper.getHasPaidContentAccess());

        // While the backend fails, the refresh runs on a fresh main scope. The wait ends when that
        // scope's job has no children left, and the granted features must still hold afterwards.
        sStub.phone.backendDown = true;
        CoroutineScope scope = CoroutineScopeKt.MainScope();
        new ApiCallBox(activity.getApplicationContext(), activity).refreshExternalServices(scope);
        waitFor(() -> !JobKt.getJob(scope.getCoroutineContext()).getChildren().iterator().hasNext());
        assertTrue(helper.getAdsFreeFeature() && helper.getTotalFreeContentFeature() && helper.getFreeTourIds().contains("tour-1"));

        sStub.phone.backendDown = false;
        // backendDown is cleared first so the next refresh reaches the service and gets the
        // revoked answer rather than the failure.
        sStub.phone.revoke(NUMBER);
        ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
        // Launched as the launcher does, so the main screen runs its start-time refresh.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(activity, MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        String stopped = main.getString(R.string.external_services_access_stopped_description);
        // Waits through the main screen's setup until the alert text is shown; by then all three
        // features and the stored number must be cleared.
        Screen.passSetup(main, "the access-stopped alert", () -> Screen.texts(main).contains(stopped));
        assertFalse(helper.getAdsFreeFeature() || helper.getTotalFreeContentFeature() || !helper.getFreeTourIds().isEmpty());
        assertTrue(helper.getPhoneNumber().isEmpty());
    }

    private static Activity register() {
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(PhoneNumberActivity.class,
                PhoneNumberActivity.getLaunchIntent(context, PhoneNumberActivity.START_SCREEN_PARAM_ADD_PHONE)).setup().get();
        ((EditText) activity.findViewById(R.id.mobilePhoneEditText)).setText(NUMBER.substring(1));
        activity.findViewById(R.id.submitButton).performClick();
        // Waiting for the code field means the number was accepted before callers read sentCodes.
        waitFor(() -> activity.findViewById(R.id.submitCodeEditText) != null);
        return activity;
    }

    private static void submitCode(Activity activity, String code) {
        ((EditText) activity.findViewById(R.id.submitCodeEditText)).setText(code);
        activity.findViewById(R.id.submitButton).performClick();
    }

    /**
     * Matches any TextView with exactly the text, whether shown or not.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Checks the condition, then the 20 s deadline, then idles the main looper and sleeps 20 ms. A
     * condition that holds on its last check passes even if the deadline has just gone by.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
