/*
 * Base class for UI-feature activities. It builds the UiFeatureManager on the toolbar layout, with
 * features placed into the content container. Once that manager exists, it replaces the manager's
 * default progress fragment creator with this app's DefaultProgressFragmentCreator.
 */
package travel.opas.client.ui.base.activity

import java.util.LinkedList

import org.tellevik.framework.ui.feature.IUiFeature
import org.tellevik.framework.ui.feature.UiFeatureManager
import org.tellevik.framework.ui.feature.activity.AUiFeatureFragmentActivityKt

import travel.opas.client.R
import travel.opas.client.ui.feature.DefaultProgressFragmentCreator

abstract class ABaseUiFeatureFragmentActivityKt : AUiFeatureFragmentActivityKt() {

	override fun createUiManager(features: LinkedList<IUiFeature>): UiFeatureManager =
			UiFeatureManager(this, features, R.layout.activity_toolbar, R.id.content)

	override fun onUiFeatureManagerCreated(manager: UiFeatureManager?) {
		super.onUiFeatureManagerCreated(manager)

		manager?.setCustomDefaultProgressFragmentCreator(DefaultProgressFragmentCreator())
	}
}
