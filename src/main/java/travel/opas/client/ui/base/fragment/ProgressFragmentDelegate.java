package travel.opas.client.ui.base.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import travel.opas.client.R;

/**
 * Switches a fragment's view between a progress indicator and its content, and inside the content
 * between the content view, an empty view and an error fragment. The host fragment calls the
 * lifecycle methods of the same name; its view must hold the containers of
 * R.layout.fragment_progress (progress_container, content_container with android:id/empty and
 * error_fragment_container), either that layout itself, returned by onCreateView, or its own
 * layout with those ids.
 */
public class ProgressFragmentDelegate {

    private Context mContext;

    private View mProgressContainer;
    private ViewGroup mContentContainer;
    private View mContentView;
    private View mEmptyView;
    private View mErrorContainer;

    private boolean mContentShown;
    private boolean mContentEmpty;
    private boolean mContentError;

    public ProgressFragmentDelegate(Context context) {
        mContext = context;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_progress, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        mProgressContainer = view.findViewById(R.id.progress_container);
        mContentContainer = (ViewGroup) view.findViewById(R.id.content_container);
        mEmptyView = view.findViewById(android.R.id.empty);
        mErrorContainer = view.findViewById(R.id.error_fragment_container);
        // A new view starts with the progress shown, until the host shows its content.
        mContentShown = false;
        mContentEmpty = false;
        mContentError = false;
        mProgressContainer.setVisibility(View.VISIBLE);
        mContentContainer.setVisibility(View.GONE);
        updateContentState();
    }

    public void onDestroyView() {
        mProgressContainer = null;
        mContentContainer = null;
        mContentView = null;
        mEmptyView = null;
        mErrorContainer = null;
    }

    public void onDestroy() {
        mContext = null;
    }

    public View getContentView() {
        return mContentView;
    }

    /**
     * Inflates the layout into the content container and makes it the content view.
     */
    public void setContentView(int layoutResId) {
        setContentView(LayoutInflater.from(mContext).inflate(layoutResId, mContentContainer, false));
    }

    /**
     * Makes the view the content view, in place of the previous one.
     */
    public void setContentView(View view) {
        if (mContentView != null) {
            mContentContainer.removeView(mContentView);
        }
        mContentView = view;
        mContentContainer.addView(view, 0);
        updateContentState();
    }

    /**
     * Puts the view in the place of the current empty view; it is shown while the content is
     * empty.
     */
    public void setEmptyView(View emptyView) {
        ViewGroup.LayoutParams params = emptyView.getLayoutParams();
        if (mEmptyView != null) {
            if (params == null) {
                params = mEmptyView.getLayoutParams();
            }
            ((ViewGroup) mEmptyView.getParent()).removeView(mEmptyView);
        }
        if (emptyView.getParent() != null) {
            ((ViewGroup) emptyView.getParent()).removeView(emptyView);
        }
        mEmptyView = emptyView;
        if (params != null) {
            mContentContainer.addView(emptyView, params);
        } else {
            mContentContainer.addView(emptyView);
        }
        updateContentState();
    }

    /**
     * Sets the text of the empty view, when it is a TextView.
     */
    public void setEmptyText(CharSequence text) {
        if (mEmptyView instanceof TextView) {
            ((TextView) mEmptyView).setText(text);
        }
    }

    public boolean isContentShown() {
        return mContentShown;
    }

    public boolean isContentEmpty() {
        return mContentEmpty;
    }

    public boolean isContentError() {
        return mContentError;
    }

    public void setContentEmpty(boolean empty) {
        setContentEmpty(empty, false);
    }

    /**
     * Chooses what the content container shows: the error fragment when error is set, else the
     * empty view when empty is set, else the content view.
     */
    public void setContentEmpty(boolean empty, boolean error) {
        mContentEmpty = empty;
        mContentError = error;
        updateContentState();
    }

    /**
     * Shows the content container (true) or the progress (false), fading between them.
     */
    public void setContentShown(boolean shown) {
        setContentShown(shown, true);
    }

    public void setContentShownNoAnimation(boolean shown) {
        setContentShown(shown, false);
    }

    public void setErrorFragment(FragmentManager fragmentManager, Fragment fragment) {
        fragmentManager.beginTransaction().replace(R.id.error_fragment_container, fragment, "content_error_fragment_tag").commitAllowingStateLoss();
    }

    private void setContentShown(boolean shown, boolean animate) {
        if (mProgressContainer == null || mContentShown == shown) {
            mContentShown = shown;
            return;
        }
        mContentShown = shown;
        View in = shown ? mContentContainer : mProgressContainer;
        View out = shown ? mProgressContainer : mContentContainer;
        if (animate) {
            out.startAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out));
            in.startAnimation(AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in));
        } else {
            out.clearAnimation();
            in.clearAnimation();
        }
        out.setVisibility(View.GONE);
        in.setVisibility(View.VISIBLE);
    }

    private void updateContentState() {
        if (mContentContainer == null) {
            return;
        }
        if (mContentView != null) {
            mContentView.setVisibility(mContentEmpty || mContentError ? View.GONE : View.VISIBLE);
        }
        if (mEmptyView != null) {
            mEmptyView.setVisibility(mContentEmpty && !mContentError ? View.VISIBLE : View.GONE);
        }
        if (mErrorContainer != null) {
            mErrorContainer.setVisibility(mContentError ? View.VISIBLE : View.GONE);
        }
    }
}
