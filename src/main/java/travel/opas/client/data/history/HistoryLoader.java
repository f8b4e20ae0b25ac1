/*
 * Loads every history record as one IDataRoot, with no filtering, after making sure the shared
 * models are initialized.
 */
package travel.opas.client.data.history;

import android.content.Context;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.mtg.dataroot.DataRootLoader;
import org.tellevik.framework.model.Models;

import travel.opas.client.record.HistoryManager;
import travel.opas.client.util.Log;

public class HistoryLoader extends DataRootLoader
{
	private static final String LOG_TAG = HistoryLoader.class.getSimpleName();

	public HistoryLoader(final Context context)
	{
		super(context);
	}

	@Override
	public IDataRoot loadInBackground()
	{
		Log.d(LOG_TAG, "Call background loading");
		// Runs before the HistoryManager lookup, so the model layer is set up before any records
		// are read.
		Models.mInstance.ensureInitialized();
		IDataRoot history;
		history = HistoryManager.getInstance(getContext()).getAllRecords(getContext());
		Log.d(LOG_TAG, "Call background loading completed");
		return history;
	}
}
