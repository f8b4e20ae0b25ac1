/*
 * Video view that reports play and pause changes to an optional listener, once per change.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class OpasVideoView extends VideoView {

    public interface OnPlayPauseListener {
        void onOpasVideoViewPlayPause(boolean play);
    }

    private OnPlayPauseListener mOnPlayPauseListener;
    /**
     * Starts false, so the first start() sends no callback; only a start after a pause reports
     * true.
     */
    private boolean mIsPaused;

    public OpasVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OpasVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnPlayPauseListener(OnPlayPauseListener onPlayPauseListener) {
        mOnPlayPauseListener = onPlayPauseListener;
    }

    @Override
    public void pause() {
        super.pause();
        // Repeated pause calls still reach the player, but only the first notifies the listener
        // until a start clears the flag.
        if (!mIsPaused) {
            mIsPaused = true;
            if (mOnPlayPauseListener != null) {
                mOnPlayPauseListener.onOpasVideoViewPlayPause(false);
            }
        }
    }

    @Override
    public void start() {
        super.start();
        if (mIsPaused) {
            mIsPaused = false;
            if (mOnPlayPauseListener != null) {
                mOnPlayPauseListener.onOpasVideoViewPlayPause(true);
            }
        }
    }

    public boolean isPaused() {
        return mIsPaused;
    }
}
