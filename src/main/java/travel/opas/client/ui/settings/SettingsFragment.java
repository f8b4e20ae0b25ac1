/*
 * Builds the settings screen in code and keeps its summaries in step with stored preferences and
 * the user's sign-in state. onCreate adds preference categories in a fixed order, and rental mode
 * leaves out the testing, account and app categories plus several single items. onResume rewrites
 * the summaries of the remembered preferences, so values changed on other screens show on return.
 * Sign-in state and ad-free data come from the host activity, which must implement
 * IMainActivity.ISettings. Two confirmed actions, signing out and clearing the free-walking log,
 * return through onActivityResult, and their in-progress state is saved and restarted when the
 * view is recreated.
 */
package travel.opas.client.ui.settings;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.provider.SearchRecentSuggestions;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.preference.PreferenceFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.Locale;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.location.mock.MockLocationService;
import org.tellevik.framework.model.review.UrisModelReview;

import travel.opas.client.R;
import travel.opas.client.account.ISignInListener;
import travel.opas.client.account.aws.AWSUser;
import travel.opas.client.app.OpasApplication;
import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.playback.db.PlaybackLog;
import travel.opas.client.purchase.PurchaseManager;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.AboutActivity;
import travel.opas.client.ui.LanguagesActivity;
import travel.opas.client.ui.OpenSourceLicensesActivity;
import travel.opas.client.ui.add_phone.PhoneNumberActivity;
import travel.opas.client.ui.audio.PlaybackSpeedSettingsActivity;
import travel.opas.client.ui.base.dialog.ConfirmationDialogFragment;
import travel.opas.client.ui.dialog.WaitProgressDialogFragment;
import travel.opas.client.ui.feature.ad.UserConsentDialogFragment;
import travel.opas.client.ui.feature.ad_free.AdFreeNudgeCanister;
import travel.opas.client.ui.feature.ad_free.AdFreeNudgeData;
import travel.opas.client.ui.main.IMainActivity;
import travel.opas.client.userstory.service.UserStoryService;
import travel.opas.client.util.ConfigInfo;
import travel.opas.client.util.ExternalServicesHelper;
import travel.opas.client.util.LocaleUtils;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

/**
 * Preference fragment whose screen is built in onCreate rather than inflated from XML. Most items
 * persist themselves under their keys through the default preference manager, and only some of
 * them add listeners with side effects.
 */
public class SettingsFragment extends PreferenceFragment {

	private static final String LOG_TAG = SettingsFragment.class.getSimpleName();

	public static final String FRAGMENT_TAG = SettingsFragment.class.getName();

    /**
     * Request code given to the free-walking confirmation dialog through setTargetFragment;
     * onActivityResult checks for it and passes the button result to
     * handleClearFreeWalkingLogResult.
     */
    private static final int REQ_CODE_CLEAR_FREE_WALKING_LOG = 10001;
    /**
     * Request code for the sign-out confirmation dialog; onActivityResult starts the delayed
     * sign-out only when the result equals Activity.RESULT_OK.
     */
    private static final int REQ_CODE_SIGN_OUT = 10002;

    /**
     * Saved-state key that is written as true only while mFwmClearHandler is non-null.
     * onViewCreated reads it and builds a new FwmClearHandler, which shows the progress dialog
     * again and starts the clear again.
     */
    private static final String SAVED_STATE_CLEAR_FWM_LOG = SettingsFragment.class.getSimpleName() + "#SAVED_STATE_CLEAR_FWM_LOG";

    /**
     * Preferences kept in fields so onResume can refresh their summaries. Each one stays null when
     * its create method never ran, for example the server and purchase lists outside test mode, or
     * phone, languages and playback speed in rental mode, so every use is null-checked.
     */
    private ListPreference mServer;
    private Preference mLanguages;
    private ListPreference mPurchase;
    private ListPreference mStoragePreference;
    private Preference mPhoneNumber;
    private Preference mPlaybackSpeed;

    /**
     * Non-null only while a free-walking log clear is running. onActionComplete clears it when the
     * work finishes, and onDestroyView clears it when the view goes away.
     */
    @Nullable private FwmClearHandler mFwmClearHandler;

    private EditTextPreference mTokenExpiration;
    /**
     * Handler() binds to the looper of the thread that constructs the fragment. Both the delayed
     * sign-out and its cancellation in onDestroyView go through this one instance.
     */
    private Handler mUIHandler = new Handler();
    /**
     * Non-null from the moment a sign-out is scheduled until its run() starts. onSaveInstanceState
     * stores whether it is set as "is_signing_out", so a sign-out that is waiting survives
     * recreation.
     */
    private SignOutRunnable mSignOutRunnable;
    /**
     * Gets ad-free nudge data from the host activity. It is registered in onActivityCreated and
     * removed in onDestroyView. It updates only the advertisement preference, which
     * createAdvertisementPreference adds disabled.
     */
    private SimpleCanisterListener mAdFreeCanisterListener = new SimpleCanisterListener(true) {
        @Override
        public void onCanisterUpdated(@NonNull ICanister canister, long token, @Nullable Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);
            // Updates from other canister types are passed to the superclass and ignored here.
            if (canister instanceof AdFreeNudgeCanister) {
                final AdFreeNudgeData data = ((AdFreeNudgeCanister) canister).getData();
                final Preference advertisementPreference = findPreference(getString(R.string.pref_advertisement));
                PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.other_category_key));
                if (advertisementPreference != null) {
                    // If the user already has a purchase, the advertisement entry is removed from
                    // the "other" category and not just disabled. Later updates then find no
                    // preference and do nothing.
                    if (data.mHasPurchase) {
                        if (category != null) {
                            category.removePreference(advertisementPreference);
                        }
                    } else {
                        // Without a purchase, the entry is enabled and given a click handler that
                        // captures this update's data object.
                        advertisementPreference.setEnabled(true);
                        advertisementPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                FragmentActivity activity = getActivity();
                                // The click may come after the fragment has detached, so a null
                                // activity is allowed and in that case no dialog is shown.
                                FragmentManager fragmentManager = activity != null ? activity.getSupportFragmentManager() : null;
                                if (fragmentManager != null) {
                                    final String DIALOG_TAG = "user_consent_dialog_fragment_tag";
                                    // Looking up the dialog by tag first stops repeated taps from
                                    // stacking several consent dialogs.
                                    Fragment fragment = fragmentManager.findFragmentByTag(DIALOG_TAG);
                                    if (fragment == null) {
                                        UserConsentDialogFragment submitDialog = UserConsentDialogFragment.createInstance(data, 5467, true);
                                        submitDialog.show(fragmentManager, DIALOG_TAG);
                                    }
                                }
                                // The click is reported as handled even when no dialog could be
                                // shown.
                                return true;
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * The host activity cast in onAttach and set to null in onDetach. It serves sign-in state and
     * actions and registers the sign-in and ad-free listeners.
     */
    @Nullable private IMainActivity.ISettings mSignInHandler;
    @Nullable private Preference mSignInPreference;
    /**
     * Sign-in callbacks from the host. They are registered in onCreateView and removed in
     * onDestroyView, so they only touch the preference while a view exists.
     */
    private ISignInListener mSignInListener = new ISignInListener() {
    	@Override
    	public void onSignedIn() {
    		if (mSignInPreference!=null) {
    			// The title is taken from the handler's current state instead of being set
    			// straight to sign-out, and the summary shows how the user authenticated through
    			// getSignOutDescription.
    			mSignInPreference.setTitle(mSignInHandler.isSignedIn() ? R.string.pref_sign_out_title : R.string.pref_sign_in_title);
    			mSignInPreference.setSummary(getSignOutDescription(AWSUser.getUser(getContext())));
    			// Logs the signed-in user's id at error level.
    			Log.e(LOG_TAG,AWSUser.getUser(getContext()).getId());
    		}
    	}

    	@Override
    	public void onSignedOut() {
    		if (mSignInPreference!=null) {
    			Toast.makeText(getActivity(), R.string.toast_settings_signed_out_successfully, Toast.LENGTH_SHORT).show();
    			mSignInPreference.setTitle(mSignInHandler.isSignedIn() ? R.string.pref_sign_out_title : R.string.pref_sign_in_title);
    			// After sign-out the summary goes back to the plain sign-in prompt, whatever the
    			// user's unverified-email state.
    			mSignInPreference.setSummary(R.string.pref_sign_in_summary);
    		}
    	}

    	@Override
    	public void onSignInError(int errorTypeCode, String errorMessage) {
    		Log.e(LOG_TAG, "Got error on sign in, code = %d, reason = %s", errorTypeCode, errorMessage);
    		// When the user cancels through AccountManager, the error is only logged. Every other
    		// error code also shows a toast.
    		if (errorTypeCode!=AccountManager.ERROR_CODE_CANCELED) {
    			Toast.makeText(getActivity(), R.string.toast_settings_sign_in_error, Toast.LENGTH_SHORT).show();
    		}
    	}
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		FragmentActivity activity = getActivity();
        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance(activity);
        boolean isRentalMode = preferencesHelper.isRentalModeEnabled();

		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(activity);
		setPreferenceScreen(screen);

		if (!isRentalMode) {
			// Test mode holds when either server switching or mock locations is available. The
			// test category is only built in that case, even though fake purchases, clear
			// purchases and the other test items are checked on their own below.
			boolean isTestMode = ConfigInfo.isSwitchingServerAvailable(activity) || ConfigInfo.isMockLocationAvailable(activity);

			if (isTestMode) {
                PreferenceCategory testCategory = new PreferenceCategory(activity);
                testCategory.setKey(getString(R.string.testing_category_key));
                testCategory.setTitle(R.string.pref_category_test);
                testCategory.setLayoutResource(R.layout.preference_category_first);
                screen.addPreference(testCategory);

                if (ConfigInfo.isSwitchingServerAvailable(activity)) {
                    testCategory.addPreference(createServerPreference(activity));
                }
                if (ConfigInfo.isMockLocationAvailable(activity)) {
                    testCategory.addPreference(createMockLocationPreference(activity));
                }

                // Unlike the two checks above, the fake-purchase check takes no context.
                if (ConfigInfo.isFakePurchaseAvailable()) {
                    testCategory.addPreference(createPurchaseModePreference(activity));
                }
                testCategory.addPreference(createClearPurchasesPreference(activity));
                testCategory.addPreference(createClearReviewsPreference(activity, preferencesHelper));
				testCategory.addPreference(createTokenExpirationPreference(activity));
				testCategory.addPreference(createUserStoryPublishStatusPreference(activity));
            }

			PreferenceCategory accountCategory = new PreferenceCategory(activity);
			accountCategory.setTitle(R.string.pref_category_account);
			// The first visible category gets the preference_category_first layout. With a test
			// category present, account comes second and gets the normal category layout instead.
			if (isTestMode) {
				setPreferenceLayout(accountCategory);
			} else {
				accountCategory.setLayoutResource(R.layout.preference_category_first);
			}
			screen.addPreference(accountCategory);

				// Needs mSignInHandler to be non-null, because createSignInOutPreference calls
				// isSignedIn straight away.
				accountCategory.addPreference(createSignInOutPreference(activity));

			PreferenceCategory appPreferencesCategory = new PreferenceCategory(activity);
			// The category is added to the screen before its title and layout are set. Children
			// can only be added after that, because a category must be attached to a preference
			// manager to hold preferences.
			screen.addPreference(appPreferencesCategory);
			appPreferencesCategory.setTitle(R.string.pref_category_app_preferences);
			setPreferenceLayout(appPreferencesCategory);

			appPreferencesCategory.addPreference(createMobilePhonePreference(activity));
			appPreferencesCategory.addPreference(createLanguagesPreference(activity));
			appPreferencesCategory.addPreference(createDistanceUnitsPreference(activity, preferencesHelper));
			appPreferencesCategory.addPreference(createNetworkModePreference(activity, preferencesHelper));
			appPreferencesCategory.addPreference(createAccessCodePreference(activity));
			appPreferencesCategory.addPreference(createNotificationsPreference(activity));
		}


		// download category
        PreferenceCategory downloadCategory = new PreferenceCategory(activity);
        downloadCategory.setKey(getString(R.string.pref_download_key));
        downloadCategory.setTitle(R.string.pref_downloading);
        setPreferenceLayout(downloadCategory);
        screen.addPreference(downloadCategory);

        downloadCategory.addPreference(createStoragePreference(activity));

        PreferenceCategory audioCategory = new PreferenceCategory(activity);
        audioCategory.setKey(getString(R.string.audio_category_key));
        audioCategory.setTitle(getString(R.string.audio_settings_title));
        setPreferenceLayout(audioCategory);
        screen.addPreference(audioCategory);

        if (!isRentalMode) {
            audioCategory.addPreference(createPlaybackSpeedPreference(activity));
			audioCategory.addPreference(createAudioStreamingPreference(activity));
        }


		PreferenceCategory freeWalkingCategory = new PreferenceCategory(activity);
		freeWalkingCategory.setKey(getString(R.string.free_walking_category_key));
		freeWalkingCategory.setTitle(R.string.free_walking_settings_title);
		setPreferenceLayout(freeWalkingCategory);
		screen.addPreference(freeWalkingCategory);

		freeWalkingCategory.addPreference(createClearFreeWalkingLogPreference(activity));

        // other category

        PreferenceCategory otherCategory = new PreferenceCategory(activity);
        otherCategory.setKey(getString(R.string.other_category_key));
        otherCategory.setTitle(R.string.pref_category_other);
        setPreferenceLayout(otherCategory);
        screen.addPreference(otherCategory);

        otherCategory.addPreference(createClearSearchHistoryPreference(activity));
		if (!isRentalMode) {
			otherCategory.addPreference(createLoggingPreference(activity));
		}
		// Added disabled. It becomes usable, or is removed, only when mAdFreeCanisterListener gets
		// nudge data.
		otherCategory.addPreference(createAdvertisementPreference(activity));


        // misc category

        PreferenceCategory otherActionsCategory = new PreferenceCategory(activity);
        otherActionsCategory.setTitle(R.string.pref_category_misc);
        setPreferenceLayout(otherActionsCategory);
        screen.addPreference(otherActionsCategory);

        otherActionsCategory.addPreference(createAboutPreference(activity));
        otherActionsCategory.addPreference(createOpenSourceLicensesPreference(activity));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if (mSignInHandler!=null) {
			mSignInHandler.addSignInListener(mSignInListener);
		}
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(SAVED_STATE_CLEAR_FWM_LOG)) {
                mFwmClearHandler = new FwmClearHandler();
            }
			if (savedInstanceState.getBoolean("is_signing_out")) {
				mSignOutRunnable = new SignOutRunnable();
				mUIHandler.postDelayed(mSignOutRunnable, 2000);
			}
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof IMainActivity.ISettings)) {
            throw new IllegalArgumentException("Activity must implement ISettings");
        }
        mSignInHandler = (IMainActivity.ISettings) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mSignInHandler != null) {
            mSignInHandler.addAdFreeNudgeDataListener(mAdFreeCanisterListener);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports a screen view each time the fragment starts, so returning from another screen
        // counts again.
        StatisticHelper.sendScreenView(getActivity(), R.string.ga_screen_settings);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mSignInHandler = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance(getActivity());
        ExternalServicesHelper serviceHelper = ExternalServicesHelper.Companion.getInstance(getContext().getApplicationContext());

        if (mLanguages != null) {
            // Joins the language codes and upper-cases them with a fixed locale. For example,
            // ["en", "de"] becomes "EN, DE".
            mLanguages.setSummary(StringUtils.join(preferencesHelper.getLanguages(), ", ").toUpperCase(Locale.US));
        }
        if (mPhoneNumber != null) {
            if (serviceHelper.getPhoneNumber().isEmpty()) {
                mPhoneNumber.setSummary(getString(R.string.m_phone_use_reason));
            } else {
                mPhoneNumber.setSummary(serviceHelper.getPhoneNumber());
            }
        }

        if (mServer != null) {
            // valueToName returns null for a value missing from the arrays, and the summary is
            // then cleared.
            mServer.setSummary(valueToName(preferencesHelper.getServer(), R.array.authority_values, R.array.authority_names));
        }

        if (mPurchase != null) {
            mPurchase.setSummary(valueToName(preferencesHelper.getTestPurchases(), R.array.test_purchase_values,
                    R.array.test_purchase_names));
        }

        if (mStoragePreference != null) {
            mStoragePreference.setSummary(valueToName(preferencesHelper.getDownloadStoragePreference(),
                    R.array.pref_download_storage_values, R.array.download_storage_names));
        }

        if (mPlaybackSpeed != null) {
            final String[] labels = getResources().getStringArray(R.array.playback_speeds);
            // The stored playback speed is used as an index into the labels array, so it must be
            // between 0 and labels.length - 1 or an ArrayIndexOutOfBoundsException is thrown.
            final String currentSpeed = labels[preferencesHelper.getPlaybackSpeed()];
            mPlaybackSpeed.setSummary(currentSpeed);
        }

        if (mTokenExpiration != null) {
            String expiration = preferencesHelper.getTokenExpirationTime();
            // The format string is chosen by emptiness. An empty or null value gives "Default" and
            // the argument is ignored; "30" gives "30 min.".
            mTokenExpiration.setSummary(String.format(Locale.US,
                    TextUtils.isEmpty(expiration) ? "Default" : "%s min.", expiration));
        }
        
        // The first setTitle is always overwritten by one of the three branches below. Signed in
        // shows how the user authenticated, a stored unverified email asks the user to verify it,
        // and anything else shows the sign-in prompt.
        if (mSignInPreference!=null) {
            mSignInPreference.setTitle(mSignInHandler.isSignedIn()? R.string.pref_sign_out_title : R.string.pref_sign_in_title);
            if (mSignInHandler.isSignedIn()) {
            	mSignInPreference.setTitle(R.string.pref_sign_out_title);
            	mSignInPreference.setSummary(getSignOutDescription(AWSUser.getUser(getContext())));
            } else if (AWSUser.getUser(getContext()).getUnverifiedEmail()!=null) {
				mSignInPreference.setTitle(R.string.aws_email_verify);
            	mSignInPreference.setSummary(R.string.aws_email_verify_description);
            } else {
            	mSignInPreference.setTitle(R.string.pref_sign_in_title);
            	mSignInPreference.setSummary(R.string.pref_sign_in_summary);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mUIHandler.removeCallbacks(mSignOutRunnable);
        mSignOutRunnable = null;
        // Dismisses the progress dialog and detaches from the playback log; the clear is not
        // awaited here.
        if (mFwmClearHandler != null) {
            mFwmClearHandler.destroy();
            mFwmClearHandler = null;
        }
		// Removes both host listeners that were added in onCreateView and onActivityCreated, so
		// host callbacks stop reaching this fragment's old view.
		if (mSignInHandler != null) {
			mSignInHandler.removeSignInListener(mSignInListener);
			mSignInHandler.removeAddFreeNudgeDataListener(mAdFreeCanisterListener);
		}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        OpasApplication.watchRef(getActivity(), this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mFwmClearHandler != null) {
            outState.putBoolean(SAVED_STATE_CLEAR_FWM_LOG, true);
        }
        outState.putBoolean("is_signing_out", mSignOutRunnable != null);
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQ_CODE_CLEAR_FREE_WALKING_LOG:
                handleClearFreeWalkingLogResult(resultCode);
                break;
            case REQ_CODE_SIGN_OUT:
                if (resultCode == Activity.RESULT_OK) {
                    mSignOutRunnable = new SignOutRunnable();
                    mUIHandler.postDelayed(mSignOutRunnable, 2000);
                    WaitProgressDialogFragment fragment = WaitProgressDialogFragment.getInstance();
                    // The wait dialog's tag must match the lookup in SignOutRunnable.run, or the
                    // dialog is never dismissed.
                    fragment.show(getFragmentManager(), "wait_progress_dialog_fragment");
                    UserStoryService.cancelPublishing(getActivity());
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
	}

	/**
	 * Maps a stored value to its display name through two parallel resource arrays. The scan
	 * checks every entry and keeps the last match, and it returns null when nothing matches. The
	 * names array must be at least as long as the values array. For example, if the value equals
	 * values[1], the result is names[1].
	 */
	private String valueToName(String value, int valuesId, int namesId) {
		String[] names = getResources().getStringArray(namesId);
		String[] values = getResources().getStringArray(valuesId);
		String result = null;
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(value)) {
				result = names[i];
			}
		}
		return result;
	}

	/**
	 * Server switcher for test mode. Changing it signs out a signed-in user; otherwise it resets
	 * the AWS server settings.
	 */
	private Preference createServerPreference(final Context context) {
		mServer = new ListPreference(context);
		mServer.setDefaultValue(getString(R.string.pref_authority_default));
		mServer.setEntries(R.array.authority_names);
		mServer.setEntryValues(R.array.authority_values);
		mServer.setKey(getString(R.string.pref_authority_key));
		mServer.setTitle(R.string.pref_authority_title);
		mServer.setDialogTitle(R.string.pref_authority_title);
		mServer.setNegativeButtonText(R.string.cancel);
		mServer.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, final Object newValue) {
				mServer.setSummary(valueToName(newValue.toString(), R.array.authority_values, R.array.authority_names));
				if(mSignInHandler.isSignedIn()) {
					mSignInHandler.performSignOut();
				} else {
					// Posting the reset makes it run after this listener returns true and the
					// ListPreference has stored the new value, so the reset reads the newly chosen
					// server.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							AWSUser.getUser(context).resetAWSServers(context);
						}
					});
				}
				return true;
			}
		});
		setPreferenceLayout(mServer);
		return mServer;
	}

	private Preference createMockLocationPreference(final Context context) {
        final CheckBoxPreference p = new CheckBoxPreference(context);
        p.setDefaultValue(getResources().getBoolean(R.bool.pref_mock_locations_default));
        p.setKey(getString(R.string.pref_mock_locations_key));
        p.setTitle(R.string.pref_mock_locations_title);
        p.setSummary(R.string.pref_mock_locations_summary);
        p.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The checkbox changes only if MockLocationService reports success. If it returns
                // false, the stored value and the tick stay as they were.
                return MockLocationService.setMockLocationProviderEnabled(getActivity(), (Boolean) newValue);
            }
        });
        setPreferenceLayout(p);
        return p;
    }

	private Preference createPurchaseModePreference(final Context context) {
		mPurchase = new ListPreference(context);
		mPurchase.setDefaultValue(getString(R.string.pref_test_purchase_default));
		mPurchase.setEntries(R.array.test_purchase_names);
		mPurchase.setEntryValues(R.array.test_purchase_values);
		mPurchase.setKey(getString(R.string.pref_test_purchase_key));
		mPurchase.setTitle(R.string.pref_test_purchases_title);
		mPurchase.setDialogTitle(R.string.pref_test_purchases_title);
		mPurchase.setNegativeButtonText(R.string.cancel);
		// Only the summary is updated here; the ListPreference stores the value itself after this
		// returns true.
		mPurchase.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				mPurchase.setSummary(valueToName(newValue.toString(), R.array.test_purchase_values,
						R.array.test_purchase_names));
				return true;
			}
		});
		setPreferenceLayout(mPurchase);
		return mPurchase;
	}

	private Preference createClearPurchasesPreference(Context context) {
		Preference purchases = new Preference(context);
		purchases.setTitle(R.string.clear_purchases);
		purchases.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Clears all purchases stored through PurchaseManager and confirms with a toast;
				// there is no confirmation step.
				PurchaseManager.getInstance().clearAll(getActivity());
				Toast.makeText(getActivity(), R.string.toast_purchases_cleared, Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		setPreferenceLayout(purchases);
		return purchases;
	}

    private Preference createClearReviewsPreference(Context context, final PreferencesHelper preferencesHelper) {
        Preference reviews = new Preference(context);
        reviews.setTitle(R.string.clear_reviews);
        reviews.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The client is released in finally whether or not delete threw. A RemoteException
                // is only logged, and the reviewer name is still cleared and the toast still shown
                // afterwards.
                DownloadContentProviderClient client = null;
                try {
                    client = new DownloadContentProviderClient(getActivity());
                    client.delete(UrisModelReview.getReviewUri(), null, null);
                } catch (RemoteException e) {
                    Log.e(FRAGMENT_TAG, e);
                } finally {
                    if (client != null) {
                        client.release();
                    }
                }
                preferencesHelper.setReviewerName(null);
                Toast.makeText(getActivity(), R.string.toast_reviews_cleared, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        setPreferenceLayout(reviews);
        return reviews;
    }

	private Preference createClearFreeWalkingLogPreference(Context context) {
		Preference clear = new Preference(context);
		clear.setTitle(R.string.pref_free_walking_log_clear_title);
		clear.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Asks for confirmation first. Because the dialog's target is this fragment, its
				// button result comes back through onActivityResult under
				// REQ_CODE_CLEAR_FREE_WALKING_LOG.
				ConfirmationDialogFragment confirmationDialog = ConfirmationDialogFragment.getInstance(
						R.string.free_walking_clear_history_confirmation_title,
						R.string.free_walking_clear_history_confirmation_message,
						R.string.dialog_ok,
						R.string.cancel);
				confirmationDialog.setTargetFragment(SettingsFragment.this, REQ_CODE_CLEAR_FREE_WALKING_LOG);
				confirmationDialog.show(getFragmentManager(), "confirmation_dialog");
				return true;
			}
		});
		setPreferenceLayout(clear);
		return clear;
	}

	private void handleClearFreeWalkingLogResult(int resultCode) {
		// The result code is compared with DialogInterface.BUTTON_POSITIVE, not with an Activity
		// result constant. Any other button leaves the log untouched.
		if (resultCode == DialogInterface.BUTTON_POSITIVE) {
			// A clear that is already running is torn down before a new one starts, so only one
			// progress dialog and one PlaybackLog are active at a time.
			if (mFwmClearHandler != null) {
				mFwmClearHandler.destroy();
			}
			mFwmClearHandler = new FwmClearHandler();
		}
	}

    /**
     * The summary starts as the usage reason and onResume replaces it with the stored number. A
     * tap opens the add-number flow or the existing-number screen, depending on whether a number
     * is stored.
     */
    private Preference createMobilePhonePreference(Context context) {
        ExternalServicesHelper serviceHelper = ExternalServicesHelper.Companion.getInstance(context.getApplicationContext());

        mPhoneNumber = new Preference(context);
        mPhoneNumber.setKey(getString(R.string.pref_m_phone));
        mPhoneNumber.setTitle(getString(R.string.phone));
        mPhoneNumber.setSummary(getString(R.string.m_phone_use_reason));
        mPhoneNumber.setOnPreferenceClickListener(preference -> {
            // requireNonNull throws NullPointerException if the helper returns null rather than an
            // empty string.
            if (Objects.requireNonNull(serviceHelper.getPhoneNumber()).isEmpty()) {
                openAddPhoneScreen();
            } else {
                openPhoneScreen();
            }
            // Returns false, which reports the click as not handled.
            return false;
        });
        setPreferenceLayout(mPhoneNumber);
        return mPhoneNumber;
    }

    private void openPhoneScreen() {
        // The two phone screens differ only by the string passed to
        // PhoneNumberActivity.getLaunchIntent.
        startActivity(PhoneNumberActivity.getLaunchIntent(getContext(), "phone_screen"));
    }

    private void openAddPhoneScreen() {
        startActivity(PhoneNumberActivity.getLaunchIntent(getContext(), "add_phone_screen"));
    }

    private Preference createLanguagesPreference(Context context) {
		mLanguages = new Preference(context);
		mLanguages.setKey(getString(R.string.pref_languages_key));
		mLanguages.setTitle(R.string.pref_languages_title);
		mLanguages.setOnPreferenceClickListener(preference -> {
            // Opens the language picker; onResume refreshes the summary when the user comes back.
            startActivity(new Intent(getActivity(), LanguagesActivity.class));
			return true;
		});
		setPreferenceLayout(mLanguages);
		return mLanguages;
	}

	private Preference createPlaybackSpeedPreference(Context context) {
		mPlaybackSpeed = new Preference(context);
		mPlaybackSpeed.setKey(getString(R.string.pref_playback_speed));
		mPlaybackSpeed.setTitle(R.string.playback_speed);

		mPlaybackSpeed.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The speed is chosen in a separate activity, and onResume turns the stored index
				// into a label.
				Intent i = new Intent(getActivity(), PlaybackSpeedSettingsActivity.class);
				startActivity(i);
				return true;
			}
		});
		setPreferenceLayout(mPlaybackSpeed);

		return mPlaybackSpeed;
	}

    private Preference createDistanceUnitsPreference(Context context, PreferencesHelper helper) {
        // The summary is set from the value the helper currently holds. The default used before
        // anything is stored comes from the device locale through LocaleUtils.
        boolean isMetricUnits = helper.isMetricUnitsSystem();
        CheckBoxPreference distanceUnits = new CheckBoxPreference(context);
        distanceUnits.setKey(getString(R.string.pref_is_metric_units));
        distanceUnits.setDefaultValue(LocaleUtils.isMetricUnits(Locale.getDefault()));
        distanceUnits.setTitle(R.string.pref_distance_units_title);
        distanceUnits.setSummary(isMetricUnits ? R.string.pref_distance_units_summary_metric
                : R.string.pref_distance_units_summary_imperial);
        distanceUnits.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The checkbox stores the new boolean after this returns true; only the summary is
                // updated here.
                boolean useMetricUnits = (Boolean) newValue;
                preference.setSummary(useMetricUnits ? R.string.pref_distance_units_summary_metric
                        : R.string.pref_distance_units_summary_imperial);
                return true;
            }
        });
        setPreferenceLayout(distanceUnits);
        return distanceUnits;
    }

	private Preference createUserStoryPublishStatusPreference(Context context) {
    	// A checkbox stored under its key, with no listener; whatever reads that key sees the
    	// change.
    	CheckBoxPreference publishStories = new CheckBoxPreference(context);
    	publishStories.setTitle(getString(R.string.pref_user_story_publish_status_title));
    	publishStories.setSummary(R.string.pref_user_story_publish_status_description);
    	publishStories.setKey(getString(R.string.pref_publish_stories_as_limited));
    	setPreferenceLayout(publishStories);
    	return publishStories;
	}

	private Preference createSignInOutPreference(Context context) {
    	mSignInPreference = new Preference(context);
    	// When signed in, the first summary is just the user id. onResume then replaces it with
    	// the authentication description or the email-verification prompt.
    	mSignInPreference.setTitle(mSignInHandler.isSignedIn() ? R.string.pref_sign_out_title : R.string.pref_sign_in_title);
    	if (mSignInHandler.isSignedIn()) {
    		AWSUser user = AWSUser.getUser(getContext());
    		mSignInPreference.setSummary(user.getId());
    	} else {
    		mSignInPreference.setSummary(R.string.pref_sign_in_summary);
    	}
    	mSignInPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Signed-in users get a confirmation dialog whose result returns under
				// REQ_CODE_SIGN_OUT; everyone else goes straight to the host's sign-in flow.
				if (mSignInHandler.isSignedIn()) {
					ConfirmationDialogFragment fragment = ConfirmationDialogFragment.getInstance(
							R.string.dialog_sign_out_confirmation_title,
							R.string.dialog_sign_out_confirmation_description,
							R.string.dialog_sign_out_confirmation_ok,
							R.string.cancel);
					fragment.setTargetFragment(SettingsFragment.this, REQ_CODE_SIGN_OUT);
					fragment.show(getFragmentManager(), "confirmation_dialog");
				} else {
					mSignInHandler.performSignIn();
				}
				return true;
			}
		});
    	setPreferenceLayout(mSignInPreference);
    	return mSignInPreference;
	}

    private Preference createNetworkModePreference(Context context, PreferencesHelper preferencesHelper) {
        final ListPreference networkMode = new ListPreference(context);
        networkMode.setKey(getString(R.string.pref_network_mode_key));
        networkMode.setTitle(R.string.pref_network_mode_title);
        networkMode.setEntries(R.array.network_mode_names);
        networkMode.setEntryValues(R.array.network_mode_values);
        networkMode.setDefaultValue(getString(R.string.pref_network_mode_default));
        // The summary is filled in from the stored mode straight away, because onResume does not
        // refresh this preference.
        networkMode.setSummary(valueToName(preferencesHelper.getNetworkMode(), R.array.network_mode_values, R.array.network_mode_names));
        networkMode.setNegativeButtonText(R.string.cancel);
        networkMode.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                networkMode.setSummary(valueToName(newValue.toString(), R.array.network_mode_values, R.array.network_mode_names));
                return true;
            }
        });
        setPreferenceLayout(networkMode);
        return networkMode;
    }

	private Preference createLoggingPreference(Context context) {
		CheckBoxPreference logging = new CheckBoxPreference(context);
		logging.setKey(getString(R.string.pref_logging_key));
		logging.setTitle(R.string.pref_logging_title);
		logging.setSummary(R.string.pref_logging_summary);
		logging.setDefaultValue(getResources().getBoolean(R.bool.pref_logging_default));

        logging.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turns logging to file on or off immediately, in addition to storing the checkbox
                // value.
                Log.setLogToFile((Boolean) newValue);
                return true;
            }
        });

		setPreferenceLayout(logging);
		return logging;
	}

	private Preference createClearSearchHistoryPreference(Context context) {
		Preference searchHistory = new Preference(context);
		searchHistory.setTitle(R.string.clear_search_history);
		searchHistory.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Clears query history for the suggestion provider named by the authority string.
				SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getActivity().getApplicationContext(),
						getString(R.string.suggestion_provider_authority), SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);

				suggestions.clearHistory();
				Toast.makeText(getActivity(), R.string.search_history_is_cleared, Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		setPreferenceLayout(searchHistory);
		return searchHistory;
	}

    private Preference createAdvertisementPreference(Context context) {
        Preference p = new Preference(context);
        p.setKey(getString(R.string.pref_advertisement));
        p.setTitle(R.string.advertisement);
        // enabled once the ad-free nudge data arrives
        p.setEnabled(false);
        setPreferenceLayout(p);
        return p;
    }

	private Preference createAccessCodePreference(Context context) {
		EditTextPreference accessCode = new EditTextPreference(context);
		accessCode.setKey(getString(R.string.pref_access_code_key));
		accessCode.setDialogTitle(R.string.pref_access_code_title);
		accessCode.setTitle(R.string.pref_access_code_title);
		accessCode.setSummary(R.string.pref_access_code_summary);
		accessCode.setDefaultValue(getString(R.string.pref_access_code_default));
		// Single-line input, so the entered code cannot contain line breaks.
		accessCode.getEditText().setSingleLine(true);
		accessCode.setPositiveButtonText(R.string.ok);
		accessCode.setNegativeButtonText(R.string.cancel);
		setPreferenceLayout(accessCode);
		return accessCode;
	}

	private Preference createTokenExpirationPreference(Context context) {
		mTokenExpiration = new EditTextPreference(context);
		mTokenExpiration.setKey(getString(R.string.pref_token_expiration));
		mTokenExpiration.setDialogTitle(R.string.test_token_expiration_time);
		mTokenExpiration.setTitle(R.string.test_token_expiration_time);
		mTokenExpiration.getEditText().setSingleLine(true);
		// The numeric input type limits what can be typed, but an empty value is still allowed;
		// both onResume and the listener below show it as "Default".
		mTokenExpiration.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		mTokenExpiration.setPositiveButtonText(R.string.ok);
		mTokenExpiration.setNegativeButtonText(R.string.cancel);
		mTokenExpiration.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// A null value is turned into null rather than "null", so it goes down the
				// "Default" branch of the format.
				String expiration = newValue != null ? newValue.toString() : null;
				mTokenExpiration.setSummary(String.format(Locale.US,
						TextUtils.isEmpty(expiration) ? "Default" : "%s min.", expiration));
				return true;
			}
		});
		setPreferenceLayout(mTokenExpiration);
		return mTokenExpiration;
	}

	private Preference createNotificationsPreference(Context context) {
		Preference pref = new Preference(context);
		pref.setTitle(R.string.pref_notifications_settings);
		pref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					// Opens the system's app-details page for this package. If no activity can
					// handle it, an error is logged and a long toast is shown instead.
					Intent notificationSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					notificationSettings.setData(Uri.parse("package:" + getActivity().getPackageName()));
					startActivity(notificationSettings);
				} catch (ActivityNotFoundException e) {
					Log.e(LOG_TAG, "Could not start settings activity");
					Toast.makeText(getActivity(), R.string.error_open_system_settings, Toast.LENGTH_LONG).show();
				}
				return true;
			}
		});
		setPreferenceLayout(pref);
		return pref;
	}

	private Preference createAudioStreamingPreference(Context context) {
		CheckBoxPreference streaming = new CheckBoxPreference(context);
		streaming.setTitle(getString(R.string.pref_audio_streaming_title));
		streaming.setKey(getString(R.string.pref_audio_streaming_key));
		// A plain checkbox with its default taken from resources and no listener.
		streaming.setDefaultValue(getResources().getBoolean(R.bool.pref_audio_streaming_default));
		setPreferenceLayout(streaming);
		return streaming;
	}

    private Preference createAboutPreference(Context context) {
        Preference about = new Preference(context);
        about.setKey(getString(R.string.pref_about_key));
        about.setTitle(R.string.pref_about_title);
        about.setSummary(R.string.pref_about_summary);
        about.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Plain navigation; both the About and licenses entries open their activities with
                // no extras.
                startActivity(new Intent(getActivity(), AboutActivity.class));
                return true;
            }
        });
        setPreferenceLayout(about);
        return about;
    }

    private Preference createOpenSourceLicensesPreference(Context context) {
        Preference licenses = new Preference(context);
        licenses.setKey(getString(R.string.pref_open_source_license_key));
        licenses.setTitle(getString(R.string.pref_open_source_license_title));
        licenses.setSummary(getString(R.string.pref_open_source_license_summary));
        licenses.setOnPreferenceClickListener(new OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), OpenSourceLicensesActivity.class));
                return true;
            }
        });
        setPreferenceLayout(licenses);
        return licenses;
    }

    private Preference createStoragePreference(Context context) {
        mStoragePreference = new ListPreference(context);
        // This default is a literal string, not a resource, so it must match one of the
        // pref_download_storage_values entries or valueToName returns null for it.
        mStoragePreference.setDefaultValue("internal");
        mStoragePreference.setEntries(R.array.download_storage_names);
        mStoragePreference.setEntryValues(R.array.pref_download_storage_values);
        mStoragePreference.setKey(getString(R.string.pref_download_storage));
        mStoragePreference.setTitle(R.string.download_storage_title);
        mStoragePreference.setDialogTitle(R.string.download_storage_title);
        mStoragePreference.setNegativeButtonText(R.string.cancel);
        mStoragePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                mStoragePreference.setSummary(valueToName(newValue.toString(), R.array.pref_download_storage_values,
                        R.array.download_storage_names));

                return true;
            }
        });
        setPreferenceLayout(mStoragePreference);
        return mStoragePreference;
    }

    /**
     * Gives every preference the app's row layout and every category the category layout. onCreate
     * overrides this for the first category on screen, so it must not call this again afterwards.
     */
    private void setPreferenceLayout(Preference preference) {
        if (preference instanceof PreferenceCategory) {
            preference.setLayoutResource(R.layout.preference_category);
        } else {
            preference.setLayoutResource(R.layout.preference);
        }
    }

    /**
     * Checks in order email, Facebook, Twitter, then unverified email, and the first match wins.
     * The three signed-in cases include the user name. The last two branches return fixed strings
     * right away instead of appending.
     */
    private String getSignOutDescription(AWSUser user) {
    	String text = "";
    	if (user.isAuthenticatedByEmail()) {
    		text += getString(R.string.aws_signed_in_via_email, user.getUserName());
    	} else if (user.isAuthenticatedByFacebook()) {
    		text += getString(R.string.aws_signed_in_via_facebook, user.getUserName());
    	} else if (user.isAuthenticatedByTwitter()) { 
    		text += getString(R.string.aws_signed_in_via_twitter, user.getUserName());
    	} else if (user.getUnverifiedEmail()!=null) {
    		return getString(R.string.aws_email_verify_description);
    	} else {
            return getString(R.string.pref_sign_in_summary);
        }
    	return text;
    }

    /**
     * Runs one clear of the free-walking playback log and shows a non-cancelable progress dialog.
     * All the work starts in the constructor, so it must be built while the fragment has an
     * activity. onActionComplete, or destroy when the view goes away, ends it.
     */
    private class FwmClearHandler implements PlaybackLog.ActionCompleteListener {

        /**
         * The field initializer runs before the constructor body, so the dialog exists before
         * setMessage and show are called.
         */
        @Nullable private ProgressDialog mProgressDialog = new ProgressDialog(getActivity());

        @Nullable private PlaybackLog mPlaybackLog;

        public FwmClearHandler() {
            super();
            mProgressDialog.setMessage(getString(R.string.free_walking_log_clear_progress_message));
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            // The log is opened with fixed arguments, and this handler is passed to clear() as the
            // completion listener.
            mPlaybackLog = new PlaybackLog(getActivity(), ".FWM", "any", null);
            mPlaybackLog.clear(this);
        }

        @Override
        public void onActionComplete() {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.toast_settings_fwm_history_cleared, Toast.LENGTH_SHORT).show();
            }
            destroy();
            mFwmClearHandler = null;
        }

        /**
         * Dismisses the dialog, unregisters this listener and releases the playback log. It is
         * called on completion, from onDestroyView, and before a new clear replaces this one.
         */
        public void destroy() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            if (mPlaybackLog != null) {
                mPlaybackLog.removeListener(this);
                mPlaybackLog.destroy();
            }
        }
    }
    
    /**
     * The delayed end of a confirmed sign-out, posted through mUIHandler 2000 ms after
     * confirmation or after restoring state.
     */
    private class SignOutRunnable implements Runnable {

        @Override
        public void run() {
            // The field is cleared first, so state saved after this point no longer reports a
            // pending sign-out.
            mSignOutRunnable = null;
            WaitProgressDialogFragment fragment = (WaitProgressDialogFragment) getFragmentManager().findFragmentByTag("wait_progress_dialog_fragment");
            if (fragment != null) {
                // dismissAllowingStateLoss lets the wait dialog close even after state has been
                // saved; the dialog may be missing after recreation, so null is checked.
                fragment.dismissAllowingStateLoss();
            }
            // The host performs the sign-out, and the result comes back through
            // mSignInListener.onSignedOut, which shows the toast and resets the preference.
            mSignInHandler.performSignOut();
        }
    }

}
