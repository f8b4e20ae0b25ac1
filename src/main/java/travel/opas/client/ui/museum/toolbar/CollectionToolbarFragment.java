/*
 * Toolbar fragment for one collection inside a museum screen. The collection UUID travels through
 * the fragment arguments. The fragment's own canister listener is routed to the activity's
 * play-list-parent canister for that UUID, and its parent listener goes to the museum canister.
 */
package travel.opas.client.ui.museum.toolbar;

import android.os.Bundle;

import org.tellevik.framework.data.ICanisterListener;

public class CollectionToolbarFragment extends AMuseumToolbarFragment {
	private String mCollectionUUID;

	/**
	 * Create instances through this factory so that onCreate finds the UUID under
	 * "collection_uuid". A fragment made any other way has no arguments, and onCreate then fails
	 * when it reads them.
	 */
	public static CollectionToolbarFragment getInstance(String collectionUUID) {
		CollectionToolbarFragment fragment = new CollectionToolbarFragment();
		Bundle args = new Bundle();
		args.putString("collection_uuid", collectionUUID);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		mCollectionUUID = args.getString("collection_uuid");
	}

	@Override
	protected void addCanisterListener(ICanisterListener canisterListener) {
		mMuseumActivity.addPlayListParentCanisterListener(canisterListener, mCollectionUUID);
	}

	@Override
	protected void removeCanisterListener(ICanisterListener canisterListener) {
		mMuseumActivity.removePlayListParentCanisterListener(canisterListener, mCollectionUUID);
	}

	@Override
	protected void addParentCanisterListener(ICanisterListener canisterListener) {
		mMuseumActivity.addMuseumCanisterListener(canisterListener);
	}

	@Override
	protected void removeParentCanisterListener(ICanisterListener canisterListener) {
		mMuseumActivity.removeMuseumCanisterListener(canisterListener);
	}
}
