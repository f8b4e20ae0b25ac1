/*
 * Describes one map pin: its bitmap, its coordinates, optional title, description and snippet
 * text, an anchor point and an enabled flag. Text setters return the same instance, so calls can
 * be chained after the constructor. getEmpty builds a disabled placeholder pin that shares one 1x1
 * bitmap. equals and hashCode cover every field, so two options with the same values compare equal
 * and hash alike, which lets them serve as keys in hash-based collections.
 */
package travel.opas.client.ui.base.map;

import android.graphics.Bitmap;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class PinOptions {

    /**
     * Anchor offsets given as fractions of the bitmap's width (U) and height (V), one pair for
     * normal pins and one for selected pins.
     */
    public final static float ANCHOR_PIN_NORMAL_U = 0.5f;
    public final static float ANCHOR_PIN_NORMAL_V = 0.47f;
    public final static float ANCHOR_PIN_SELECTED_U = 0.46f;
    public final static float ANCHOR_PIN_SELECTED_V = 0.89f;

    /**
     * A single 1x1 bitmap is created once per class and reused by every empty pin.
     */
    private final static Bitmap mEmptyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    private boolean mEnabled = true;
    private Bitmap mPinBitmap;
    private float mLatitude;
    private float mLongitude;
    private String mTitle;
    private String mDescription;
    private String mSnippet;
    /**
     * Both anchor values stay 0 unless setAnchor is called.
     */
    private float mAnchorU;
    private float mAnchorV;

    public PinOptions(Bitmap pinBitmap, float lat, float lng) {
        mPinBitmap = pinBitmap;
        mLatitude = lat;
        mLongitude = lng;
    }

    public Bitmap getPinBitmap() {
        return mPinBitmap;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public float getLatitude() {
        return mLatitude;
    }

    public float getLongitude() {
        return mLongitude;
    }

    /**
     * Returns this, so a title, description and snippet can be set in one chained expression.
     */
    public PinOptions setTitle(String title) {
        mTitle = title;
        return this;
    }

    public PinOptions setDesription(String text) {
        mDescription = text;
        return this;
    }

    public PinOptions setSnippet(String text) {
        mSnippet = text;
        return this;
    }

    public void setAnchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
    }

    public float getAnchorU() {
        return mAnchorU;
    }

    public float getAnchorV() {
        return mAnchorV;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
    
    /**
     * Builds a pin at the given point with the shared blank bitmap, a zero anchor and the enabled
     * flag off.
     */
    public static PinOptions getEmpty(float latitude, float longitude) {
        PinOptions empty = new PinOptions(mEmptyBitmap, latitude, longitude);
        empty.setAnchor(0, 0);
        empty.setEnabled(false);
        return empty;
    }
    
    @Override
    public int hashCode() {
        // Covers the same fields as equals, so equal options always produce the same hash; the
        // builder takes two odd seed numbers.
        return new HashCodeBuilder(17, 37).append(mPinBitmap).append(mTitle).append(mDescription).append(mSnippet).append(mLatitude)
                .append(mLongitude).append(mAnchorU).append(mAnchorV).append(mEnabled).hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // An exact class match is required, so a subclass instance never equals a plain
        // PinOptions.
        if (obj.getClass() != getClass()) {
            return false;
        }
        PinOptions rhs = (PinOptions) obj;
        return new EqualsBuilder().append(this.mPinBitmap, rhs.mPinBitmap).append(this.mTitle, rhs.mTitle)
                .append(this.mDescription, rhs.mDescription).append(this.mSnippet, rhs.mSnippet).append(this.mLatitude, rhs.mLatitude)
                .append(this.mLongitude, rhs.mLongitude).append(this.mAnchorU, rhs.mAnchorU).append(this.mAnchorV, rhs.mAnchorV)
                .append(this.mEnabled, rhs.mEnabled).build();
    }
}
