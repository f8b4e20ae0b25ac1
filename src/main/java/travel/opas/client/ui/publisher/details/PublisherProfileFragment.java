/*
 * Shows a publisher's profile screen: a fading-toolbar header with logo, cover image, title,
 * summary, child count and a contacts button, above a three-column grid of the publisher's
 * children. onCreateView builds the layout through FadingToolbarHelper and keeps the content view,
 * which onViewCreated installs. onActivityCreated then sets the toolbar title color and makes
 * scrolling switch it. addCanisterListeners builds the list and grid adapters and registers the
 * list adapter for children updates, while onParentCanisterUpdated fills the header from the
 * parent canister's data. mSavedInstanceState carries a copy of saved state into the next
 * createView call, and onDestroyView releases the helper, adapters and image error strategy.
 */
package travel.opas.client.ui.publisher.details;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.manuelpeinado.fadingactionbar.FadingActionBarHelperBase;
import com.manuelpeinado.fadingactionbar.FadingToolbarHelper;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContacts;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.adapter.ListGridCanisterAdapter;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.retry.AErrorStrategy;

import travel.opas.client.R;
import travel.opas.client.data.adapter.ListGrid3ColumnsCanisterAdapter;
import travel.opas.client.ui.MTGObjectDetailsActivity;
import travel.opas.client.ui.PublisherDetailsActivity;
import travel.opas.client.ui.base.activity.BaseFragmentActivityKt;
import travel.opas.client.ui.base.behavior.NetworkImageErrorStrategy;
import travel.opas.client.ui.base.widget.AspectRatioImageView169;
import travel.opas.client.ui.base.widget.AspectRatioImageView169KenBurns;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.util.IMTGObjectUtils;
import travel.opas.client.util.Log;

public class PublisherProfileFragment extends PublisherFragment {
    private static final String LOG_TAG = PublisherProfileFragment.class.getSimpleName();
    /**
     * Bundle key for the current title color; the fully qualified class name prefix keeps it
     * distinct from keys the superclass or helper put in the same bundle.
     */
    private static final String EXTRA_TITLE_COLOR = PublisherProfileFragment.class.getName() + "#EXTRA_TITLE_COLOR";
    private View mContentView;
    private FadingToolbarHelper mFadingHelper;
    /**
     * Copy of the last state from onSaveInstanceState, consumed once by the helper's createView in
     * onCreateView and then cleared.
     */
    private Bundle mSavedInstanceState;
    private ListView mListView;
    private PublisherChildrenListAdapter mListAdapter;
    private ListGrid3ColumnsCanisterAdapter mGridAdapter;
    /**
     * Current toolbar title color; zero means no color has been chosen yet, which
     * onActivityCreated checks before applying the default.
     */
    private int mTitleColor;
    private AErrorStrategy mImageLoadErrorStrategy;

    /**
     * Stores featureId under a fixed literal key; that text must match the key used to read the
     * argument back.
     */
    public static PublisherProfileFragment getInstance(int featureId) {
        PublisherProfileFragment f = new PublisherProfileFragment();
        Bundle args = new Bundle();
        args.putInt("travel.opas.client.ui.publisher.details.PublisherDetailsFragment.EXTRA_ACTIVITY_CANISTER_FEATURE_ID", featureId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A saved color wins, then a color already held from earlier, else the default inverse
        // color. For example, a fresh fragment with no saved state and mTitleColor 0 gets
        // text_color_primary_inverse.
        if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_TITLE_COLOR)) {
            mTitleColor = savedInstanceState.getInt(EXTRA_TITLE_COLOR);
        } else if (mTitleColor == 0) {
            mTitleColor = getResources().getColor(R.color.text_color_primary_inverse);
        }
        ((BaseFragmentActivityKt) getActivity()).setTitleTextColor(mTitleColor);

        // mFadingHelper is non-null here because onCreateView, which creates it, runs before
        // onActivityCreated.
        mFadingHelper.setOnScrollListener(new FadingActionBarHelperBase.onScrollListener() {

            @Override
            public void onScroll(int scrollY) {
                // Past the trigger offset the title takes the primary color, at or below it the
                // inverse color; with a 200px trigger, scrollY 201 gives primary and 200 keeps
                // inverse. Each scroll re-applies the color to the activity.
                if (scrollY > getResources().getDimensionPixelOffset(R.dimen.fading_ab_title_color_trigger)) {
                    mTitleColor = getResources().getColor(R.color.text_color_primary);
                } else {
                    mTitleColor = getResources().getColor(R.color.text_color_primary_inverse);
                }
                ((BaseFragmentActivityKt) getActivity()).setTitleTextColor(mTitleColor);

            }
        });

    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources res = getActivity().getResources();
        // The superclass view is what gets returned; the helper's view is kept in mContentView and
        // handed over later in onViewCreated.
        View result = super.onCreateView(inflater, container, savedInstanceState);
        Toolbar toolbar = ((BaseFragmentActivityKt) getActivity()).getToolbar();
        // Built only when absent; onDestroyView nulls it, so a recreated view gets a fresh helper
        // bound to the current toolbar and its background.
        if (mFadingHelper == null) {
            mFadingHelper = (FadingToolbarHelper) new FadingToolbarHelper()
                    .actionBarBackground(toolbar.getBackground())
                    .headerLayout(R.layout.fragment_publisher_profile_header)
                    .contentLayout(R.layout.fragment_publisher_profile_content);
            mFadingHelper.initToolbar(getActivity(), toolbar);
        }
        // The negative offset shrinks the header height by the title block's top margin.
        mFadingHelper.setHeaderHeightOffset(-res.getDimensionPixelSize(R.dimen.publisher_profile_title_block_margin_top));

        // Passing the saved copy restores the helper's state, and clearing it right after keeps it
        // from being applied to a later view.
        mContentView = mFadingHelper.createView(inflater, mSavedInstanceState);
        mSavedInstanceState = null;
        mListView = mContentView.findViewById(android.R.id.list);
        // Inflated without a parent because the list attaches it through addHeaderView, which is
        // why the InflateParams lint warning is suppressed.
        View listHeader = inflater.inflate(R.layout.fragment_publisher_profile_list_header, null);

        // Added before initListAdapter sets the grid adapter; the false flag makes the header
        // non-selectable so taps on it are not item clicks.
        mListView.addHeaderView(listHeader, null, false);

        View fadingBgImageWrapper = mContentView.findViewById(R.id.fading_bg_image_wrapper);
        fadingBgImageWrapper.setBackgroundColor(res.getColor(android.R.color.transparent));

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.v(LOG_TAG, "onViewCreated() called");
        super.onViewCreated(view, savedInstanceState);
        setContentView(mContentView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The helper can be null when state is saved after onDestroyView has already cleared it.
        if (mFadingHelper != null) {
            mFadingHelper.onSaveInstanceState(outState);
        }
        outState.putInt(EXTRA_TITLE_COLOR, mTitleColor);
        super.onSaveInstanceState(outState);
        // A copy is kept rather than outState itself so the next onCreateView can restore the
        // helper's state.
        mSavedInstanceState = new Bundle(outState);
    }

    @Override
    public void onDestroyView() {
        Log.v(LOG_TAG, "onDestroyView() called");
        super.onDestroyView();
        // The helper is destroyed before being nulled, and the grid's click listener is cleared
        // because the anonymous listener holds a reference to this fragment.
        mFadingHelper.destroyView();
        mFadingHelper = null;
        cleanView((ViewGroup) getView());
        mContentView = null;
        mListAdapter = null;
        mGridAdapter.setOnListClickListener(null);
        mGridAdapter = null;
        if (mImageLoadErrorStrategy != null) {
            mImageLoadErrorStrategy.destroy();
            mImageLoadErrorStrategy = null;
        }
    }

    /**
     * Walks the view tree depth first, clearing every tag and emptying each group. AdapterView is
     * skipped for removeAllViews because that call throws UnsupportedOperationException on
     * AdapterView, but its tag is still cleared.
     */
    private void cleanView(ViewGroup v) {
        final int count = v.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = v.getChildAt(i);
            if (child instanceof ViewGroup) {
                cleanView((ViewGroup) child);
            }
            child.setTag(null);
        }
        if (!(v instanceof AdapterView)) {
            v.removeAllViews();
        }
        v.setTag(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mFadingHelper = null;
        mSavedInstanceState = null;
    }

    @Override
    protected void addCanisterListeners() {
        super.addCanisterListeners();
        Log.d(LOG_TAG, "Listeners going to be attached");
        initListAdapter();
        // The same mListAdapter instance is registered here and unregistered in
        // removeCanisterListeners, so it must not be replaced between the two calls.
        getPublisherActivityInterface().addChildrenListener(mListAdapter);
    }

    @Override
    protected void removeCanisterListeners() {
        super.removeCanisterListeners();
        Log.d(LOG_TAG, "Listeners going to be removed");
        getPublisherActivityInterface().removeChildrenListener(mListAdapter);
    }

    /**
     * One error strategy is shared by the list items and the header images; it is created on first
     * use and destroyed only in onDestroyView.
     */
    private void initListAdapter() {
		if(mImageLoadErrorStrategy == null) {
			mImageLoadErrorStrategy = new NetworkImageErrorStrategy(getActivity());
		}
        mListAdapter = new PublisherChildrenListAdapter(getActivity(), getPublisherActivityInterface().getChildrenPager(), mImageLoadErrorStrategy);
        // The grid adapter wraps the list adapter and lays its items into rows of three inside
        // mListView.
        mGridAdapter = new ListGrid3ColumnsCanisterAdapter(mListView, R.layout.listview_grid_3columns_publisher_item, mListAdapter);
        mGridAdapter.setOnListClickListener(new ListGridCanisterAdapter.OnListClickListener() {

            @Override
            public void onListAdapterClick(View view, int position) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // The click position indexes into the list adapter; its JSON is turned into a
                    // model object, and the best content for the current activity decides the
                    // language to open.
                    JsonElement itemJson = mListAdapter.getItemAs(JsonElement.class, position);
                    IMTGObject object = Models.ensureModel(mListAdapter.getDataModel(), Model1_2.class).getMTGObject(itemJson);
                    IContent content = IMTGObjectUtils.findBestContent(object, activity, true);
                    if (content != null) {
                        String uuid = object.getUuid();
                        String lang = content.getLanguage();
                        // Opens the details screen for the item's uuid in the chosen content's
                        // language; items without content are only logged.
                        Intent intent = MTGObjectDetailsActivity.getIntent(getActivity(), uuid, lang);
                        startActivity(intent);
                    } else {
                        Log.e(LOG_TAG, "The incoming item doens't have any content object");
                    }
                } else {
                    Log.w(LOG_TAG, "Context is detached");
                }
            }

        });
        mListView.setAdapter(mGridAdapter);
    }

    @Override
    protected void onParentCanisterUpdated(DataRootCanister canister, final long token, final Bundle fetchExtras) {
        super.onParentCanisterUpdated(canister, token, fetchExtras);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The header is filled only when the canister has no error and holds data; otherwise
            // the views keep whatever they showed before.
            if (canister.getError() == null) {
                View root = getView();
                NetworkImageView publisherLogoView = root.findViewById(R.id.publisher_logo);
                TextView titleView = root.findViewById(android.R.id.title);
                TextView descriptionView = root.findViewById(android.R.id.summary);
                AspectRatioImageView169KenBurns photo = (AspectRatioImageView169KenBurns) getView().findViewById(R.id.photo_kenburns);
                AspectRatioImageView169 photoImg = (AspectRatioImageView169) getView().findViewById(R.id.photo_img);
                IDataRoot dataRoot = canister.getData();
                if (dataRoot != null) {
                    final IMTGObject object = Models.ensureModel(dataRoot.getModel(), Model1_2.class).getMTGObject(dataRoot.getData(JsonElement.class));
                    IContent content = IMTGObjectUtils.findBestContent(object, activity, true);
                    if (content != null) {
                        titleView.setText(content.getTitle());
                        String description = content.getSummary();
                        // The summary view is made visible only for non-empty text; for null or
                        // empty text its visibility stays as the layout set it.
                        if (description != null && !description.isEmpty()) {
                            descriptionView.setVisibility(View.VISIBLE);
                            descriptionView.setText(description);
                        }

                        IMedia logo = content.getLogo();
                        IMedia cover = content.getCover();
                        if (logo != null) {
                            // The logo path pairs the logo's uuid with the content provider's uuid
                            // and requests the png format.
                            NetworkImagePath target = new NetworkImagePath(logo.getUuid(), object.getContentProvider().getUuid(), false, "png");
                            publisherLogoView.setErrorStrategy(mImageLoadErrorStrategy);
                            publisherLogoView.setImagePath(target, 0);
                        }
                        // Together with the next block, exactly one of the two cover views ends up
                        // visible: the network cover when one exists, else the bundled placeholder
                        // image.
                        if (cover != null) {
                            photo.setVisibility(View.VISIBLE);
                            photoImg.setVisibility(View.GONE);
                            NetworkImagePath target = new NetworkImagePath(cover.getUuid(), object.getContentProvider().getUuid());
                            target.setUseResolution(false);
                            photo.setErrorStrategy(mImageLoadErrorStrategy);
                            photo.setImagePath(target, 0);
                        }
                        if (cover == null) {
                            photo.setVisibility(View.GONE);
                            photoImg.setImageResource(R.drawable.img_publisher_cover);
                            photoImg.setVisibility(View.VISIBLE);
                        }

                        // The child count comes from the content itself, not from the loaded
                        // children list.
                        int childrenCount = content.getChildrenCount();
                        TextView childrenCountText = getView().findViewById(R.id.children_count);
                        childrenCountText.setText(Integer.toString(childrenCount));

                        IContacts contacts = object.getContacts();
                        // Because && binds tighter than ||, the button shows when the contacts
                        // hold any link, or when the description is non-empty. For example, null
                        // contacts with description "About us" still shows it.
                        if (contacts != null && (contacts.getWebSite() != null || contacts.getFacebook() != null
                                || contacts.getGooglePlus() != null || contacts.getInstagram() != null
                                || contacts.getTwitter() != null || contacts.getVK() != null
                                || contacts.getYoutube() != null) || content.getDescription() != null && !content.getDescription().isEmpty()) {
                            View contacsDividerView = root.findViewById(R.id.contacts_divider);
                            contacsDividerView.setVisibility(View.VISIBLE);

                            View contactsBtn = root.findViewById(R.id.contact_btn);
                            contactsBtn.setVisibility(View.VISIBLE);
                            contactsBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The final object captured from this update supplies the uuid
                                    // for the publisher details screen.
                                    Intent intent = PublisherDetailsActivity.getLaunchIntent(getActivity(), object.getUuid());
                                    getActivity().startActivity(intent);
                                }
                            });
                        } else {
                            Log.w(LOG_TAG, "The incoming item doens't have contacts");
                        }
                    }
                }
            }
        } else {
            Log.w(LOG_TAG, "Context is detached");
        }
    }
}
