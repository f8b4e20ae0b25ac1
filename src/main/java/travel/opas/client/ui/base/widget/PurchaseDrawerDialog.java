/*
 * Builds the drawer content for a purchase prompt and turns taps on its two buttons into listener
 * calls carrying BUTTON_PURCHASE or BUTTON_CANCEL. onCreateView must run before any setter,
 * getter, toBundle or restoreFromBundle, because those use the views it looks up. A purchase
 * button that reports a non-sellable state is passed on as a cancel. Saved state is the purchase
 * button's own bundle with the prompt text added to it.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.tellevik.framework.ui.widget.drawer.DrawerContainer;
import org.tellevik.framework.ui.widget.drawer.IDrawer;

import travel.opas.client.R;
import travel.opas.client.ui.base.widget.network_image.NetworkImageView;

/**
 * Drawer content showing a purchase prompt with purchase and cancel buttons.
 */
public class PurchaseDrawerDialog implements IDrawer, View.OnClickListener {

    /**
     * Key for the prompt text inside the bundle that toBundle returns.
     */
    private static final String EXTRA_PROMPT = "travel.opas.client.ui.base.widget.EXTRA_PROMPT";

    private TextView mTitleView;
    private NetworkImageView mIconView;
    private TextView mPromptView;
    private PurchaseTextView mPurchaseButton;
    private TextView mCancelButton;
    private PurchaseDrawerDialogListener mListener;
    /**
     * When true, applyContainer registers no state listener, so the purchase button keeps the
     * visibility it was inflated with.
     */
    private boolean mIsMuseum;

    public PurchaseDrawerDialog(boolean isMuseum){
        mIsMuseum = isMuseum;
    }

    // --------------------------------------------------------------------------------------------
    // IDrawer members

    @Override
    public View onCreateView(Context context, LayoutInflater inflater, ViewGroup container) {
        ViewGroup content = (ViewGroup) inflater.inflate(R.layout.widget_purchase_drawer_dialog,
                container, false);

        mTitleView = (TextView) content.findViewById(R.id.tvTitle);
        mPromptView = (TextView) content.findViewById(R.id.tvPrompt);
        mIconView = (NetworkImageView) content.findViewById(android.R.id.icon);
        mPurchaseButton = (PurchaseTextView) content.findViewById(R.id.btnPurchase);
        mCancelButton = (TextView) content.findViewById(R.id.btnCancel);

        mPurchaseButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);

        // When new purchsable state comes as non-sellable, close ourselves.

        mPurchaseButton.setListener(new PurchaseTextView.PurchaseWidgetListener() {

            @Override
            public void onPurchaseWidgetError() {
            }

            @Override
            public void onPurchaseWidgetNewPurchsableState(boolean isSellable) {
                // A non-sellable state is reported to the listener exactly as a Cancel tap would
                // be; with no listener set, it is dropped.
                if(!isSellable && mListener != null) {
                    mListener.onPurchaseDialogNotification(PurchaseDrawerDialog.this, PurchaseDrawerDialog.BUTTON_CANCEL);
                }
            }
        });

        return content;
    }

    @Override
    public void applyContainer(DrawerContainer container) {
        if(!mIsMuseum) {
            container.registerStateListener(new DrawerContainer.StateListener() {
                @Override
                public void onDrawerContainerNewState(DrawerContainer dc, DrawerContainer.State oldState, DrawerContainer.State newState) {
                    // Every state other than SHOWN sets the button to INVISIBLE rather than GONE,
                    // so it keeps its layout space while hidden.
                    if (newState == DrawerContainer.State.SHOWN) {
                        mPurchaseButton.setVisibility(View.VISIBLE);
                    } else {
                        mPurchaseButton.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    // --------------------------------------------------------------------------------------------
    // Public API

    /**
     * Restores the state after recreation.
     * @param state
     */
    public void restoreFromBundle(Bundle state){
        // state must not be null, because both this call and containsKey use it.
        mPurchaseButton.restoreFromBundle(state);
        // Without the key, the prompt keeps whatever text it already has from the layout or
        // setPrompt.
        if(state.containsKey(EXTRA_PROMPT)){
            mPromptView.setText(state.getString(EXTRA_PROMPT));
        }
    }

    /**
     * Saves the dialog state.
     * @return
     */
    public Bundle toBundle(){
        // The purchase button's bundle serves as the container, so its state and the prompt are
        // saved and restored together.
        Bundle res = mPurchaseButton.toBundle();
        // the prompt is only stored when its text size is positive
        if(mPromptView.getTextSize() > 0) {
            res.putString(EXTRA_PROMPT, mPromptView.getText().toString());
        }
        return res;
    }

    /**
     * Values passed as the button argument of onPurchaseDialogNotification; BUTTON_CANCEL is also
     * sent when the purchase button turns non-sellable.
     */
    public static final int BUTTON_PURCHASE = 0;
    public static final int BUTTON_CANCEL   = 1;
    public interface PurchaseDrawerDialogListener{
        /**
         * The action had happened on the given button.
         * @param button
         */
        public void onPurchaseDialogNotification(PurchaseDrawerDialog dialog, int button);
    }

    public void setListener(PurchaseDrawerDialogListener listener){
        mListener = listener;
    }

    /**
     * prompt is a string resource id, not literal text.
     */
    public void setPrompt(int prompt){
        mPromptView.setText(prompt);
    }

    public void setTitle(String title){
        mTitleView.setText(title);
    }

    public NetworkImageView getIconView(){
        return mIconView;
    }

    public PurchaseTextView getPurchaseButton(){
        return mPurchaseButton;
    }

    // --------------------------------------------------------------------------------------------
    // View.OnClickListener members

    @Override
    public void onClick(View v) {
        // Only btnPurchase and btnCancel get this listener in onCreateView; any other id throws a
        // RuntimeException.
        switch (v.getId()){
            case R.id.btnPurchase:
                if(mListener != null){
                    mListener.onPurchaseDialogNotification(PurchaseDrawerDialog.this, BUTTON_PURCHASE);
                }
                break;
            case R.id.btnCancel:
                if(mListener != null){
                    mListener.onPurchaseDialogNotification(PurchaseDrawerDialog.this, BUTTON_CANCEL);
                }
                break;
            default:
                throw new RuntimeException("Unknown button id="+v.getId());
        }
    }
}
