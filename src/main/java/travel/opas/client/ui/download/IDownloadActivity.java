/*
 * Gives callers the activity's download loading state, listener registration for its canister, and
 * the canister's pager.
 */
package travel.opas.client.ui.download;

import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.IPager;

public interface IDownloadActivity {

	boolean isDownloadLoading();
	
	void addCanisterListener(ICanisterListener canisterListener);
	
	void removeCanisterListener(ICanisterListener canisterListener);

	IPager getCanisterPager();
}
