/*
 * One pager page of a museum story navigation, showing the title, animated story images and
 * details button for the playlist item at a fixed position. The playlist parent UUID and position
 * come in through getInstance arguments. The page reads the playlist through a canister listener
 * registered with the museum activity. Each canister update fills the views and reveals the
 * content. The image animator runs only while the page is visible to the user, and its state
 * survives recreation through the saved instance bundle. Content requests are delegated to the
 * parent fragment when that parent is a purchase policeman.
 */
package travel.opas.client.ui.museum.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IContentProvider;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.model.Models;

import travel.opas.client.R;
import travel.opas.client.ui.base.widget.ImageAnimator;
import travel.opas.client.ui.museum.IMuseumPurchasePoliceman;
import travel.opas.client.ui.museum.MuseumCanisterFragment;
import travel.opas.client.ui.museum.base.AMuseumProgressFragment;

public class MuseumNavStoryPageFragment extends AMuseumProgressFragment implements IMuseumPurchasePoliceman {
    private ImageAnimator mImageAnimator;
    private String mPlayListParentUUID;
    private int mPosition;
    private Runnable mFragmentVisibleCallback;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The animator belongs to the destroyed view, so it is released and dropped here.
        if (mImageAnimator != null) {
            mImageAnimator.destroy();
            mImageAnimator = null;
        }
    }

    /**
     * Arguments hold the playlist parent UUID and the item position; onCreate reads them back
     * under the same keys.
     */
    public static MuseumNavStoryPageFragment getInstance(String playListParentUUID, int position) {
        MuseumNavStoryPageFragment result = new MuseumNavStoryPageFragment();
        Bundle args = new Bundle();
        args.putString("playlist_parent_uuid_extra", playListParentUUID);
        args.putInt("position_extra", position);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mPlayListParentUUID = args.getString("playlist_parent_uuid_extra");
        mPosition = args.getInt("position_extra");
    }

    @Override
    public boolean onContentRequest(org.tellevik.core2.v1_2.IMTGObject object, int contentType) {
        Fragment parent = getParentFragment();
        // Allows the request when there is no parent or the parent is not a policeman; otherwise
        // the parent decides.
        return parent == null || !(parent instanceof IMuseumPurchasePoliceman) || ((IMuseumPurchasePoliceman)parent).onContentRequest(object, contentType);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The callback runs once, on the first time the page becomes visible, and is then cleared.
        if (isVisibleToUser && mFragmentVisibleCallback != null) {
            mFragmentVisibleCallback.run();
            mFragmentVisibleCallback = null;
        }
        // The animator is started or stopped only once it has images, which it gets from a
        // canister update.
        if (mImageAnimator != null && mImageAnimator.hasImages()) {
            if (isVisibleToUser) {
                mImageAnimator.start();
            } else {
                mImageAnimator.stop();
            }
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_museum_story_navigation, null, false);

        // The exhibit details child is added only when the inflated layout has an exhibit_links
        // container.
        if (result.findViewById(R.id.exhibit_links) != null) {
            getChildFragmentManager().beginTransaction().replace(R.id.exhibit_links, ExhibitDetailsFragment.getInstance(mPlayListParentUUID, mPosition, null, null, null), "exhibit_links_fragment").commit();
        }
        mImageAnimator = result.findViewById(R.id.image_animator);
        // Restores animator state saved under the same key in onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey("image_animator_extra")) {
            mImageAnimator.restoreInstanceState(savedInstanceState.getBundle("image_animator_extra"));
        }
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mImageAnimator != null) {
            outState.putBundle("image_animator_extra", mImageAnimator.saveInstanceState());
        }
    }

    @Override
    protected void addCanisterListeners() {
        mMuseumActivity.addPlaylistCanisterListener(mPlayListListener, mPlayListParentUUID);
    }

    @Override
    protected void removeCanisterListeners() {
        mMuseumActivity.removePlaylistCanisterListener(mPlayListListener, mPlayListParentUUID);
    }

    private SimpleCanisterListener mPlayListListener = new SimpleCanisterListener(false) {
        @Override
        public void onAttachedToCanister(ICanister canister) {
            // The inherited token is zeroed on each attach, before the base class handles it, so a
            // page attached again starts from token 0.
            mToken = 0;
            super.onAttachedToCanister(canister);
        }

        @Override
        public void onCanisterUpdated(ICanister canister, long token, Bundle extras) {
            super.onCanisterUpdated(canister, token, extras);

            final MuseumCanisterFragment.MuseumExhibitsCanister playListCanister = (MuseumCanisterFragment.MuseumExhibitsCanister) canister;
            IDataRoot data = playListCanister.getData();
            // Without data or a view, the page shows as empty, provided the content view exists.
            if (data != null && getView() != null) {
                String museumLanguage = playListCanister.getMuseumLanguage();
                // A position past the end of the list leaves the page untouched and not shown; for
                // example, with 5 items, position 5 returns here.
                if (mPosition >= data.getListSize()) {
                    return;
                }
                // Converts the JSON list element at this page's position into an object of the 1.2
                // model.
                IMTGObject mtgObject = Models.ensureModel(data.getModel(), Model1_2.class).getMTGObject(data.getListElement(JsonElement.class, mPosition));
                View rootView = getView();
                TextView title = rootView.findViewById(android.R.id.title);
                View details = rootView.findViewById(R.id.details_button);

                View imageNavigationAltText = rootView.findViewById(R.id.image_navigation_alt_text);
                IContent content = mtgObject.getContent(museumLanguage);
                if (content != null) {
                    IMedia image = content.getFirstImage();
                    String imageUuid = image != null ? image.getUuid() : null;
                    IContentProvider contentProvider = mtgObject.getContentProvider();

                    // Images need both a content provider and a first image; otherwise the alt
                    // text takes their place.
                    if (contentProvider != null && imageUuid != null) {
                        mImageAnimator.setVisibility(View.VISIBLE);
                        imageNavigationAltText.setVisibility(View.GONE);
                        mImageAnimator.setContentProviderUUID(contentProvider.getUuid());
                        // The animator cycles through the content's story images, but it starts
                        // here only if the page is already visible; otherwise setUserVisibleHint
                        // starts it later.
                        mImageAnimator.setImages(content.getStoryImages());
                        if (getUserVisibleHint()) {
                            mImageAnimator.start();
                        }
                    } else {
                        mImageAnimator.setVisibility(View.GONE);
                        imageNavigationAltText.setVisibility(View.VISIBLE);
                    }

                    if (title != null) {
                        title.setText(content.getTitle());
                    }
                    if (details != null) {
                        details.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Assumes the parent fragment is a MuseumPlayerFragment.
                                MuseumPlayerFragment parent = (MuseumPlayerFragment)getParentFragment();
                                parent.showExhibitDetails();
                            }
                        });
                    }
                }
            } else {
                if (getContentView() != null) {
                    setContentEmpty(true);
                }
            }
            // Reached after filling the views, after data for an unknown language (which leaves
            // the views unchanged), or after marking the page empty.
            if (getContentView() != null) {
                setContentShown(true);
            }
        }
    };
}
