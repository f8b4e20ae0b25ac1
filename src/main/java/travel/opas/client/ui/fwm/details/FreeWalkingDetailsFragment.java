/*
 * Shows free-walking object details in a fragment that gets its playback source from the host
 * activity. On attach it takes the free-walking interface from the activity itself or, for the
 * main activity, through getFreeWalkingInterface(), and registers for playback-creation events; on
 * detach it unregisters and drops the reference. The adapter is set once the view exists if no
 * binder is needed, otherwise when onPlaybackCreated fires.
 */
package travel.opas.client.ui.fwm.details;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import travel.opas.client.playback.fwm.IFreeWalkingPlaybackBinder;
import travel.opas.client.ui.fwm.IFreeWalkingActivity;
import travel.opas.client.ui.main.IMainActivity;
import travel.opas.client.ui.outdoor.IBaseOutdoorPlaybackController;
import travel.opas.client.ui.outdoor.details.AOutdoorBaseDetailsAdapter;
import travel.opas.client.ui.outdoor.details.AOutdoorBaseDetailsFragment;

public class FreeWalkingDetailsFragment extends AOutdoorBaseDetailsFragment implements IFreeWalkingActivity.IPlaybackCreationListener {

	private IFreeWalkingActivity mFreeWalkingActivity;

	public FreeWalkingDetailsFragment() {
		super();
	}

	/**
	 * The arguments always ask the base fragment for non-playback details, matching the false flag
	 * the adapter passes.
	 */
	public static FreeWalkingDetailsFragment getInstance() {
		FreeWalkingDetailsFragment fragment = new FreeWalkingDetailsFragment();
		Bundle arguments = new Bundle();

		arguments.putBoolean(AOutdoorBaseDetailsFragment.EXTRA_IS_PLAYBACK_DETAILS, false);
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof IFreeWalkingActivity) {
			mFreeWalkingActivity = (IFreeWalkingActivity) context;
		} else if (context instanceof IMainActivity) {
			mFreeWalkingActivity = ((IMainActivity) context).getFreeWalkingInterface();
		}

		mFreeWalkingActivity.addPlaybackCreationListener(this);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Outside playback mode the adapter is set at once; in playback mode it waits until a
		// binder exists, and onPlaybackCreated covers the case where it arrives later.
		if (!mFreeWalkingActivity.isPlaybackMode() || mFreeWalkingActivity.getPlaybackBinder() != null) {
			setAdapter();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		mFreeWalkingActivity.removePlaybackCreationListener(this);
		// Unregistering before clearing the field keeps the activity from calling back into a
		// detached fragment.
		mFreeWalkingActivity = null;
	}

	@Override
	protected AOutdoorBaseDetailsAdapter createAdapter(IBaseOutdoorPlaybackController playbackController, boolean isPlaybackDetailsFragment) {
		return new FreeWalkingDetailsAdapter(playbackController);
	}

	@Override
	public void onPlaybackCreated(IFreeWalkingPlaybackBinder binder) {
		setAdapter();
	}
}
