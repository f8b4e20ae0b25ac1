/*
 * Activity with no visible UI that passes its launch intent's data string to a QRCodeHandler and
 * closes when handling ends. requestUiFeatures adds the standard setup features first and
 * MainFeature last. MainFeature creates the handler on its first start and cancels it on destroy.
 * Both onError and onFinish simply finish the activity.
 */
package travel.opas.client.ui;

import java.util.List;

import org.tellevik.framework.ui.feature.AUiFeature;
import org.tellevik.framework.ui.feature.IUiFeature;

import travel.opas.client.qrcode.QRCodeHandler;
import travel.opas.client.ui.base.activity.ABaseUiFeatureFragmentActivity;
import travel.opas.client.ui.feature.setup.UiSetupFeaturesListFiller;

public class QRCodeHandlerActivity extends ABaseUiFeatureFragmentActivity {

	@Override
	protected void requestUiFeatures(List<IUiFeature> outFeatures) {
		UiSetupFeaturesListFiller.addStandardSetupFeatures(outFeatures);
		outFeatures.add(new MainFeature());
	}

	private class MainFeature extends AUiFeature implements QRCodeHandler.IQRCodeHandlerListener {

		public MainFeature() {
			super(13);
		}

		private QRCodeHandler mQrCodeHandler;

		@Override
		public IUiFeature.UI_MODE getUiMode() {
			return IUiFeature.UI_MODE.NO_UI;
		}

		@Override
		public void onUiFeatureStart() {
			// The isStarted check keeps a repeated start from creating a second handler for the
			// same intent data.
			if (!isStarted()) {
				mQrCodeHandler = new QRCodeHandler(QRCodeHandlerActivity.this, true);
				mQrCodeHandler.handle(QRCodeHandlerActivity.this.getIntent().getDataString(), this);
			}
		}

		@Override
		public void onUiFeatureDestroy() {
			super.onUiFeatureDestroy();
			if (mQrCodeHandler != null) {
				// Cancelling on destroy stops handling that is still in progress; the reference is
				// then cleared.
				mQrCodeHandler.cancel();
				mQrCodeHandler = null;
			}
		}

		@Override
		public void onError(String error) {
			// The error text is not shown; the activity just closes.
			QRCodeHandlerActivity.this.finish();
		}

		@Override
		public void onFinish() {
			QRCodeHandlerActivity.this.finish();
		}
	}

}
