/*
 * Base layout that switches between expanded and collapsed states and can show an arrow image that
 * follows the state. A subclass calls setExpandable to say whether its content can expand, and
 * resizes the content in onExpand and onCollapse. Each change is posted to the view's message
 * queue and is recorded only if the hook returns true. Once the layout is expandable, clicks
 * toggle it, and a setExpanded call made before any state exists waits until setExpandable applies
 * it.
 */
package travel.opas.client.ui.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import travel.opas.client.R;

public class ExpandableLayout extends LinearLayout implements View.OnClickListener {

    /**
     * Stays null until a posted expand or collapse succeeds. Until then, and before setExpandable
     * runs, setExpanded only records mExpandRequest.
     */
    private Boolean mIsExpanded = null;
    private boolean mExpandRequest = false;
    /**
     * Null until setExpandable first runs; isExpandable reports false until then.
     */
    private Boolean mIsExpandable = null;
    /**
     * Looked up by id after inflation and may be null, so every use checks it first.
     */
    private ImageView mArrow;

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Set as expanded expandable content
     *
     * @param expand
     */
    public void setExpanded(boolean expand) {
        // No state has been applied or scheduled yet, so the wish is stored. setExpandable later
        // applies it through isExpanded().
        if (this.mIsExpanded == null && this.mIsExpandable == null) {
            this.mExpandRequest = expand;
            return;
        }

        if (expand) {
            expand();
        } else {
            collapse();
        }
    }

    /**
     * Get whether the component is in expanded mode
     *
     * @return
     */
    public boolean isExpanded() {
        // While no posted change has succeeded, this returns the stored request, so setExpandable
        // can pick up a wish made earlier.
        return this.mIsExpanded != null ? this.mIsExpanded : this.mExpandRequest;
    }

    /**
     * Get whether the component is expandable
     *
     * @return
     */
    public boolean isExpandable() {
        return this.mIsExpandable != null ? this.mIsExpandable : false;
    }

    /*
    PROTECTED
     */

    protected final void expand() {
        // Posting runs the hook after the current call returns, for example a layout pass; state
        // and arrow change only if onExpand accepts.
        post(new Runnable() {
            public void run() {
                if (onExpand()) {
                    if (mArrow != null) {
                        mArrow.setImageResource(R.drawable.ic_arrow_up);
                    }
                    mIsExpanded = true;
                }
            }
        });
    }

    protected final void collapse() {
        post(new Runnable() {
            public void run() {
                if (onCollapse()) {
                    if (mArrow != null) {
                        mArrow.setImageResource(R.drawable.ic_arrow_down);
                    }
                    mIsExpanded = false;
                }
            }
        });
    }

    /**
     * The base hooks refuse, so without an override expand and collapse never change state.
     */
    protected boolean onExpand() {
        return false;
    }

    protected boolean onCollapse() {
        return false;
    }

    protected void setExpandable(boolean expandable) {
        // Acts on the first call and afterwards only when the value changes, since callers may
        // pass the same value on every layout pass.
        if (this.mIsExpandable == null || this.mIsExpandable != expandable) {
            if (this.mArrow != null) {
                this.mArrow.setVisibility(expandable ? View.VISIBLE : View.GONE);
            }
            if (!expandable) {
                // Content that cannot collapse is shown in full, and the arrow is hidden.
                expand();
            } else {
                if (isExpanded()) {
                    expand();
                } else {
                    collapse();
                }
                // The pending request is used up once it has been applied.
                this.mExpandRequest = false;
            }

            setOnClickListener(expandable ? this : null);

            this.mIsExpandable = expandable;
        }
    }

    @Override
    public void onClick(View v) {
        if (isExpandable()) {
            if (isExpanded()) {
                collapse();
            } else {
                expand();
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.mArrow = (ImageView) findViewById(R.id.arrow);
    }
}
