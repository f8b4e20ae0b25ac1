/*
 * Shows the detail screen for one content object whose URI arrives in the launch intent, hosted as
 * a single UI feature fragment inside the base activity. Its data comes from canister fragments
 * the base class asks for by tag: the object itself, a bookmarks auth-result fragment, a location
 * canister and, when a parent URI extra is present, the parent object. Preview mode asks only for
 * the object canister, with a different load mask and without bookmark or parent checks. Updates
 * from the parent canister are cached in mTour by a listener that is added and removed with the
 * other canister listeners, and getTour and isOutdoorObjectFreeOrPaid read that cache.
 */
package travel.opas.client.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonElement;

import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.data.ui.ICanisterFragment;
import org.tellevik.framework.location.LocationProviderRequest;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;
import org.tellevik.framework.ui.feature.IUiFeature;
import org.tellevik.framework.ui.feature.UiFeatureManager;

import travel.opas.client.R;
import travel.opas.client.account.IAuthResultListener;
import travel.opas.client.data.location.LocationCanisterFragment;
import travel.opas.client.data.mtg.object.MTGObjectExtendedCanisterFragment;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.statistic.fabric.CrashlyticsKeys;
import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivity;
import travel.opas.client.ui.bookmarks.BookmarksAuthResultFragment;
import travel.opas.client.ui.feature.DefaultProgressFragmentCreator;
import travel.opas.client.ui.ta.IOutdoorTouristAttractionActivity;
import travel.opas.client.ui.ta.details.OutdoorTouristAttractionFragment;

public class OutdoorTouristAttractionActivity extends ABaseUiFeatureFragmentActivity implements
        IOutdoorTouristAttractionActivity{
	public static Intent getLaunchIntent(Context context, String contentUri) {
		Intent i = new Intent(context, OutdoorTouristAttractionActivity.class);
		i.putExtra("travel.opas.client.extra.EXTRA_CONTENT_URI", contentUri);
		return i;
	}

	public static Intent getLaunchIntent(Context context, String contentUri, boolean askToShare) {
		Intent i = getLaunchIntent(context, contentUri);
		i.putExtra("extra_ask_to_share", askToShare);
		return i;
	}

	/**
	 * Unlike the other overloads, this one also sets the internal-view flag and the forced play
	 * activation type, and it adds the parent URI extra only when one is given, so hasParentURI
	 * stays false for a null parent.
	 */
	public static Intent getLaunchIntent(Context context, String contentUri, String parentContentUri,
			boolean internalView, String forcePlayActivationType) {
		Intent i = new Intent(context, OutdoorTouristAttractionActivity.class);
		i.putExtra("travel.opas.client.extra.EXTRA_CONTENT_URI", contentUri);
		i.putExtra("extra_internal_view", internalView);
		i.putExtra("travel.opas.client.intent.extra.FORCE_PLAY_ACTIVATION_TYPE", forcePlayActivationType);
		if (parentContentUri != null)
			i.putExtra("travel.opas.client.extra.EXTRA_PARENT_URI", parentContentUri);
		return i;
	}

	public static Intent getLaunchPreviewIntent(Context context, String contentUri) {
		Intent i = new Intent(context, OutdoorTouristAttractionActivity.class);
		i.putExtra("travel.opas.client.extra.EXTRA_CONTENT_URI", contentUri);
		i.putExtra("extra_preview", true);
		return i;
	}

	private boolean mIsInternalLaunch;
	private boolean mIsPreview;
	private boolean mAskToShare;

	@Override protected void onCreate(Bundle savedInstanceState) {
		// The three flags are read before super.onCreate so they are already set if the base
		// class's creation path calls getCanisterFragmentTags or createCanisterFragment, which
		// read mIsPreview; a missing internal-view extra counts as an internal launch.
		mIsInternalLaunch = getIntent().getBooleanExtra("extra_internal_view", true);
		mIsPreview = getIntent().getBooleanExtra("extra_preview", false);
		mAskToShare = getIntent().getBooleanExtra("extra_ask_to_share", false);
		super.onCreate(savedInstanceState);

		String uriString = getIntent().getStringExtra("travel.opas.client.extra.EXTRA_CONTENT_URI");
		if (uriString != null) {
			// Only the UUID half of the parsed pair is used here, as the crash-report key for the
			// last opened object.
			Pair<String, String> uuidLanguage = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(Uri.parse(uriString));
			CrashlyticsKeys.setLastOpenedMtgObjectUuid(uuidLanguage.first);
		}
	}

	@Override protected void onStart() {
		super.onStart();
		StatisticHelper.sendScreenView(this,
				mIsPreview ? R.string.ga_screen_user_stories_preview : R.string.ga_screen_ta_details);
	}

	private class DetailsFeature extends AUiFeatureOneFragment {
		public DetailsFeature() {
			super(13, false);
		}

		@Override
		public boolean onUiFeatureBackPressed() {
			StatisticHelper.onNavigation(OutdoorTouristAttractionActivity.this,
					"Back");
			return super.onUiFeatureBackPressed();
		}

		@Override protected Fragment createFragment() {
			// This is null unless the intent came from the five-argument getLaunchIntent overload.
			String playActivationType = OutdoorTouristAttractionActivity.this.getIntent()
					.getStringExtra("travel.opas.client.intent.extra.FORCE_PLAY_ACTIVATION_TYPE");
			return OutdoorTouristAttractionFragment.getInstance(playActivationType);
		}

		@Override protected String getFragmentTag() {
			return "outdoor_tourist_attraction_fragment";
		}
	}

	@Override protected void requestUiFeatures(List<IUiFeature> features) {
		features.add(new DetailsFeature());
	}

	@Override protected UiFeatureManager createUiManager(List<IUiFeature> features) {
		return new UiFeatureManager(this, features, R.layout.activity_outdoor_quest,
				R.id.fragment_container);
	}

	@Override protected void onUiFeatureManagerCreated(UiFeatureManager uiManager) {
		super.onUiFeatureManagerCreated(uiManager);
		uiManager.setCustomDefaultProgressFragmentCreator(new DefaultProgressFragmentCreator() {
			@Override public boolean isActionBarDisplayed() {
				return false;
			}
		});
	}

	private IMTGObject mTour;

	/**
	 * Keeps mTour in step with the parent canister: it is set from the data root's JSON through
	 * the 1.2 model, and reset to null when the canister has no data or its data root is null.
	 */
	private SimpleCanisterListener mParentCanisterListener =
			new SimpleCanisterListener(false) {
		@Override public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
			super.onCanisterUpdated(canister, token, fetchExtras);
			DataRootCanister dataRootCanister = (DataRootCanister)canister;
			if (dataRootCanister.hasData()) {
				IDataRoot dataRoot = dataRootCanister.getData();
				if (dataRoot != null) {
					Model1_2 model = Models.ensureModel(dataRoot.getModel(), Model1_2.class);
					mTour = model.getMTGObject(dataRoot.getData(JsonElement.class));
				} else
					mTour = null;
			} else
				mTour = null;
		}
	};

	@Override
	protected String[] getCanisterFragmentTags() {
		// The parent branch is checked first, so an intent with a parent URI gets the full
		// four-tag list even when the preview flag is set; preview alone gets only the object
		// canister.
		boolean hasParentUri = hasParentURI();
		if (hasParentUri)
			return new String[] {
					"mtg_object_extended_canister_fragment",
					"BookmarksAuthResultFragment",
					"LocationCanisterFragment",
					"mtg_object_extended_canister_fragment_parent" };
		else if (mIsPreview)
			return new String[] {
					"mtg_object_extended_canister_fragment",
			};
		else
			return new String[] {
					"mtg_object_extended_canister_fragment",
					"BookmarksAuthResultFragment",
					"LocationCanisterFragment",
			};
	}

	@Override protected ICanisterFragment createCanisterFragment(String tag) {
		switch (tag) {
		case "mtg_object_extended_canister_fragment": {
			String uriString = getIntent().getStringExtra("travel.opas.client.extra.EXTRA_CONTENT_URI");
			if (uriString != null) {
				Uri uri = Uri.parse(uriString);
				// A URI that is missing, does not match code 13 of the model's matcher, or lacks a
				// UUID or a language yields null instead of a canister fragment.
				if (uri != null && Model1_2.sUriMatcher.match(uri) == 13) {
					Pair<String, String> uuidLanguage =
							UrisModel1_2.extractMtgObjectUuidAndContentLanguage(uri);
					if ((uuidLanguage.first != null) && (uuidLanguage.second != null)) {
						MTGObjectExtendedCanisterFragment.Builder builder =
								new MTGObjectExtendedCanisterFragment.Builder().setUUID(uuidLanguage.first)
										.setLanguage(uuidLanguage.second)
										.setLoadMask(mIsPreview ? 2 : 3);
						// Bookmark and parent checks are skipped in preview, matching the reduced
						// tag list that preview mode requests.
						if (! mIsPreview)
							builder.checkBookmarks().checkParents();
						return builder.build();
					}
				}
			}
			return null;
		}
		case "BookmarksAuthResultFragment":
			return new BookmarksAuthResultFragment();
		case "LocationCanisterFragment":
			return LocationCanisterFragment.getInstance(new LocationProviderRequest(
					1, 5000L, 0L, 0.0F, 1));
		case "mtg_object_extended_canister_fragment_parent": {
			String uriString = getIntent().getStringExtra("travel.opas.client.extra.EXTRA_PARENT_URI");
			if (uriString != null) {
				Uri uri = Uri.parse(uriString);
				if (uri != null && Model1_2.sUriMatcher.match(uri) == 13) {
					Pair<String, String> uuidLanguage =
							UrisModel1_2.extractMtgObjectUuidAndContentLanguage(uri);
					if ((uuidLanguage.first != null) && (uuidLanguage.second != null)) {
						// The parent is loaded from its own URI extra with a fixed set of flags
						// and load mask 3.
						return MTGObjectExtendedCanisterFragment.getInstance(uuidLanguage.first,
								uuidLanguage.second, true, false, false, false, false, false, true, 3, false,
								null);
					}
				}
			}
			return null;
		}
		default:
			// Only tags returned by getCanisterFragmentTags are expected here; any other tag fails
			// fast.
			throw new RuntimeException("unknown canister fragment tag");
		}

	}

	@Override protected void onAddCanisterListeners() {
		super.onAddCanisterListeners();
		// The parent listener is attached under the parent canister tag, the same one
		// addParentCanisterListener uses for outside callers.
		addParentCanisterListener(mParentCanisterListener);
	}

	@Override protected void onRemoveCanisterListeners() {
		super.onRemoveCanisterListeners();
		removeParentCanisterListener(mParentCanisterListener);
	}

	@Override public void addTouristAttractionCanisterListener(
			ICanisterListener canisterListener) {
		addCanisterListener("mtg_object_extended_canister_fragment",
				"CANISTER_TAG_MTG_OBJECT", canisterListener);
	}

	@Override public void removeTouristAttractionCanisterListener(
			ICanisterListener canisterListener) {
		removeCanisterListener("mtg_object_extended_canister_fragment",
				"CANISTER_TAG_MTG_OBJECT", canisterListener);
	}

	@Override public IAuthResultListener getAuthResultsListener() {
		FragmentManager fm = getSupportFragmentManager();
		// findFragmentByTag returns null when no fragment with this tag is attached; preview mode
		// never lists this tag among its canister fragments.
		return (BookmarksAuthResultFragment)fm.findFragmentByTag("BookmarksAuthResultFragment");
	}

	@Override public boolean isInternalLaunch() {
		return mIsInternalLaunch;
	}

	@Override public boolean isPreview() {
		return mIsPreview;
	}

	@Override public boolean askToShare() {
		return mAskToShare;
	}

	@Override public void addParentCanisterListener(ICanisterListener canisterListener) {
		addCanisterListener("mtg_object_extended_canister_fragment_parent",
				"CANISTER_TAG_MTG_OBJECT", canisterListener);
	}

	@Override public void removeParentCanisterListener(ICanisterListener canisterListener) {
		removeCanisterListener("mtg_object_extended_canister_fragment_parent",
				"CANISTER_TAG_MTG_OBJECT", canisterListener);
	}

	@Override public boolean hasParentURI() {
		// The check is on the presence of the extra only, so its value is not parsed here.
		return getIntent().hasExtra("travel.opas.client.extra.EXTRA_PARENT_URI");
	}

	@Override public void ignoreParentUri() {
		// Removing the extra changes the intent that restartActivity relaunches, so the next
		// instance no longer asks for the parent canister.
		getIntent().removeExtra("travel.opas.client.extra.EXTRA_PARENT_URI");
	}

	@Override public IMTGObject getTour() {
		return mTour;
	}

	/**
	 * True when no parent is cached, when the parent can be bought and has been, or when it cannot
	 * be bought at all; for example, canBePurchased true with isPurchased false gives false, and
	 * canBePurchased false gives true.
	 */
	@Override public boolean isOutdoorObjectFreeOrPaid() {
		return (mTour == null) ||
				(mTour.canBePurchased() && mTour.isPurchased()) ||
				(! mTour.canBePurchased());
	}

	@Override public void restartActivity() {
		// The same intent object is relaunched, including any extra that ignoreParentUri removed,
		// and this instance then finishes.
		startActivity(getIntent());
		finish();
	}
}
