package travel.opas.client.ui.base.animation;

import android.animation.Animator;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;

/**
 * Reveals the entering view in a circle that grows from the centre of a source view, such as the
 * button that opened the screen. The circle starts at the source's inscribed radius and ends at
 * the distance from that centre to the farthest corner of the revealed view.
 */
public class CircularReveal extends Transition {

    private static final String PROP_BOUNDS = "travel.opas.client:circularReveal:bounds";

    private final View mSource;

    public CircularReveal(View source) {
        mSource = source;
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    private void captureValues(TransitionValues values) {
        View view = values.view;
        values.values.put(PROP_BOUNDS, new int[]{view.getLeft(), view.getTop(), view.getWidth(), view.getHeight()});
    }

    @Override
    public Animator createAnimator(ViewGroup sceneRoot, TransitionValues startValues, TransitionValues endValues) {
        if (endValues == null || endValues.view.getWidth() == 0 || endValues.view.getHeight() == 0) {
            return null;
        }
        View view = endValues.view;
        int[] viewLocation = new int[2];
        int[] sourceLocation = new int[2];
        view.getLocationInWindow(viewLocation);
        mSource.getLocationInWindow(sourceLocation);
        // The centre of the source, in the coordinates of the revealed view.
        int cx = sourceLocation[0] - viewLocation[0] + mSource.getWidth() / 2;
        int cy = sourceLocation[1] - viewLocation[1] + mSource.getHeight() / 2;
        float startRadius = Math.min(mSource.getWidth(), mSource.getHeight()) / 2f;
        float endRadius = (float) Math.hypot(Math.max(cx, view.getWidth() - cx), Math.max(cy, view.getHeight() - cy));
        return ViewAnimationUtils.createCircularReveal(view, cx, cy, startRadius, endRadius);
    }
}
