/*
 * Host contract for purchase screens: registers canister listeners and reports whether purchase
 * data is loading.
 */
package travel.opas.client.ui.purchase;

import org.tellevik.framework.data.ICanisterListener;

public interface IPurchaseActivity {

    void addCanisterListener(ICanisterListener canisterListener);

    void removeCanisterListener(ICanisterListener canisterListener);

    boolean isPurchaseLoading();

}
