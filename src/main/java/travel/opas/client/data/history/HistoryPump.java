/*
 * Supplies history records to the pump framework and reloads them whenever history changes.
 * attachContext registers a change listener with HistoryManager and detachContext removes it. The
 * listener forces a loader restart and then sends a fresh request. Loaded data passes through
 * unchanged, and a null result becomes an error.
 */
package travel.opas.client.data.history;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.Loader;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;
import org.tellevik.framework.data.pump.ALoaderPump;
import org.tellevik.framework.data.pump.ILoaderManagerProvider;
import org.tellevik.framework.task.AsyncResult;

import travel.opas.client.record.HistoryManager;
import travel.opas.client.record.RecordsManager;

public class HistoryPump extends ALoaderPump<IDataRoot, IDataRoot, MTGObjectExError>
{

	private RecordsManager.RecordsChangeListener mHistoryStatusChangeListener = new RecordsManager.RecordsChangeListener() {
		@Override
		public void onMTGRecordsChanged() {
			// history has changed, so the loader is restarted before requesting data again
			forceRestartLoader();
			// Null arguments are fine here because onCreateLoader ignores them and builds a
			// HistoryLoader from the attached context.
			HistoryPump.this.request(null);

		}
	};

	public HistoryPump(final String pumpName, final String logPrefix,
					   final ILoaderManagerProvider loaderManagerProvider, int loaderId)
	{
		super(pumpName, logPrefix, loaderManagerProvider, loaderId);
	}

	@Override
	public void attachContext(final Context c)
	{
		super.attachContext(c);

		HistoryManager.getInstance(c).addRecordsContentChangeListener(mHistoryStatusChangeListener);
	}

	@Override
	public void detachContext()
	{
		// The listener is removed before super runs, which reverses the order used in
		// attachContext.
		HistoryManager.getInstance(mContext).removeRecordsContentChangeListener(mHistoryStatusChangeListener);
		super.detachContext();
	}

	@Override
	protected IDataRoot extractData(final IDataRoot data, final Bundle args)
	{
		return data;
	}


	@Override
	protected MTGObjectExError extractError(final IDataRoot data)
	{
		// A null data root becomes an error with code 5, and any non-null root means there is no
		// error.
		return null == data ? new MTGObjectExError(5, new AsyncResult.Error(
				(short) 0, "history error")) : null;
	}


	@Override
	public Loader<IDataRoot> onCreateLoader(final int id, final Bundle args)
	{
		return new HistoryLoader(mContext);
	}

	@Override
	protected boolean shallLoaderBeRestarted(final Loader<IDataRoot> loader, final Bundle args)
	{
		// A new request never restarts the loader on its own. Fresh data after a change comes from
		// the explicit forceRestartLoader call in the listener.
		return false;
	}

}
