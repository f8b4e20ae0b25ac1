/*
 * Shows a user's published stories from a paged list data root and keeps stories the user has
 * deleted out of that list. When a delete background task reports success, the row is removed from
 * the held data root, the adapter is notified, a statistics event is logged, and the UUID is added
 * to a set. Each later canister update removes every entry whose UUID is in that set before the
 * base adapter receives the data, so a reloaded page does not show a deleted story again. The set
 * is restored from the saved-instance bundle under "extra_removed_items". mData replaces the base
 * data root from an update until the next invalidation.
 */
package travel.opas.client.ui.user.story;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IContentProvider;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.json.JsonMTGObject;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.IPager;
import org.tellevik.framework.data.adapter.recycler.AListDataRootCanisterRecyclerAdapter;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.retry.IErrorStrategy;

import travel.opas.client.R;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.OutdoorTouristAttractionActivity;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.ui.user.story.list.backround.IUserStoryListBackgroundTaskListener;
import travel.opas.client.ui.user.story.list.backround.UserStoryListBackgroundTaskTag;
import travel.opas.client.util.IMTGObjectUtils;

class UserStoriesPublishedRecyclerAdapter extends AListDataRootCanisterRecyclerAdapter<ListDataRootCanister> implements IUserStoryListBackgroundTaskListener {
    interface IUserStoryItemListener {
        void onItemMoreActionClick(View v, int position, IMTGObject routeItem);
    }

    /**
     * UUIDs deleted through this adapter. Entries are only ever added, and the constructor
     * replaces this initial set.
     */
    private HashSet<String> mDeletedUUIDs = new HashSet<>();
    private IUserStoryItemListener mItemListener;
    /**
     * Filtered copy of the canister data. It is null before the first update, after an
     * invalidation, or when the canister had no data, and in each case getDataRoot falls back to
     * the base class.
     */
    private IDataRoot mData;
    private Model1_2 mModel;


    UserStoriesPublishedRecyclerAdapter(Context context, IPager pager, int currentPageNumber, IErrorStrategy errorStrategy, ItemClickListener itemClickListener, IUserStoryItemListener itemListener, Bundle savedInstanceState) {
        super(context, pager, currentPageNumber, errorStrategy, itemClickListener, savedInstanceState);

        mItemListener = itemListener;
        // If there is no bundle or the key is absent, the adapter starts with an empty set.
        HashSet<String> savedUUIDs = savedInstanceState != null ? (HashSet<String>) savedInstanceState.getSerializable("extra_removed_items") : null;
        mDeletedUUIDs = savedUUIDs != null ? savedUUIDs : new HashSet<String>();
        // The model may be null at this point; onBindViewHolder fetches it lazily through
        // Models.ensureModel.
        mModel = Models.mInstance.getModel(Model1_2.class);
    }


    @Override
    public IDataRoot getDataRoot() {
        return mData == null ? super.getDataRoot() : mData;
    }


    @Override
    public void onCanisterUpdated(ICanister canister, long token, Bundle fetchExtras) {
        final DataRootCanister dataRootCanister = (DataRootCanister) canister;
        IDataRoot dataRoot = dataRootCanister.hasData() ? dataRootCanister.getData() : null;
        if (dataRoot != null) {
            // Remove deleted items
            JsonElement el;
            // The first pass only records matching indices, because removing items while iterating
            // would disturb the iterator.
            Iterator iterator = dataRoot.getIterator(JsonElement.class);
            int index = 0;
            ArrayList<Integer> removedPositions = new ArrayList<>();
            while (iterator.hasNext()) {
                el = (JsonElement) iterator.next();
                IMTGObject journey = new JsonMTGObject(el, mModel);
                if (mDeletedUUIDs.contains(journey.getUuid()))
                    removedPositions.add(index);
                index++;
            }
            // Removal runs from the highest index down so earlier removals do not shift later
            // targets. For matches at 1 and 3, removing 3 and then 1 is correct, but removing 1
            // first would move the old item 3 to index 2.
            for (int i = removedPositions.size() - 1; i >= 0; i--)
                dataRoot.removeListItem(removedPositions.get(i).intValue());
        }

        // This is assigned even when null, which clears any earlier filtered data.
        mData = dataRoot;

        // The base class is notified only after filtering, so its item count and rows reflect the
        // removals.
        super.onCanisterUpdated(canister, token, fetchExtras);
    }


    @Override
    public void onCanisterInvalidated(ICanister canister, Bundle fetchExtras) {
        mData = null;

        super.onCanisterInvalidated(canister, fetchExtras);
    }


    @Override
    public boolean onBackgroundTaskStarted(UserStoryListBackgroundTaskTag tag, Bundle options) {
        return false;
    }


    @Override
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public boolean onBackgroundTaskResult(UserStoryListBackgroundTaskTag tag, Bundle options) {
        // Only DELETE_TOURIST_ATTRACTION is handled; every other tag returns false.
        switch (tag) {
            case DELETE_TOURIST_ATTRACTION:
                String key_status = options.getString("extra_key_status");
                // A missing or non-success status falls through to the break and returns false.
                if (key_status != null && key_status.equals("success")) {
                    Bundle params = options.getBundle("extra_key_params");
                    String uuid = params != null ? params.getString("uuid") : null;
                    if (uuid != null) {
                        IMTGObject mtgObject = null;
                        // A linear scan finds the row; it returns -1 when the story is not in the
                        // currently loaded list.
                        int i = getItemPosition(uuid);
                        if (i >= 0 && mData != null) {
                            // The object is read before removeListItem, because getItemAs reads
                            // whatever is stored at index i.
                            if (mModel != null)
                                mtgObject = mModel.getMTGObject(getItemAs(JsonElement.class, i));

                            mData.removeListItem(i);
                            notifyItemRemoved(i);
                        }

                        String lang = null;
                        String title = null;
                        IContent content = mtgObject != null ? mtgObject.getFirstContent() : null;
                        if (content != null) {
                            lang = content.getLanguage();
                            title = content.getTitle();
                        }
                        // The event is logged even when the row was not found, in which case lang
                        // and title are null.
                        StatisticHelper.onUserStoryDeleted(uuid, lang, title);

                        // The UUID is remembered even without a visible row, so a later page that
                        // contains the story still filters it out.
                        mDeletedUUIDs.add(uuid);
                    }
                    // The event counts as handled whenever the status is success, even if the uuid
                    // was missing.
                    return true;
                }

                break;
        }
        return false;
    }


    @Override
    public boolean onBackgroundTaskStopped(UserStoryListBackgroundTaskTag tag, Bundle options) {
        return false;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The base class gets the first chance to build a holder; null means the view type is left
        // to this adapter.
        RecyclerView.ViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
        if (viewHolder == null)
            viewHolder = new UserStoryViewHolder(mLayoutInflater.inflate(R.layout.list_item_user_story, parent, false));
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Only story rows are bound with story data; holders from the base class are bound only by
        // super.
        if (holder instanceof UserStoryViewHolder) {
            if (mModel == null)
                mModel = Models.ensureModel(getDataModel(), Model1_2.class);

            ((UserStoryViewHolder) holder).setData(mModel, getItemAs(JsonElement.class, position));
        }
    }


    /**
     * This expects a non-null uuid. Calling equals on it tolerates stories whose own UUID is null.
     */
    private int getItemPosition(String uuid) {
        for (int i = 0, count = getItemCount(); i < count; i++) {
            JsonElement el = getItemAs(JsonElement.class, i);
            JsonMTGObject mtgObject = new JsonMTGObject(el, mModel);
            if (uuid.equals(mtgObject.getUuid()))
                return i;
        }
        return -1;
    }

    private final class UserStoryViewHolder extends ListItemViewHolder {
        IMTGObject mUserStory;

        private NetworkImageView mIcon;
        private ImageView mMenu;
        private TextView mTitle;

        UserStoryViewHolder(View itemView) {
            super(itemView);

            mIcon = itemView.findViewById(android.R.id.icon);

            mMenu = itemView.findViewById(R.id.menu);
            // The position is read at click time, so it reflects the row's current place after
            // earlier removals.
            mMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItemListener != null)
                        mItemListener.onItemMoreActionClick(v, getAdapterPosition(), mUserStory);
                }
            });

            mTitle = itemView.findViewById(android.R.id.title);
        }


        public void setData(Model1_2 model, JsonElement object) {
            mUserStory = model.getMTGObject(object);

            String imageUuid = null;

            // When no content is found, the title is not set and the image path falls back to
            // null.
            IContent content = IMTGObjectUtils.findBestContent(mUserStory, itemView.getContext(), true);
            if (content != null) {
                mTitle.setText(content.getTitle());
                IMedia image = content.getFirstImage();
                if (image != null)
                    imageUuid = image.getUuid();
            }

            IContentProvider contentProvider = mUserStory.getContentProvider();
            // The path is built only when both the image UUID and the provider UUID are available;
            // otherwise null is passed.
            NetworkImagePath imagePath = imageUuid != null && contentProvider != null ? new NetworkImagePath(imageUuid, contentProvider.getUuid()) : null;
            mIcon.setImagePath(imagePath, 0l);
        }


        @Override
        protected void onItemClick(int itemPosition) {
            // The attraction screen opens with the URI of the story's first content, which ignores
            // the language choice used for the title.
            mContext.startActivity(OutdoorTouristAttractionActivity.getLaunchIntent(mContext, mUserStory.getFirstContent().getUri()));
        }
    }
}
