package org.tellevik.framework.ui.feature;

import android.app.Activity;

/**
 * A {@link IUiFeature} that starts a particular {@link Activity}.
 * 
 */

public abstract class AUiFeatureStartActivity extends AUiFeature {

	public AUiFeatureStartActivity(int id) {
		super(id);
	}

	@Override
	public UI_MODE getUiMode() {
		return UI_MODE.FEATURE_ACTIVITY;
	}

	/**
	 * A method where the activity is started.
	 * 
	 * @return true if the activity is started, false otherwise.
	 */
	protected abstract boolean startActivity(Activity activity);

	@Override
	public void onUiFeatureStart() {
		// Launches only on the first start. A true result marks the feature complete and asks the
		// manager to finish; false leaves it open.
		if (!isStarted()) {
			if (startActivity(mUiFeatureManager.getActivity())) {
				notifyToFinish();
			}
		}
	}

}
