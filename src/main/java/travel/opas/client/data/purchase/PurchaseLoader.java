/*
 * Loads purchases as an IDataRoot after making sure the models are initialized. It returns all
 * purchases when no uuid was given, and only the purchase for that uuid otherwise.
 */
package travel.opas.client.data.purchase;

import android.content.Context;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.mtg.dataroot.DataRootLoader;
import org.tellevik.framework.model.Models;

import travel.opas.client.purchase.PurchaseManager;
import travel.opas.client.util.Log;

public class PurchaseLoader extends DataRootLoader
{
	private static final String LOG_TAG = PurchaseLoader.class.getSimpleName();

	private final String mSpecificUuid;

	public PurchaseLoader(final Context context, final String specificUuid)
	{
		super(context);
		mSpecificUuid = specificUuid;
	}

	@Override
	public IDataRoot loadInBackground()
	{
		Log.d(LOG_TAG, "Call background loading mSpecificUuid=%s", mSpecificUuid);
		Models.mInstance.ensureInitialized();
		IDataRoot purchases;

		// Only a null uuid selects all purchases. Any other value is passed to getPurchase as a
		// single-purchase lookup.
		if(null == mSpecificUuid)
		{
			purchases = PurchaseManager.getInstance().getAllPurchases(getContext());
		}
		else
		{
			purchases = PurchaseManager.getInstance().getPurchase(getContext(), mSpecificUuid);
		}

		Log.d(LOG_TAG, "Call background loading mSpecificUuid=%s completed", mSpecificUuid);
		return purchases;
	}
}
