package travel.opas.client.ui.history;

import org.tellevik.framework.data.ICanisterListener;

/**
 * To fill the requirements of {@link HistoryFragment} activity has to implement this interface to notify fragment about data state
 */
public interface IHistoryActivity {
    /**
     * Returns if activity is in loading state
     *
     * @return true if loading
     */
    boolean isHistoryLoading();

    /**
     * Adds listener for canister data
     *
     * @param listener
     */
    void addCanisterListener(ICanisterListener listener);

    /**
     * Removes listener from activity
     *
     * @param listener
     */
    void removeCanisterListener(ICanisterListener listener);
}
