/*
 * Starts the app in each of its processes, doing a full setup only in the main process, the one
 * whose name equals the package name, and a reduced one elsewhere. onCreate checks the process
 * first. It then runs either initMainProcess or initSyncProcess, and both paths set up models,
 * tankers, logging, the leak watcher and push. Static helpers reach the lazily built Google
 * Analytics tracker and Pinpoint manager through the application context. An activity-lifecycle
 * callback counts started activities, so it can open and close a Pinpoint session and trigger a
 * purchase sync when the app comes to the foreground. manageSync schedules a daily periodic sync,
 * or clears it, for the sync account.
 */
package travel.opas.client.app;

import android.accounts.Account;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;

import androidx.multidex.MultiDexApplication;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.mobileconnectors.pinpoint.targeting.TargetingClient;
import com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile.EndpointProfile;
import com.amazonaws.mobileconnectors.pinpoint.targeting.endpointProfile.EndpointProfileUser;
import com.amazonaws.regions.Regions;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import java.io.File;
import java.util.List;

import org.tellevik.framework.location.mock.MockLocationService;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Tankers;
import org.tellevik.framework.utils.FileUtils;

import travel.opas.client.R;
import travel.opas.client.account.Authenticator;
import travel.opas.client.download.service.DownloadService;
import travel.opas.client.download.tanker.DownloadTanker;
import travel.opas.client.purchase.sync.SyncPurchaseServiceKt;
import travel.opas.client.push.izi_private.IziInstallationWrapper;
import travel.opas.client.rateapp.RateApp;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.sync.ClientSyncService;
import travel.opas.client.tanker.cache.MemCacheTanker;
import travel.opas.client.tanker.server.ClientServerTanker;
import travel.opas.client.tanker.server.IziPrivateServerTanker;
import travel.opas.client.userstory.service.UserStoryService;
import travel.opas.client.uservoice.UserVoiceHelper;
import travel.opas.client.util.Base64Utils;
import travel.opas.client.util.ConfigInfo;
import travel.opas.client.util.ExternalServicesHelper;
import travel.opas.client.util.Log;
import travel.opas.client.util.PermissionsUtils;
import travel.opas.client.util.PreferencesHelper;
import travel.opas.client.util.leaks.IMMLeaks;

/**
 * Application custom class to hold shared among all application stuff
 *
 */
public class OpasApplication extends MultiDexApplication implements OnMapsSdkInitializedCallback {

    private static final String LOG_TAG = OpasApplication.class.getSimpleName();


    /**
     * Set at the start of onCreate in every process, so it is null only before the application is
     * created.
     */
    public static ExternalServicesHelper externalServicesHelper;

    /**
     * Set once in onCreate; getTracker returns null while this is false.
     */
    private boolean mIsMainProcess;

    /**
     * Built on first use by getPinpointManager. It stays null if building threw
     * AmazonClientException, so the next call tries again.
     */
    private PinpointManager mPinpointManager = null;

    /**
     * Filled by initCanary in both kinds of process and read by watchRef.
     */
    private RefWatcher mRefWatcher;

    /**
     * Created lazily by getTracker, and kept once assigned even if a later configuration step
     * failed.
     */
    private Tracker mTracker;

    /**
     * The handler that was installed before handleGmsResultsAlreadySetError replaced it; every
     * exception that is not swallowed is passed on to it.
     */
    private Thread.UncaughtExceptionHandler mDefaultExceptionHandler;

    /**
     * Id of the thread that ran initMainProcess, which is the thread onCreate runs on; crashes on
     * that thread are never swallowed.
     */
    private long mUIThreadId;

    /**
     * Synchronized so that two first callers build only one tracker. Outside the main process it
     * logs, dumps the calling stack to show who asked, and returns null.
     */
    private synchronized Tracker getTracker() {
        if (!mIsMainProcess) {
            Log.e(LOG_TAG, "Attempt to access GA tracker from non-main process");
            Thread.dumpStack();
            return null;
        }
        //If not - init tracker
        if (null == mTracker) {
            try {
                Resources res = getResources();
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
                mTracker = analytics.newTracker(res.getString(R.string.ga_trackingId));
                mTracker.setAppName(res.getString(R.string.ga_appName));
                //Turn ON automatic Advertising Id reporting
                mTracker.enableAdvertisingIdCollection(true);
                mTracker.set("&uid", PreferencesHelper.getInstance(this).getUserId());
            } catch (NullPointerException e) {
                Log.w(LOG_TAG, "Got null pointer exception when initializing GA");
            }
        }
        return mTracker;
    }

    /**
     * The application context must be an OpasApplication, otherwise the cast throws. The result is
     * null in non-main processes.
     */
    public static Tracker getTracker(Context context) {
        return ((OpasApplication) context.getApplicationContext()).getTracker();
    }

    /**
     * Returns null when Pinpoint could not be set up.
     */
    public static PinpointManager getPinpointManager(Context context) {
        return ((OpasApplication) context.getApplicationContext()).getPinpointManager();
    }

    /**
     * Finds this process by its pid among the running app processes and compares its name with the
     * package name. Processes declared with a name suffix such as ":name" do not match, and the
     * result is false if the pid is not listed.
     */
    public boolean isMainProcess() {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        String processName = null;
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                processName = process.processName;
                break;
            }
        }
        return processName != null && processName.equals(getPackageName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        externalServicesHelper = ExternalServicesHelper.Companion.getInstance(this);
        boolean mainProcess = isMainProcess();
        // Stored before either init path runs, because getTracker checks it.
        mIsMainProcess = mainProcess;

        // Both init paths call FirebaseCrashlytics.getInstance, which needs the default
        // FirebaseApp, so it is initialized here in every process.
        FirebaseApp.initializeApp(this);


        if (mainProcess) {
            initMainProcess();
        } else {
            initSyncProcess();
        }
    }

    private void initMainProcess() {
        //Cancel all notification
        NotificationManager notifier = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes any notifications this app left from an earlier run.
        notifier.cancelAll();

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        initModels();
        // Init tankers
        initTankers();
        initDownloads();

        //Init logging
        initLogging();

        //Init mock location
        initMockLocationProvider();

        //Memory leaks
        initCanary();

        //Google analytics
        initGoogleAnalytics();

        createNotificationChannel();


        PreferencesHelper prefs = PreferencesHelper.getInstance(getApplicationContext());

        PackageInfo packageInfo = getPackageInfo();
        // A stored value of -1 skips the comparison. For example, stored 41 and installed 42
        // clears the rate-app data and stores 42, while stored -1 only stores 42.
        int previousVersion = prefs.getCurrentAppVersionCode();
        if (packageInfo != null) {
            if (previousVersion != -1 && packageInfo.versionCode != previousVersion) {
                RateApp.clearRateAppData(getApplicationContext());
            }
            // Written on every start, even when the version is unchanged.
            prefs.setCurrentAppVersionCode(packageInfo.versionCode);
        }

        if (!prefs.isAWSAccountCreated()) {
            // Without an AWS account, both sign-in prompts are turned back on at every launch.
            prefs.setShouldShowBookmarksAddSignInDialog(true);
            prefs.setShouldShowBookmarksSyncSignInDialog(true);
        }

        //If location permission is granted, allow location permission requests
        if (PermissionsUtils.isLocationPermissionGranted(getApplicationContext())) {
            Log.i(LOG_TAG, "Location permission granted.");
            // Only ever set to true here; a missing permission leaves the earlier value as it is.
            prefs.setCanRequestLocationPermission(true);
        }

        String deniedPermissions = PermissionsUtils.deniedPermissions(getApplicationContext());
        // A null result means no permission is denied.
        if (deniedPermissions != null) {
            Log.w(LOG_TAG, "Not granted permissions: " + deniedPermissions);
        } else {
            Log.i(LOG_TAG, "All permissions granted.");
        }

        UserStoryService.checkConsistency(this.getApplicationContext());

        initPush();
        initRemoteConfig();

        try {
            // A failure here is logged and does not stop the rest of startup.
            UserVoiceHelper.initUserVoice(getApplicationContext(), null, null, null);
        } catch (Exception e) {
            Log.e(LOG_TAG, "UV init failed: ", e);
        }

        // Registered only in the main process, so sessions and purchase sync are driven only from
        // here.
        registerActivityLifecycleCallbacks(lifecycleCallbacks);

        // Wraps whatever default handler the earlier steps left installed; it is done before the
        // maps initialization.
        handleGmsResultsAlreadySetError();
        // Request the latest maps renderer; the result is reported to onMapsSdkInitialized
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
    }

    /**
     * Leaves out notifications, downloads, analytics, lifecycle callbacks and maps. getTracker
     * returns null in this process.
     */
    private void initSyncProcess() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        initModels();

        // Init network
        initTankers();

        //Init logging
        initLogging();

        initCanary();

        initPush();
    }

    /**
     * Synchronized lazy creation. Cognito credentials come from an identity pool in EU_WEST_1 and
     * the Pinpoint app is in US_EAST_1, with both ids decoded from string resources through
     * Base64Utils. Only AmazonClientException is caught, and it leaves the field null.
     */
    private synchronized PinpointManager getPinpointManager() {

        if (mPinpointManager == null) {

            try {
                String decodeCognitoId = Base64Utils.decodeString(this, R.string.aws_production_identity_pool_id);
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(this, decodeCognitoId, Regions.EU_WEST_1, new ClientConfiguration());

                PinpointConfiguration config = new PinpointConfiguration(this, Base64Utils.decodeString(this, R.string.aws_pinpoint_production_app_id), Regions.US_EAST_1, credentialsProvider);

                String userId = PreferencesHelper.getInstance(this).getUserId();

                mPinpointManager = new PinpointManager(config);

                //Keep the endpoint user id in sync with the local user id
                TargetingClient targetingClient = mPinpointManager.getTargetingClient();
                EndpointProfile endpointProfile = targetingClient.currentEndpoint();
                EndpointProfileUser endpointProfileUser = endpointProfile.getUser();

                // The endpoint profile is updated only when its user id differs from the local
                // one, which avoids an update on every start.
                if (!userId.equals(endpointProfileUser.getUserId())) {
                    endpointProfileUser.setUserId(userId);
                    endpointProfile.setUser(endpointProfileUser);
                    targetingClient.updateEndpointProfile(endpointProfile);
                }

                // Sends any events queued before this manager existed.
                mPinpointManager.getAnalyticsClient().submitEvents();

            } catch (AmazonClientException ex) {
                Log.e(LOG_TAG, "Unable to initialize Amazon Mobile Analytics. " + ex.getMessage(), ex);
            }
        }

        return mPinpointManager;
    }

    private void initDownloads() {
        DownloadService.startInit(this.getApplicationContext());
    }

    private void initModels() {
        Models.mInstance.init();
    }

    private void initTankers() {

        // Each tanker wraps the next: IziPrivateServerTanker inside ClientServerTanker, inside
        // DownloadTanker, inside MemCacheTanker. Only the outermost, MemCacheTanker, is handed to
        // Tankers.
        ClientServerTanker clientServerTanker = new ClientServerTanker(new IziPrivateServerTanker(null));
        MemCacheTanker tanker = new MemCacheTanker(new DownloadTanker(clientServerTanker));
        Tankers.mInstance.init(this.getApplicationContext(), tanker);
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated environments, so this teardown does not run
        // on real devices.
        super.onTerminate();

        Tankers.mInstance.terminate();
        // Log is destroyed after Tankers, last of all.
        Log.destroy();
    }

    /**
     * File logging follows the user preference and writes to a "log" folder in the files
     * directory, trying internal storage and then removable storage. Crashlytics logging is always
     * on and system logging is off.
     */
    private void initLogging() {

        PreferencesHelper pref = PreferencesHelper.getInstance(this);

        boolean shouldLog = pref.isLogEnabled();

        File parentDir = FileUtils.getFilesDir(this, FileUtils.ExternalStoragePriorities.INTERNAL_THEN_REMOVABLE);
        File logFolder = new File(parentDir, "log");
        Log.setLogFolder(logFolder);
        Log.setLogToFile(shouldLog);
        Log.setLogLevel(ConfigInfo.getLogLevel());

        Log.setLogToCrashlytics(true);
        Log.setLogToSystem(false);
    }

    private void initRemoteConfig() {

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(60 * 60 * 6)//each 6 hours it will sync config
                .build();


        // Both calls are asynchronous and not awaited, and no fetch is started here.
        remoteConfig.setDefaultsAsync(R.xml.default_remote_config);
        remoteConfig.setConfigSettingsAsync(configSettings);
    }

    private void initMockLocationProvider() {
        // Without location permission it returns early, leaving the mock provider in its earlier
        // state.
        if (!PermissionsUtils.isLocationPermissionGranted(this)) {
            Log.d(LOG_TAG, "unable to init mock location provider, location permission is not granted");
            return;
        }
        if (ConfigInfo.isMockLocationAvailable(this)) {
            PreferencesHelper pref = PreferencesHelper.getInstance(this);
            boolean shouldUseMockLocation = pref.isMockLocationsEnabled();

            MockLocationService.setMockLocationProviderEnabled(this, shouldUseMockLocation);
        } else {
            // When mock location is not available, the provider is forced off whatever the
            // preference says.
            MockLocationService.setMockLocationProviderEnabled(this, false);
        }
    }

    /**
     * Returns null if the package lookup fails; the caller then skips the version bookkeeping.
     */
    private PackageInfo getPackageInfo() {
        PackageManager pm = getPackageManager();
        PackageInfo pInfo = null;

        try {
            pInfo = pm.getPackageInfo(getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo;
    }


    /**
     * Static and usable from any process. A null account falls back to Authenticator.getAccount,
     * and the result is then passed through verifySyncAccount before any scheduling decision.
     */
    public static void manageSync(Context context, boolean setAutomaticSync, Account account) {
        long startTime = System.currentTimeMillis();
        Log.i(LOG_TAG, "manageSync >>");
        String authority = context.getString(R.string.sync_authority);

        if (account == null) {
            account = Authenticator.getAccount(context);
        }

        account = Authenticator.verifySyncAccount(context, account);

        if (ClientSyncService.shouldScheduleSync(context, account)) {
            Log.d(LOG_TAG, "Scheduling the sync adapter run");
            if (setAutomaticSync) {
                // Automatic sync is only ever switched on here, never off.
                ContentResolver.setSyncAutomatically(account, authority, true);
            }

            Log.d(LOG_TAG, "Adding periodic sync");
            // A day in seconds is 86400, so the sync runs about once a day. Automatic sync is only
            // switched on when requested; otherwise its current setting stays as it is.
            ContentResolver.addPeriodicSync(account, authority, Bundle.EMPTY, DateUtils.DAY_IN_MILLIS / DateUtils.SECOND_IN_MILLIS); // check sync each day
        } else {
            // addPeriodicSync with the same account, authority and extras updates the period
            // instead of adding a second entry, so repeated calls stay idempotent.
            List<PeriodicSync> periodicSyncs = ContentResolver.getPeriodicSyncs(account, authority);
            if (!periodicSyncs.isEmpty()) {
                Log.d(LOG_TAG, "Nothing to sync, clearing periodic syncs");
                // Removes only the entry registered with empty extras, which matches what the
                // branch above adds.
                ContentResolver.removePeriodicSync(account, authority, Bundle.EMPTY);
            }
        }
        Log.i(LOG_TAG, "manageSync << took " + (System.currentTimeMillis() - startTime) + "ms");
    }


    private void initCanary() {
        // An application created again in one process (an emulated environment) keeps the watcher installed.
        if (LeakCanary.installedRefWatcher() == RefWatcher.DISABLED) {
            mRefWatcher = LeakCanary.install(this);
        } else {
            mRefWatcher = LeakCanary.installedRefWatcher();
        }
        // Runs whether the watcher was freshly installed or already present.
        IMMLeaks.fixFocusedViewLeak(this);
    }

    private void initPush() {
        IziInstallationWrapper.init(this);
    }

    private void initGoogleAnalytics() {
        // When analytics is unavailable, no tracker is created at startup; it stays lazy.
        if (StatisticHelper.isGaAvailable()) {
            getTracker();
        }
    }


    /**
     * When the context is null or no watcher is installed, it only logs a warning.
     */
    public static void watchRef(Context context, Object ref) {
        if (context != null) {
            RefWatcher refWatcher = ((OpasApplication) context.getApplicationContext()).mRefWatcher;
            if (refWatcher != null) {
                refWatcher.watch(ref);
            } else {
                Log.w(LOG_TAG, "watchRef failed, no ref watcher");
            }

        } else {
            Log.w(LOG_TAG, "watchRef failed, no context");
        }
    }

    public static String getSyncAccountType(Context context) {
        String accountType;
        // Both isBeta and isTest return false as written, so the result is "travel.opas.client".
        if (isBeta()) {
            accountType = "travel.opas.beta.client";
        } else if (isTest()) {
            accountType = "travel.opas.dev.client";
        } else {
            accountType = "travel.opas.client";
        }

        Log.w(LOG_TAG, "Account type %s", accountType);

        return accountType;
    }

    /**
     * count holds the number of started but not yet stopped activities. For example, A starts
     * (count 0→1, session starts, purchases sync), B starts (2), A stops (1, events sent), then B
     * stops (0, session stops). A configuration change stops and restarts an activity, so it can
     * end one session and begin another.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        private boolean isForeground = false;
        private int count = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            Log.d(LOG_TAG, "onActivityCreated %s", activity.getComponentName().toShortString());
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Log.d(LOG_TAG, "onActivityStarted %s", activity.getComponentName().toShortString());

            if (count == 0) {
                // Runs only for the 0→1 transition, which marks the app coming to the foreground.
                PinpointManager pinpointManager = getPinpointManager();
                if (pinpointManager != null) {
                    pinpointManager.getAnalyticsClient().submitEvents();
                    pinpointManager.getSessionClient().startSession();
                }

                syncPurchases(activity);
            }
            count++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.d(LOG_TAG, "onActivityResumed %s", activity.getComponentName().toShortString());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.d(LOG_TAG, "onActivityPaused %s", activity.getComponentName().toShortString());
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Log.d(LOG_TAG, "onActivityStopped %s", activity.getComponentName().toShortString());

            // Decremented before the null check, so the count stays right even when Pinpoint is
            // unavailable.
            count--;
            // This call may retry building Pinpoint if earlier attempts failed.
            PinpointManager pinpointManager = getPinpointManager();
            if (pinpointManager == null) {
                return;
            }
            if (count == 0) {
                pinpointManager.getSessionClient().stopSession();
            }

            // Queued events are sent on every stop, not only when the last activity stops.
            pinpointManager.getAnalyticsClient().submitEvents();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.d(LOG_TAG, "onActivityDestroyed %s", activity.getComponentName().toShortString());
        }
    };

    private void syncPurchases(Context context) {
        // Sends the purchase-sync intent together with the user's preferred languages.
        SyncPurchaseServiceKt.sendSyncIntent(context, PreferencesHelper.getInstance(context).getLanguages());
    }

    public static boolean isBeta() {
        return false;
    }


    public static boolean isTest() {
        return false;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android O, so older versions skip this. Creating
        // an existing id again updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.general_notification_channel_name);
            String description = getString(R.string.general_notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            // Low importance, under the fixed id "general_id".
            NotificationChannel channel = new NotificationChannel("general_id", name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Only an exception that matches every condition is dropped: it is off the UI thread, its top
     * stack frame is in com.google.android.gms, and its message contains "Results have already
     * been set". Anything else goes to the previous handler, for example the same message on the
     * UI thread.
     */
    private void handleGmsResultsAlreadySetError() {

        mDefaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        mUIThreadId = Thread.currentThread().getId();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                if (e != null && //must be true
                        t.getId() != mUIThreadId && //make sure not UI thread
                        e.getStackTrace() != null && e.getStackTrace().length > 0 && //no errors
                        e.getStackTrace()[0].toString().contains("com.google.android.gms") && //google's package
                        e.getMessage() != null &&  //must be true
                        e.getMessage().contains("Results have already been set")) { //our error

                    // swallow this known GMS error
                } else if (mDefaultExceptionHandler != null) {
                    // When no previous handler existed, an exception that was not swallowed is not
                    // forwarded anywhere.
                    mDefaultExceptionHandler.uncaughtException(t, e);
                }
            }
        });
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        // No default branch is present, so any other renderer value is not logged.
        switch (renderer) {
            case LATEST:
                Log.d(LOG_TAG, "The latest version of maps renderer is used.");
                break;
            case LEGACY:
                Log.d(LOG_TAG, "The legacy version of maps renderer is used.");
                break;
        }
    }
}
