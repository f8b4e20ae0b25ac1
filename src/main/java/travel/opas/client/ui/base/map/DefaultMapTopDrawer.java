/*
 * Shows a compact card for one map object: icon, title, type label, price or status, and the
 * distance from the device. A caller passes the object to setData, which fills the text views at
 * once and then, through fillUiOrLoadMtgObject, either hands the current data to onMtgObjectLoaded
 * or, when a subclass requires a full object and only a converted one is held, requests it through
 * Tankers. The request callback feeds the result back into onMtgObjectLoaded, and location
 * callbacks refresh the distance. Subclasses change the layout and loading behaviour through the
 * protected hooks, and destroy cancels a pending request.
 */
package travel.opas.client.ui.base.map;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IContentProvider;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.IPurchase;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.location.ILocationProvider;
import org.tellevik.framework.location.LocationError;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestCallback;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.Tankers;
import org.tellevik.framework.ui.widget.drawer.DrawerContainer;
import org.tellevik.framework.ui.widget.drawer.IDrawer;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.R;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.purchase.PurchaseResourcesHelper;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;
import travel.opas.client.util.ValueFormat;

public class DefaultMapTopDrawer implements IDrawer, ILocationProvider.ILocationChangeListener {

    /**
     * Receives card clicks; destroy sets it to null, so clicks are no longer reported after that.
     */
    protected DrawerListener mDrawerListener;

    public interface DrawerListener {

        void onDefaultTopDrawerClick(DefaultMapTopDrawer drawer);
    }

    protected Context mContext;
    private NetworkImageView mIconView;
    private TextView mTitleView;
    private TextView mObjectTypeTextView;
    private TextView mDistanceView;
    private TextView mBulletView;
    private TextView mPriceView;
    /**
     * The pending request and the UUID it was issued for are set and cleared together, so a
     * non-null request always has a UUID to compare against.
     */
    private Request mRequest;
    private IMTGObject mMtgData;
    private String mRequestedUuid;
    /**
     * True when mMtgData is a full object rather than a converted one; setData and
     * onMtgObjectLoaded keep it in step with mMtgData.
     */
    private boolean mFull;
    private boolean mIsDestroyed;
    /**
     * Turns a finished request into either loaded data or the error hook.
     */
    private RequestCallback mLocalRequestCallback = new RequestCallback() {

        @Override
        protected void onRequestComplete(Response response) {
            // Cancelled responses are ignored, so a request that was superseded cannot overwrite
            // newer data.
            if (!response.isCanceled()) {
                if (response.isOk()) {
                    Model1_2 model = Models.ensureModelDefault(Model1_2.class);
                    // The first value of the response is parsed as JSON into an object, which is
                    // then treated as full.
                    IMTGObject mtgObject = model.getMTGObject(response.getFirst().getValue().getData(JsonElement.class));
                    onMtgObjectLoaded(mtgObject, true);
                } else {
                    onContentLoadingError();
                }
            }
            // Tracking is cleared only when the response belongs to the current request, so a late
            // callback from a cancelled earlier request leaves a newer pending one in place.
            if (mRequest == response.getRequest()) {
                mRequest = null;
                mRequestedUuid = null;
            }
        }

    };

    public DefaultMapTopDrawer(Context context) {
        mContext = context;
    }

    @Override
    public void applyContainer(DrawerContainer container) {
    }

    /**
     * Subclass layouts may leave out views; the update methods check each view for null before
     * using it.
     */
    protected int getLayoutResId() {
        return R.layout.map_default_top_drawer;
    }

    /**
     * Defaults to false, so the base drawer never goes to the network and always shows the data it
     * was given.
     */
    protected boolean isMTGObjectRequired() {
        return false;
    }

    /**
     * Called right before a request is issued or before held data is applied.
     */
    protected void beforeContentLoading() {
    }

    /**
     * Called only for a failed response that was not cancelled.
     */
    protected void onContentLoadingError() {
    }

    @Override
    public View onCreateView(Context context, LayoutInflater inflater, ViewGroup container) {
        // The view is not attached here (attachToRoot is false); the container adds it.
        ViewGroup rootView = (ViewGroup) inflater.inflate(getLayoutResId(), container, false);

        mIconView = (NetworkImageView) rootView.findViewById(android.R.id.icon);
        mTitleView = (TextView) rootView.findViewById(R.id.title);
        mObjectTypeTextView = (TextView) rootView.findViewById(R.id.type);
        mDistanceView = (TextView) rootView.findViewById(R.id.distance);
        mBulletView = (TextView) rootView.findViewById(R.id.bullet);
        mPriceView = (TextView) rootView.findViewById(R.id.price);

        rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mDrawerListener != null) {
                    mDrawerListener.onDefaultTopDrawerClick(DefaultMapTopDrawer.this);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onLocationChanged(Location location) {
        updateDistance(location);
    }

    @Override
    public void onLocationError(LocationError error) {
        updateDistance(null);
    }

    private void updateTitleText() {
        if (mTitleView == null) {
            return;
        }
        mTitleView.setEllipsize(TextUtils.TruncateAt.END);
        mTitleView.setText(getTitle());        
    }

    /**
     * Hides the distance and bullet whenever either end is unknown; otherwise it computes the
     * distance from the device coordinates to the object coordinates and formats it with
     * ValueFormat.
     */
    private void updateDistance(Location location) {
        ILocation objectLocation = mMtgData.getLocation();
        if (objectLocation == null || location == null) {
            if (mDistanceView != null) {
                // INVISIBLE rather than GONE keeps the row's layout space while there is no fix.
                mDistanceView.setVisibility(View.INVISIBLE);
            }
            if (mBulletView != null) {
                mBulletView.setVisibility(View.INVISIBLE);

            }
        } else {
            if (mDistanceView != null) {
                mDistanceView.setVisibility(View.VISIBLE);
                // The bullet separator is shown only when there is a distance beside it.
                if (mBulletView != null) {
                    mBulletView.setVisibility(View.VISIBLE);
                }
                float distance = LocationUtils.distance(location.getLatitude(), location.getLongitude(), objectLocation.getLatitude(),
                        objectLocation.getLongitude());
                mDistanceView.setText(ValueFormat.distanceToString(mContext, distance));
            }
        }
    }

    private void updateTypeText() {
        if (mObjectTypeTextView == null) {
            return;
        }

        // The checks run in the order museum, tour, quest; an object matching none of them leaves
        // the previous text in place.
        if (mMtgData != null) {
            if (mMtgData.isMuseum()) {
                mObjectTypeTextView.setText(R.string.object_type_museum);
            } else if (mMtgData.isTour()) {
                mObjectTypeTextView.setText(R.string.object_type_tour);
            } else if (mMtgData.isQuest()) {
                mObjectTypeTextView.setText(R.string.object_type_quest);
            }
        }
    }

    private void updatePriceText() {
        if (mPriceView == null || mMtgData == null) {
            return;
        }
        // Precedence: downloaded first, then free when there is no purchase info, then purchased
        // or the price.
        if (isDownloaded()) {
            mPriceView.setText(R.string.downloaded);
            mPriceView.setTextColor(mContext.getResources().getColor(R.color.card_status_color));
        } else {
            IPurchase purchase = mMtgData.getPurchase();
            if (purchase == null) {
                mPriceView.setText(R.string.price_free);
            } else {
                // When purchase info exists but the object cannot be purchased, the price text is
                // left unchanged.
                if (mMtgData.canBePurchased()) {
                    if (mMtgData.isPurchased()) {
                        mPriceView.setText(R.string.purchased);
                        mPriceView.setTextColor(mContext.getResources().getColor(R.color.card_status_color));
                    } else {
                        final String currency = PurchaseResourcesHelper.getCurrencySymbol(purchase.getCurrency());
                        // Shown as the currency symbol, a space, then the price value.
                        mPriceView.setText(currency + " " + purchase.getPrice());
                    }
                }
            }
        }
    }

    protected void fillUiOrLoadMtgObject() {
        if (isMTGObjectRequired()) {
            if (!mFull) {
                // A new request is issued unless one is already pending for this same UUID; a
                // pending request for another UUID is cancelled first.
                if (mRequest == null || !mRequestedUuid.equals(getUuid())) {
                    // Cancel previous request if it is active
                    if (mRequest != null) {
                        mRequest.cancel();
                        mRequest = null;
                        mRequestedUuid = null;
                    }

                    Model1_2 model = Models.ensureModelDefault(Model1_2.class);
                    String language = getLanguage();
                    String[] languages;
                    // Only the current content's language is requested when known; otherwise every
                    // language of the object is requested.
                    if (language != null) {
                        languages = new String[] {
                            language
                        };
                    } else {
                        languages = mMtgData.getLanguages();
                    }
                    Request request = new RequestBuilderModel1_2(mContext)
                            .appendGetMtgObject(Action.GET, mMtgData.getUuid(), languages, false, true, false, false, false,
                                    false, null, null, false, null, null).build(mContext);
                    // Recorded before the request starts, so the callback's identity check can
                    // match it.
                    mRequest = request;
                    mRequestedUuid = mMtgData.getUuid();
                    beforeContentLoading();
                    Tankers.mInstance.initiateRequest(request, mLocalRequestCallback, true, null);
                }
            } else {
                // The held object is already full, so it is applied without a request.
                beforeContentLoading();
                onMtgObjectLoaded(mMtgData, mFull);
            }
        } else {
            beforeContentLoading();
            onMtgObjectLoaded(mMtgData, mFull);
        }
    }

    /**
     * Stores the object and its completeness, then passes its first content to contentLoaded,
     * which subclasses can extend.
     */
    protected void onMtgObjectLoaded(IMTGObject mtgObject, boolean full) {
        mMtgData = mtgObject;
        mFull = full;
        IContent content = getContent();
        contentLoaded(content);
    }
    
    protected void contentLoaded(IContent content) {
        // The icon changes only when the content has an image; its path combines the image UUID
        // with the content provider UUID.
        IMedia image = content.getFirstImage();
        if (image != null) {
            NetworkImagePath imagePath = new NetworkImagePath(image.getUuid(), getContentProvider().getUuid());
            mIconView.setImagePath(imagePath, 0);
        }
    }

    /**
     * The object counts as full unless it is converted, and the title, type and price are filled
     * from it before any loading starts.
     */
    public void setData(IMTGObject data) {
        mMtgData = data;
        mFull = !mMtgData.isConverted();

        updateTitleText();
        updateTypeText();
        updatePriceText();
        fillUiOrLoadMtgObject();
    }

    public String getUuid() {
        return mMtgData != null ? mMtgData.getUuid() : null;
    }
    
    public String getLanguage() {
        return (mMtgData != null) ? this.getContent().getLanguage() : null;
    }

    protected IContentProvider getContentProvider() {
        return mMtgData != null ? mMtgData.getContentProvider() : null;
    }

    /**
     * Title, language and download state all come from this first content element.
     */
    protected IContent getContent() {
        return mMtgData != null ? mMtgData.getContents()[0] : null;
    }
    
    protected String getTitle() {
        return (mMtgData != null) ? this.getContent().getTitle() : null;
    } 

    protected boolean isDownloaded() {
        return (mMtgData != null) ? this.getContent().isDownloaded(): false; 
    }
    
    /**
     * Cancels any pending request and stops click reporting; the instance is not meant to be
     * reused afterwards.
     */
    public void destroy() {
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
        mDrawerListener = null;
        mIsDestroyed = true;
    }
}
