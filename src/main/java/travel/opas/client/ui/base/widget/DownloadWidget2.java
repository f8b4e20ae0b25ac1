/*
 * Relative layout that shows download progress on a ProgressBar and a text view found among its
 * inflated children. setState chooses, for each DownloadWidgetState, the setDrawCancel value,
 * determinate or indeterminate mode and the message, then records the state. setDownloadProgress
 * passes the percentage to the bar and writes downloaded and total sizes. Cancel requests arrive
 * through cancelDownloading and go to the registered listener.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import travel.opas.client.R;
import travel.opas.client.util.ValueFormat;

public class DownloadWidget2 extends RelativeLayout implements IDownloadWidget {
    /**
     * A ProgressBar type from this package, not android.widget.ProgressBar; both views stay null
     * until onFinishInflate, and also if the layout lacks their ids, which is why every use checks
     * for null.
     */
    private ProgressBar mProgressBar;
    private TextView mText;
    private DownloadWidgetState mState;
    private OnDownloadCancelListener mOnDownloadCancelListener;
    private String mProgressTextFormat;

    public DownloadWidget2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mProgressTextFormat = context.getString(R.string.download_format);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children come from the layout that declares this widget, so they can only be found once
        // inflation finishes.
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        mText = (TextView) findViewById(R.id.text);
    }

    @Override
    public void setState(DownloadWidgetState state) {
        // A null state makes the switch throw NullPointerException; any other value is recorded
        // even without a matching case.
        switch (state) {
            case WAITING:
                if (mProgressBar != null) {
                    // WAITING, ESTIMATING, UPDATE_CHECKING and DOWNLOADING call
                    // setDrawCancel(true); PROCESSING and CANCELLING call it with false.
                    mProgressBar.setDrawCancel(true);
                    mProgressBar.startIndeterminated();
                }
                if (mText != null) {
                    mText.setText("");
                }
                break;
            case ESTIMATING:
                if (mProgressBar != null) {
                    mProgressBar.setDrawCancel(true);
                    mProgressBar.startIndeterminated();
                }
                if (mText != null) {
                    mText.setText(R.string.downloading);
                }
                break;
            case UPDATE_CHECKING:
                if (mProgressBar != null) {
                    mProgressBar.setDrawCancel(true);
                    mProgressBar.startIndeterminated();
                }
                if (mText != null) {
                    mText.setText(R.string.checking_update);
                }
                break;
            case DOWNLOADING:
                if (mProgressBar != null) {
                    mProgressBar.setDrawCancel(true);
                    // Downloading restarts the bar in determinate mode at 0 until
                    // setDownloadProgress reports.
                    mProgressBar.startDeterminated(0);
                }
                if (mText != null) {
                    mText.setText("");
                }
                break;
            case PROCESSING:
                if (mProgressBar != null) {
                    mProgressBar.setDrawCancel(false);
                    mProgressBar.startIndeterminated();
                }
                if (mText != null) {
                    mText.setText(R.string.importing);
                }
                break;
            case CANCELLING:
                if (mProgressBar != null) {
                    mProgressBar.setDrawCancel(false);
                    mProgressBar.startIndeterminated();
                }
                if (mText != null) {
                    mText.setText(R.string.canceling);
                }
                break;
        }
        mState = state;
    }

    @Override
    public DownloadWidgetState getState() {
        return mState;
    }

    @Override
    public void setDownloadProgress(long totalSize, long downloadedSize, int percentage) {
        if (mProgressBar != null) {
            // Unlike DownloadWidget, a 0 percentage is passed through unchanged; the text is
            // written only when the bar also exists, with both sizes upper-cased, downloaded first
            // and total second.
            mProgressBar.startDeterminated(percentage);
            if (mText != null) {
                mText.setText(String.format(mProgressTextFormat, ValueFormat.sizeToString(getContext(),
                                downloadedSize).toUpperCase(),
                        ValueFormat.sizeToString(getContext(), totalSize).toUpperCase()));
            }
        }
    }

    /**
     * Forwards a cancel request to the registered listener; without one it does nothing.
     */
    public void cancelDownloading() {
        if (mOnDownloadCancelListener != null) {
            mOnDownloadCancelListener.onDownloadCancel();
        }
    }

    @Override
    public void setOnDownloadCancelListener(OnDownloadCancelListener l) {
        mOnDownloadCancelListener = l;
    }
}
