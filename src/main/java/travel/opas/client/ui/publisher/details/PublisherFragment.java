/*
 * Base fragment for the publisher screens that connects them to the two data canisters of their
 * host activity. It takes the activity as IPublisherActivity on attach, registers a parent
 * listener and a children listener once the activity is created, and removes both when the view is
 * destroyed. Each listener shows an error toast for failed loads and rechecks whether content can
 * replace the progress placeholder. Each also forwards updates carrying data or an error to the
 * onParentCanisterUpdated or onChildrenCanisterUpdated hook that subclasses override.
 */
package travel.opas.client.ui.publisher.details;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.SimpleCanisterListener;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;

import travel.opas.client.R;
import travel.opas.client.ui.base.fragment.ProgressFragment;

public class PublisherFragment extends ProgressFragment {

	public static final String LOG_TAG = PublisherFragment.class.getSimpleName();

	/**
	 * Saved-state key for the parent listener's bundle; only that listener's state is saved and
	 * restored.
	 */
	private static final String EXTRA_LISTENER = "travel.opas.client.ui.publisher.details.PublisherDetailsFragment.EXTRA_LISTENER";

	private IPublisherActivity mPublisherActivity;

	private boolean mListShown;

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The first activity seen is kept; a host that lacks IPublisherActivity fails at once.
		if (mPublisherActivity == null) {
			if (activity instanceof IPublisherActivity) {
				mPublisherActivity = (IPublisherActivity) activity;
			} else {
				throw new RuntimeException("Parent activity has to support the " + IPublisherActivity.class.getSimpleName() + " interface");
			}
		}
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Listener state is restored before the listeners are added, so it is in place when they
		// attach.
		if (savedInstanceState != null) {
			mCanisterListener.restoreFromBundle(savedInstanceState.getBundle(EXTRA_LISTENER));
		}
		addCanisterListeners();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle(EXTRA_LISTENER, mCanisterListener.toBundle());
	}

	@Override
	public void onStop() {
		super.onStop();
		// Reset so the next loading callback decides again whether to show content.
		mListShown = false;
	}

	@Override
	public void onDestroyView() {
		// Listeners are removed before the view goes, so no update reaches a destroyed view.
		removeCanisterListeners();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Cleared here, so the add and remove listener helpers require that they run before
		// onDestroy.
		mPublisherActivity = null;
		super.onDestroy();
	}

	protected void addCanisterListeners() {
		mPublisherActivity.addCanisterListener(mCanisterListener);
		mPublisherActivity.addChildrenListener(mChildrenCanisterListener);
	}

	protected void removeCanisterListeners() {
		mPublisherActivity.removeCanisterListener(mCanisterListener);
		mPublisherActivity.removeChildrenListener(mChildrenCanisterListener);
	}

	protected IPublisherActivity getPublisherActivityInterface() {
		return mPublisherActivity;
	}

	protected void handleLoadingError() {
		Toast.makeText(getActivity(), R.string.error_retrieving_data_from_server, Toast.LENGTH_SHORT).show();
	}

	private void checkLoadingStatus() {
		// Once content is shown it stays shown until onStop. Example: with the parent idle and the
		// children loading, the result is false; the next call with both idle shows content and
		// skips later checks.
		if (!mListShown) {
			final boolean showList = !(mCanisterListener.isLoading() || mChildrenCanisterListener.isLoading());
			mListShown = showList;
			setContentShown(showList);
		}
	}

	/**
	 * Override to be notified of parent canister change
	 */
	protected void onParentCanisterUpdated(final DataRootCanister canister, final long token, final Bundle fetchExtras) {

	}

	/**
	 * Override to be notified of children canister change
	 */
	protected void onChildrenCanisterUpdated(final ListDataRootCanister canister, final long token, final Bundle fetchExtras) {
	}

	private SimpleCanisterListener mCanisterListener = new SimpleCanisterListener(false) {

		@Override
		public void onAttachedToCanister(final ICanister canister) {
			super.onAttachedToCanister(canister);
			mToken = 0;
		}

		@Override
		public void onCanisterLoading(final ICanister canister, final boolean isLoading, final Bundle fetchExtras) {
			super.onCanisterLoading(canister, isLoading, fetchExtras);
			checkLoadingStatus();
		}

		@Override
		public void onCanisterUpdated(final ICanister canister, final long token, final Bundle fetchExtras) {
			final DataRootCanister drc = (DataRootCanister) canister;
			// The toast appears only when the update's token differs from the local one, read
			// before the superclass handles this update.
			if (drc.getError() != null) {
				if (token != getLocalToken()) {
					handleLoadingError();
				}
			}
			super.onCanisterUpdated(canister, token, fetchExtras);
			// Subclasses are notified only of updates that bring data or an error.
			if (drc.hasData() || drc.hasError()) {
				onParentCanisterUpdated(drc, token, fetchExtras);
			}
		}
	};

	private SimpleCanisterListener mChildrenCanisterListener = new SimpleCanisterListener(false) {

		@Override
		public void onAttachedToCanister(final ICanister canister) {
			super.onAttachedToCanister(canister);
			mToken = 0;
		}

		@Override
		public void onCanisterLoading(final ICanister canister, final boolean isLoading, final Bundle fetchExtras) {
			super.onCanisterLoading(canister, isLoading, fetchExtras);
			checkLoadingStatus();
		}

		@Override
		public void onCanisterUpdated(final ICanister canister, final long token, final Bundle fetchExtras) {
			// Mirrors the parent listener, for the children list canister.
			final ListDataRootCanister drc = (ListDataRootCanister) canister;
			if (drc.getError() != null) {
				if (token != getLocalToken()) {
					handleLoadingError();
				}
			}
			super.onCanisterUpdated(canister, token, fetchExtras);
			if (drc.hasData() || drc.hasError()) {
				onChildrenCanisterUpdated(drc, token, fetchExtras);
			}
		}
	};
}
