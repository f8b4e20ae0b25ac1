/*
 * Base fragment for outdoor quest screens. It requires its host activity to implement
 * IOutdoorQuestActivity, keeps that reference from attach to detach, and passes the quest object
 * and playback binder through from it. The binder is fetched lazily and cached until detach, and
 * the action bar height is read from the theme once per view lifetime.
 */
package travel.opas.client.ui.quest.outdoor;

import android.content.Context;
import android.content.res.TypedArray;

import androidx.fragment.app.Fragment;

import org.tellevik.core2.v1_2.IMTGObject;

import travel.opas.client.R;
import travel.opas.client.playback.quest.outdoor.IOutdoorQuestBinder;

public abstract class AOutdoorQuestFragment extends Fragment {
    /**
     * Cached action bar height in pixels; -1 means not yet read, and onDestroyView resets it so
     * the next view reads the theme again.
     */
    private int mActionBarSize = -1;

    private IOutdoorQuestBinder mBinder;

    protected IOutdoorQuestActivity mQuestActivity;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (!(context instanceof IOutdoorQuestActivity)) {
            throw new IllegalArgumentException("Activity must implement IOutdoorQuestActivity interface");
        }
        mQuestActivity = (IOutdoorQuestActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mQuestActivity = null;
        // Clearing the cached binder means a reattached fragment asks its new activity for a
        // binder instead of keeping the old one.
        mBinder = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mActionBarSize = -1;
    }

    public int getActionBarSize() {
        if (mActionBarSize == -1) {
            TypedArray ta = getActivity().getTheme().obtainStyledAttributes(new int[] {R.attr.actionBarSize});
            // getDimension returns pixels for the current density, truncated by the int cast; if
            // the theme lacks the attribute, the default 0 is used.
            mActionBarSize = (int) ta.getDimension(0, 0f);
            ta.recycle();
        }
        return mActionBarSize;
    }

    public IMTGObject getQuestObject() {
        // Returns null while the fragment is not attached.
        return null != mQuestActivity ? mQuestActivity.getQuestObject() : null;
    }

    public final IOutdoorQuestBinder getPlaybackBinder() {
        // Once a non-null binder is cached, it is returned without asking the activity again; a
        // null from the activity is retried on the next call.
        if (mBinder == null && mQuestActivity != null) {
            mBinder = mQuestActivity.getPlaybackBinder();
        }
        return mBinder;
    }

    /**
     * Returns false by default; subclasses may override it to report that they handled the back
     * press.
     */
    public boolean onBackPressed() {
        return false;
    }
}
