package travel.opas.client.ui.base.map;

import android.database.Observable;

/**
 * The observers of a map adapter, told when its items change.
 */
public class MapAdapterDataObservable extends Observable<MapAdapterDataObserver> {

    public void notifyChanged() {
        synchronized (mObservers) {
            // Backwards, so an observer may unregister itself while it is notified.
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onChanged();
            }
        }
    }

    public void notifyItemRangeChanged(int positionStart, int itemCount) {
        synchronized (mObservers) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onItemRangeChanged(positionStart, itemCount);
            }
        }
    }
}
