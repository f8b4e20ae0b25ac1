/*
 * Top drawer card for a map object that shows its title, icon, type caption and price or status,
 * plus its distance from the user's current location. setData picks the best content for the
 * context and fills the views bound in onCreateView. The location callbacks recompute or hide the
 * distance. A click on the card is passed to the DrawerListener. The text updates skip missing
 * views. updateDistance reads mMtgData without a null check, so location callbacks expect setData
 * to have been called first.
 */
package travel.opas.client.ui.base.map;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IContentProvider;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.IPurchase;
import org.tellevik.framework.location.ILocationProvider;
import org.tellevik.framework.location.LocationError;
import org.tellevik.framework.ui.widget.drawer.DrawerContainer;
import org.tellevik.framework.ui.widget.drawer.IDrawer;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.R;
import travel.opas.client.purchase.PurchaseResourcesHelper;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.util.IMTGObjectUtils;
import travel.opas.client.util.ValueFormat;

public class DefaultDataRootMapTopDrawer implements IDrawer, ILocationProvider.ILocationChangeListener {
    private static final String LOG_TAG = "DefaultDataRootMapTopDrawer";

    private IMTGObject mMtgData;
    private TextView mTitleView;
    private NetworkImageView mIconView;
    private TextView mDistanceView;
    private TextView mDistanceCaptionView;
    /**
     * Read when a click happens; cleared by destroy, after which clicks are ignored.
     */
    protected DrawerListener mDrawerListener;
    private TextView mBulletView;

    protected Context mContext;
    private TextView mPriceView;
    private IContent mContent;

    /**
     * This context is used both to choose content and to resolve resources and distance
     * formatting.
     */
    public DefaultDataRootMapTopDrawer(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public void applyContainer(DrawerContainer container) {
    }

    @Override
    public View onCreateView(Context context, LayoutInflater inflater, ViewGroup container) {
        // Inflated without attaching to the container; the view references found below are kept
        // for later updates.
        ViewGroup view = (ViewGroup) inflater.inflate(getLayoutResId(), container, false);
        mIconView = (NetworkImageView) view.findViewById(android.R.id.icon);
        mTitleView = (TextView) view.findViewById(R.id.title);
        mDistanceView = (TextView) view.findViewById(R.id.distance);
        mDistanceCaptionView = (TextView) view.findViewById(R.id.distanceCaption);
        mBulletView = (TextView) view.findViewById(R.id.bullet);

        mPriceView = (TextView) view.findViewById(R.id.price);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read once, so the null check and the call both use the same
                // value.
                DrawerListener listener = mDrawerListener;
                if(listener != null) {
                    listener.onDefaultTopDrawerClick(DefaultDataRootMapTopDrawer.this);
                }
            }
        });
        return view;
    }

    @Override
    public void onLocationChanged(Location location) {
        updateDistance(location);
    }

    @Override
    public void onLocationError(LocationError e) {
        // A location error hides the distance in the same way as having no position fix.
        updateDistance(null);
    }


    public void setData(IMTGObject mtgData) {
        mMtgData = mtgData;
        // This can be null; the title, image and download checks then skip their work, while the
        // type and price still use mMtgData.
        mContent = IMTGObjectUtils.findBestContent(mtgData, mContext, true);

        if (mContent == null) {
            Log.w(LOG_TAG, "The incoming item doens't have any content object");
        }

        updateTitleText();
        updateTypeText();
        updatePriceText();
        updateImage();
    }

    private void updateTitleText() {
        if(mContent == null)
        {
            return;
        }

        String title = mContent.getTitle();
        if(title == null) {
            Log.e(LOG_TAG, "Object title not found");

        } else if(mTitleView != null) {
            mTitleView.setEllipsize(TextUtils.TruncateAt.END);
            mTitleView.setText(title);
        }
    }

    private void updateDistance(Location location) {
        ILocation objectLocation = mMtgData.getLocation();

        // INVISIBLE rather than GONE keeps the layout space reserved, so the card does not shift
        // when the distance appears.
        if (objectLocation == null || location == null) {
            if(mDistanceView != null) {
                mDistanceView.setVisibility(View.INVISIBLE);
            }
            if(mBulletView != null) {
                mBulletView.setVisibility(View.INVISIBLE);
            }
            return;
        }

        if(mDistanceView != null) {
            mDistanceView.setVisibility(View.VISIBLE);

            if(mBulletView != null){
                mBulletView.setVisibility(View.VISIBLE);
            }
            // The distance is computed from the user's position to the object's position and
            // formatted by ValueFormat for display.
            float distance = LocationUtils.distance(location.getLatitude(), location.getLongitude(), objectLocation.getLatitude(), objectLocation.getLongitude());
            mDistanceView.setText(ValueFormat.distanceToString(mContext, distance));
        }
    }

    private void updateTypeText() {
        if (mDistanceCaptionView == null) {
            return;
        }

        // The first matching type wins; if no type matches, the caption keeps whatever text it had
        // before.
        if (mMtgData.isMuseum()) {
            mDistanceCaptionView.setText(R.string.object_type_museum);
        } else if (mMtgData.isTour()) {
            mDistanceCaptionView.setText(R.string.object_type_tour);
        } else if (mMtgData.isQuest()) {
            mDistanceCaptionView.setText(R.string.object_type_quest);
        }
    }

    private void updatePriceText() {
        if (mPriceView == null || mMtgData == null) {
            return;
        }

        // Downloaded status takes precedence over purchase state. The text colour is changed only
        // in the downloaded and purchased branches, so the price and free branches keep the view's
        // existing colour.
        if(isDownloaded()) {
            mPriceView.setText(R.string.downloaded);
            mPriceView.setTextColor(mContext.getResources().getColor(R.color.card_status_color));
        } else {
            IPurchase purchase = mMtgData.getPurchase();

            if (purchase == null) {
                mPriceView.setText(R.string.price_free);
            } else {
                if(mMtgData.isPurchased()) {
                    mPriceView.setText(R.string.purchased);
                    mPriceView.setTextColor(mContext.getResources().getColor(R.color.card_status_color));
                } else {
                    // Shows the currency symbol, a space, and then the price in its string form.
                    mPriceView.setText(PurchaseResourcesHelper.getCurrencySymbol(purchase.getCurrency()) + " " + purchase.getPrice());
                }
            }
        }
    }

    /**
     * Returns false when no content was found.
     */
    protected boolean isDownloaded() {
        // download state 4 means the content is fully downloaded
        return mContent != null ? mContent.getDownloadState() == 4 : false;
    }

    public String getUuid() {
        return mMtgData.getUuid();
    }

    public IMTGObject getMTGData() {
        return mMtgData;
    }

    /**
     * Null when setData found no content.
     */
    public String getLanguage() {
        return mContent != null ? mContent.getLanguage() : null;
    }

    protected void updateImage() {
        if (mContent == null)
        {
            return;
        }

        IContentProvider provider = mMtgData.getContentProvider();
        IMedia icon = mContent.getFirstImage();
        String iconUUID = icon != null ? icon.getUuid() : null;
        // With no first image, the path is null and the icon view is given null.
        NetworkImagePath path = iconUUID != null ? new NetworkImagePath(iconUUID, provider.getUuid()) : null;
        mIconView.setImagePath(path, 0L);
    }

    /**
     * Subclasses may supply another layout; the lookups in onCreateView use these same ids.
     */
    protected int getLayoutResId () { return R.layout.map_default_top_drawer; }


    public void setListener(DrawerListener listener) {
        mDrawerListener = listener;
    }

    /**
     * Only the listener is released here; the views and data stay in place.
     */
    public void destroy() {
        mDrawerListener = null;
    }

    public interface DrawerListener {
        void onDefaultTopDrawerClick(DefaultDataRootMapTopDrawer drawer);
    }
}
