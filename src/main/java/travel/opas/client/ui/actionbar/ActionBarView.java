/*
 * Hosts a custom action bar with a home button, a title, a row of icon actions ordered by
 * priority, and an optional action mode that swaps the normal bar for an inflated layout. Each
 * action view carries its ActionItem as a tag, and onClick reads that tag and passes it to the
 * registered listeners and then to the activity listener. Starting an action mode hides the bar
 * container and shows the mode container. Finishing it, whether by back press or
 * ActionMode.finish, reverses that swap. The view is built entirely in code, so init must run
 * before any other method touches the child views.
 */
package travel.opas.client.ui.actionbar;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import java.util.LinkedList;

import travel.opas.client.R;
import travel.opas.client.ui.base.widget.IconyTextView;

public class ActionBarView extends RelativeLayout implements View.OnClickListener {
    /**
     * Returning true from onAction marks the click as consumed, which stops it from reaching later
     * listeners and the activity listener.
     */
    public interface ActionListener {
        boolean onAction(ActionItem action);
    }

    //TODO: make actionMode better
    public interface ActionModeCallback {
        void onActionModeStart(ActionBarView.ActionMode mode);

        void onActionModeFinish(ActionBarView.ActionMode mode);
    }

    /**
     * An action's id becomes the id of its item view, which is how later add, remove and show
     * calls find that view.
     */
    @SuppressWarnings("WeakerAccess")
    public static class ActionItem {
        final int mId;
        /**
         * Passed to TextView.setText(int), so this is a string resource id that IconyTextView
         * renders as the icon glyph.
         */
        final int mIcon;
        /**
         * Lower values are placed earlier in the actions container.
         */
        final int mPriority;
        final Object mData;

        public ActionItem(int id, int icon, int priority) {
            mId = id;
            mIcon = icon;
            mPriority = priority;
            mData = null;
        }

        public ActionItem(int id, int icon, int priority, Object data) {
            mId = id;
            mIcon = icon;
            mPriority = priority;
            mData = data;
        }

        public int getId() {
            return mId;
        }

        public int getPriority() {
            return mPriority;
        }

        public Object getData() {
            return mData;
        }
    }

    /**
     * Each mode is tied to this bar instance, and finishing it goes through the bar's own state.
     */
    public class ActionMode {
        private final int mActionModeId;
        private ActionModeCallback mActionModeCallback;
        private View mActionModeView;

        ActionMode(int modeId, ActionModeCallback callback) {
            mActionModeId = modeId;
            mActionModeCallback = callback;
        }

        /**
         * This ends whichever mode is currently active on the bar, which is not necessarily this
         * instance if a newer mode has since been started.
         */
        public void finish() {
            finishActionMode();
        }

        public int getId() {
            return mActionModeId;
        }

        /**
         * Returns the mode container that the layout was inflated into, because inflate with a
         * non-null root attaches the layout and returns the root.
         */
        public View getActionModeView() {
            return mActionModeView;
        }

        void setActionModeView(View modeView) {
            mActionModeView = modeView;
        }

        ActionModeCallback getActionModeCallBack() {
            return mActionModeCallback;
        }
    }

    /**
     * Listeners are asked in the order they were registered.
     */
    private LinkedList<ActionListener> mActionListeners = new LinkedList<>();
    /**
     * Used as the fallback when no registered listener consumes the click.
     */
    private ActionListener mActivityActionListener;

    private RelativeLayout mActionBarContainer;
    private TextView mHomeButton;
    private TextView mTitleView;
    private LinearLayout mActionsContainer;
    private ActionMode mActionMode;
    private FrameLayout mActionModeViewContainer;
    private ImageView mActionBarBackground;
    private ImageView mShadow;
    /**
     * Kept as a field so setBackgroundAlpha and getBackground act on the same ColorDrawable that
     * init installs.
     */
    private Drawable mBackground;

    public ActionBarView(Context context) {
        super(context);
        init();
    }

    private void init() {
        View.inflate(getContext(), R.layout.action_bar_view, this);
        mHomeButton = (TextView) findViewById(android.R.id.home);
        mHomeButton.setOnClickListener(this);
        // Gives the home button the same tag shape as the inflated actions, so onClick treats a
        // home click like any other action.
        mHomeButton.setTag(R.id.action_bar_action, new ActionItem(android.R.id.home, R.string.icon_back, 0));
        mTitleView = (TextView) findViewById(android.R.id.title);

        mBackground = new ColorDrawable(getResources().getColor(android.R.color.transparent));
        mActionModeViewContainer = (FrameLayout) findViewById(R.id.action_mode_view_container);

        mActionBarBackground = (ImageView) findViewById(R.id.action_bar_bknd);
        mShadow = (ImageView) findViewById(R.id.shadow);
        mActionsContainer = (LinearLayout) findViewById(R.id.actions_container);
        mActionBarContainer = (RelativeLayout) findViewById(R.id.action_bar_container);

        // Installs the transparent ColorDrawable created above as this view's background.
        setBackground(mBackground);

    }

    /**
     * Dispatch stops at the first listener that returns true.
     */
    @Override
    public void onClick(View v) {
        //should use copy here, when call removeActionListener from listener.onAction, appear ConcurrentModificationException
        boolean consumed = false;
        for (ActionListener listener : new LinkedList<>(mActionListeners)) {
            if (listener.onAction((ActionItem) v.getTag(R.id.action_bar_action))) {
                consumed = true;
                break;
            }
        }
        // The return value of the activity listener is ignored, because nothing comes after it.
        if (!consumed && mActivityActionListener != null) {
            mActivityActionListener.onAction((ActionItem) v.getTag(R.id.action_bar_action));
        }
    }

    /**
     * Duplicates are skipped by an equals check, so registering the same listener twice still
     * yields one callback per click.
     */
    @SuppressWarnings("unused")
    public void addActionListener(ActionListener listener) {
        if (!mActionListeners.contains(listener))
            mActionListeners.add(listener);
    }

    @SuppressWarnings("unused")
    public void removeActionListener(ActionListener listener) {
        mActionListeners.remove(listener);
    }

    @SuppressWarnings("unused")
    public void setActivityActionListener(ActionListener listener) {
        mActivityActionListener = listener;
    }

    /**
     * Actions added later copy the home button's current text colour in addAction, so they also
     * match the colour set here.
     */
    @SuppressWarnings("WeakerAccess")
    public void setItemsColor(int color) {
        mHomeButton.setTextColor(color);
        if(mActionsContainer != null) {
            for (int i = 0; i < mActionsContainer.getChildCount(); i++) {
                View actionView = mActionsContainer.getChildAt(i);
                if (actionView instanceof IconyTextView)
                    ((IconyTextView) actionView).setTextColor(color);
            }
        }
    }

    /**
     * alpha is on the Drawable 0–255 scale and is applied to both backgrounds.
     */
    public void setBackgroundAlpha(int alpha) {
        mBackground.setAlpha(alpha);
        mActionBarBackground.getBackground().setAlpha(alpha);
        // View alpha uses 0–1, so 128 becomes about 0.502 and 255 becomes 1.0.
        mShadow.setAlpha((float) alpha / 255);
    }

    public void setActionShown(int actionId, boolean shown) {
        View actionView = mActionsContainer.findViewById(actionId);
        if (actionView != null)
            actionView.setVisibility(shown ? VISIBLE : GONE);
        // The relayout is posted so that this view and the inner container are remeasured after
        // the visibility change has taken effect.
        post(new Runnable() {
            @Override
            public void run() {
                ActionBarView.this.requestLayout();
                mActionBarContainer.requestLayout();
            }
        });
    }

    public void setActionsShown(boolean shown) {
        mActionsContainer.setVisibility(shown ? VISIBLE : GONE);
        post(new Runnable() {
            @Override
            public void run() {
                ActionBarView.this.requestLayout();
                mActionBarContainer.requestLayout();
            }
        });
    }

    /**
     * Returns the ColorDrawable field rather than asking the superclass.
     */
    @Override
    public Drawable getBackground() {
        return mBackground;
    }

    public void addAction(ActionItem action) {
        // An action whose id is already present is ignored, so a repeated add neither duplicates
        // nor reorders it.
        if (mActionsContainer.findViewById(action.getId()) == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            IconyTextView actionItemView = (IconyTextView)
                    inflater.inflate(R.layout.action_bar_item, mActionsContainer, false);

            actionItemView.setId(action.getId());
            actionItemView.setText(action.mIcon);
            actionItemView.setOnClickListener(this);
            //TODO: add custom attr to style
            actionItemView.setTextColor(mHomeButton.getCurrentTextColor());
            // onClick and the priority scan below both read the ActionItem back from this tag.
            actionItemView.setTag(R.id.action_bar_action, action);
            // insert before the first action with a higher priority value
            int index = -1;
            // With existing priorities 1, 5, 5, a new priority 3 gets index 1, while a new 5 finds
            // no greater value and is appended, so equal priorities keep their insertion order.
            for (int i = 0; i < mActionsContainer.getChildCount(); i++) {
                ActionItem actionItem = (ActionItem) mActionsContainer.getChildAt(i).getTag(R.id.action_bar_action);
                if (action.getPriority() < actionItem.getPriority()) {
                    index = i;
                    break;
                }
            }
            if (index != -1)
                mActionsContainer.addView(actionItemView, index);
            else
                mActionsContainer.addView(actionItemView);
        }
    }

    public void removeAction(int actionId) {
        View actionView = mActionsContainer.findViewById(actionId);
        if (actionView != null) {
            // The click listener is cleared before removal so the detached view no longer points
            // back at this bar.
            actionView.setOnClickListener(null);
            mActionsContainer.removeView(actionView);
        }
    }
    //ActionMode

    public ActionMode startActionMode(int modeId, ActionModeCallback actionModeCallback, int layoutId, LayoutInflater inflater) {
        // Any current mode is finished first, so its finish callback runs before the new mode
        // starts.
        if (isActionModeActive())
            finishActionMode();
        mActionMode = new ActionMode(modeId, actionModeCallback);
        // Inflated with the caller's inflater, which allows a themed or fragment-scoped inflater.
        View modeView = inflater.inflate(layoutId, mActionModeViewContainer);
        mActionMode.setActionModeView(modeView);
        // The callback is dereferenced here, so it must not be null. It runs while the mode
        // container is still hidden.
        mActionMode.getActionModeCallBack().onActionModeStart(mActionMode);
        mActionModeViewContainer.setVisibility(VISIBLE);
        mActionBarContainer.setVisibility(GONE);
        return mActionMode;
    }

    /**
     * Same flow as the overload above, but it inflates with this view's own context.
     */
    public ActionMode startActionMode(int modeId, ActionModeCallback actionModeCallback, int layoutId) {
        if (isActionModeActive())
            finishActionMode();
        mActionMode = new ActionMode(modeId, actionModeCallback);
        View modeView = View.inflate(getContext(), layoutId, mActionModeViewContainer);
        mActionMode.setActionModeView(modeView);
        mActionMode.getActionModeCallBack().onActionModeStart(mActionMode);
        mActionModeViewContainer.setVisibility(VISIBLE);
        mActionBarContainer.setVisibility(GONE);
        return mActionMode;
    }

    /**
     * Returns true only when an active action mode was closed, so the caller should then skip its
     * own back handling.
     */
    public boolean onBackPressed() {
        if (isActionModeActive()) {
            finishActionMode();
            return true;
        }
        return false;
    }

    /**
     * The finish callback runs before the mode views are removed, so it can still read them.
     */
    void finishActionMode() {
        if (mActionMode != null) {
            mActionMode.getActionModeCallBack().onActionModeFinish(mActionMode);
            mActionModeViewContainer.removeAllViews();
            mActionMode = null;
        }
        // The visibility reset runs even when no mode is active, so calling this always restores
        // the normal bar.
        mActionModeViewContainer.setVisibility(GONE);
        mActionBarContainer.setVisibility(VISIBLE);
    }

    /**
     * Package-private check used by the start and back paths.
     */
    boolean isActionModeActive() {
        return mActionMode != null;
    }

    public void setShowTitle(boolean show) {
        mTitleView.setVisibility(show ? VISIBLE : GONE);
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void setTitle(@StringRes int title) {
        mTitleView.setText(title);
    }
}
