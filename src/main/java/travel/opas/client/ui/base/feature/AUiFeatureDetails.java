/*
 * Turns the object and language supplied by a subclass into a launch of the matching detail
 * activity instead of showing its own content. createFragment asks getMtgObjectData for the pair,
 * picks an activity by object type and starts it for a result through the feature manager's
 * activity. When a result comes back with this class's request code, onUiFeatureActivityResult
 * treats the feature as finished.
 */
package travel.opas.client.ui.base.feature;

import android.content.Intent;
import android.util.Pair;

import androidx.fragment.app.Fragment;

import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.framework.ui.feature.AUiFeatureOneFragment;

import travel.opas.client.ui.OutdoorQuestActivity;
import travel.opas.client.ui.OutdoorTourActivity;
import travel.opas.client.ui.OutdoorTouristAttractionActivity;
import travel.opas.client.ui.museum.MuseumActivity;
import travel.opas.client.util.Log;

/**
 * Base UiFeature class used to display quest, tour, museum etc.
 *
 */
public abstract class AUiFeatureDetails extends AUiFeatureOneFragment {
	private static final String LOG_TAG = "AUiFeatureDetails";

	private final String FRAGMENT_TAG = "travel.opas.client.ui.base.feature.details_fragment";
	/**
	 * Every launch branch uses this one request code, so the result handler cannot tell which
	 * activity returned and completes the feature for museum, tour, attraction and quest screens
	 * alike.
	 */
	private final int MUSEUM_ACTIVITY_REQUEST_CODE = 1;
	/**
	 * Constructor
	 */
	public AUiFeatureDetails(int containerResId) {
		super(containerResId);
	}

	@Override
	protected Fragment createFragment() {
		Log.d(LOG_TAG, "Create fragment called");
		Fragment fragment = null;
		Pair<IMTGObject, String> data = getMtgObjectData();

		if (data != null) {
			IMTGObject mtgObject = data.first;
			String language = data.second;

			Log.d(LOG_TAG, "MTG object " + mtgObject + " language=" + language);
			if (mtgObject != null && language != null) {
				// Museum-type checks come first, so an object that also reports another type opens
				// the museum screen.
				if (mtgObject.isMuseum() || mtgObject.isExhibit() || mtgObject.isCollection()) {
					// Only this branch returns a non-null, empty placeholder fragment; the other
					// branches and every error path leave fragment null.
					fragment = new Fragment();
					Intent intent = MuseumActivity.getLaunchIntent(getContext(), mtgObject.getUuid(), language, true);
					this.mUiFeatureManager.getActivity().startActivityForResult(intent, MUSEUM_ACTIVITY_REQUEST_CODE);
				} else if (mtgObject.isTour()) {
					// Tour, attraction and quest screens are launched from the URI of the object's
					// first content, while the museum screen takes the UUID and language.
					Intent intent = OutdoorTourActivity.getLaunchIntent(getContext(), mtgObject.getFirstContent().getUri());
					this.mUiFeatureManager.getActivity().startActivityForResult(intent, MUSEUM_ACTIVITY_REQUEST_CODE);
				} else if (mtgObject.isTA()) {
					Intent intent = OutdoorTouristAttractionActivity.getLaunchIntent(getContext(), mtgObject.getFirstContent().getUri());
					this.mUiFeatureManager.getActivity().startActivityForResult(intent, MUSEUM_ACTIVITY_REQUEST_CODE);
				} else if (mtgObject.isQuest()) {
					Intent intent = OutdoorQuestActivity.getLaunchIntent(getContext(), mtgObject.getFirstContent().getUri());
					this.mUiFeatureManager.getActivity().startActivityForResult(intent, MUSEUM_ACTIVITY_REQUEST_CODE);
				} else {
					Log.e(LOG_TAG, "unknown object type to display %s", mtgObject.getType());
				}
			} else {
				Log.e(LOG_TAG, "Object or language is null");
			}
		} else {
			Log.e(LOG_TAG, "getMtgObjectData returned null");
		}

		return fragment;
	}

	@Override
	protected String getFragmentTag() {
		return FRAGMENT_TAG;
	}

	/**
	 * Method return data about object to be displayed and language used for display.
	 *
	 * @return pair of object to be displayed and language used for display or null of cant find object
	 */
	protected abstract Pair<IMTGObject, String> getMtgObjectData();

	@Override
	public void onUiFeatureActivityResult(final int requestCode, final int resultCode, Intent data) {
		// The resultCode and data are not examined; returning at all counts as success.
		if (requestCode == MUSEUM_ACTIVITY_REQUEST_CODE) {
			// imply the feature is terminated
			notifyOnSuccessComplete();
		} else {
			super.onUiFeatureActivityResult(requestCode, resultCode, data);
		}
	}

}
