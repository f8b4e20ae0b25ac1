/*
 * Compound view that inflates a layout of open, preview, purchase and download buttons plus an
 * embedded download progress widget, and switches which of them show according to the
 * PDEWidgetState passed to setState. One shared click listener sends each button's click to the
 * registered purchase, download or enter listener. For the download button, the current state
 * decides between starting a download and asking for an update check. The state field is the only
 * thing setState and the click handling share, so clicks always reflect the last state set.
 * Construction applies no state; callers must call setState themselves.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import travel.opas.client.R;
import travel.opas.client.util.Log;

public class PDEWidget extends RelativeLayout implements IPDEWidget {
	private static final String LOG_TAG = PDEWidget.class.getSimpleName();
	private View mDownloadButton;
	/**
	 * Saved from the freshly inflated layout so that the states which reset the download button
	 * can put back the layout's own background.
	 */
	private Drawable mDefaultDownloadButtonBackground;
	private TextView mOpenButtonTextView;
	private ColorStateList mDefaultColorStateList;
	private OnDownloadListener mOnDownloadListener;
	private View mPreviewButton;
	private TextView mDownloadButtonTextView;
	private TextView mPurchaseButtonText;
	private View mPurchaseButton;
	private IDownloadWidget mDownloadWidget;
	/**
	 * Starts as CONTENT_ONLINE, but the views keep the layout's initial visibility until setState
	 * is first called.
	 */
	private PDEWidgetState mState = PDEWidgetState.CONTENT_ONLINE;
	private OnEnterListener mOnEnterListener;
	private OnPurchaseListener mOnPurchaseListener;
	private View mDownloadEnterView;
	private View mOpenButton;
	private View mDownloadDivider;

	/**
	 * Shared by all four buttons and dispatched on view id; a click whose listener has not been
	 * set does nothing.
	 */
	private OnClickListener mClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.purchaseButton:
				Log.v(LOG_TAG, "purchase button is clicked");
				if (mOnPurchaseListener != null) {
					mOnPurchaseListener.onPurchase();
				}
				break;
			case R.id.downloadButton:
				Log.v(LOG_TAG, "download button is clicked");
				if (mOnDownloadListener != null) {
					// The offline state labels this button "check update" (see setState), so a
					// click there asks for an update check; the other states that show the button
					// label it as a download or update, and a click starts a download.
					if (mState == PDEWidgetState.CONTENT_OFFLINE) {
						mOnDownloadListener.onCheckUpdate();
					} else {
						mOnDownloadListener.onDownload();
					}
				}
				break;
			case R.id.openButton:
			// Both buttons enter the content; every state except downloading shows exactly one of
			// them.
			case R.id.previewButton:
				Log.v(LOG_TAG, "enter button is clicked");
				if (mOnEnterListener != null) {
					mOnEnterListener.onEnter();
				}
				break;
			default:
				break;
			}
		}
	};

	public PDEWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Inflates straight into this RelativeLayout, so each findViewById below searches the
		// inflated children; a missing id makes the later calls fail with a NullPointerException.
		inflate(getContext(), R.layout.widget_pde, this);
		mDownloadButton = findViewById(R.id.downloadButton);
		mPreviewButton = findViewById(R.id.previewButton);
		mOpenButton = findViewById(R.id.openButton);
		mOpenButtonTextView = (TextView) findViewById(R.id.openButtonText);
		mDownloadDivider = findViewById(R.id.downloadButtonDivider);
		mPurchaseButton = findViewById(R.id.purchaseButton);
		mPurchaseButtonText = (TextView) findViewById(R.id.purchaseButtonText);

		// The layout must hold a DownloadWidget under this id, or the cast throws.
		mDownloadWidget = (DownloadWidget) findViewById(R.id.downloadWidget);
		mDownloadEnterView = findViewById(R.id.downloadEnterView);

		mDownloadButtonTextView = (TextView) findViewById(R.id.downloadButtonTextView);
		// Captured before any state touches the button, so CONTENT_ONLINE and
		// CONTENT_OFFLINE_WITHOUT_VIDEO can restore the layout's original text colors.
		mDefaultColorStateList = mDownloadButtonTextView.getTextColors();
		mDownloadButton.setOnClickListener(mClickListener);
		mDefaultDownloadButtonBackground = mDownloadButton.getBackground();

		mOpenButton.setOnClickListener(mClickListener);
		mPreviewButton.setOnClickListener(mClickListener);
		mPurchaseButton.setOnClickListener(mClickListener);

	}

	@Override
	public void setPurchaseButtonText(CharSequence text) {
		mPurchaseButtonText.setText(text);
	}

	@Override
	public void setOpenButtonText(CharSequence text) {
		mOpenButtonTextView.setText(text);
	}

	@Override
	public void setState(PDEWidgetState state) {
		// Stored before the views change so that a later click reads the new state.
		mState = state;

		switch (mState) {
		// Both payment states show purchase and preview and hide download and open, so the user
		// can only buy or preview.
		case CONTENT_BEING_PAID:
			mPurchaseButton.setVisibility(View.VISIBLE);
			mDownloadWidget.setVisibility(View.GONE);
			mDownloadButton.setVisibility(View.GONE);
			mDownloadEnterView.setVisibility(View.VISIBLE);
			mDownloadButton.setVisibility(View.GONE);
			mOpenButton.setVisibility(View.GONE);

			mPreviewButton.setVisibility(View.VISIBLE);
			mDownloadDivider.setVisibility(View.VISIBLE);
			break;

		case CONTENT_NOT_PAID:
			mPurchaseButton.setVisibility(View.VISIBLE);
			mDownloadWidget.setVisibility(View.GONE);
			mDownloadButton.setVisibility(View.GONE);
			mDownloadEnterView.setVisibility(View.VISIBLE);
			mDownloadButton.setVisibility(View.GONE);
			mOpenButton.setVisibility(View.GONE);

			mPreviewButton.setVisibility(View.VISIBLE);
			mDownloadDivider.setVisibility(View.VISIBLE);
			break;

		case CONTENT_ONLINE:
			mOpenButton.setVisibility(View.VISIBLE);
			mPreviewButton.setVisibility(View.GONE);
			mPurchaseButton.setVisibility(View.GONE);

			mDownloadWidget.setVisibility(View.GONE);
			mDownloadEnterView.setVisibility(View.VISIBLE);
			mDownloadButton.setVisibility(View.VISIBLE);
			// Restores the saved background here and the saved text color below, so the button
			// looks as the layout defines it.
			mDownloadButton.setBackgroundDrawable(mDefaultDownloadButtonBackground);

			mDownloadDivider.setVisibility(View.VISIBLE);
			mDownloadButtonTextView.setText(R.string.download);
			mDownloadButtonTextView.setTextColor(mDefaultColorStateList);
			break;

		case CONTENT_ONLINE_ONLY:
			mOpenButton.setVisibility(View.VISIBLE);
			mPreviewButton.setVisibility(View.GONE);
			mPurchaseButton.setVisibility(View.GONE);

			mDownloadWidget.setVisibility(View.GONE);
			mDownloadEnterView.setVisibility(View.VISIBLE);
			// Online-only content offers no download, so both the button and its divider are
			// removed.
			mDownloadButton.setVisibility(View.GONE);
			mDownloadDivider.setVisibility(View.GONE);
			break;

		case CONTENT_OFFLINE:
			mOpenButton.setVisibility(View.VISIBLE);
			mPreviewButton.setVisibility(View.GONE);
			mPurchaseButton.setVisibility(View.GONE);

			mDownloadWidget.setVisibility(View.GONE);
			mDownloadEnterView.setVisibility(View.VISIBLE);
			mDownloadButton.setVisibility(View.VISIBLE);
			mDownloadDivider.setVisibility(View.VISIBLE);
			// A click on the button in this state goes to onCheckUpdate, because the click
			// listener tests for CONTENT_OFFLINE.
			mDownloadButtonTextView.setText(R.string.check_update);
			break;

		case CONTENT_DOWNLOADING:
			// Only the purchase button, the progress widget and the enter row change; the open,
			// preview and download buttons keep whatever visibility the previous state gave them.
			mPurchaseButton.setVisibility(View.GONE);
			mDownloadWidget.setVisibility(View.VISIBLE);
			mDownloadEnterView.setVisibility(View.GONE);
			break;

		case CONTENT_OFFLINE_WITHOUT_VIDEO:

			mOpenButton.setVisibility(View.VISIBLE);
			mPreviewButton.setVisibility(View.GONE);
			mPurchaseButton.setVisibility(View.GONE);

			mDownloadWidget.setVisibility(View.GONE);
			mDownloadEnterView.setVisibility(View.VISIBLE);
			mDownloadButton.setVisibility(View.VISIBLE);
			mDownloadDivider.setVisibility(View.VISIBLE);
			mDownloadButtonTextView.setText(R.string.download_video);
			mDownloadButton.setBackgroundDrawable(mDefaultDownloadButtonBackground);
			mDownloadButtonTextView.setTextColor(mDefaultColorStateList);
			break;

		case CONTENT_UPDATE_AVAILABLE:

			mOpenButton.setVisibility(View.VISIBLE);
			mPreviewButton.setVisibility(View.GONE);
			mPurchaseButton.setVisibility(View.GONE);

			mDownloadWidget.setVisibility(View.GONE);
			mDownloadEnterView.setVisibility(View.VISIBLE);
			mDownloadButton.setVisibility(View.VISIBLE);
			mDownloadDivider.setVisibility(View.VISIBLE);
			mDownloadButtonTextView.setText(R.string.update);
			break;
		}
	}

	public PDEWidgetState getState() {
		return mState;
	}

	@Override
	public void setDownloadEnabled(boolean isEnabled) {
		// Affects the download button only; the other buttons stay clickable.
		mDownloadButton.setEnabled(isEnabled);
	}

	@Override
	public void setOnDownloadListener(OnDownloadListener l) {
		mOnDownloadListener = l;
	}

	@Override
	public void setOnEnterListener(OnEnterListener l) {
		mOnEnterListener = l;
	}

	@Override
	public void setOnPurchaseListener(OnPurchaseListener l) {
		mOnPurchaseListener = l;
	}

	@Override
	public IDownloadWidget getDownloadWidget() {
		return mDownloadWidget;
	}
}
