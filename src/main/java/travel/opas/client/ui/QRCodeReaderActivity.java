/*
 * Camera QR scanner screen. It uses the Play services barcode reader fragment when the detector is
 * operational and falls back to the Zxing reader otherwise. Reader fragments call back through
 * IQRCodeReaderActivity, with onQrCode for decoded text and onCameraPermission. If the caller sets
 * INTENT_EXTRA_OVERRIDE_QR_CODE_HANDLING to true, the decoded text goes back in
 * INTENT_EXTRA_DECODED_QR and the activity finishes. Otherwise a QRCodeHandler processes it. A
 * help dialog is shown automatically once, and scanner-open analytics are sent once per session.
 */
package travel.opas.client.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import travel.opas.client.R;
import travel.opas.client.qrcode.QRCodeHandler;
import travel.opas.client.statistic.StatisticHelper;
import travel.opas.client.ui.qrcode.GoogleQRReaderFragment;
import travel.opas.client.ui.qrcode.IQRCodeReaderActivity;
import travel.opas.client.ui.qrcode.QRCodeReaderHelpFragment;
import travel.opas.client.ui.qrcode.ZxingQRReaderFragment;
import travel.opas.client.util.Log;
import travel.opas.client.util.PermissionsUtils;
import travel.opas.client.util.PreferencesHelper;

public class QRCodeReaderActivity extends FragmentActivity implements IQRCodeReaderActivity {
	private static final String LOG_TAG = QRCodeReaderActivity.class.getSimpleName();

	public static final String INTENT_EXTRA_OVERRIDE_QR_CODE_HANDLING = QRCodeReaderActivity.class.getCanonicalName() + "#INTENT_EXTRA_OVERRIDE_QR_CODE_HANDLING";
	public static final String INTENT_EXTRA_DECODED_QR = QRCodeReaderActivity.class.getCanonicalName() + "#INTENT_EXTRA_DECODED_QR";
	private static final String SAVED_STATE_EXTRA_ANALYTICS_SENT = QRCodeReaderActivity.class.getSimpleName() + "#SAVED_STATE_EXTRA_ANALYTICS_SENT";

	/**
	 * Created with the activity on the main thread, so the delayed help runnable runs on the main
	 * thread.
	 */
	private Handler mHandler = new Handler();

	private boolean mOverrideQrHandler;
	private QRCodeHandler mQrCodeHandler;
	/**
	 * Kept in saved state, so recreating the activity, for example on rotation, does not send the
	 * scanner-open event again.
	 */
	private boolean mAnalyticsSent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(LOG_TAG, "onCreate() called");
		super.onCreate(savedInstanceState);
		if (getResources().getBoolean(R.bool.portrait_orientation_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		setContentView(R.layout.activity_qrcode_reader);
		Intent intent = getIntent();
		// Defaults to false when the intent is null or lacks the extra, so normal in-app handling
		// applies.
		mOverrideQrHandler = intent != null ? intent.getBooleanExtra(INTENT_EXTRA_OVERRIDE_QR_CODE_HANDLING, false) : false;
		findViewById(R.id.qrcode_help_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new QRCodeReaderHelpFragment().show(getSupportFragmentManager(), "qr_code_reader_help");
			}
		});
		mAnalyticsSent = savedInstanceState != null ? savedInstanceState.getBoolean(SAVED_STATE_EXTRA_ANALYTICS_SENT) : false;

		// Ensure that play services are available
		BarcodeDetector detector = new BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build();

		// This result picks the reader fragment and is also reported to analytics below.
		boolean googleServices = detector.isOperational();
		if (googleServices) {
			Log.d(LOG_TAG, "Barcode detector is operational, starting services-based reader");
			// Use Google vision fragment 
			GoogleQRReaderFragment f = new GoogleQRReaderFragment();
			// replace, not add, so after recreation the new reader replaces the one the fragment
			// manager restored instead of stacking a second one.
			getSupportFragmentManager().beginTransaction().replace(R.id.reader_container, f, "google_qr_reader_fragment").commit();
		} else {
			Log.d(LOG_TAG, "Barcode detector is NOT operational, starting Zxing reader");
			// Use Zxing reader
			ZxingQRReaderFragment f = ZxingQRReaderFragment.newInstance(mOverrideQrHandler);
			getSupportFragmentManager().beginTransaction().replace(R.id.reader_container, f, "qr_reader").commit();
		}

		if (!mAnalyticsSent) {
			mAnalyticsSent = true;
			StatisticHelper.onQrScannerOpen(googleServices);
		}
	}

	@Override
	protected void onStart() {
		Log.v(LOG_TAG, "onStart() called");
		super.onStart();
		StatisticHelper.sendScreenView(this, R.string.ga_screen_gr_code_reader);
		// Without camera permission the help waits; onCameraPermission shows it once permission
		// arrives.
		if (PermissionsUtils.isCameraPermissionGranted(this)) {
			showHelpIfRequired();
		}
	}

	@Override
	public void onCameraPermission() {
		Log.v(LOG_TAG, "onCameraPermission() called");
		// Help is shown 300 ms after the permission callback rather than at once.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showHelpIfRequired();
			}
		}, 300);
	}

	private void showHelpIfRequired() {
		PreferencesHelper prefs = PreferencesHelper.getInstance(this);
		// A stored preference flag limits the automatic help to one showing; the help icon at
		// onCreate still opens it on demand.
		if (!prefs.isQRCodeHelpDialogShown()) {
			Log.v(LOG_TAG, "Show help");
			new QRCodeReaderHelpFragment().show(getSupportFragmentManager(), "qr_code_reader_help");
			prefs.setQRCodeHelpDialogShown();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SAVED_STATE_EXTRA_ANALYTICS_SENT, mAnalyticsSent);
	}

	@Override
	protected void onStop() {
		Log.v(LOG_TAG, "onStop() called");
		super.onStop();
		// isFinishing lets statistics tell leaving the screen apart from merely stopping it.
		StatisticHelper.onActivityStop(this, isFinishing());
	}

	@Override
	public void onBackPressed() {
		StatisticHelper.onNavigation(this, "Back");
		super.onBackPressed();
	}

	@Override
	public void onQrCode(String value) {
		if (!mOverrideQrHandler) {
			// Scans that arrive while a handler is running are dropped; both listener callbacks
			// reset mQrCodeHandler to null. For example, if the same code is read twice quickly,
			// only the first read starts handling.
			if (mQrCodeHandler == null) {
				mQrCodeHandler = new QRCodeHandler(this, true);
				mQrCodeHandler.handle(value, new QRCodeHandler.IQRCodeHandlerListener() {
					@Override
					public void onError(String error) {
						mQrCodeHandler = null;
					}

					@Override
					public void onFinish() {
						mQrCodeHandler = null;
					}
				});
			}
		} else {
			// Override path: the raw text is returned to the caller and no handling happens here.
			Intent result = new Intent();
			result.putExtra(INTENT_EXTRA_DECODED_QR, value);
			setResult(RESULT_OK, result);
			finish();
		}
	}
}
