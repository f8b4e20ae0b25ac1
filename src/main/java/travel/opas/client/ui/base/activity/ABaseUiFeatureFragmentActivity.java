/*
 * Base activity for the UI-feature framework that supplies the toolbar layout and a custom default
 * progress fragment to its UiFeatureManager.
 */
package travel.opas.client.ui.base.activity;

import java.util.List;

import org.tellevik.framework.ui.feature.IUiFeature;
import org.tellevik.framework.ui.feature.UiFeatureManager;
import org.tellevik.framework.ui.feature.activity.AUiFeatureFragmentActivity;

import travel.opas.client.R;
import travel.opas.client.ui.feature.DefaultProgressFragmentCreator;

public abstract class ABaseUiFeatureFragmentActivity extends AUiFeatureFragmentActivity {
	@Override
	protected UiFeatureManager createUiManager(List<IUiFeature> feats) {
		// The manager places feature content into R.id.content_frame inside
		// R.layout.activity_toolbar.
		return new UiFeatureManager(this, feats, R.layout.activity_toolbar,
				R.id.content_frame);
	}

	
	@Override
	protected void onUiFeatureManagerCreated(UiFeatureManager uiManager) {
		super.onUiFeatureManagerCreated(uiManager);
		// Done after super so the framework's own setup runs first.
		uiManager
				.setCustomDefaultProgressFragmentCreator(new DefaultProgressFragmentCreator());
	}
	
}
