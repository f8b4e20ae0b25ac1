/*
 * Shows a user story's images as a reorderable grid with an optional leading "add image" header
 * cell. The header is present only while the image count is below the maximum, and every position
 * mapping subtracts getHeaderOffset() to turn an adapter position into a list index. Add, remove,
 * drag-move and refresh calls keep mImages, the header flag and the RecyclerView notifications in
 * step. Every add, remove or move renumbers the images through fixImageOrder, which reports the
 * new list to the ImagePickerListener. The listener also receives add, view and delete clicks from
 * the view holders.
 */
package travel.opas.client.ui.user.story;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.tellevik.framework.model.userstory.IUserImage;
import org.tellevik.framework.model.userstory.IUserMedia;
import org.tellevik.framework.model.userstory.json.JsonUserImage;

import travel.opas.client.R;
import travel.opas.client.ui.base.recyclerview.ItemTouchHelperAdapter;
import travel.opas.client.ui.base.recyclerview.ItemTouchHelperViewHolder;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;

/**
 * View type 0 is the header cell and view type 1 is an image cell; getItemViewType and
 * onCreateViewHolder must agree on these two values.
 */
class UserStoryImagePickerRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

    private Context mContext;

    /**
     * Kept in display order; index i is shown at adapter position i + getHeaderOffset().
     */
    private List<IUserImage> mImages;
    private ImagePickerListener mImagePickerListener;

    /**
     * Upper bound on the image count: the header disappears once mImages.size() reaches this value
     * and returns when it drops below.
     */
    private int mMaxElements;
    private boolean mShowHeader = false;
    /**
     * Stored even while the header is hidden, so the next header bind picks it up.
     */
    private boolean mHeaderError = false;

    private int mProgressColor;
    private int mErrorColor;
    private String mContentProviderUUID;

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the header. For example, with max 5 and 4 images, the header sits
        // at 0 and image index 2 sits at position 3.
        if (mShowHeader && position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_image_picker_header, parent, false));
            case 1:
                return new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_image_picker_regular, parent, false));
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ImageViewHolder) {
            ((ImageViewHolder) holder).setData(mImages.get(position - getHeaderOffset()));
        } else if (holder instanceof HeaderViewHolder) {
            ((HeaderViewHolder) holder).setData(mHeaderError);
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot when the header is shown, so 4 images plus the header give a count of 5.
        return mImages.size() + getHeaderOffset();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Moves that start or end on the header slot are refused, so the header always stays at
        // position 0.
        if (fromPosition < getHeaderOffset() || toPosition < getHeaderOffset()) {
            return false;
        }
        // Positions are converted to list indexes, the two entries are swapped, and the list is
        // then renumbered. A move from 1 to 2 with the header shown swaps indexes 0 and 1.
        Collections.swap(mImages, fromPosition - getHeaderOffset(), toPosition - getHeaderOffset());
        fixImageOrder();
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        mImages.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * The incoming collection is copied into a new list, so later changes here don't touch the
     * caller's collection, and null yields an empty list. Colors are resolved once so that view
     * holders can tint without looking them up again.
     */
    UserStoryImagePickerRecyclerViewAdapter(Context context, String contentProviderUUID, Collection<IUserImage> images, ImagePickerListener listener, int maxElements) {
        this.mContext = context;
        this.mContentProviderUUID = contentProviderUUID;
        mImages = (images != null) ? new ArrayList<>(images) : new ArrayList<IUserImage>();
        mImagePickerListener = listener;
        mMaxElements = maxElements;
        // Starting with the maximum number of images or more means the header is never created at
        // first.
        mShowHeader = mImages.size() < mMaxElements;
        mProgressColor = ContextCompat.getColor(context, R.color.accent);
        mErrorColor = ContextCompat.getColor(context, R.color.primary);
    }

    int getImageCount() {
        return mImages.size();
    }

    int getMaxImageCount() {
        return mMaxElements;
    }

    boolean isHeaderEnabled() {
        return mShowHeader;
    }

    IUserImage findImage(String uuid) {
        for (IUserImage image : mImages) {
            if (image.getUUID().equals(uuid)) {
                return image;
            }
        }

        return null;
    }

    /**
     * An image with no file name is drawn with a progress bar in ImageViewHolder.setData. Busy
     * means at least one image is still in that pending state.
     */
    boolean isBusy() {
        for (IUserImage image : mImages) {
            if (TextUtils.isEmpty(image.getFileName())) {
                return true;
            }
        }

        return false;
    }

    void addImage(IUserImage image) {
        mImages.add(image);
        fixImageOrder();

        // Inserted while the header is still counted, and only then is the header removed. With
        // max 3 and 2 images, the new image goes in at position 3 and the header then leaves
        // position 0.
        notifyItemInserted(mImages.size() - 1 + getHeaderOffset());

        if (mImages.size() >= mMaxElements) {
            removeHeaderView();
        }
    }

    void removeImage(String uuid) {
        // The position is taken before removal because it depends on the header offset in force at
        // that moment.
        int position = getImagePosition(uuid);

        if (position != -1) {
            mImages.remove(position - getHeaderOffset());
            fixImageOrder();
            notifyItemRemoved(position);
        }

        // Runs even when the UUID was not found. addHeaderView only notifies when the header was
        // actually hidden, so repeated calls insert nothing twice.
        if (mImages.size() < mMaxElements) {
            addHeaderView();
        }
    }

    /**
     * Swaps the stored entry for the given object as is, without renumbering or notifying the
     * listener, and redraws only that cell. Null input and unknown UUIDs are ignored.
     */
    void refreshImage(IUserImage image) {
        if (image == null) {
            return;
        }

        IUserImage existingImage = getImage(image.getUUID());
        if (existingImage == null) {
            return;
        }

        int index = mImages.indexOf(existingImage);
        mImages.set(index, image);

        int position = getImagePosition(image.getUUID());
        if (position != -1) {
            notifyItemChanged(position);
        }
    }

    /**
     * Only refreshes cell 0 when the header is visible, because otherwise position 0 holds an
     * image.
     */
    void setHeaderViewError(boolean headerError) {
        mHeaderError = headerError;

        if (mShowHeader) {
            notifyItemChanged(0);
        }
    }

    // Re-creates every image with its 1-based list position as order
    private void fixImageOrder() {
        for (int i = 0; i < mImages.size(); i++) {
            IUserMedia image = mImages.get(i);

            // Each image is rebuilt from only its UUID, its file name and its position.
            JsonUserImage fixedImage = new JsonUserImage.Builder(image.getUUID(), image.getFileName(), i + 1)
                    .createObject();

            mImages.set(i, fixedImage);
        }

        if (mImagePickerListener != null) {
            // The listener gets the adapter's own list object rather than a copy.
            mImagePickerListener.onActionImageReordered(mImages);
        }
    }

    private void addHeaderView() {
        // Idempotent: the insert notification fires only on a hidden-to-shown change, so the item
        // count stays consistent.
        boolean inserted = !mShowHeader;
        mShowHeader = true;

        if (inserted) {
            notifyItemInserted(0);
        }
    }

    private void removeHeaderView() {
        boolean removed = mShowHeader;
        mShowHeader = false;

        if (removed) {
            notifyItemRemoved(0);
        }
    }

    private int getHeaderOffset() {
        return mShowHeader ? 1 : 0;
    }

    /**
     * Returns an adapter position (index plus header offset), or -1 when no image has that UUID.
     */
    private int getImagePosition(String uuid) {
        IUserImage image = getImage(uuid);
        if (image == null) {
            return -1;
        }

        int position = mImages.indexOf(image);
        if (position == -1) {
            return position;
        }

        return position + getHeaderOffset();
    }

    private IUserImage getImage(String uuid) {
        for (int i = 0; i < mImages.size(); i++) {
            IUserImage image = mImages.get(i);
            if (image != null && image.getUUID().equals(uuid)) {
                return image;
            }
        }

        return null;
    }

    /**
     * The bounds check makes a stale or unset adapter position (RecyclerView.NO_POSITION is -1)
     * return null instead of throwing.
     */
    private IUserImage getImage(int position) {
        int index = position - getHeaderOffset();

        if (index > -1 && index < mImages.size()) {
            return mImages.get(position - getHeaderOffset());
        }

        return null;
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {

        private View mBackground;

        private HeaderViewHolder(View itemView) {
            super(itemView);

            mBackground = itemView.findViewById(R.id.root_container);

            itemView.findViewById(R.id.button_add_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mImagePickerListener != null) {
                        mImagePickerListener.onActionImageAddClick();
                    }
                }
            });
        }

        /**
         * Both branches reset alpha and the color filter, because holders are recycled and would
         * otherwise keep an earlier error tint. The error state dims the cell to half opacity and
         * tints the background with the error color.
         */
        public void setData(boolean error) {
            if (error) {
                mBackground.setAlpha(.5f);
                mBackground.getBackground().setColorFilter(mErrorColor, PorterDuff.Mode.SRC_IN);
            } else {
                mBackground.setAlpha(1f);
                mBackground.getBackground().clearColorFilter();
            }
        }
    }

    private class ImageViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        private View mBackground;

        private NetworkImageView mImageView;
        private ImageButton mDeleteButton;
        private ProgressBar mProgressBar;

        private ImageViewHolder(View itemView) {
            super(itemView);

            mBackground = itemView.findViewById(R.id.root_container);

            mImageView = (NetworkImageView) itemView.findViewById(R.id.image);
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // May pass null to the listener when the holder no longer has a valid
                    // position. The delete handler below checks for this case, but this handler
                    // does not.
                    IUserImage image = getImage(getAdapterPosition());

                    if (mImagePickerListener != null) {
                        mImagePickerListener.onActionImageViewClick(image);
                    }
                }
            });

            mProgressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            // The indeterminate spinner drawable is tinted once per holder with the accent color.
            mProgressBar.getIndeterminateDrawable().setColorFilter(mProgressColor, PorterDuff.Mode.SRC_IN);

            mDeleteButton = (ImageButton) itemView.findViewById(R.id.delete);
            mDeleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mImagePickerListener != null) {
                        IUserImage image = getImage(getAdapterPosition());
                        if (image != null) {
                            mImagePickerListener.onActionImageDeleteClick(image);
                        }
                    }
                }
            });
        }

        /**
         * A missing image, a missing file name or a missing provider UUID shows the progress
         * overlay and clears the picture. Otherwise the overlay is hidden and the image is loaded
         * by its UUID within the content provider, with rounded corners from the dimension
         * resource.
         */
        public void setData(IUserImage image) {
            if (image == null || image.getFileName() == null || mContentProviderUUID == null) {
                mProgressBar.setVisibility(View.VISIBLE);
                mBackground.setVisibility(View.VISIBLE);
                mImageView.setImagePath(null, 0);
            } else {
                mProgressBar.setVisibility(View.GONE);
                mBackground.setVisibility(View.GONE);

                NetworkImagePath path = new NetworkImagePath(image.getUUID(), mContentProviderUUID);
                path.setCornerRadius((int) mContext.getResources().getDimension(R.dimen.user_story_image_picker_corner_radius));

                mImageView.setImagePath(path, 0);
            }
        }

        @Override
        public void onItemSelected() {
            // Drag feedback: the cell is enlarged by 5% and half transparent until onItemClear
            // restores it.
            itemView.setScaleX(1.05f);
            itemView.setScaleY(1.05f);
            itemView.setAlpha(.5f);
        }

        @Override
        public void onItemClear() {
            itemView.setScaleX(1f);
            itemView.setScaleY(1f);
            itemView.setAlpha(1f);
        }
    }

    /**
     * Callbacks to the screen that owns the picker: add from the header, view and delete from
     * image cells, and the renumbered list after every reorder.
     */
    interface ImagePickerListener {

        void onActionImageAddClick();

        void onActionImageDeleteClick(IUserImage image);

        void onActionImageViewClick(IUserImage image);

        void onActionImageReordered(List<IUserImage> images);
    }
}
