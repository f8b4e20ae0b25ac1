/*
 * Frame layout that shows download progress in one of two modes: a horizontal bar with size text,
 * or a spinner with a message. setState picks the mode for each DownloadWidgetState and records
 * the state, setDownloadProgress updates the bar and the downloaded/total text, and a tap on the
 * cancel image goes to the registered OnDownloadCancelListener.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import travel.opas.client.R;
import travel.opas.client.util.Log;
import travel.opas.client.util.ValueFormat;

public class DownloadWidget extends FrameLayout implements IDownloadWidget {
    private static final String LOG_TAG = DownloadWidget.class.getSimpleName();
    private View mHorizontalProgressLayout;
    private View mSpinnerProgressLayout;
    private android.widget.ProgressBar mDownloadProgressBar;
    private TextView mProgressTextView;
    private TextView mSpinnerProgressText;
    private String mProgressTextFormat;

    private DownloadWidgetState mState;
    private OnDownloadCancelListener mOnDownloadCancelListener;

    public DownloadWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflates the widget's layout into this frame; the child lookups below depend on it.
        View.inflate(context, R.layout.widget_download, this);
        mHorizontalProgressLayout = findViewById(R.id.horizontal_progress_layout);
        mSpinnerProgressLayout = findViewById(R.id.spinner_progress_layout);
        mSpinnerProgressText = (TextView) findViewById(R.id.progressTitle);
        mDownloadProgressBar = (android.widget.ProgressBar) findViewById(R.id.downloadProgressBar);
        // The bar works in percent, matching the percentage passed to setDownloadProgress.
        mDownloadProgressBar.setMax(100);
        mDownloadProgressBar.setProgress(0);
        mProgressTextView = (TextView) findViewById(R.id.progress_text_textview);

        mProgressTextFormat = context.getString(R.string.download_format);
        findViewById(R.id.cancelImageView).setOnClickListener(mOnClickListener);
    }

    @Override
    public void setState(DownloadWidgetState state) {
        // A null state makes the enum switch throw NullPointerException; any other value, even one
        // reaching the default branch, is recorded below.
        switch (state) {
            case WAITING:
                // Clears size text left from an earlier download.
                mProgressTextView.setText("");
                switchToHorisontalProgress(false);
                break;
            case ESTIMATING:
            case UPDATE_CHECKING:
                switchToHorisontalProgress(false);
                break;
            case DOWNLOADING:
                switchToHorisontalProgress(true);
                break;
            case PROCESSING:
                // Spinner modes hide the bar and the size text; they return through
                // switchToHorisontalProgress and setDownloadProgress.
                switchToSpinnerProgress(R.string.importing);
                break;
            case CANCELLING:
                switchToSpinnerProgress(R.string.canceling);
                break;
            default:
                Log.w(LOG_TAG, "setState(). unknown state");
        }
        mState = state;
    }

    @Override
    public DownloadWidgetState getState() {
        return mState;
    }

    @Override
    public void setDownloadProgress(long totalSize, long downloadedSize, int percentage) {
        // Raises 0 to 1 so a reported download never shows an empty bar.
        if (percentage == 0) percentage = 1;
        mDownloadProgressBar.setProgress(percentage);
        // The text is hidden by switchToSpinnerProgress and only becomes visible again here.
        if (mProgressTextView.getVisibility() == View.GONE) {
            mProgressTextView.setVisibility(View.VISIBLE);
        }

        // download_format receives the downloaded size first, then the total, each formatted by
        // ValueFormat.sizeToString.
        mProgressTextView.setText(String.format(mProgressTextFormat, ValueFormat.sizeToString(getContext(), downloadedSize), ValueFormat.sizeToString(getContext(), totalSize)));
    }

    @Override
    public void setOnDownloadCancelListener(OnDownloadCancelListener l) {
        mOnDownloadCancelListener = l;
    }

    private void switchToSpinnerProgress(int stringResource) {
        Log.v(LOG_TAG, "called switchToSpinnerProgress()");
        mHorizontalProgressLayout.setVisibility(View.GONE);
        mProgressTextView.setVisibility(View.GONE);
        mSpinnerProgressLayout.setVisibility(View.VISIBLE);
        mSpinnerProgressText.setText(stringResource);
    }

    private void switchToHorisontalProgress(boolean showProgress) {
        Log.v(LOG_TAG, " called switchToHorisontalProgress(): isDeterminate=[%b]", showProgress);
        mHorizontalProgressLayout.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE, so the spinner layout keeps its space in the frame.
        mSpinnerProgressLayout.setVisibility(View.INVISIBLE);
        // Each switch resets the bar to 0; with showProgress false it turns indeterminate.
        mDownloadProgressBar.setProgress(0);
        mDownloadProgressBar.setIndeterminate(!showProgress);
    }

    /**
     * Registered only on the cancel image; does nothing when no listener is set.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            switch (v.getId()) {
                case R.id.cancelImageView:
                    if (mOnDownloadCancelListener != null) {
                        mOnDownloadCancelListener.onDownloadCancel();
                    }
                    break;
            }
        }
    };
}
