/*
 * Toolbar that shows a five-step playback state both as custom drawable states and through its
 * status text and progress view. setState records the state and calls refreshDrawableState, so
 * onCreateDrawableState adds the matching attributes; it then shows the saved status or a fixed
 * message and toggles the progress view. setStatus always saves the latest status, but the text
 * view shows it only outside PAUSED and LOADING. The child views are looked up in onFinishInflate,
 * so the toolbar must be inflated from a layout containing them before the setters are used.
 */
package travel.opas.client.ui.outdoor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import travel.opas.client.R;
import travel.opas.client.ui.base.widget.ProgressWidget;

public class OutdoorPlaybackToolbar extends Toolbar {

    public enum State {
        INIT, LOADING, PLAYING, PAUSED, COMPLETE;
    }

    /**
     * Starts as INIT, which adds no custom drawable state.
     */
    private State mState = State.INIT;

    private TextView mStatusView;
    private ProgressWidget mProgress;

    /**
     * Last value passed to setStatus, kept so it can be shown again after PAUSED or LOADING.
     */
    private String mStatus;

    public OutdoorPlaybackToolbar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mStatusView = (TextView) findViewById(R.id.status);
        mProgress = (ProgressWidget) findViewById(R.id.progress);
    }

    @Override
    protected int[] onCreateDrawableState(final int extraSpace) {
        // mState can still be null if this runs before field initialisers do, as during the
        // superclass constructor; the default states are used then.
        if (mState != null) {
            switch (mState) {
                case INIT: {
                    return super.onCreateDrawableState(extraSpace);
                }
                case LOADING:
                case PLAYING: {
                    final int[] state = {R.attr.state_active};
                    // Asks the superclass for as many extra slots as attributes are added, so
                    // mergeDrawableStates has room to append them; PAUSED, for example, reserves
                    // two.
                    final int[] states = super.onCreateDrawableState(extraSpace + state.length);
                    return View.mergeDrawableStates(states, state);
                }
                case PAUSED: {
                    final int[] state = {R.attr.state_active, R.attr.state_paused};
                    final int[] states = super.onCreateDrawableState(extraSpace + state.length);
                    return View.mergeDrawableStates(states, state);
                }
                case COMPLETE: {
                    final int[] state = {R.attr.state_complete};
                    final int[] states = super.onCreateDrawableState(extraSpace + state.length);
                    return View.mergeDrawableStates(states, state);
                }

            }
        }
        return super.onCreateDrawableState(extraSpace);
    }

    @Override
    public void setPressed(final boolean pressed) {
        // prevent checking state
    }

    public void setStatus(final String status) {
        // Example: after setState(LOADING), setStatus("x") leaves the loading message on screen,
        // and a later setState(PLAYING) shows "x".
        if (mState != State.PAUSED && mState != State.LOADING) {
            mStatusView.setText(status);
        }
        mStatus = status;
    }

    public void setProgress(final int progress) {
        mProgress.setProgress(progress);
    }

    public void setState(final State state) {
        // Setting the same state again does nothing, so text written by setStatus is not
        // overwritten.
        if (mState != state) {
            mState = state;
            refreshDrawableState();
            switch (mState) {
                case INIT: {
                    // The progress view may be absent from the layout, so every branch checks it.
                    if (mProgress != null) {
                        mProgress.setVisibility(View.INVISIBLE);
                    }
                    mStatusView.setText(mStatus);
                    break;
                }
                case PLAYING: {
                    if (mProgress != null) {
                        mProgress.setVisibility(View.INVISIBLE);
                    }
                    mStatusView.setText(mStatus);
                    break;
                }
                case PAUSED: {
                    mStatusView.setText(R.string.free_walking_status_auto_play_on_pause);
                    if (mProgress != null) {
                        mProgress.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
                case COMPLETE: {
                    if (mProgress != null) {
                        mProgress.setVisibility(View.INVISIBLE);
                    }
                    mStatusView.setText(mStatus);
                    break;
                }
                case LOADING: {
                    if (mProgress != null) {
                        mProgress.setVisibility(View.VISIBLE);
                    }
                    mStatusView.setText(R.string.loading);
                    break;
                }
            }
        }
    }
}
