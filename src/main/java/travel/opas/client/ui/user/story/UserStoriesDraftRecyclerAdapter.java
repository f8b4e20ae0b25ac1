/*
 * Shows a user's draft and publishing stories in a RecyclerView and rebuilds its list from a
 * data-root canister each time that canister is updated or invalidated. On the first refresh the
 * adapter takes the whole list as it is. Later refreshes match the new stories to the held list by
 * UUID and send separate remove, insert, move and change notifications. Each change carries a
 * payload that names which of image, title and published status differ, so the view holder redraws
 * only those parts. The view holder sets status text and colour, dims stories still in progress,
 * and sends a click to the editor, a preview screen or a wait toast, depending on the status.
 */
package travel.opas.client.ui.user.story;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.Canister;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.model.userstory.IUserImage;
import org.tellevik.framework.model.userstory.IUserMedia;
import org.tellevik.framework.model.userstory.IUserStory;
import org.tellevik.framework.model.userstory.json.JsonUserStory;

import travel.opas.client.R;
import travel.opas.client.ui.OutdoorTouristAttractionActivity;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;

final class UserStoriesDraftRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ICanisterListener {
    private Context mContext;
    /**
     * Text colour for stories with no published status, whose info line shows a date instead of a
     * status.
     */
    private int mInfoColorDefault;
    // User story in pending, on review, processing, etc. statuses text color
    private int mInfoColorState;
    // User story in error status text color
    private int mInfoColorError;
    // User story success state text color
    private int mInfoColorSuccess;
    /**
     * Used after the "today" or "yesterday" label. Both formats take the default locale once, when
     * the adapter is created.
     */
    private final SimpleDateFormat mDateFormatTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Used for stories last updated two or more whole days ago.
     */
    private final SimpleDateFormat mDateFormatFull = new SimpleDateFormat("LLLL dd, yyyy", Locale.getDefault());
    private IUserStoryItemListener mItemListener;
    /**
     * Token from the latest onCanisterUpdated, returned by getToken. It stays 0 until the first
     * update arrives.
     */
    private long mToken = 0L;

    /**
     * Null until the first refresh. Binding, item count and isInitialized all treat null as
     * "nothing loaded yet", which is not the same as an empty list.
     */
    private List<JsonUserStory> mData = null;

    UserStoriesDraftRecyclerAdapter(final Context context, final IUserStoryItemListener listener) {
        mContext = context;
        mItemListener = listener;
        mInfoColorDefault = ContextCompat.getColor(context, R.color.login_inactive_hint_color);
        mInfoColorState = ContextCompat.getColor(mContext, R.color.login_active_hint_color);
        mInfoColorError = ContextCompat.getColor(mContext, R.color.primary);
        mInfoColorSuccess = ContextCompat.getColor(mContext, R.color.green);
    }

    @Override
    public int getItemViewType(final int position) {
        // Only one view type exists. Any position at or past the item count is rejected with an
        // exception.
        if (position >= getItemCount())
            throw new RuntimeException("Out of bounds exception");
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                // attachToRoot is false because RecyclerView attaches the view itself.
                return new UserStoryViewHolder(LayoutInflater.from(mContext)
                        .inflate(R.layout.list_item_user_story, parent, false));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Read into a local so the null check and the get use the same list.
        final List<JsonUserStory> data = mData;
        if (data != null && holder instanceof UserStoriesDraftRecyclerAdapter.UserStoryViewHolder)
            ((UserStoriesDraftRecyclerAdapter.UserStoryViewHolder) holder).setData(data.get(position));
    }

    /**
     * RecyclerView passes here the payloads given to notifyItemChanged. For example,
     * notifyItemChanged(3, p) where p lists only "title" redraws just the title of row 3. With no
     * payload the whole row is bound.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position, final List<Object> payloads) {
        if (mData == null || !(holder instanceof UserStoryViewHolder)) return;
        // If several change payloads are queued for one row before binding, only the first one is
        // applied.
        if (payloads != null && payloads.size() > 0) {
            final Object payload = payloads.get(0);
            if (payload != null && payload instanceof UserStoryPayload) {
                ((UserStoryViewHolder) holder).setPayload((UserStoryPayload) payload);
            }
        } else {
            ((UserStoryViewHolder) holder).setData(mData.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return mData != null ? mData.size() : 0;
    }

    /* ------------------------- ICanisterListener -------------------------------------------- */

    @Override
    public void onCanisterInvalidated(final ICanister canister, final Bundle bundle) {
        // Invalidation is handled like an update, but it keeps the old token.
        refreshData(canister);
    }

    @Override
    public void onCanisterUpdated(final ICanister canister, final long token, final Bundle fetchExtras) {
        refreshData(canister);
        // The token is stored after the list has been refreshed.
        mToken = token;
    }

    /**
     * The order below matters because every position is looked up again in mData after the
     * previous mutation: removals first, then inserts, then moves and changes. The first call,
     * while mData is null, just adopts the new list and redraws everything.
     */
    private void refreshData(final ICanister canister) {
        // toDelete starts with every current story and loses each one found again in the new data,
        // so in the end it holds only the stories that vanished.
        final List<JsonUserStory> toInsert = new ArrayList<>();
        final List<UserStoryPayload> toMove = new ArrayList<>();
        final List<JsonUserStory> toDelete = new ArrayList<>();
        if (mData != null) {
            toDelete.addAll(mData);
        }
        final List<JsonUserStory> data = new ArrayList<>();
        // The cast needs a DataRootCanister; any other canister type throws ClassCastException
        // here.
        final Canister dataRootCanister = (DataRootCanister) canister;
        if (dataRootCanister.hasData()) {
            final IDataRoot root = (IDataRoot) dataRootCanister.getData();
            final Iterator iterator = root.getIterator(JsonElement.class);
            while (iterator.hasNext()) {
                // Each JsonElement from the root is wrapped as a story.
                final JsonUserStory item = new JsonUserStory((JsonElement)iterator.next());
                // see if it's a new item
                if (mData != null) {
                    // A linear search by UUID for each incoming story, so one refresh costs about
                    // the old size times the new size.
                    final Pair<Integer, JsonUserStory> find = findUserStory(mData, item.getUUID());
                    if (find.second != null) {
                        final UserStoryPayload payload = getUserStoryPayload(find.second, item);
                        // A payload is queued only when at least one part differs. A story that
                        // has not changed gets no notification.
                        if (payload != null && payload.getChanges() != null && payload.getChanges().size() > 0) {
                            toMove.add(payload);
                        }
                        // Taking the matched story out of toDelete keeps it from being removed
                        // below.
                        toDelete.remove(find.second);
                    } else {
                        // new item
                        toInsert.add(item);
                    }
                }
                // data keeps the full new list in source order. It becomes mData on the first
                // refresh and gives the target index for moves.
                data.add(item);
            }
        }
        if (mData != null) {
            // remove missing items
            for (final JsonUserStory i : toDelete) {
                // The position is looked up again on every pass because each removal shifts the
                // later rows. For example, when rows 1 and 3 of five go, the old row 3 is at index
                // 2 once row 1 is removed.
                final Pair<Integer, JsonUserStory> find = findUserStory(mData, i.getUUID());
                if (find.second != null) {
                    mData.remove(find.second);
                    notifyItemRemoved(find.first);
                }
            }
            // insert new drafts at the top, in their order in the new data
            int insertPosition = 0;
            for (final JsonUserStory i : toInsert) {
                if (mData.size() > 0) {
                    mData.add(insertPosition, i);
                } else {
                    // On an empty list, appending is the same as inserting at index 0.
                    mData.add(i);
                }
                notifyItemInserted(insertPosition++);
            }

            // move items if needed
            for (final UserStoryPayload p : toMove) {
                // The current position is read after the removals and inserts, which have shifted
                // indexes.
                final Pair<Integer, JsonUserStory> find = findUserStory(mData, p.getUserStory().getUUID());
                if (find.second != null) {
                    // find new position
                    final Pair<Integer, JsonUserStory> find2 = findUserStory(data, p.getUserStory().getUUID());
                    // The story moves to its index in the new data only when that index differs
                    // from its current one and lies within mData. Otherwise it is
                    // replaced where it stands.
                    if (find2.first != -1 && find2.first < mData.size() && !find2.first.equals(find.first)) {
                        // Example: a story at index 4 whose index in the new data is 1 is removed,
                        // added again at 1, reported as moved from 4 to 1, and then changed at 1
                        // with its payload.
                        mData.remove(find.second);
                        // The story put back is the instance from the new data, and its UUID is
                        // the same as that of the payload's story.
                        mData.add(find2.first, find2.second);
                        notifyItemMoved(find.first, find2.first);
                        notifyItemChanged(find2.first, p);
                    } else {
                        // Replacing in place keeps the row's position and binds only the parts the
                        // payload names.
                        mData.set(find.first, p.getUserStory());
                        notifyItemChanged(find.first, p);
                    }
                }
            }

        } else {
            // Only the first refresh reaches this branch, because the per-item diff above runs
            // only when mData already exists.
            mData = data;
            notifyDataSetChanged();
        }
    }

    /**
     * Attaching and detaching need no work; the list changes only on update or invalidation.
     */
    @Override
    public void onDetachFromCanister(final ICanister canister) {

    }

    @Override
    public void onAttachedToCanister(final ICanister canister) {

    }

    /**
     * Loading state is not shown by this adapter.
     */
    @Override
    public void onCanisterLoading(ICanister canister, boolean isWaiting, Bundle params) {
    }

    @Override
    public long getToken() {
        return mToken;
    }

    /**
     * True when any held story is "processing" or "canceling". False when nothing is loaded or no
     * story is in those states.
     */
    boolean isSyncable() {
        if (mData != null) {
            for (final IUserStory item : mData) {
                final String status = item.getPublishedStatus();
                if (status != null && (status.equals("processing") || status.equals("canceling"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Tells "no refresh yet" apart from a refresh that returned no stories.
     */
    boolean isInitialized() {
        return mData != null;
    }

    /* ================================= Inner ============================================== */

    private UserStoryPayload getUserStoryPayload(final JsonUserStory old, final JsonUserStory update) {
        // Gives null for missing stories or for stories whose UUIDs differ, and refreshData then
        // queues nothing.
        if (old == null || update == null || old.getUUID() == null || !old.getUUID().equals(update.getUUID()))
            return null;
        final UserStoryPayload payload = new UserStoryPayload(update);
        final List<String> changes = new ArrayList<>();
        final List<IUserImage> oldImages = old.getImages();
        final List<IUserImage> updatedImages = update.getImages();
        // Only the first image is compared, by file name. A missing image or a missing file name
        // becomes "", so two stories without images count as equal.
        final IUserMedia oldImage = oldImages != null && oldImages.size() > 0 ? oldImages.get(0) : null;
        final IUserMedia updatedImage = updatedImages != null && updatedImages.size() > 0 ? updatedImages.get(0) : null;
        final String oldImageURI = oldImage != null && oldImage.getFileName() != null ? oldImage.getFileName() : "";
        final String updatedImageURI = updatedImage != null && updatedImage.getFileName() != null ? updatedImage.getFileName() : "";

        if (!(oldImageURI.equals(updatedImageURI))) changes.add("image");
        String oldTitle = old.getTitle() != null ? old.getTitle() : "";
        String newTitle = update.getTitle() != null ? update.getTitle() : "";
        if (!oldTitle.equals(newTitle)) {
            changes.add("title");
        }
        // Status is compared after mapping. "checking" to "publishing" maps to "uploading" on both
        // sides, so it is not a change on its own, because both show the same text.
        final String oldStatus = mapPublishedStatus(old.getPublishedStatus());
        final String updatedStatus = mapPublishedStatus(update.getPublishedStatus());
        // A different last-updated value also marks the status as changed, since the date text for
        // stories with no status comes from it.
        if (old.getLastUpdated() != update.getLastUpdated() ||
                !oldStatus.equals(updatedStatus)){
            changes.add("published_status");
        }
        payload.setChanges(changes);
        return payload;
    }

    /**
     * Groups the same three statuses that updateStatus shows with one label. Null becomes "" so
     * equals can be called safely.
     */
    private String mapPublishedStatus(final String status) {
        if (status == null) return "";
        if (status.equals("checking") || status.equals("uploading") || status.equals("publishing")) return "uploading";
        return status;
    }

    /**
     * Returns the index and story of the first match, or (-1, null) when there is none. Callers
     * test the second value for null.
     */
    private Pair<Integer, JsonUserStory> findUserStory(final List<JsonUserStory> data, final String uuid) {
        // search by UUID
        if (data != null && data.size() > 0) {
            for (int i = 0; i < data.size(); i++) {
                final JsonUserStory o = data.get(i);
                if (o.getUUID().equals(uuid)) {
                    return new Pair<>(i, o);
                }
            }
        }
        return new Pair<>(-1, null);
    }


    private final class UserStoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private View mItemView;
        private NetworkImageView mIcon;
        private ImageView mMenu;
        private TextView mTitle;
        private TextView mInfo;
        private IUserStory mUserStory;
        /**
         * These statuses dim the title and icon to 0.3 alpha through isProcessing.
         */
        private final String[] mProcessingStatuses = {  // statuses shown dimmed
                "checking",
                "uploading",
                "publishing",
                "processing",
                "canceling",
                "pending"
        };
        UserStoryViewHolder(final View view) {
            super(view);
            mItemView = view;
            view.setOnClickListener(this);
            mIcon = view.findViewById(android.R.id.icon);
            mMenu = view.findViewById(R.id.menu);
            // The menu click passes the holder's current adapter position and the story bound to
            // it.
            mMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (mItemListener != null) {
                        mItemListener.onItemMoreActionClick(v, getAdapterPosition(), mUserStory);
                    }
                }
            });
            mTitle = view.findViewById(android.R.id.title);
            mInfo = view.findViewById(R.id.content_view);
        }

        public void setData(JsonUserStory data) {
            // A full bind is a payload that names all three parts, so it goes through the same
            // code as a partial update.
            setPayload(new UserStoryPayload(data, Arrays.asList("image", "title", "published_status")));
        }

        void setPayload(final UserStoryPayload payload) {
            // A payload with no change list, or an empty one, does nothing and keeps the row as it
            // is.
            if (payload != null && payload.getUserStory() != null && payload.getChanges() != null && payload.getChanges().size() !=0) {
                mUserStory = payload.mUserStory;
                if (payload.getChanges().contains("published_status")) {
                    updateStatus();
                }
                if (payload.getChanges().contains("title")) {
                    updateTitle();
                }
                if (payload.getChanges().contains("image")) {
                    updateImage();
                }
            }
        }

        private void updateStatus() {
            String status = mUserStory.getPublishedStatus();
            // With no status the line shows a relative date. DAYS.convert truncates, so 30 hours
            // ago gives 1 and shows "yesterday, HH:mm", while 50 hours gives 2 and shows the full
            // date.
            if (TextUtils.isEmpty(status)) {
                Date now = new Date();
                Date date = new Date(mUserStory.getLastUpdated());
                long diffMillis = now.getTime() - date.getTime();
                if (TimeUnit.DAYS.convert(diffMillis, TimeUnit.MILLISECONDS) < 1) {
                    mInfo.setText(String.format("%1$s, %2$s", mContext.getString(R.string.string_today), mDateFormatTime.format(date)));
                } else if (TimeUnit.DAYS.convert(diffMillis, TimeUnit.MILLISECONDS) < 2) {
                    mInfo.setText(String.format("%1$s, %2$s", mContext.getString(R.string.string_yesterday), mDateFormatTime.format(date)));
                } else {
                    mInfo.setText(mDateFormatFull.format(date));
                }
                mInfo.setTextColor(mInfoColorDefault);
            } else {
                // Any status not listed here leaves the info text and its colour as they were set
                // before.
                switch (status) {
                    case "pending":
                        mInfo.setText(R.string.user_story_published_status_pending);
                        mInfo.setTextColor(mInfoColorState);
                        break;
                    case "canceling":
                        mInfo.setText(R.string.user_story_published_status_canceling);
                        mInfo.setTextColor(mInfoColorState);
                        break;
                    case "checking":
                    case "uploading":
                    case "publishing":
                        mInfo.setText(R.string.user_story_published_status_uploading);
                        mInfo.setTextColor(mInfoColorState);
                        break;
                    case "processing":
                        mInfo.setText(R.string.user_story_published_status_in_review);
                        mInfo.setTextColor(mInfoColorState);
                        break;
                    case "failed":
                        mInfo.setText(R.string.user_story_published_status_error);
                        mInfo.setTextColor(mInfoColorError);
                        break;
                    case "created":
                        mInfo.setText(R.string.user_story_published_status_created);
                        mInfo.setTextColor(mInfoColorSuccess);
                        break;
                }
            }
            // Dimming is worked out again on every status redraw, so a recycled row never keeps
            // the alpha of another story.
            mTitle.setAlpha(isProcessing() ? 0.3f : 1);
            mIcon.setAlpha(isProcessing() ? 0.3f : 1);
        }

        private void updateTitle() {
            String title = null;
            // The title is trimmed first, so a title made only of whitespace shows the empty-title
            // placeholder.
            if (!TextUtils.isEmpty(mUserStory.getTitle())) {
                title = mUserStory.getTitle().trim();
            }
            if (!TextUtils.isEmpty(title)) {
                mTitle.setText(title);
            } else {
                mTitle.setText(R.string.user_story_draft_empty_title);
            }
        }

        private void updateImage() {
            List<IUserImage> images = mUserStory.getImages();
            // Only the first image is shown. A null path clears any image left from a recycled
            // row.
            if (!images.isEmpty()) {
                IUserImage img = images.iterator().next();
                mIcon.setImagePath(new NetworkImagePath(img.getUUID(), mUserStory.getContentProviderUUID()), 0);
            } else {
                mIcon.setImagePath(null, 0);
            }
        }

        private boolean isProcessing() {
            return mUserStory != null && mUserStory.getPublishedStatus() != null && ArrayUtils.contains(mProcessingStatuses, mUserStory.getPublishedStatus());
        }

        @Override
        public void onClick(View v) {
            // The position is negative when the holder is no longer bound, and such clicks are
            // ignored.
            if (getAdapterPosition() >= 0) {
                final String status = mUserStory.getPublishedStatus();
                // A "failed" story or one with no status opens the editor, and a "created" story
                // opens a preview built from its first content. Any other status only shows a
                // please-wait toast.
                if (status != null) {
                    switch (status) {
                        case "failed":
                            mContext.startActivity(UserStoryEditorActivity.getLaunchIntent(mContext, mUserStory.getUUID()));
                            break;
                        case "created":
                            mContext.startActivity(OutdoorTouristAttractionActivity.getLaunchPreviewIntent(mContext,
                                    mUserStory.convertToMtgObject(mContext).getFirstContent().getUri()));
                            break;
                        default:
                            Toast.makeText(mContext, R.string.dialog_please_wait, Toast.LENGTH_SHORT).show();
                            break;
                    }
                } else {
                    mContext.startActivity(UserStoryEditorActivity.getLaunchIntent(mContext, mUserStory.getUUID()));
                }
            }
        }
    }

    /**
     * Pairs a story with the names of the parts to redraw. The one-argument constructor leaves the
     * change list null until setChanges is called.
     */
    private final class UserStoryPayload {
        List<String> mChanges;
        final JsonUserStory mUserStory;

        UserStoryPayload(final JsonUserStory story) {
            this(story, null);
        }

        UserStoryPayload(final JsonUserStory userStory, final List<String> changes) {
            mUserStory = userStory;
            mChanges = changes;
        }

        JsonUserStory getUserStory() {
            return mUserStory;
        }

        List<String> getChanges() {
            return mChanges;
        }

        void setChanges(final List<String> changes) {
            mChanges = changes;
        }

    }

    /* ================================= Listener =========================================== */

    interface IUserStoryItemListener {
        /**
         * Called when the overflow menu of a row is tapped.
         */
        public void onItemMoreActionClick(final View v, final int position, final IUserStory data);
    }

}
