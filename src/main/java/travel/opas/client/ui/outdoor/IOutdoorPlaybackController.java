/*
 * Extends the base controller with the outdoor object and its purchase state, purchase prompts,
 * tour progress and results display, and registration of current-location listeners.
 */
package travel.opas.client.ui.outdoor;

import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.framework.location.ILocationProvider;

import travel.opas.client.ui.base.behavior.ABehaviour;

public interface IOutdoorPlaybackController extends IBaseOutdoorPlaybackController {
    IMTGObject getOutdoorObject();

    boolean isOutdoorObjectFreeOrPaid();

    void startOutdoorObjectPurchase();

    void showPurchaseDialog();

    void showPurchaseIsBeingProcessed();

    void onShowResults();

    void setProgressActionBarShown(boolean progressActionBarShown);

    /**
     * Takes the progress as a float; a matching flag in enableTourProgress switches the display on
     * or off.
     */
    void setTourProgress(float progress);

    void enableTourProgress(boolean enable);

    void registerCurrentLocationChangeListener(ILocationProvider.ILocationChangeListener listener);

    void unregisterCurrentLocationChangeListener(ILocationProvider.ILocationChangeListener listener);

    /**
     * Redeclared with the same signature as in the base interface, so behaviour lookup by tag is
     * unchanged.
     */
    @Override
    ABehaviour getBehaviour(final String tag);
}
