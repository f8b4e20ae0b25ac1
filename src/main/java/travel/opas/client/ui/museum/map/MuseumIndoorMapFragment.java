/*
 * Shows a museum's indoor floor-plan images, with a spinner to choose between them when there is
 * more than one. It listens to the museum canister for the parent UUID given as an argument. On
 * each update it reads the museum model and takes the content in the museum language. It keeps
 * only images flagged as maps, sorted by order, and loads either the single map or the selected
 * one into a network image view. A loading listener switches between the progress, image and empty
 * views. The spinner position is kept in saved state and also in a field holding the last saved
 * bundle, for when onCreateView runs with no saved state.
 */
package travel.opas.client.ui.museum.map;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.ortiz.touch.TouchImageView;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.retry.AErrorStrategy;

import travel.opas.client.R;
import travel.opas.client.ui.base.behavior.NetworkImageErrorStrategy;
import travel.opas.client.ui.base.widget.network_image.INetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageListener;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.ui.museum.MuseumCanisterFragment;
import travel.opas.client.ui.museum.base.AMuseumFragment;
import travel.opas.client.util.Log;

public class MuseumIndoorMapFragment extends AMuseumFragment {
    private static final String LOG_TAG = MuseumIndoorMapFragment.class.getSimpleName();

    private static final String EXTRA_PARENT_UUID = MuseumIndoorMapFragment.class.getName() + "#EXTRA_PARENT_UUID";

    /**
     * Parent UUID read from the arguments. Canister listeners are added and removed with it.
     */
    private String mParentUUID;
    /**
     * Set from the museum model on each successful canister update, before any map is loaded.
     * loadMap builds image paths from it.
     */
    private String mContentProviderUUID;
    private AErrorStrategy mImageLoadErrorStrategy;
    private Spinner mMapSelector;
    /**
     * The last bundle from onSaveInstanceState. onCreateView uses it when no saved state is
     * passed, clears it after one use, and onDestroy drops it.
     */
    private Bundle mInternalSavedInstanceState;
    private NetworkImageView mMapImage;

    private View mProgressView;
    private View mEmptyView;
    /**
     * Spinner position to restore. -1 means nothing was saved.
     */
    private int mSelectedPosition = -1;

    public static MuseumIndoorMapFragment getInstance(String parentUUID) {
        MuseumIndoorMapFragment fragment = new MuseumIndoorMapFragment();
        Bundle arguments = new Bundle();
        arguments.putString(EXTRA_PARENT_UUID, parentUUID);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mParentUUID = getArguments().getString(EXTRA_PARENT_UUID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to the bundle kept in onSaveInstanceState when the view is recreated without
        // saved state.
        if (savedInstanceState == null)
            savedInstanceState = mInternalSavedInstanceState;
        View view = inflater.inflate(R.layout.fragment_museum_map, container, false);

        mMapImage = (NetworkImageView) view.findViewById(R.id.map_image);
        mProgressView = view.findViewById(android.R.id.progress);
        mEmptyView = view.findViewById(android.R.id.empty);
        mMapSelector = (Spinner) view.findViewById(R.id.map_selector);

        // The key "selected_position" must match the one written in onSaveInstanceState.
        mSelectedPosition = savedInstanceState != null ? savedInstanceState.getInt("selected_position", -1) : -1;

        // The error strategy lives as long as the view. onDestroyView destroys it and sets it to
        // null, so each new view creates one.
        if (mImageLoadErrorStrategy == null)
            mImageLoadErrorStrategy = new NetworkImageErrorStrategy(getActivity());

        // Cleared after one use so a later view creation cannot restore an old bundle.
        mInternalSavedInstanceState = null;

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mImageLoadErrorStrategy != null) {
            mImageLoadErrorStrategy.destroy();
            mImageLoadErrorStrategy = null;
        }
    }

    @Override
    protected void addCanisterListeners() {
        mMuseumActivity.addPlayListParentCanisterListener(mMuseumCanisterListener, mParentUUID);
    }

    @Override
    protected void removeCanisterListeners() {
        mMuseumActivity.removePlayListParentCanisterListener(mMuseumCanisterListener, mParentUUID);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActionBarView.setItemsColor(getActivity().getResources().getColor(R.color.museum_action_bar_item_color));
        mActionBarView.setBackgroundAlpha(255);
        mActionBarView.setShowTitle(false);
        mActionBarView.setActionsShown(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the spinner's current position, which the next onCreateView reads back as
        // mSelectedPosition.
        outState.putInt("selected_position", mMapSelector.getSelectedItemPosition());

        // Keeps the same bundle so onCreateView can restore from it even when the system passes
        // null.
        mInternalSavedInstanceState = outState;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mInternalSavedInstanceState = null;
    }

    /**
     * Each call sets a new loading listener and the shared error strategy, then requests the image
     * by its UUID and mContentProviderUUID. The request is made without dimensions and without
     * resolution, so the map image is not sized to the view.
     */
    private void loadMap(IMedia image) {
        IndoorMapLoadingListener indoorMapLoadingListener = new IndoorMapLoadingListener();
        mMapImage.setImageListener(indoorMapLoadingListener);
        mMapImage.setErrorStrategy(mImageLoadErrorStrategy);
        mMapImage.getConfig().setRequestWithoutDimensions(true);
        NetworkImagePath networkImagePath = new NetworkImagePath(image.getUuid(), mContentProviderUUID);
        networkImagePath.setUseResolution(false);
        mMapImage.setImagePath(networkImagePath, 0);
    }

    /**
     * Returns only the images marked as maps, in ascending order. For example, maps with orders 3,
     * 1 and 2 come back as 1, 2, 3. The result is empty when the parent has no map images.
     */
    private List<IMedia> getMapList(IContent parent) {
        List<IMedia> mapImages = new LinkedList<>();
        for (IMedia image : parent.getImages()) {
            if (image.isMap()) {
                mapImages.add(image);
            }
        }
        Collections.sort(mapImages, new Comparator<IMedia>() {
            @Override
            public int compare(IMedia lhs, IMedia rhs) {
                return lhs.getOrder() - rhs.getOrder();
            }
        });
        return mapImages;
    }

    private void showProgress() {
        // The image is made INVISIBLE, not GONE, while loading, so it keeps its place in the
        // layout.
        mProgressView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
        mMapImage.setVisibility(View.INVISIBLE);
    }

    private void showMap() {
        mProgressView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mMapImage.setVisibility(View.VISIBLE);
    }

    private void showEmptyView() {
        mProgressView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
        mMapImage.setVisibility(View.GONE);
    }

    /**
     * The check goes through View so instanceof tests the runtime type of the image view. The zoom
     * is reset only when that view is a TouchImageView.
     */
    private void resetMapImageZoom() {
        if ((View) mMapImage instanceof TouchImageView) {
            ((TouchImageView) (View) mMapImage).resetZoom();
        }
    }

    /**
     * Ties image loading to the visible state. Start shows progress, completion shows the map, and
     * both errors and cancels show the empty view.
     */
    private class IndoorMapLoadingListener implements NetworkImageListener {
        @Override
        public void onLoadingStart(INetworkImagePath path) {
            Log.d(LOG_TAG, "onLoadingStart() called");
            showProgress();
        }

        @Override
        public void onLoadingError(INetworkImagePath path) {
            Log.d(LOG_TAG, "onLoadingError() called");
            showEmptyView();
        }

        @Override
        public void onLoadingComplete(INetworkImagePath path) {
            Log.d(LOG_TAG, "onLoadingComplete() called");
            showMap();
        }

        @Override
        public void onLoadingCancel(INetworkImagePath path) {
            Log.d(LOG_TAG, "onLoadingCancelled() called");
            showEmptyView();
        }
    }

    private SimpleCanisterListener mMuseumCanisterListener = new SimpleCanisterListener(false) {
        @Override
        public void onAttachedToCanister(ICanister canister) {
            // Sets the inherited mToken back to 0 before the base class handles the attach.
            mToken = 0;
            super.onAttachedToCanister(canister);
        }

        @Override
        public void onCanisterUpdated(ICanister canister, final long token, Bundle fetchExtras) {
            super.onCanisterUpdated(canister, token, fetchExtras);
            // Updates can come after the fragment leaves its activity. In that case the UI is left
            // as it is.
            if (mMuseumActivity == null) {
                Log.w(LOG_TAG, "museum activity is not attached, unable to update UI");
                return;
            }
            MuseumCanisterFragment.MuseumCanister museumCanister = (MuseumCanisterFragment.MuseumCanister) canister;

            if (museumCanister.getError() == null) {
                IDataRoot root = museumCanister.getData();
                // Turns the canister's JSON root into the museum object through the 1.2 model.
                IMTGObject museum = Models.ensureModel(root.getModel(), Model1_2.class).getMTGObject(root.getData(JsonElement.class));
                mContentProviderUUID = museum.getContentProvider().getUuid();
                // Content is looked up in the canister's museum language. Without it, the empty
                // view is shown.
                IContent parent = museum.getContent(museumCanister.getMuseumLanguage());
                if (parent != null) {
                    List<IMedia> mapList = getMapList(parent);
                    // With more than one map, the plan selector is shown. With exactly one, it is
                    // loaded directly and the selector stays hidden. With none, neither branch
                    // runs, so the views keep their current state.
                    if (mapList.size() > 1) {
                        getView().findViewById(R.id.select_plan_view).setVisibility(View.VISIBLE);
                        mMapSelector.setAdapter(new IndoorMapsListAdapter(getActivity(), mapList));
                        mMapSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            // Belongs to this listener instance. Since each update sets a new
                            // listener starting at -1, the first selection after an update always
                            // loads a map, and repeated reports of the same position do not reload
                            // it.
                            private int selectedPosition = -1;


                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                                if (selectedPosition != position) {
                                    selectedPosition = position;
                                    // Resets the zoom before loading, so a new plan does not open
                                    // at the previous plan's zoom.
                                    resetMapImageZoom();
                                    loadMap((IMedia) parent.getItemAtPosition(position));
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                        // Restores the saved position, where -1 means none was saved. The
                        // selection listener then loads the chosen map.
                        mMapSelector.setSelection(mSelectedPosition);
                    } else if (mapList.size() > 0) {
                        loadMap(mapList.get(0));
                    }
                } else {
                    showEmptyView();
                }
            } else {
                showEmptyView();
            }
        }
    };

    private static class IndoorMapsListAdapter extends ArrayAdapter<IMedia> {

        public IndoorMapsListAdapter(Context context, List<IMedia> objects) {
            // The resource id is -1 because getView and getDropDownView inflate their own layouts
            // and never use the adapter's default one.
            super(context, -1, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = (TextView) inflater.inflate(R.layout.spinner_dropdown_view_map, parent, false);
            }
            IMedia image = getItem(position);
            view.setText(getTitle(image));
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = (TextView) inflater.inflate(R.layout.spinner_selected_view_map, parent, false);
            }
            IMedia image = getItem(position);
            view.setText(getTitle(image));
            return view;
        }

        /**
         * Uses the image title. If it is empty, it formats the default plan title with the image's
         * order, so a plan with order 2 gets that string filled with 2.
         */
        private String getTitle(IMedia image) {
            String title = image.getTitle();
            if (TextUtils.isEmpty(title)) {
                title = getContext().getString(R.string.format_default_plan_title, image.getOrder());
            }
            return title;
        }
    }
}
