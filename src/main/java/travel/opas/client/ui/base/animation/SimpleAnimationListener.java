package travel.opas.client.ui.base.animation;

import android.view.animation.Animation;

/**
 * Animation listener whose callbacks do nothing, so subclasses override only what they need.
 */
public abstract class SimpleAnimationListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
