/*
 * Routes a request to show one content object to the screen that fits it. The request can come as
 * a content URI with a registered model scheme, as a web link matched by IziLinkUriMatcher, or as
 * UUID and language extras with no data URI. requestUiFeatures pulls the UUID, language, passcode
 * and region type out of that source. Publisher links register a feature that opens the publisher
 * screen. All other requests register a resolve feature (id 14) followed by MainFeature, which
 * reads the resolved object from it, starts the matching activity and finishes this one.
 */
package travel.opas.client.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.ParseException;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import com.google.android.gms.appindexing.AndroidAppUri;

import java.util.List;
import java.util.UUID;

import org.tellevik.core2.IModel;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;
import org.tellevik.framework.ui.feature.AUiFeatureStartActivity;
import org.tellevik.framework.ui.feature.IUiFeature;
import org.tellevik.framework.ui.feature.UiFeatureManager;

import travel.opas.client.R;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.push.PushInstallation;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivity;
import travel.opas.client.ui.base.fragment.NoDataFragment;
import travel.opas.client.ui.feature.DefaultProgressFragmentCreator;
import travel.opas.client.ui.feature.mtg.UIFeatureResolveMTGObject;
import travel.opas.client.ui.main.MainActivity;
import travel.opas.client.ui.museum.MuseumActivity;
import travel.opas.client.util.IMTGObjectUtils;
import travel.opas.client.util.IziLinkUriMatcher;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;

public class MTGObjectDetailsActivity extends ABaseUiFeatureFragmentActivity {
    private static final String LOG_TAG = MTGObjectDetailsActivity.class.getSimpleName();

    private static final String EXTRA_USE_ALL_LANGUAGES = MTGObjectDetailsActivity.class.getName() + ".EXTRA_USE_ALL_LANGUAGES";

    /**
     * Creates intent for opening details view for IMTGObject.
     * @param context Context
     * @param uri content uri of an MTGObject
     * @return Intent
     */
    public static Intent getIntent(Context context, Uri uri) {
        // The internal view action is what onCreate checks to set mInternalView, which later picks
        // internal or external launch behaviour and Up handling.
        Intent intent = new Intent(context, MTGObjectDetailsActivity.class);
        intent.setData(uri);
        intent.setAction("travel.opas.client.framework.ui_feature.ACTION_INTERNAL_VIEW");
        return intent;
    }

    /**
     * Creates intent for opening details view for IMTGObject.
     * @param context Context
     * @param uuid UUID of the MTGObject
     * @param lang language to be used
     * @return Intent
     */
    public static Intent getIntent(Context context, String uuid, String lang) {
        Intent intent = new Intent(context, MTGObjectDetailsActivity.class);
        // requestUiFeatures parses this URI back with extractMtgObjectUuidAndContentLanguage,
        // because its scheme matches a registered model.
        intent.setData(UrisModel1_2.getContentUri(Models.mInstance.getModel(Model1_2.class).getScheme(), "izi.travel", uuid, lang));
        intent.setAction("travel.opas.client.framework.ui_feature.ACTION_INTERNAL_VIEW");
        return intent;
    }

	public static Intent getIntentWithPlaybackActivation(Context context, Uri uri, String playbackActivationType) {
		Intent intent = new Intent(context, MTGObjectDetailsActivity.class);
		intent.setData(uri);
		intent.setAction("travel.opas.client.framework.ui_feature.ACTION_INTERNAL_VIEW");
		intent.putExtra("travel.opas.client.intent.extra.FORCE_PLAY_ACTIVATION_TYPE", playbackActivationType);
		return intent;
	}

	/**
	 * No data URI is set here, so requestUiFeatures takes its last branch and reads the UUID and
	 * LANGUAGE extras instead.
	 */
	public static Intent getIntentWithPlaybackActivation(Context context, String uuid, String lang, String forcePlayActivationType) {
		Intent intent = new Intent(context, MTGObjectDetailsActivity.class);
		intent.setAction("travel.opas.client.framework.ui_feature.ACTION_INTERNAL_VIEW");
		intent.putExtra("travel.opas.client.extra.UUID", uuid);
		intent.putExtra("travel.opas.client.extra.LANGUAGE", lang);
		intent.putExtra("travel.opas.client.intent.extra.FORCE_PLAY_ACTIVATION_TYPE",forcePlayActivationType);
		return intent;
	}

	/**
	 * Only forwarded when the object resolves to a tourist attraction or story navigation, as the
	 * parent URI of OutdoorTouristAttractionActivity.
	 */
	public static Intent addIntentExtraParentUri(Intent intent, String parentUri) {
		intent.putExtra("travel.opas.client.extra.EXTRA_PARENT_URI",parentUri);
		return intent;
	}

	/**
	 * Defaults to true, matching the getBooleanExtra default in onCreate; it is passed unchanged
	 * to the resolve feature.
	 */
	private boolean mUseAllLanguages = true;
    private boolean mInternalView; // true when launched with the internal view action from within the app
	private String mForcePlayActivationType; // indicates, what kind of activation should cause playback start.
	private String mParentUri; // parent object uri, passed on to the tourist attraction screen

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();

		// With no intent, every field keeps its initial value and onLaunch is skipped.
		if (intent != null) {
			mInternalView = "travel.opas.client.framework.ui_feature.ACTION_INTERNAL_VIEW".equals(intent.getAction());
			mForcePlayActivationType = intent.getStringExtra("travel.opas.client.intent.extra.FORCE_PLAY_ACTIVATION_TYPE");
			mUseAllLanguages = intent.getBooleanExtra(EXTRA_USE_ALL_LANGUAGES, true);
			mParentUri = intent.getStringExtra("travel.opas.client.extra.EXTRA_PARENT_URI");

			// Referrer reporting runs only on first creation, so a recreated activity does not
			// report the same deep link again.
			if (savedInstanceState == null) {
				onLaunch(intent);
			}
		}

        // Runs on every onCreate, including recreation after a configuration change.
        PushInstallation.saveSessionStartInBackground(this);
        PushInstallation.savePreferredLanguagesInBackground(this, PreferencesHelper.getInstance(this).getLanguages(), false);

		super.onCreate(savedInstanceState);
	}

	@Override
    protected void requestUiFeatures(List<IUiFeature> features) {
		Intent mainIntent = getIntent();
		// A null data URI means the caller used the UUID/language extras form of
		// getIntentWithPlaybackActivation.
		Uri uri = mainIntent.getData();

		boolean isPublisher = false;
		String objectUuid = null;
		String contentLanguage = null;
		String passcode = null;
		String uriRegionType = null;

		if (uri != null) {
			Models models = Models.mInstance;
			models.ensureInitialized();

			// A scheme that no model handles is treated as a web link and parsed by path segments
			// below.
			IModel model = models.findModel(uri.getScheme());
			if (model != null) {
				Models.ensureModel(model, Model1_2.class);

				// only supported schema, use UrisModel1_2 with no external help
				Pair<String, String> res = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(uri);
				objectUuid = res.first;
				contentLanguage = res.second;
			} else {
				// A lang query value of "any" is turned into null, so it acts like an absent
				// language and lets the resolve feature choose one.
				contentLanguage = getLanguageQueryParamWithLangAnyWorkaround(uri);
				passcode = uri.getQueryParameter("passcode");

				UriMatcher matcher = new IziLinkUriMatcher(new RequestBuilderModel1_2(this).getCurrentAuthority());

				List<String> segments = uri.getPathSegments();
				int type = matcher.match(uri);

				// match codes are the ones registered by IziLinkUriMatcher
				int extractUUIDSegmentIndex = -1;
				int localeSegmentIndex = -1;
				// Each match code sets which path segment holds the UUID and, for codes 2 and 5,
				// which holds the locale. For example, code 5 with segments [a, b, <uuid>, en]
				// takes the UUID from index 2 and the language "en" from index 3.
				switch (type) {
					case 0:
						extractUUIDSegmentIndex = 1;
						break;
					case 1:
					case 3:
						isPublisher = true;
						extractUUIDSegmentIndex = 2;
						break;
					case 2:
						extractUUIDSegmentIndex = 1;
						localeSegmentIndex = 2;
						break;
					case 4:
						extractUUIDSegmentIndex = 2;
						break;
					case 5:
						extractUUIDSegmentIndex = 2;
						localeSegmentIndex = 3;
						break;
					case 6:
					case 7:
						isPublisher = true;
						extractUUIDSegmentIndex = 3;
						break;
					case 10:
						uriRegionType = "city";
						extractUUIDSegmentIndex = 1;
						break;
					case 11:
						uriRegionType = "country";
						extractUUIDSegmentIndex = 1;
						break;
					// An unmatched URI leaves the index at -1, so objectUuid stays null and the
					// resolve feature receives no UUID.
					default:
						Log.w(LOG_TAG, "Unsupported uri %s", uri);
						break;
				}

				if (extractUUIDSegmentIndex >= 0) {
					try {
						// Round-tripping through UUID.fromString checks the segment and yields the
						// canonical lowercase form. A malformed segment is only logged, leaving
						// objectUuid null.
						objectUuid = UUID.fromString(segments.get(extractUUIDSegmentIndex)).toString();
					} catch (IllegalArgumentException e) {
						Log.e(LOG_TAG, "UUID expected at path segment %d, found %s, uri=%s", extractUUIDSegmentIndex, segments.get(extractUUIDSegmentIndex), uri);
					}
				}

				// A lang query parameter takes precedence over a locale path segment.
				if (contentLanguage == null && localeSegmentIndex >= 0) {
					contentLanguage = segments.get(localeSegmentIndex);
				}
			}
		}
		else {
			objectUuid = mainIntent.getStringExtra("travel.opas.client.extra.UUID");
			contentLanguage = mainIntent.getStringExtra("travel.opas.client.extra.LANGUAGE");
		}

		// passcode can only be set on the web-link branch, and it is stored as the access code
		// only when a UUID was also found.
		if (objectUuid != null && passcode != null) {
            Log.v(LOG_TAG, "New access code is set from URL");
        	PreferencesHelper.getInstance(this).setAccessCode(passcode);
        }

		// A publisher link without a valid UUID finishes the activity without adding any feature.
		if (isPublisher) {
			if (objectUuid != null) {
				features.add(new StartPublisherFeature(objectUuid, contentLanguage));
			} else {
				Log.e(LOG_TAG, "publisher uuid not found");
				finish();
			}
		} else {
			// The resolve feature must be added before MainFeature, which finds it by the same id
			// 14 and reads its result.
			features.add(new UIFeatureResolveMTGObject(14, objectUuid, contentLanguage, uriRegionType, mUseAllLanguages, mInternalView, true));
			features.add(new MainFeature());
		}
	}

	@Override
	protected UiFeatureManager createUiManager(List<IUiFeature> features) {
		UiFeatureManager manager = new UiFeatureManager(this, features, R.layout.activity_toolbar, R.id.fragment_container);
		manager.setCustomDefaultProgressFragmentCreator(new DefaultProgressFragmentCreator());
		return manager;
	}


	@Override
	protected void onStart() {
		Log.v(LOG_TAG, "onStart() called");
		super.onStart();
		setTitle("");
		StatisticHelper.sendScreenView(this, R.string.ga_screen_mtg_details);
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Disables the transition animation for every launch made through this activity, including
		// the hand-offs in MainFeature.
		overridePendingTransition(0, 0);
	}

	private String getLanguageQueryParamWithLangAnyWorkaround(Uri uri) {
		String language = uri.getQueryParameter("lang");
		return ("any".equals(language) ? null : language);
	}

	private void onLaunch(Intent launch) {
		Uri referrer = null;

		// The referrer arrives as a string extra and is parsed into a URI; a parse failure is
		// logged and nothing is reported.
		String referrerExtra = launch.getStringExtra(Intent.EXTRA_REFERRER_NAME);
		if (referrerExtra != null) {
			try {
				referrer = Uri.parse(referrerExtra);
			} catch (ParseException e) {
				Log.e(LOG_TAG, "unable to parse referrer name");
			}
		}

		if (referrer != null) {
			String scheme = referrer.getScheme();
			// Web referrers are reported by host name and app referrers by package name. Other
			// schemes are not reported.
			if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
				String host = referrer.getHost();
				if (host != null) {
					StatisticHelper.onDeepLink(host);
				}
			} else if ("android-app".equals(scheme)) {
				AndroidAppUri androidAppUri = AndroidAppUri.newAndroidAppUri(referrer);
				String packageName = androidAppUri.getPackageName();

				// referrals from the Google app crawler are not reported
				if (!"com.google.appcrawler".equals(packageName)) {
					StatisticHelper.onDeepLink(packageName);
				}
			}
		}
	}

	/**
	 * Acts as a dispatcher rather than a screen. The NoDataFragment is shown only when the
	 * resolved object has none of the handled types; every other outcome starts another activity
	 * and finishes this one.
	 */
	private class MainFeature extends AUiFeatureOneFragment {

		public MainFeature() {
			super(13, true);
		}

		@Override
		protected Fragment createFragment() {
			return Fragment.instantiate(MTGObjectDetailsActivity.this, NoDataFragment.class.getName());
		}

		@Override
		protected String getFragmentTag() {
			return "no_data_fragment";
		}

		@Override
		public void onUiFeatureStart() {
			// Guards against starting the target activity a second time if the feature is started
			// again.
			if (isStarted()) {
				return;
			}

			UIFeatureResolveMTGObject resolveFeature = (UIFeatureResolveMTGObject) MTGObjectDetailsActivity.this.findFeature(14);
			if (resolveFeature != null) {
				IMTGObject mtgObject = resolveFeature.getMTGObject();
				String contentLanguage = resolveFeature.getLanguage();

				// An object that could not be resolved ends the activity with nothing shown.
				if (mtgObject == null) {
					notifyToFinish();
				} else {
					if (contentLanguage == null) {
						// With no language chosen, the first content entry's language is used;
						// this assumes at least one content entry.
						contentLanguage = mtgObject.getContents()[0].getLanguage();
					}

					Model1_2 model = Models.ensureModelDefault(Model1_2.class);

					String authority = new RequestBuilderModel1_2(MTGObjectDetailsActivity.this).getCurrentAuthority();

					// The content URI is rebuilt with the current authority. For example, uuid U
					// and language "en" become the model-scheme URI for U/en that the tour,
					// attraction and quest screens receive.
					Uri contentUri = UrisModel1_2.getContentUri(model.getScheme(), authority, mtgObject.getUuid(), contentLanguage);
					String mtgResolvedContentUri = contentUri.toString();

					if (mtgObject.isMuseum() || mtgObject.isCollection() || mtgObject.isExhibit()) {
						// MuseumActivity takes the UUID and language rather than the content URI;
						// the playback variant is used only when a force-play type was passed in.
						if (mForcePlayActivationType == null) {
							MTGObjectDetailsActivity.this.startActivity(MuseumActivity.getLaunchIntent(MTGObjectDetailsActivity.this, mtgObject.getUuid(), contentLanguage, mInternalView));
						} else {
							MTGObjectDetailsActivity.this.startActivity(MuseumActivity.getLaunchIntentWithPlaybackActivation(MTGObjectDetailsActivity.this, mtgObject.getUuid(), contentLanguage, mForcePlayActivationType, mInternalView));
						}
						notifyToFinish();
					} else if (mtgObject.isTour()) {
						// show OutdoorTourActivity with mtgObject parameter
						MTGObjectDetailsActivity.this.startActivity(OutdoorTourActivity.getLaunchIntent(MTGObjectDetailsActivity.this, mtgResolvedContentUri, mInternalView));
						notifyToFinish();
					} else if (mtgObject.isTA() || mtgObject.isStoryNavigation()) {
						// show OutdoorTouristAttractionActivity with mtgObject parameter
						MTGObjectDetailsActivity.this.startActivity(OutdoorTouristAttractionActivity.getLaunchIntent(MTGObjectDetailsActivity.this,
								mtgResolvedContentUri, mParentUri, mInternalView, mForcePlayActivationType));
						notifyToFinish();
					} else if (mtgObject.isQuest()) {
						// show OutdoorQuestActivity with mtgObject parameter
						MTGObjectDetailsActivity.this.startActivity(OutdoorQuestActivity.getLaunchIntent(MTGObjectDetailsActivity.this, mtgResolvedContentUri, mInternalView));
						notifyToFinish();
					} else if (mtgObject.isCity() || mtgObject.isCountry()) {
						// region
						Intent intent = MainActivity.getShowRegionLaunchIntent(MTGObjectDetailsActivity.this,
								IMTGObjectUtils.createRegionData(getContext(), mtgObject));

						// reuse a running main activity instead of stacking a new one
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

						MTGObjectDetailsActivity.this.startActivity(intent);
						notifyToFinish();
					} else {
						// show the default no-data fragment
						super.onUiFeatureStart();
					}

				}
			}
		}

		@Override
		public boolean onUiFeatureBackPressed() {
			StatisticHelper.onNavigation(MTGObjectDetailsActivity.this, "Back");

            return super.onUiFeatureBackPressed();
        }

        @Override
        public boolean onUiFeatureHomeButtonPressed() {
			StatisticHelper.onNavigation(MTGObjectDetailsActivity.this, "Up");

            // For an external launch, Up first opens MainActivity, so the user lands inside the
            // app instead of leaving it.
            if (!mInternalView) {
				mUiFeatureManager.getActivity().startActivity(new Intent(getContext(), MainActivity.class));
            }

            notifyToFinish();

            return true;
		}
	}

	/**
	 * Opens the publisher screen, using the internal or external launch intent according to
	 * mInternalView. It reports success by returning true.
	 */
	private class StartPublisherFeature extends AUiFeatureStartActivity {
		private final String mUUID;
		private final String mLanguage;

		StartPublisherFeature(String uuid, String language) {
			super(15);
			mUUID = uuid;
			mLanguage = language;
		}

		@Override
		protected boolean startActivity(Activity activity) {
			Intent intent = mInternalView ?
					PublisherActivity.getLaunchIntent(activity, mUUID, mLanguage) :
					PublisherActivity.getExternalLaunchIntent(activity, mUUID, mLanguage);

			activity.startActivity(intent);
			return true;
		}
	}

}
