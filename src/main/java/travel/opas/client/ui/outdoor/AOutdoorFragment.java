/*
 * Base fragment that takes its host as an IOutdoorPlaybackActivity on attach, if the host is one.
 * It fetches the playback binder from that host lazily and caches it until detach. Back presses
 * are declined by default.
 */
package travel.opas.client.ui.outdoor;

import android.content.Context;

import androidx.fragment.app.Fragment;

import travel.opas.client.playback.IPlaybackGroupBinder;

public class AOutdoorFragment<T extends IPlaybackGroupBinder> extends Fragment {

	protected IOutdoorPlaybackActivity<T> mOutdoorPlaybackActivity;
	private int mActionBarSize = -1;
	private T mBinder;
	
	@SuppressWarnings("unchecked")
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		
		if( activity instanceof IOutdoorPlaybackActivity ) {
			mOutdoorPlaybackActivity = (IOutdoorPlaybackActivity<T>) activity;
		} 
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mBinder = null;
		mOutdoorPlaybackActivity = null;
	}
		
	public final T getPlaybackBinder() {
		// Fetched on the first call and cached. It stays null before attach or when the host is
		// not an IOutdoorPlaybackActivity, and it is fetched again on later calls while the
		// activity returns null.
		if (mBinder == null && mOutdoorPlaybackActivity != null) {
			mBinder = mOutdoorPlaybackActivity.getPlaybackBinder();
		}
		return mBinder;
	}
	
    /**
     * Give chance to this fragment to react on pressing back
     * @return true if this fragment has used this event 
     */
    public boolean onBackPressed() {		
		return false;
	}
}
