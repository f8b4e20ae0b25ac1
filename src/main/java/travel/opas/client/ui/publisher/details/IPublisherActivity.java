/*
 * Callbacks a host activity offers publisher fragments: adding and removing listeners for the
 * publisher canister and its children canister, and reaching the children pager.
 */
package travel.opas.client.ui.publisher.details;

import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.IPager;

public interface IPublisherActivity {
	
	public void addCanisterListener(ICanisterListener listener);
	public void addChildrenListener(ICanisterListener listener);
	public void removeCanisterListener(ICanisterListener listener);
	public void removeChildrenListener(ICanisterListener listener);
	
	public IPager getChildrenPager();

}
