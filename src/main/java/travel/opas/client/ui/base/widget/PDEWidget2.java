/*
 * Compact form of the same widget contract: one tappable area whose icon, title, text icon and
 * update indicator change with a PDEWidgetState, plus an embedded DownloadWidget2 shown while
 * downloading. Child views come from the XML that declares this view and are looked up in
 * onFinishInflate, so setState must not be called before inflation finishes. onClick reads the
 * state stored by setState and turns a single tap into a purchase, download, update check or
 * cancel. setOpenButtonText throws, and setOnEnterListener stores nothing.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import travel.opas.client.R;

public class PDEWidget2 extends RelativeLayout implements IPDEWidget {

	private DownloadWidget2 mDownloadWidget;
	/**
	 * The views are not updated to match this default until setState is first called.
	 */
	private PDEWidgetState mState = PDEWidgetState.CONTENT_ONLINE;
	private OnDownloadListener mOnDownloadListener;
	private OnPurchaseListener mOnPurchaseListener;
	private TextView mIcon;
	private TextView mTitle;
	private TextView mTextIcon;
	private View mUpdateIndicator;

	public PDEWidget2(Context context, AttributeSet attrs) {
		// Nothing is inflated here; the children are expected inside this view's own XML element.
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The view under this id must be a DownloadWidget2, or the cast throws.
		mDownloadWidget = (DownloadWidget2) findViewById(R.id.download);
		mIcon = (TextView) findViewById(R.id.downloadIconTextView);
		mTitle = (TextView) findViewById(R.id.downloadTextView);
		mTextIcon = (TextView) findViewById(R.id.textIcon);
		mUpdateIndicator = findViewById(R.id.updateIndicator);
	}

	@Override
	public void setState(PDEWidgetState state) {
		mState = state;

		switch (mState) {
		case CONTENT_BEING_PAID:
			mDownloadWidget.setVisibility(View.GONE);
			// INVISIBLE, unlike GONE, keeps the icon's space in the layout.
			mIcon.setVisibility(View.INVISIBLE);
			mTitle.setVisibility(View.VISIBLE);
			mTextIcon.setVisibility(View.VISIBLE);
			mUpdateIndicator.setVisibility(View.INVISIBLE);
			break;

		// Looks the same as CONTENT_BEING_PAID; the text icon shows whatever setPurchaseButtonText
		// last set.
		case CONTENT_NOT_PAID:
			mDownloadWidget.setVisibility(View.GONE);
			mIcon.setVisibility(View.INVISIBLE);
			mTitle.setVisibility(View.VISIBLE);
			mTextIcon.setVisibility(View.VISIBLE);
			mUpdateIndicator.setVisibility(View.INVISIBLE);
			break;

		case CONTENT_ONLINE:
			mDownloadWidget.setVisibility(View.GONE);

			mIcon.setTextColor(getContext().getResources().getColor(R.color.toolbar_icon_color));
			mIcon.setText(R.string.icon_download);
			mIcon.setVisibility(View.VISIBLE);
			mTitle.setText(R.string.download);
			mTitle.setVisibility(View.VISIBLE);
			mTextIcon.setVisibility(View.INVISIBLE);
			mUpdateIndicator.setVisibility(View.INVISIBLE);
			break;

		// Looks the same as CONTENT_ONLINE, but onClick has no case for this state, so a tap does
		// nothing.
		case CONTENT_ONLINE_ONLY:

			mDownloadWidget.setVisibility(View.GONE);

			mIcon.setTextColor(getContext().getResources().getColor(R.color.toolbar_icon_color));
			mIcon.setText(R.string.icon_download);
			mIcon.setVisibility(View.VISIBLE);
			mTitle.setText(R.string.download);
			mTitle.setVisibility(View.VISIBLE);
			mTextIcon.setVisibility(View.INVISIBLE);
			mUpdateIndicator.setVisibility(View.INVISIBLE);
			break;

		case CONTENT_OFFLINE:
			mDownloadWidget.setVisibility(View.GONE);

			// The selected icon color sets the offline states apart from CONTENT_ONLINE.
			mIcon.setTextColor(getContext().getResources().getColor(R.color.toolbar_icon_color_selected));
			mIcon.setText(R.string.icon_download);
			mIcon.setVisibility(View.VISIBLE);
			mTitle.setText(R.string.check_update);
			mTitle.setVisibility(View.VISIBLE);
			mTextIcon.setVisibility(View.INVISIBLE);
			mUpdateIndicator.setVisibility(View.INVISIBLE);
			break;

		case CONTENT_DOWNLOADING:
			mDownloadWidget.setVisibility(View.VISIBLE);

			mIcon.setTextColor(getContext().getResources().getColor(R.color.toolbar_icon_color));
			mIcon.setVisibility(View.INVISIBLE);
			mTitle.setVisibility(View.INVISIBLE);
			mTextIcon.setVisibility(View.INVISIBLE);
			mUpdateIndicator.setVisibility(View.INVISIBLE);
			break;

		// Shown like CONTENT_UPDATE_AVAILABLE, with the update indicator on, and onClick treats
		// both alike by starting a download.
		case CONTENT_OFFLINE_WITHOUT_VIDEO:

			mDownloadWidget.setVisibility(View.GONE);

			mIcon.setTextColor(getContext().getResources().getColor(R.color.toolbar_icon_color_selected));
			mIcon.setText(R.string.icon_download);
			mIcon.setVisibility(View.VISIBLE);
			mTitle.setVisibility(View.VISIBLE);
			mTitle.setText(R.string.update);
			mTextIcon.setVisibility(View.INVISIBLE);
			mUpdateIndicator.setVisibility(View.VISIBLE);
			break;

		case CONTENT_UPDATE_AVAILABLE:
			mDownloadWidget.setVisibility(View.GONE);

			mIcon.setTextColor(getContext().getResources().getColor(R.color.toolbar_icon_color_selected));
			mIcon.setText(R.string.icon_download);
			mIcon.setVisibility(View.VISIBLE);

			mTitle.setVisibility(View.VISIBLE);
			mTitle.setText(R.string.update);
			mTextIcon.setVisibility(View.INVISIBLE);
			mUpdateIndicator.setVisibility(View.VISIBLE);
			break;
		}
	}

	public PDEWidgetState getState() {
		return mState;
	}

	@Override
	public void setOnDownloadListener(OnDownloadListener l) {
		mOnDownloadListener = l;

	}

	@Override
	public void setOnPurchaseListener(OnPurchaseListener l) {
		mOnPurchaseListener = l;
	}

	@Override
	public void setOnEnterListener(OnEnterListener l) {
	}

	@Override
	public void setPurchaseButtonText(CharSequence text) {
		// The purchase text goes to the text icon, which only the two payment states make visible.
		mTextIcon.setText(text);

	}

	@Override
	public void setOpenButtonText(CharSequence text) {
		// This widget has no open button, so any call throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public IDownloadWidget getDownloadWidget() {
		return mDownloadWidget;
	}

	@Override
	public void setDownloadEnabled(boolean isEnabled) {
		// Enables or disables this whole view rather than a single button.
		setEnabled(isEnabled);
	}

	/**
	 * No click listener is set in this class, so taps must be routed here by the caller.
	 * CONTENT_BEING_PAID and CONTENT_ONLINE_ONLY have no case, so a tap does nothing in them, and
	 * any listener left null is skipped.
	 */
	public void onClick() {
			switch (mState) {
			case CONTENT_NOT_PAID:
				if (mOnPurchaseListener != null) {
					mOnPurchaseListener.onPurchase();
				}
				break;
			case CONTENT_ONLINE:
				if (mOnDownloadListener != null) {
					mOnDownloadListener.onDownload();
				}
				break;
			case CONTENT_OFFLINE:
				if (mOnDownloadListener != null) {
					mOnDownloadListener.onCheckUpdate();
				}
				break;
			case CONTENT_DOWNLOADING:
				if (mDownloadWidget != null) {
					// While a download runs, a tap cancels it through the embedded widget.
					mDownloadWidget.cancelDownloading();
				}
				break;
			case CONTENT_UPDATE_AVAILABLE:
			case CONTENT_OFFLINE_WITHOUT_VIDEO:
				if (mOnDownloadListener != null) {
					mOnDownloadListener.onDownload();
				}
				break;
			}
	}
}
