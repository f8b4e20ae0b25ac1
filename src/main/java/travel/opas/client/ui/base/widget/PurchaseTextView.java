/*
 * A TextView that follows a data-root canister and, on each update, decides whether the loaded
 * object can still be bought, shows the purchase button text when it can, and reports that state
 * or a load error to an optional listener. The token of the latest update is kept and returned by
 * getToken. The other canister callbacks do nothing, and toBundle returns an empty bundle.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.TextView;

import com.google.gson.JsonElement;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IPurchase;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.model.Models;

import travel.opas.client.purchase.PurchaseResourcesHelper;

public class PurchaseTextView extends TextView implements ICanisterListener {

	private final static String LOG_TAG = PurchaseTextView.class.getSimpleName();
	
	public interface PurchaseWidgetListener {
		void onPurchaseWidgetNewPurchsableState(boolean isPurchasable);
		void onPurchaseWidgetError();
	}
	
	private boolean mPurchasable;
	/**
	 * Stays 0 until the first onCanisterUpdated call, which stores the token it receives.
	 */
	private long mToken = 0;
	private PurchaseWidgetListener mListener;

	public PurchaseTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}
	
	public void setListener(PurchaseWidgetListener listener) {
		mListener=listener;
	}

	@Override
	public void onAttachedToCanister(ICanister canister) {
		
	}

	@Override
	public void onDetachFromCanister(ICanister canister) {
		
	}

	@Override
	public long getToken() {
		return mToken ;
	}

	public Bundle toBundle() {
		return new Bundle();
	}

	@Override
	public void onCanisterInvalidated(ICanister canister, Bundle bundle) {		
	}

	@Override
	public void onCanisterLoading(ICanister canister, boolean loading, Bundle bundle) {
		
	}

	@Override
	public void onCanisterUpdated(ICanister pCanister, long token, Bundle fetchExtras) {
		mToken=token;
		// The cast assumes a DataRootCanister; any other canister type throws ClassCastException
		// here.
		DataRootCanister canister = (DataRootCanister) pCanister;
		if(canister.getError()!=null) {
			if(mListener!=null) {
				mListener.onPurchaseWidgetError();
			}	
		} else {
			IDataRoot dataRoot = canister.getData();
			// With no data, the purchasable state is kept and the listener is not called.
			if(dataRoot!=null) {
				Model1_2 model = Models.ensureModel(dataRoot.getModel(), Model1_2.class);
				IMTGObject mtgObject = model.getMTGObject(dataRoot.getData(JsonElement.class));
				// True only when buying is allowed and not done yet; for example, canBePurchased
				// true with isPurchased true gives false.
				mPurchasable = mtgObject.canBePurchased() && !mtgObject.isPurchased();
				// When it is not purchasable, the current text is left unchanged.
				if(mPurchasable) {
					IPurchase purchase = mtgObject.getPurchase();

					if(purchase!=null) {
						setText(PurchaseResourcesHelper.getPurchaseTourDefaultButtonText(getContext(), purchase));
					} else {
						// A purchasable object must carry an IPurchase, so this exception escapes
						// from the update callback.
						throw new RuntimeException("Purchase object not available");
					}
				}
								
				if(mListener!=null) {
					mListener.onPurchaseWidgetNewPurchsableState(mPurchasable);
				}	
			}
		}
	}

	public void restoreFromBundle(Bundle bundle) {
		
	}

}
