/*
 * Wraps the app's default SharedPreferences in a single helper for the whole process. Each getter
 * and setter looks up its key from a string resource and falls back to a resource or literal
 * default when the key is absent. The helper is held per application context and obtained through
 * getInstance. Some values are created on first read and then stored: the language list, a random
 * user id and the Firebase installation id. Setters use either commit, which writes synchronously,
 * or apply, which updates memory at once and writes to disk in the background; later reads see the
 * new value either way.
 */
package travel.opas.client.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.tellevik.framework.utils.FileUtils;

import travel.opas.client.R;

public class PreferencesHelper {
    /**
     * Shared instance, replaced when getInstance is called with a different application context.
     */
    private static PreferencesHelper sInstance;

    /**
     * Always the application context, which getInstance compares against to decide whether to
     * rebuild.
     */
    private final Context mContext;
    private final SharedPreferences mPrefs;

    private PreferencesHelper(final Context context) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    // lazy singleton
    public synchronized static PreferencesHelper getInstance(final Context context) {

        // Synchronized so that concurrent first calls create only one instance.
        // A new Application (a test's, in the same process) gets a helper of its own.
        if (sInstance == null || context != null && sInstance.mContext != context.getApplicationContext()) {
            sInstance = new PreferencesHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Languages are stored as one colon-separated string, for example "en:de" for ["en","de"]. On
     * the first call nothing is stored, so the defaults are computed and saved, and later calls
     * read the same list.
     */
    public String[] getLanguages() {
        String langs_str = mPrefs.getString(mContext.getString(R.string.pref_languages_key), null);
        String[] result;
        if (langs_str == null) {
            langs_str = getDefaultLanguagesValue();
            result = langs_str.split("\\:");
            setLanguages(result);
        } else {
            // A stored empty string splits into a single empty element, not an empty array.
            result = langs_str.split("\\:");
        }
        return result;
    }

    public void setLanguages(final String[] langCodes) {
        // Joins with ":" so the value round-trips through the split in getLanguages.
        String langs_str = StringUtils.join(langCodes, ":");
        mPrefs.edit().putString(mContext.getString(R.string.pref_languages_key), langs_str).commit();
    }

    public String[] getAllLanguageCodes() {
        return mContext.getResources().getStringArray(R.array.language_codes);
    }

    /**
     * Appends defaultLang only when none of possibleLanguages matches a current language, ignoring
     * case. With current ["en","de"], possible ["FR"] and default "fr", the stored list becomes
     * ["en","de","fr"]. An empty possibleLanguages always appends.
     */
    public void addLanguageIfNonPresented(String[] possibleLanguages, String defaultLang) {

        String[] curLangs = getLanguages();

        boolean langFound = false;
        for (String possibleLang : possibleLanguages) {
            for (String curLang : curLangs) {
                if (possibleLang.equalsIgnoreCase(curLang)) {
                    langFound = true;
                    // Only the inner loop ends here; the outer loop keeps going, but once
                    // langFound is true it cannot go back to false.
                    break;
                }
            }
        }
        if (langFound == false) {
            //append the default language if none of the possible languages were found
            String[] newLangs = new String[curLangs.length + 1];
            System.arraycopy(curLangs, 0, newLangs, 0, curLangs.length);
            newLangs[curLangs.length] = defaultLang;
            setLanguages(newLangs);
        }
    }

    /**
     * Create mapping from all available language codes to language names. This is
     * intended for UI. The map contains translations from language codes (such
     * as "en") to language names (such as "English").
     *
     * @return The map of language codes to language names.
     */
    public Map<String, String> getLanguageCodeToNameMapping() {

        Resources res = mContext.getResources();
        final String[] lang_names = res.getStringArray(R.array.language_names);

        final String[] code_names = getAllLanguageCodes();
        Map<String, String> result = new HashMap<>(lang_names.length);
        // Codes and names are paired by index and cut to the shorter array. If a code appears
        // twice, the later name wins.
        int len = Math.min(lang_names.length, code_names.length);

        for (int i = 0; i < len; i++) {
            result.put(code_names[i], lang_names[i]);
        }
        return result;
    }

    /**
     * Starts from the resource default list and moves the device language to the front if it is
     * one of the available codes. With default "en:de:fr" and device language "de", the result is
     * "de:en:fr". A device language that is not available leaves the list unchanged.
     */
    private String getDefaultLanguagesValue() {
        String defLangs = mContext.getString(R.string.pref_languages_default);
        // Copied into a LinkedList because the list from Arrays.asList is fixed-size and cannot
        // take remove or add.
        List<String> langs = new LinkedList(Arrays.asList(defLangs.split("\\:")));

        List<String> avLangs = Arrays.asList(mContext.getResources().getStringArray(R.array.language_codes));
        //Get Lang from the current device language

        String deviceLang = Locale.getDefault().getLanguage();
        if (avLangs.contains(deviceLang)) {
            // Removing first prevents a duplicate entry when the language is already in the
            // default list.
            if (langs.contains(deviceLang))
                langs.remove(deviceLang);
            langs.add(0, deviceLang);//replace from the head always
        }
        return StringUtils.join(langs, ":");
    }

    public boolean isLogEnabled() {
        return mPrefs.getBoolean(mContext.getString(R.string.pref_logging_key),
                mContext.getResources().getBoolean(R.bool.pref_logging_default));
    }

    public String getAccessCode() {
        String result = mPrefs.getString(mContext.getString(R.string.pref_access_code_key),
                mContext.getString(R.string.pref_access_code_default));
        return result;
    }

    public void setAccessCode(final String accessCode) {
        mPrefs.edit().putString(mContext.getString(R.string.pref_access_code_key), accessCode).commit();
    }

    /**
     * @return The server authority stored in preferences.
     */
    public String getServer() {
        return mPrefs.getString(mContext.getString(R.string.pref_authority_key),
                mContext.getString(R.string.pref_authority_default));
    }

    public boolean isMockLocationsEnabled() {
        // The stored flag only counts when ConfigInfo reports mock locations as available;
        // otherwise this is false whatever is stored.
        if (ConfigInfo.isMockLocationAvailable(mContext))
            return mPrefs.getBoolean(mContext.getString(R.string.pref_mock_locations_key),
                    mContext.getResources().getBoolean(R.bool.pref_mock_locations_default));
        else
            return false;
    }

    public boolean isPhoneReceiverUsedAsAudioOutput() {
        return false;
    }

    public String getNetworkMode() {
        return mPrefs.getString(mContext.getString(R.string.pref_network_mode_key),
                mContext.getString(R.string.pref_network_mode_default));
    }

    public boolean isAudioStreaming() {
        boolean def = mContext.getResources().getBoolean(R.bool.pref_audio_streaming_default);
        return mPrefs.getBoolean(mContext.getString(R.string.pref_audio_streaming_key), def);
    }

    public void setIPAddressMuseumNotified(boolean isNotify) {
        mPrefs.edit().putBoolean(mContext.getString(R.string.pref_ip_address_museum_notified), isNotify).commit();
    }

    /**
     * A null or empty argument leaves the stored value as it was, so either field can be updated
     * alone. Both writes go out in one commit.
     */
    public void setInstallMtgObjectReference(String muid, String lang) {
        SharedPreferences.Editor edit = mPrefs.edit();
        if (muid != null && !muid.isEmpty()) {
            edit.putString(mContext.getString(R.string.pref_install_reference), muid);
        }
        if (lang != null && !lang.isEmpty()) {
            edit.putString(mContext.getString(R.string.pref_install_reference_lang), lang);
        }
        edit.commit();
    }

    /**
     * Writes empty strings and a zero time instead of removing the keys, so the getters below
     * return "" just as they do when nothing was ever set.
     */
    public void clearInstallMtgObjectUuid() {
        mPrefs.edit()
                .putString(mContext.getString(R.string.pref_install_reference), "")
                .putString(mContext.getString(R.string.pref_install_reference_lang), "")
                .putLong(mContext.getString(R.string.pref_install_reference_time), 0)
                .commit();
    }

    public String getInstallMtgObjectReference() {
        return mPrefs.getString(mContext.getString(R.string.pref_install_reference), "");
    }

    public String getInstallMtgObjectReferenceLanguage() {
        return mPrefs.getString(mContext.getString(R.string.pref_install_reference_lang), "");
    }

    /**
     * The media source that AppsFlyer attributed the install to, or null before one is stored.
     */
    public String getAppsFlyerMediaSource() {
        return mPrefs.getString(mContext.getString(R.string.pref_appsflyer_media_source), null);
    }

    public void setAppsFlyerMediaSource(String mediaSource) {
        mPrefs.edit().putString(mContext.getString(R.string.pref_appsflyer_media_source), mediaSource).apply();
    }

    /**
     * Gets the stored version of the starting guide.
     *
     * @return The stored starting guide version, or -1 if none is stored.
     */
    public int getStartingGuideVersion() {
        return mPrefs.getInt(mContext.getString(R.string.pref_starting_guide_version), -1);
    }

    /**
     * Stores the version of the starting guide.
     *
     * @param version The starting guide version to store.
     */
    public void setStartingGuideVersion(int version) {
        mPrefs.edit().putInt(mContext.getString(R.string.pref_starting_guide_version), version).commit();
    }

    public String getTestPurchases() {
        return mPrefs.getString(mContext.getString(R.string.pref_test_purchase_key),
                mContext.getString(R.string.pref_test_purchase_default));
    }

    public String getTokenExpirationTime() {
        return mPrefs.getString(mContext.getString(R.string.pref_token_expiration), "");
    }

    public int getCurrentAppVersionCode() {
        return mPrefs.getInt(mContext.getString(R.string.pref_current_appliction_version_code), -1);
    }

    public void setCurrentAppVersionCode(int val) {
        mPrefs.edit().putInt(mContext.getString(R.string.pref_current_appliction_version_code), val).commit();
    }

    /**
     * Defaults to true when nothing is stored.
     */
    public boolean getRegionHintShown() {
        return mPrefs.getBoolean(mContext.getString(R.string.pref_region_hint_shown), true);
    }

    public void setRegionHintShown(boolean val) {
        mPrefs.edit().putBoolean(mContext.getString(R.string.pref_region_hint_shown), val).apply();
    }

    public String getReviewerName() {
        String value = mPrefs.getString(mContext.getString(R.string.pref_reviewer_name), null);
        // An empty stored value is treated as missing and returned as null.
        if (value == null || value.length() <= 0)
            return null;
        else
            return value;
    }

    public void setReviewerName(final String fullName) {
        if (fullName != null) {
            mPrefs.edit().putString(mContext.getString(R.string.pref_reviewer_name), fullName).commit();
        } else {
            // Null is stored as "", which getReviewerName turns back into null.
            mPrefs.edit().putString(mContext.getString(R.string.pref_reviewer_name), "").commit();
        }
    }

    /**
     * A random UUID is created on the first call and saved. Later calls find the key and return
     * the same id.
     */
    public String getUserId() {
        String userId = null;
        String key = mContext.getString(R.string.pref_user_id);
        if (mPrefs.contains(key)) {
            userId = mPrefs.getString(key, null);
        } else {
            userId = UUID.randomUUID().toString();
            mPrefs.edit().putString(key, userId).apply();
        }
        return userId;
    }

    /**
     * Blocks on the Firebase installation id when none is cached. Tasks.await throws if called on
     * the main thread, so this must run on a background thread. The fetched id is saved for later
     * calls.
     */
    public String getInstanceId() throws ExecutionException, InterruptedException {
        String instanceId = null;
        String key = mContext.getString(R.string.pref_instance_id);
        if (mPrefs.contains(key)) {
            instanceId = mPrefs.getString(key, null);
        } else {
            instanceId = Tasks.await(FirebaseInstallations.getInstance().getId());
            mPrefs.edit().putString(key, instanceId).apply();
        }
        return instanceId;
    }

    public void setInstanceId(final String instanceId) {
        mPrefs.edit().putString(mContext.getString(R.string.pref_instance_id), instanceId).apply();
    }

    public String getPushRegistrationToken() throws ExecutionException, InterruptedException {
        String pushRegToken;
        String key = mContext.getString(R.string.pref_push_reg_token);
        if (mPrefs.contains(key)) {
            pushRegToken = mPrefs.getString(key, null);
        } else {
            // A fetched token is returned without being saved. Only setPushRegistrationToken
            // stores one, so until then every call fetches again.
            pushRegToken = Tasks.await(FirebaseMessaging.getInstance().getToken());
        }
        return pushRegToken;
    }

    public void setPushRegistrationToken(final String pushRegToken) {
        mPrefs.edit().putString(mContext.getString(R.string.pref_push_reg_token), pushRegToken).apply();
    }

    public boolean getQuizCommentCoachMarkCompleted() {
        return mPrefs.getBoolean(mContext.getString(R.string.pref_comment_coachmark_completed), false);
    }

    public void setQuizCommentCoachMarkCompleted(boolean val) {
        mPrefs.edit()
                .putBoolean(mContext.getString(R.string.pref_comment_coachmark_completed), val)
                .apply();
    }

    public boolean shallSendFirstLaunchEvent() {
        return mPrefs.getBoolean(mContext.getString(R.string.pref_send_first_launch_stat), true);
    }

    public void setShallSendFirstLaunchEvent(boolean val) {
        mPrefs.edit()
                .putBoolean(mContext.getString(R.string.pref_send_first_launch_stat), val)
                .apply();
    }

    public long getBookmarksSyncTimestamp() {
        return mPrefs.getLong(mContext.getString(R.string.pref_bookmarks_sync_timestamp), 0l);
    }

    public void setBookmarksSyncTimestamp(long val) {
        mPrefs.edit()
                .putLong(mContext.getString(R.string.pref_bookmarks_sync_timestamp), val)
                .apply();
    }

    /**
     * True only when both account flags are set; setAccountCreated always writes both together.
     */
    public boolean getAccountCreated() {
        return mPrefs.getBoolean(mContext.getString(R.string.pref_account_created), false)
                && mPrefs.getBoolean(mContext.getString(R.string.pref_aws_account_created), false);
    }

    public void setAccountCreated(boolean val) {
        mPrefs.edit()
                .putBoolean(mContext.getString(R.string.pref_account_created), val)
                .putBoolean(mContext.getString(R.string.pref_aws_account_created), val)
                .apply();
    }

    /**
     * Reads only the second of the two flags that getAccountCreated combines.
     */
    public boolean isAWSAccountCreated() {
        return mPrefs.getBoolean(mContext.getString(R.string.pref_aws_account_created), false);
    }

    public boolean getShouldShowBookmarksAddSignInDialog() {
        return mPrefs.getBoolean(mContext.getString(R.string.pref_should_show_bookmarks_add_sign_in), true);
    }

    public void setShouldShowBookmarksAddSignInDialog(boolean val) {
        mPrefs.edit()
                .putBoolean(mContext.getString(R.string.pref_should_show_bookmarks_add_sign_in), val)
                .apply();
    }

    public boolean getShouldShowBookmarksSyncSignInDialog() {
        return mPrefs.getBoolean(mContext.getString(R.string.pref_should_show_bookmarks_sync_sign_in), true);
    }

    public void setShouldShowBookmarksSyncSignInDialog(boolean val) {
        mPrefs.edit()
                .putBoolean(mContext.getString(R.string.pref_should_show_bookmarks_sync_sign_in), val)
                .apply();
    }

    public void setQRCodeHelpDialogShown() {
        mPrefs.edit()
                .putBoolean(mContext.getString(R.string.pref_is_qr_code_help_dialog_shown), true)
                .apply();
    }

    public boolean isQRCodeHelpDialogShown() {
        return mPrefs.getBoolean(mContext.getString(R.string.pref_is_qr_code_help_dialog_shown), false);
    }

    public boolean isFwmStartingGuideShown() {
        return mPrefs.getBoolean(mContext.getString(R.string.pref_fwm_starting_guide_shown), false);
    }

    public void setFwmStartingGuideShown() {
        mPrefs.edit()
                .putBoolean(mContext.getString(R.string.pref_fwm_starting_guide_shown), true)
                .apply();
    }

    public void setUserStoryLeftSideMenuClicked() {
        mPrefs.edit()
                .putBoolean(mContext.getString(R.string.pref_user_story_left_side_menu_clicked), true)
                .apply();
    }

    /**
     * Without a stored choice, the default comes from the device locale: false for US or UK
     * country codes, true otherwise.
     */
    public boolean isMetricUnitsSystem() {
        return mPrefs.getBoolean(mContext.getString(R.string.pref_is_metric_units),
            LocaleUtils.isMetricUnits(Locale.getDefault()));
    }

    public boolean hasXposedFramework() {
        return mPrefs.getBoolean(mContext.getString(R.string.pref_has_exposed_framework), false);
    }

    public void setHasExposedFramework(boolean val) {
        mPrefs.edit()
                .putBoolean(mContext.getString(R.string.pref_has_exposed_framework), val)
                .apply();
    }

    public boolean isUserStoryMapHintHidden() {
        return mPrefs.getBoolean(mContext.getString(R.string.pref_user_story_map_hint_hidden), false);
    }

    public void setUserStoryMapHintHidden(boolean val) {
        mPrefs.edit()
                .putBoolean(mContext.getString(R.string.pref_user_story_map_hint_hidden), val)
                .apply();
    }

    public boolean isPublishedStoriesAsLimited() {
        // The stored flag only counts when ConfigInfo allows server switching.
        return ConfigInfo.isSwitchingServerAvailable(mContext)
                && mPrefs.getBoolean(mContext.getString(R.string.pref_publish_stories_as_limited), false);
    }

    /**
     * Each first-request flag defaults to true until its setter stores false.
     */
    public boolean isFirstLocationPermissionRequest() {
        return mPrefs.getBoolean(mContext.getString(R.string.pref_location_permission_request), true);
    }

    public void setFirstLocationPermissionRequest(boolean val) {
        mPrefs.edit()
                .putBoolean(mContext.getString(R.string.pref_location_permission_request), val)
                .apply();
    }

    public boolean isFirstStoragePermissionRequest() {
        return mPrefs.getBoolean(mContext.getString(R.string.pref_storage_permission_request), true);
    }

    public void setFirstStoragePermissionRequest(boolean val) {
        mPrefs.edit()
                .putBoolean(mContext.getString(R.string.pref_storage_permission_request), val)
                .apply();
    }

    public boolean isFirstCameraPermissionRequest() {
        return mPrefs.getBoolean(mContext.getString(R.string.pref_camera_permission_request), true);
    }

    public void setFirstCameraPermissionRequest(boolean val) {
        mPrefs.edit()
                .putBoolean(mContext.getString(R.string.pref_camera_permission_request), val)
                .apply();
    }

    public boolean canRequestLocationPermission() {
        return mPrefs.getBoolean(mContext.getString(R.string.pref_can_request_location_permission), true);
    }

    public void setCanRequestLocationPermission(boolean val) {
        mPrefs.edit()
                .putBoolean(mContext.getString(R.string.pref_can_request_location_permission), val)
                .apply();
    }

    /**
     * These counters default to 0. The setters store whatever value they are given, so callers do
     * their own incrementing.
     */
    public int getDashboardSearchCount() {
        return mPrefs.getInt(mContext.getString(R.string.pref_dashboard_search_count), 0);
    }

    public void setDashboardSearchCount(int val) {
        mPrefs.edit()
                .putInt(mContext.getString(R.string.pref_dashboard_search_count), val)
                .apply();
    }

    public int getDashboardAroundMeCount() {
        return mPrefs.getInt(mContext.getString(R.string.pref_dashboard_around_me_count), 0);
    }

    public void setDashboardAroundMeCount(int val) {
        mPrefs.edit()
                .putInt(mContext.getString(R.string.pref_dashboard_around_me_count), val)
                .apply();
    }

    public int getDashboardFeelingLuckyCount() {
        return mPrefs.getInt(mContext.getString(R.string.pref_dashboard_around_feeling_lucky_count), 0);
    }

    public void setDashboardFeelingLuckyCount(int val) {
        mPrefs.edit()
                .putInt(mContext.getString(R.string.pref_dashboard_around_feeling_lucky_count), val)
                .apply();
    }

    public boolean isRentalModeEnabled() {
        return false;
    }

    public void setRentalModeEnabled(boolean val) {

    }

    public String getDownloadStoragePreference() {
        // Falls back to "internal" when no choice is stored.
        return mPrefs.getString(mContext.getString(R.string.pref_download_storage), "internal");
    }

    public boolean isWebshopNew()
    {
        return mPrefs.getBoolean(mContext.getString(R.string.pref_web_shop_new), true);
    }

    public void setWebshopNew(boolean webshopNew)
    {
        mPrefs.edit()
                .putBoolean(mContext.getString(R.string.pref_web_shop_new), webshopNew)
                .apply();
    }

    public void setPlaybackSpeed(int value) {
        mPrefs.edit()
                .putInt(mContext.getString(R.string.pref_playback_speed), value)
                .apply();
    }

    public int getPlaybackSpeed() {
        return mPrefs.getInt(mContext.getString(R.string.pref_playback_speed), 0);
    }

    public String getWebShopVersion() {
        return mPrefs.getString(mContext.getString(R.string.pref_web_shop_version), null);
    }

    /**
     * Writes only when the version differs from the stored one, or when none is stored. A change
     * also sets the "new" flag back to true. Calling again with the same version leaves alone a
     * flag cleared by setWebshopNew(false).
     */
    public void setWebShopVersion(String webShopVersion)
    {
        String currentWebShopVersion = getWebShopVersion();
        if (currentWebShopVersion == null || !currentWebShopVersion.equals(webShopVersion))
        {
            mPrefs.edit()
                    .putString(mContext.getString(R.string.pref_web_shop_version), webShopVersion)
                    .putBoolean(mContext.getString(R.string.pref_web_shop_new), true)
                    .apply();
        }
    }

    /**
     * Only the exact value "external" gives REMOVABLE_THEN_INTERNAL. The default "internal", and
     * any other value, gives INTERNAL_THEN_REMOVABLE.
     */
    public FileUtils.ExternalStoragePriorities getDownloadStoragePriotities() {
        String pref = getDownloadStoragePreference();
        FileUtils.ExternalStoragePriorities priority = FileUtils.ExternalStoragePriorities.INTERNAL_THEN_REMOVABLE;
        if ("external".equals(pref)) {
            priority = FileUtils.ExternalStoragePriorities.REMOVABLE_THEN_INTERNAL;
        }
        return priority;
    }

}
