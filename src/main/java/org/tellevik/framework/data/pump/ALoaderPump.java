package org.tellevik.framework.data.pump;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import org.tellevik.framework.data.ALoader;
import org.tellevik.framework.data.mtg.dataroot.DataRootLoader;
import org.tellevik.framework.data.mtg.dataroot.TankerLoader;

import travel.opas.client.util.Log;

/**
 * Loader-based loading functionality for {@link APump}
 * @param <D> Object class stored in the pump
 * @param <L> Class instantiated by a loader
 * @param <E> Error class extracted from the loader result
 *
 */
public abstract class ALoaderPump<D, L, E> extends APump<D, E> implements LoaderManager.LoaderCallbacks<L> {

	private static final String LOG_TAG = ALoaderPump.class.getSimpleName();

	/**
	 * Boolean request Bundle key; when true the next request destroys and recreates the loader
	 * instead of reusing it.
	 */
	private static final String LOAD_BUNDLE_FIELD_FORCE_RESTART_LOADER = ALoaderPump.class.getName() + ".LOAD_BUNDLE_FIELD_FORCE_RESTART_LOADER";

	/**
	 * A single reused instance, so posting it again after removing it replaces any pending update
	 * and listeners see only the latest one.
	 */
	private class UpdateRunnable implements Runnable {

		private D mData;
		private Bundle mBundle;
		private E mError;

		@Override
		public void run() {
			verboseLog(LOG_TAG, "Notify update asynchronousely");
			// An error takes precedence over data.
			if (mError != null) {
				notifyOnError(mError, mBundle);
			} else {
				notifyOnUpdate(mData, mBundle);
			}
			// Cleared after notifying so the runnable keeps no data between posts.
			mData = null;
			mBundle = null;
			mError = null;
		}

		public void setData(D data, Bundle bundle) {
			mData = data;
			mBundle = bundle;
			mError = null;
		}

		public void setError(E error, Bundle bundle) {
			mError = error;
			mBundle = bundle;
		}
	}

	protected Context mContext;

	protected ILoaderManagerProvider mLoaderManagerProvider;

	private int mLoaderId;

	/**
	 * Bound to the looper of the thread that constructs the pump, which is where listeners are
	 * notified.
	 */
	private Handler mHandler = new Handler();
	/**
	 * While true, loader results are ignored. It is set on construction and on each context
	 * attach, and cleared by the first onUiStart.
	 */
	private boolean mInitializing = true;

	private boolean mForceRestartLoader;

	private UpdateRunnable mUpdateRunnable = new UpdateRunnable();

	private boolean mLoaderReconnect;

	private boolean mRestartLoaderOnResume;

	private Bundle mRestartBundle;
	private Bundle mLoadingBundle;

	private boolean mRestartLoaderOnContextAttach;

	/**
	 * Creates the pump object with provided name, logging prefix and loader manager provider.
	 * @param pumpName The pump name
	 * @param logPrefix Prefix that is used for internal logging facility
	 * @param loaderManagerProvider Loader manager provider to acquire a loader manager to sink with the pump
	 * @param loaderId Loader ID
	 */
	public ALoaderPump(String pumpName, String logPrefix, ILoaderManagerProvider loaderManagerProvider, int loaderId) {

		super(pumpName, logPrefix);

		mLoaderManagerProvider = loaderManagerProvider;
		mLoaderId = loaderId;

		// Set pump to an initial state with busy flag on
		LoaderManager loaderManager = mLoaderManagerProvider.getLoaderManagerImpl();
		Loader<L> loader = loaderManager != null ? loaderManager.getLoader(mLoaderId) : null;
		if (loader != null && loader.isStarted()) {
			// A loader already running under this ID, for instance one kept by the loader manager,
			// puts the pump in the busy state at once.
			notifyOnLoading(true, null);
		}
	}

	/**
	 * Send error data asynchronousely to send the data to every listener in the handler's thread
	 * @param error Error data
	 * @param bundle Optional Bundle
	 */
	private void dataErrorAsync(E error, Bundle bundle) {

		if (!isDestroyed()) {
			deleteUpdateRunnable();
			mUpdateRunnable.setError(error, bundle);
			mHandler.post(mUpdateRunnable);
		} else {
			warningLog(LOG_TAG, "dataErrorAsync failed since the instance is destroyed");
		}
	}

	/**
	 * Send available data asynchronousely to send the data to every listener in the handler's thread
	 * @param data Loaded data
	 * @param bundle Optional Bundle
	 */
	private void dataUpdatedAsync(D data, Bundle bundle) {

		if (!isDestroyed()) {
			deleteUpdateRunnable();
			mUpdateRunnable.setData(data, bundle);
			mHandler.post(mUpdateRunnable);
		} else {
			warningLog(LOG_TAG, "dataUpdatedAsync failed since the instance is destroyed");
		}
	}

	/**
	 * Delete async update task if there is one
	 */
	private void deleteUpdateRunnable() {

		mHandler.removeCallbacks(mUpdateRunnable);
	}

	/*
	 * (non-Javadoc)
	 * @see org.tellevik.framework.data.pump.APump#attachContext(android.content.Context)
	 */
	@Override
	public void attachContext(Context context) {

		ensureNotDestroyed("attachContext");
		mContext = context;
		mInitializing = true;
	}

	/*
	 * (non-Javadoc)
	 * @see org.tellevik.framework.data.pump.APump#cancelRequest()
	 */
	@Override
	public void cancelRequest() {

		ensureNotDestroyed("cancel");
		debugLog(LOG_TAG, "Cancel loading, data=%s", toString());

		deleteUpdateRunnable();

		LoaderManager loaderManager = mLoaderManagerProvider.getLoaderManagerImpl();
		if (loaderManager != null) {
			// Destroying the loader discards any result still on its way to onLoadFinished.
			loaderManager.destroyLoader(mLoaderId);
		}

		notifyOnLoading(false, null);
	}

	/*
	 * (non-Javadoc)
	 * @see org.tellevik.framework.data.pump.APump#detachContext()
	 */
	@Override
	public void detachContext() {

		mContext = null;
	}

	abstract protected D extractData(L loaderResult, Bundle bundle);

	abstract protected E extractError(L loaderResult);

	/**
	 * Forces loader restart during the next {@link #request(Bundle)} or {@link #onUiStart()} method invocation.
	 * Do not call it unless absolutely necessary
	 */
	public void forceRestartLoader() {

		mForceRestartLoader = true;
	}

	/*
	 * @see org.tellevik.framework.data.pump.APump#invalidate(android.os.Bundle)
	 */
	@Override
	public void invalidate(Bundle bundle) {

		super.invalidate(bundle);

		deleteUpdateRunnable();

		// Forces loader to restart and re-extract data
		LoaderManager loaderManager = mLoaderManagerProvider.getLoaderManagerImpl();
		if (loaderManager != null) {
			Loader<L> loader = loaderManager.getLoader(mLoaderId);

			if (loader != null) {
				// Stop it if it's running
				if (loader.isStarted()) {
					loader.stopLoading();
				}

				// Makes the next request destroy and recreate the loader, so data is extracted
				// again instead of reusing the cached result.
				mForceRestartLoader = true;
			}
		} else {
			Log.w(LOG_TAG, "invalidate called but a loader manager is not provided");
		}
	}

	/**
	 * Notify all listeners of a pump status
	 * @param isLoading <code>true</code> if it is loading.
	 * @param bundle Bundle that was passed into loading method.
	 */
	@Override
	protected void notifyOnLoading(boolean isLoading, Bundle bundle) {

		super.notifyOnLoading(isLoading, bundle);

		if (isLoading) {
			// Kept so onUiStart can re-issue an interrupted request with the same parameters.
			mLoadingBundle = bundle;
		} else {
			mLoadingBundle = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.tellevik.framework.data.pump.APump#onDestroy()
	 */
	@Override
	public void onDestroy() {

		super.onDestroy();

		deleteUpdateRunnable();
		mUpdateRunnable = null;
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onLoadFinished(androidx.loader.content.Loader, java.lang.Object)
	 */
	@Override
	public void onLoadFinished(Loader<L> loader, L loaderResult) {

		debugLog(LOG_TAG, "Loading is finished, loader reconnect=" + mLoaderReconnect);
		if (!isDestroyed()) {
			// Read before the loading state is cleared on the next line.
			boolean requested = isRequestInProgress();
			notifyOnLoading(false, null);

			// When a new data is loaded to Loader it sends results even if it has been
			// reconnected, so ignore it
			if (!mInitializing && !mLoaderReconnect && requested) {

				Bundle bundle = null;

				// Extract a bundle from the loader to dispatch
				// to the pump listener
				if (loader instanceof ALoader) {
					bundle = ((ALoader) loader).getBundle();
				} else if (loader instanceof DataRootLoader) {
					bundle = ((DataRootLoader) loader).getBundle();
				} else if (loader instanceof TankerLoader) {
					bundle = ((TankerLoader) loader).getBundle();
				}

				E error = extractError(loaderResult);
				// Listeners always receive a non-null Bundle.
				if (bundle == null) {
					bundle = new Bundle();
				}

				if (error != null) {
					dataErrorAsync(error, bundle);
				} else {
					dataUpdatedAsync(extractData(loaderResult, bundle), bundle);
				}
			}
		} else {
			warningLog(LOG_TAG, "Loading finish failed since the instance is destroyed");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onLoaderReset(androidx.loader.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader<L> loader) {

		debugLog(LOG_TAG, "Loader is reset");
		deleteUpdateRunnable();
	}

	/**
	 * Start loading if required, update data and notify all listeners of a new data version available
	 */
	@Override
	public void onUiStart() {

		ensureNotDestroyed("onUiStart");

		// Reconnect to Loader. CAUTION: it calls onLoadFinished if necessary
		LoaderManager loaderManager = mLoaderManagerProvider.getLoaderManagerImpl();
		if (loaderManager != null) {
			Loader<L> loader = loaderManager.getLoader(mLoaderId);
			if (loader != null && loader.isStarted()) {
				// initLoader on a started loader can call onLoadFinished synchronously, so the
				// flag makes that call drop the result.
				mLoaderReconnect = true;
				loaderManager.initLoader(mLoaderId, null, this);
				mLoaderReconnect = false;
			}
		} else {
			Log.w(LOG_TAG, "OnUiResume called but a loader manager is not provided");
		}

		if (mInitializing) {
			mInitializing = false;
			// First start after construction or context attach: re-issue the request postponed for
			// lack of a context, or the one that was loading.
			if (mRestartLoaderOnContextAttach || isRequestInProgress()) {
				debugLog(LOG_TAG, "onUiStart - start loading, restart on attach flag is " + mRestartLoaderOnContextAttach + ", requestInProgress is " + isRequestInProgress());
				request(mRestartLoaderOnContextAttach ? mRestartBundle : mLoadingBundle);
			}
		}

		super.onUiStart();

		// Check if loader must be restarted
		if (mRestartLoaderOnResume) {
			debugLog(LOG_TAG, "Start loading on UI resume");
			mRestartLoaderOnResume = false;
			request(mRestartBundle);
			mRestartBundle = null;
		}
	}

	/**
	 * Start loading through the loader, or postpone it until the UI starts or a context is attached.
	 * @param bundle Loader params wrapped into a {@link Bundle} object
	 */
	@Override
	public void request(Bundle bundle) {

		ensureNotDestroyed("load");
		debugLog(LOG_TAG, "Initiate loading, data=%s", toString());

		deleteUpdateRunnable();

		LoaderManager loaderManager = mLoaderManagerProvider.getLoaderManagerImpl();
		// Three paths. With no context or loader manager, the bundle is kept for the first
		// onUiStart. With the UI stopped, it waits for resume. Otherwise the loader is initialized
		// or restarted.
		if (mContext != null && loaderManager != null) {

			mRestartLoaderOnContextAttach = false;
			mRestartBundle = null;
			// The force flag stays set until a restart consumes it. A null bundle never forces a
			// restart.
			mForceRestartLoader = mForceRestartLoader || bundle != null && bundle.getBoolean(LOAD_BUNDLE_FIELD_FORCE_RESTART_LOADER);
			if (!isUiStopped()) {
				notifyOnLoading(true, bundle);

				Loader<L> loader = loaderManager.getLoader(mLoaderId);
				// initLoader reuses an existing loader and its data, so the loader only receives
				// the new bundle through setBundle.
				if (loader == null || !(mForceRestartLoader || shallLoaderBeRestarted(loader, bundle))) {
					verboseLog(LOG_TAG, "Initialize the loader");
					if (loader != null && loader instanceof ALoader) {
						((ALoader)loader).setBundle(bundle);
					}
					loaderManager.initLoader(mLoaderId, bundle, this);
				} else {
					// Destroy followed by init is needed because initLoader alone would keep the
					// existing loader.
					mForceRestartLoader = false;
					verboseLog(LOG_TAG, "Restart the loader");
					deleteUpdateRunnable();
					loaderManager.destroyLoader(mLoaderId);
					loaderManager.initLoader(mLoaderId, bundle, this);
				}
			} else {
				debugLog(LOG_TAG, "UI is paused, postpone the loading till UI resume");
				setRestartLoaderOnResume(true, bundle);
			}
		} else {
			debugLog(LOG_TAG, "Loading cannot be started since there is no a context attached or loader manager is not provided");
			mRestartLoaderOnContextAttach = true;
			mRestartBundle = bundle;
		}
	}

	/**
	 * Forces restart a loader when UI resumes
	 * @param resume <code>true</code> if a loader to be restarted else loading is postponed
	 * @param bundle Loader params to use for the restart
	 */
	public void setRestartLoaderOnResume(boolean resume, Bundle bundle) {

		mRestartLoaderOnResume = resume;
		mRestartBundle = bundle;
	}

	/**
	 * Determine if a cached loader shall reload an actual data or continually works with a cached one
	 * @param loader Loader to be checked
	 * @param bundle Parameters required for a decision
	 * @return <code>true</code> if the loader shall be restarted
	 */
	protected abstract boolean shallLoaderBeRestarted(Loader<L> loader, Bundle bundle);
}
