package org.tellevik.framework.data;

import android.content.Context;
import android.os.Bundle;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

import org.tellevik.framework.data.pump.IPump;
import org.tellevik.framework.data.pump.IPumpListener;

import travel.opas.client.util.Log;

/**
 * Generic canister for data fed by a pump.
 * <p>
 * Canister provides functionality for adding {@link ICanisterListener} and notify them when data is updated, error is
 * set, etc.
 * 
 * @param <D>
 *            The data type of the object provided by this canister
 * @param <E>
 *            The type of error this canister may report
 */
public class Canister<D, E> implements ICanister, IPumpListener<D, E> {

	private static final String LOG_TAG = Canister.class.getSimpleName();

	/**
	 * Attached by a canister to each of its dependencies. It forwards dependency events to the
	 * owning canister's onDependency hooks. Its tag and token survive a Bundle round trip, so a
	 * restored canister can match it to the same dependency again.
	 */
	private class DependencyListener extends SimpleCanisterListener {
		public DependencyListener() {
			super(true);
		}

		/**
		 * Records the dependency's current token, so attaching to an unchanged dependency sends no
		 * catch-up notification.
		 */
		public DependencyListener(long token) {
			super(true);
			this.mToken = token;
		}

		@Override
		public void restoreFromBundle(Bundle bundle) {
			super.restoreFromBundle(bundle);
			this.mCanisterTag = bundle.getString("org.tellevik.framework.data.DependencyListener.EXTRA_CANISTER_TAG");
		}

		@Override
		public Bundle toBundle() {
			Bundle result = super.toBundle();
			if (mCanisterTag != null)
				result.putString("org.tellevik.framework.data.DependencyListener.EXTRA_CANISTER_TAG", mCanisterTag);
			return result;
		}

		private ICanister mCanister;
		private String	mCanisterTag;

		public void unregisterListenerAsDependency() {
			if (mCanister != null)
				mCanister.detachListener(this);
		}

		@Override
		public void onAttachedToCanister(ICanister canister) {
			mCanister = canister;
			// A tag restored from a Bundle is kept. Otherwise it is taken from the canister this
			// listener is attached to.
			if (mCanisterTag == null)
				mCanisterTag = canister.getTag();
			Canister.this.onDependencyAttached(canister);
		}

		@Override
		public void onCanisterUpdated(ICanister canister, long token, Bundle data) {
			// Updates are suppressed while a builder commits. commit() replays any mismatched
			// state afterwards.
			if (!mBlockDependencyNotifications) {
				Canister.this.onDependencyUpdated(canister, data);
				super.onCanisterUpdated(canister, token, data);
			}
		}

		@Override
		public void onDetachFromCanister(ICanister canister) {
			Canister.this.onDependencyDetached(canister);
			mCanister = null;
		}

		@Override
		public void onCanisterInvalidated(ICanister canister, Bundle data) {
			if (!mBlockDependencyNotifications) {
				Canister.this.onDependencyInvalidated(canister, data);
			}
		}

		@Override
		public void onCanisterLoading(ICanister canister, boolean loading, Bundle data) {
			// Loading state is forwarded even while notifications are blocked.
			super.onCanisterLoading(canister, loading, data);
			Canister.this.onDependencyLoading(canister, loading, data);
		}

	}

	public class DependencyBuilder implements ICanister.DependencyBuilder {
		LinkedList<ICanister>	mDependenciesToAdd	= new LinkedList<ICanister>();

		public DependencyBuilder() {
		}

		public ICanister.DependencyBuilder addDependency(ICanister dependency) {
			mDependenciesToAdd.add(dependency);
			return this;
		}

		@Override
		public void commit() {
			// Blocks dependency update and invalidation hooks while dependencies are attached.
			// This keeps them from running before onAllDependenciesAdded.
			mBlockDependencyNotifications = true;
			for (ICanister dependency : mDependenciesToAdd) {
				Canister.this.addDependency(dependency);
			}
			mBlockDependencyNotifications = false;
			onAllDependenciesAdded();

			// After the hook, a dependency is replayed once if its token differs from its
			// listener's. It is replayed as invalidated if it is invalidated, otherwise as
			// updated.
			for (DependencyListener dependencyListener : mDependencies) {
				ICanister c = dependencyListener.mCanister;
				if (!compareTokens(dependencyListener.getToken(), c.getToken())) {
					debugLog(LOG_TAG, "Dependency listener and the tokens don't match, notify the listener about the status");
					if (c.isInvalidated()) {
						dependencyListener.onCanisterInvalidated(c, null);
					} else {
						dependencyListener.onCanisterUpdated(c, c.getToken(), null);
					}
				}
			}
		}

	}

	/**
	 * The list of dependencies for this Canister. The list is set to null if there are no dependencies
	 */
	private LinkedList<DependencyListener>							mDependencies;

	private boolean													mBlockDependencyNotifications;

	private LinkedList<DependencyListener>							mRestoredDependencies;

	private D	mData;
	/**
	 * 0 means no data version. Every invalidation resets it to 0.
	 */
	private long mToken 	= 0l;

	private E	mDataError;
	private IPump<D, E>	mPump;
	private final String	mParentLogTag;
	private final String	mTag;
	private final String	mLogTag;

	private CopyOnWriteArraySet<ICanisterListener>	mListeners			= new CopyOnWriteArraySet<ICanisterListener>();

	// Assume that the data must be reloaded after the canister is created
	private boolean	mInvalidated	= true;
	private boolean	mUiStopped		= true;
	private boolean	mIsContextAttached;
	private boolean	mIsLoading;

	/**
	 * Creates a canister.
	 * 
	 * @param tag
	 *            - canister's identifier
	 * @param ownerTag
	 *            - the tag only used for logging. The value is included in the log messages to identify the owner
	 * @param data
	 *            - a bundle where the canister's state is stored (can be null)
	 */
	public Canister(String tag, String ownerTag, Bundle data) {
		mTag = tag;
		mParentLogTag = ownerTag;
		mLogTag = " [owner=" + ownerTag + ", tag=" + tag + "]";

		// Only the token, the invalidated flag and the dependency listeners are restored. Data and
		// error are not.
		if (data != null) {
			mToken = data.getLong("org.tellevik.framework.data.EXTRA_CANISTER_TOKEN");
			mInvalidated = data.getBoolean("org.tellevik.framework.data.EXTRA_DATA_INVALIDATED");
			int numberOfListeners = data.getInt("org.tellevik.framework.data.EXTRA_CANISTER_DEPENDENCY_LISTENERS_NUMBER", 0);
			for (int i = 0; i < numberOfListeners; i++) {
				if (mRestoredDependencies == null) {
					mRestoredDependencies = new LinkedList<DependencyListener>();
				}
				// Restored listeners wait here until addDependency finds one with the same
				// canister tag.
				DependencyListener dependencyListener = new DependencyListener();
				Bundle listenerBundle = data.getBundle("org.tellevik.framework.data.EXTRA_CANISTER_DEPENDENCY_LISTENER_PREFIX_" + Integer.toString(i));
				dependencyListener.restoreFromBundle(listenerBundle);
				mRestoredDependencies.add(dependencyListener);
			}
		}
	}

	protected final void setData(D data) {
		mData = data;
		mDataError = null;
	}

	/**
	 * Return the data currently stored in the canister.
	 * 
	 * @return - last requested data (can be null if there is no data yet or the data has been invalidated).
	 */
	public D getData() {
		return mData;
	}

	protected void setError(E errorData) {
		mDataError = errorData;
	}

	/**
	 * @return The error data or null
	 */
	public E getError() {
		return mDataError;
	}

	/**
	 * Checks if the canister contains data
	 */
	@Override
	public boolean hasData() {
		return getData() != null;
	}

	/**
	 * Checks if the canister contains error
	 */
	@Override
	public boolean hasError() {
		return getError() != null;
	}

	public void applyPump(IPump<D, E> pump) {
		// A single pump, applied before attachContext. Otherwise the pump would miss the context
		// already handed out.
		if (mPump != null)
			throw new IllegalStateException("Only one pump can be applied");
		if (mIsContextAttached)
			throw new IllegalStateException("Pump must be applied before a context is attached");
		mPump = pump;
		pump.attachListener(this);
	}

	protected IPump<D, E> getPump() {
		return mPump;
	}

	/**
	 * Checks if the data is invalidated
	 * 
	 * @return true if the data is invalidated, false otherwise
	 */
	@Override
	public boolean isInvalidated() {
		return mInvalidated;
	}

	@Override
	public void invalidate(Bundle data) {
		debugLog(LOG_TAG, "Marked as invalidated");
		// Repeated calls do nothing, so the pump and listeners hear of an invalidation once per
		// data version.
		if (!mInvalidated) {
			mInvalidated = true;
			mToken = 0;
			if (mPump != null)
				mPump.invalidate(data);
			// Listeners are told before onDataInvalidated clears the data, so their callback can
			// still read the old data and error.
			notifyListenersDataInvalidated(data);
			onDataInvalidated(data);
		} else {
			debugLog(LOG_TAG, "Data already invalidated");
		}
	}

	/**
	 * Called after the canister has been invalidated; clears the data and the error.
	 */
	protected void onDataInvalidated(Bundle data) {
		mDataError = null;
		mData = null;
	}

	protected void dataUpdated(Bundle data) {
		// nanoTime gives each update a fresh token distinct from 0 in practice. Listeners holding
		// an older token then see a mismatch.
		mToken = System.nanoTime();
		verboseLog(LOG_TAG, "Data updated called, new token=" + mToken);
		mInvalidated = false;
		notifyListenersDataUpdated(data);
	}

	@Override
	public String getTag() {
		return mTag;
	}

	/**
	 * Returns a bundle with the canister's state, including the state of all its dependency listeners
	 * 
	 * @return the bundle the canister can be restored from
	 */
	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putLong("org.tellevik.framework.data.EXTRA_CANISTER_TOKEN", mToken);

		bundle.putBoolean("org.tellevik.framework.data.EXTRA_DATA_INVALIDATED", mInvalidated);
		// Live dependencies come first, then unmatched restored ones, under consecutive indices.
		// The constructor reads them back in the same order. For example, 2 live and 1 unmatched
		// give indices 0, 1 and 2 and a count of 3.
		int index = 0;

		int numberOfListenersToSave = 0;

		if (mDependencies != null) {
			numberOfListenersToSave += mDependencies.size();
		}
		if (mRestoredDependencies != null) {
			numberOfListenersToSave += mRestoredDependencies.size();
		}

		// With no dependencies the count is not written, and the constructor then defaults it to
		// 0.
		if (numberOfListenersToSave > 0) {
			bundle.putInt("org.tellevik.framework.data.EXTRA_CANISTER_DEPENDENCY_LISTENERS_NUMBER", numberOfListenersToSave);
			if (mDependencies != null) {
				for (DependencyListener dependencyListener : mDependencies) {
					bundle.putBundle("org.tellevik.framework.data.EXTRA_CANISTER_DEPENDENCY_LISTENER_PREFIX_" + Integer.toString(index), dependencyListener.toBundle());
					index++;
				}
			}

			if (mRestoredDependencies != null) {
				for (DependencyListener dependencyListener : mRestoredDependencies) {
					bundle.putBundle("org.tellevik.framework.data.EXTRA_CANISTER_DEPENDENCY_LISTENER_PREFIX_" + Integer.toString(index), dependencyListener.toBundle());
					index++;
				}
			}
		}

		return bundle;
	}

	@Override
	public void savePersistentData() {

	}

	@Override
	public long getToken() {
		return mToken;
	}

	/**
	 * Returns a builder to add the dependencies. When the builder is committed the method
	 * {@link #onAllDependenciesAdded()} is called
	 * 
	 * @return A DependencyBuilder for this canister
	 */
	public DependencyBuilder getDependencyBuilder() {
		return new DependencyBuilder();
	}

	/**
	 * Called after all the dependencies of a builder have been added
	 */
	protected void onAllDependenciesAdded() {
	}

	@Override
	public void attachContext(Context context) {
		mIsContextAttached = true;
		if (mPump != null)
			mPump.attachContext(context);
	}

	@Override
	public void onUiStart() {
		mUiStopped = false;
		if (mPump != null)
			mPump.onUiStart();
	}

	@Override
	public void request(Bundle data) {
		ensurePump("request");
		mPump.request(data);
	}

	@Override
	public boolean isRequestInProgress() {
		ensurePump("is request in progress");
		return mPump.isRequestInProgress();
	}

	@Override
	public void cancelRequest() {
		ensurePump("cancel request");
		mPump.cancelRequest();
	}

	@Override
	public void onUiStop() {
		mUiStopped = true;
		if (mPump != null)
			mPump.onUiStop();
	}

	@Override
	public void detachContext() {
		mIsContextAttached = false;
		if (mPump != null)
			mPump.detachContext();
	}

	protected void ensurePump(String operation) {
		if (mPump == null)
			throw new IllegalStateException("A pump instance shall be applied prior to the operation " + operation);
	}

	private void addDependency(ICanister dependency) {
		DependencyListener dependencyListener = null;
		if (mRestoredDependencies != null) {
			for (Iterator<DependencyListener> iterator = mRestoredDependencies.iterator(); iterator.hasNext();) {
				DependencyListener restoredDependency = iterator.next();
				// Reusing the saved listener keeps its saved token, so commit() can notice a
				// dependency that changed meanwhile. Removing it ensures each saved listener is
				// reused at most once.
				if (restoredDependency.mCanisterTag.equals(dependency.getTag())) {
					dependencyListener = restoredDependency;
					mRestoredDependencies.remove(restoredDependency);
					break;
				}
			}
		}

		if (mDependencies == null) {
			mDependencies = new LinkedList<DependencyListener>();
		}

		if (dependencyListener == null) {
			dependencyListener = new DependencyListener(dependency.getToken());
		}
		mDependencies.add(dependencyListener);
		dependency.attachListener(dependencyListener);
	}

	private void removeAllDependencies() {
		if (mDependencies != null) {
			for (DependencyListener dependencyListener : mDependencies) {
				dependencyListener.unregisterListenerAsDependency();
			}
			mDependencies = null;
		}
	}

	@Override
	public void attachListener(ICanisterListener listener) {
		// A new listener first gets the current loading state. Then, only if its token differs
		// from this canister's, it gets one invalidated or updated call to catch up.
		mListeners.add(listener);
		listener.onAttachedToCanister(this);
		listener.onCanisterLoading(this, mIsLoading, null);

		long listenerToken = listener.getToken();
		if (!compareTokens(listenerToken, mToken)) {
			debugLog(LOG_TAG, "Listener is attached and the tokens don't match, notify the listener about the status");
			if (mInvalidated) {
				listener.onCanisterInvalidated(this, null);
			} else {
				listener.onCanisterUpdated(this, mToken, null);
			}
		}
	}

	protected void notifyListenersDataLoading(boolean loading, Bundle data) {
		for (ICanisterListener listener : mListeners) {
			listener.onCanisterLoading(this, loading, data);
		}
	}

	protected void notifyListenersDataUpdated(Bundle data) {
		for (ICanisterListener listener : mListeners) {
			listener.onCanisterUpdated(this, mToken, data);
		}
	}

	protected void notifyListenersDataInvalidated(Bundle data) {
		for (ICanisterListener listener : mListeners) {
			listener.onCanisterInvalidated(this, data);
		}
	}

	protected void onDependencyUpdated(ICanister dependency, Bundle data) {
	}

	protected void onDependencyInvalidated(ICanister dependency, Bundle data) {
	}

	protected void onDependencyDetached(ICanister dependency) {
	}

	protected void onDependencyAttached(ICanister dependency) {
	}

	protected void onDependencyLoading(ICanister dependency, boolean loading, Bundle data) {
	}

	@Override
	public void detachListener(ICanisterListener listener) {
		mListeners.remove(listener);
		listener.onDetachFromCanister(this);
	}

	@Override
	public boolean isLoading() {
		return mIsLoading;
	}

	protected void setLoading(boolean loading, Bundle data) {
		// Listeners are notified only when the loading state actually changes.
		if (loading != mIsLoading) {
			mIsLoading = loading;
			notifyListenersDataLoading(loading, data);
		}
	}

	@Override
	public void onDestroy() {
		// The pump is unhooked before it is destroyed, so nothing it reports during teardown
		// reaches this canister.
		if (mPump != null) {
			mPump.detachListener(this);
			mPump.onDestroy();
		}
		setLoading(false, null);

		removeAllDependencies();
	}

	@Override
	public void onPumpLoading(IPump<D, E> pump, boolean loading, Bundle data) {
		setLoading(loading, data);
	}

	@Override
	public void onPumpError(IPump<D, E> pump, E error, Bundle data) {
		// An error counts as a new version: previous data stays, the token changes and listeners
		// get onCanisterUpdated.
		setError(error);
		dataUpdated(data);
	}

	@Override
	public void onPumpUpdate(IPump<D, E> pump, D d, Bundle data) {
		// setData also clears any earlier error.
		setData(d);
		dataUpdated(data);
	}

	@Override
	public void onPumpInternalInvalidation(IPump<D, E> pump, Bundle data) {
		debugLog(LOG_TAG, "The pump is reporting an internal invalidation");
		if (!mInvalidated) {
			// Same as invalidate(), except the pump is not told, since the pump reported the
			// invalidation itself.
			mInvalidated = true;
			mToken = 0;
			notifyListenersDataInvalidated(null);
			onDataInvalidated(null);
		} else {
			debugLog(LOG_TAG, "Data already invalidated");
		}
	}

	protected void verboseLog(String tag, String str) {
		Log.v(tag, "%s %s", mLogTag, str);
	}

	/**
	 * Logs a message to the debug log.
	 * 
	 * @param tag
	 * @param str
	 */
	protected void debugLog(String tag, String str) {
		Log.d(tag, "%s %s", mLogTag, str);
	}

	/**
	 * Logs a formatted #String to the debug log.
	 * 
	 * @param tag
	 * @param format
	 * @param args
	 */
	protected void debugLog(String tag, String format, Object... args) {
		Log.d(tag, "%s %s", mLogTag, String.format(Locale.US, format, args));
	}

	/**
	 * Logs a message to the warning log.
	 * 
	 * @param tag
	 * @param str
	 */
	protected void warningLog(String tag, String str) {
		Log.w(tag, "%s %s", mLogTag, str);
	}

	/**
	 * Logs a formatted #String to the warning log.
	 * 
	 * @param tag
	 * @param format
	 * @param args
	 */
	protected void warningLog(String tag, String format, Object... args) {
		Log.w(tag, "%s %s", mLogTag, String.format(Locale.US, format, args));
	}

	/**
	 * Logs a message to the error log.
	 * 
	 * @param tag
	 * @param str
	 */
	protected void errorLog(String tag, String str) {
		Log.e(tag, "%s %s", mLogTag, str);
	}

	/**
	 * By default the method compares tokens for equality (==)
	 * 
	 * @param listenerToken
	 * @param canisterToken
	 */
	protected boolean compareTokens(long listenerToken, long canisterToken) {
		// Both attachListener and commit() use this to decide whether a catch-up notification is
		// sent. Subclasses may override the match.
		return listenerToken == canisterToken;
	}
}
