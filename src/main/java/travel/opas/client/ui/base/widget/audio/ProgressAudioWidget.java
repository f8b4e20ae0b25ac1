/*
 * Draws playback and download progress as two bars that slide in from the left by changing their
 * horizontal translation, not their width.
 */
package travel.opas.client.ui.base.widget.audio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import travel.opas.client.R;

public class ProgressAudioWidget extends FrameLayout implements IAudioWidget {
    private int mDuration;
    private View mProgress;
    private View mDownloadProgress;

    public ProgressAudioWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mProgress = findViewById(R.id.progress);
        mDownloadProgress = findViewById(R.id.download_progress);
        setState(State.INIT);
    }

    @Override
    public void setState(State state) {
        // DOWNLOADING shows only the download bar. INIT also pushes both bars back past the left
        // edge, each by its own width.
        switch (state) {
            case INIT:
                mProgress.setVisibility(INVISIBLE);
                mDownloadProgress.setVisibility(INVISIBLE);
                mProgress.setTranslationX(-mProgress.getWidth());
                mDownloadProgress.setTranslationX(-mDownloadProgress.getWidth());
                break;
            case DOWNLOADING:
                mProgress.setVisibility(INVISIBLE);
                mDownloadProgress.setVisibility(VISIBLE);
                break;
            case NO_AUDIO:
                mProgress.setVisibility(INVISIBLE);
                mDownloadProgress.setVisibility(INVISIBLE);
                break;
            case PLAYING:
                mProgress.setVisibility(VISIBLE);
                mDownloadProgress.setVisibility(VISIBLE);
                break;
            case PAUSE:
                mProgress.setVisibility(VISIBLE);
                mDownloadProgress.setVisibility(VISIBLE);
                break;
        }
    }

    @Override
    public void setCustomPlayButtonImage(int rId) {

    }

    @Override
    public void setVisibility(boolean visible) {
        // Hiding uses GONE, so the widget takes no space in its parent.
        setVisibility(visible? VISIBLE : GONE);
    }

    @Override
    public void setEventListener(IAudioWidgetEventListener listener) {

    }

    @Override
    public void setDuration(int duration) {
        mDuration = duration;
    }

    @Override
    public void setPlaybackSpeed(int speed) {

    }

    @Override
    public void setSkipShown(boolean show) {

    }

    @Override
    public void setProgress(int progress) {
        // A duration of 0 would divide by zero, so progress is ignored until one is set. A bar at
        // -width is fully off screen and at 0 fully shown; e.g. width 300, duration 60000 and
        // progress 30000 give -300 + 150 = -150, with half the bar showing.
        if(mDuration == 0) return;
        mProgress.setTranslationX(-getWidth() + progress * getWidth() / mDuration);
    }

    @Override
    public void setDownloadProgress(int downloadProgress) {
        // Treated as a percentage of the widget width: 50 on a 300 px widget gives -150, and 100
        // gives 0.
        mDownloadProgress.setTranslationX(-getWidth() + downloadProgress * getWidth() / 100);
    }
}
