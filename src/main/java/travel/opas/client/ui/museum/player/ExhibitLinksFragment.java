/*
 * Shows the reference links of one exhibit, found by playlist parent uuid and position, using the
 * same argument keys as the details fragment that adds it. On each playlist canister update, the
 * listener reads the museum language and the exhibit's references into the inherited mLanguage and
 * mLinks fields. It then builds the link views through initReferencesViews and sends a location
 * request through the museum activity. Listener registration follows the base class's
 * addCanisterListeners and removeCanisterListeners hooks.
 */
package travel.opas.client.ui.museum.player;

import android.os.Bundle;

import com.google.gson.JsonElement;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.location.LocationProviderRequest;
import org.tellevik.framework.model.Models;

import travel.opas.client.ui.museum.MuseumCanisterFragment;
import travel.opas.client.ui.museum.info.AMuseumLinksFragment;
import travel.opas.client.util.Log;

public class ExhibitLinksFragment extends AMuseumLinksFragment {
	private static final String LOG_TAG = ExhibitLinksFragment.class.getSimpleName();

	private String mPlayListParentUUID;
	private int mPosition;

	public static ExhibitLinksFragment getInstance(String parentUuid, int position) {
		ExhibitLinksFragment fragment = new ExhibitLinksFragment();
		Bundle args = new Bundle();
		args.putString("playlist_parent_uuid_extra", parentUuid);
		args.putInt("position_extra", position);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		// getArguments() is null unless getInstance built the fragment.
		mPlayListParentUUID = arguments.getString("playlist_parent_uuid_extra");
		mPosition = arguments.getInt("position_extra");
	}

	private SimpleCanisterListener mPlayListCanisterListener = new SimpleCanisterListener(false) {
		@Override
		public void onAttachedToCanister(ICanister canister) {
			// Clears the inherited token before the base class handles the attach.
			mToken = 0;
			super.onAttachedToCanister(canister);
		}

		@Override
		public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
			super.onCanisterUpdated(canister, token, fetchExtras);
			// Updates can arrive while no museum activity is attached; the location request below
			// needs one, so the update is skipped with a warning.
			if (mMuseumActivity == null) {
				Log.w(LOG_TAG, "museum activity is not attached, unable to update UI");
				return;
			}
			MuseumCanisterFragment.MuseumExhibitsCanister playListCanister = (MuseumCanisterFragment.MuseumExhibitsCanister) canister;
			// Needs both the data and a live view, since initReferencesViews builds views.
			if (playListCanister.getData() != null && getView() != null) {
				IDataRoot data = playListCanister.getData();
				final IMTGObject mtgObject = Models.ensureModel(data.getModel(), Model1_2.class).getMTGObject(
						data.getListElement(JsonElement.class, mPosition));

				// mLanguage is set before mLinks because the references are looked up in that
				// language.
				mLanguage = playListCanister.getMuseumLanguage();
				mLinks = mtgObject.getContent(mLanguage).getReferences();
				initReferencesViews(mLinks);
				// Each update with data issues a new location request through the museum activity.
				LocationProviderRequest req = new LocationProviderRequest(1,
						1000 * 5, 0, 0f, 1);
				mMuseumActivity.requestLocation(req);
			}
		}
	};

	@Override
	protected void addCanisterListeners() {
		// Registration is keyed by the parent uuid; removal below uses the same uuid.
		mMuseumActivity.addPlaylistCanisterListener(mPlayListCanisterListener, mPlayListParentUUID);
	}

	@Override
	protected void removeCanisterListeners() {
		mMuseumActivity.removePlaylistCanisterListener(mPlayListCanisterListener, mPlayListParentUUID);
	}
}
