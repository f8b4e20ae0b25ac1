package travel.opas.client.base;

import android.transition.Transition;
import android.view.View;

import java.util.List;
import java.util.Map;

/**
 * Lets a fragment take part in shared element transitions. It supplies the mapping from names to
 * views and the transition to run.
 */
public interface IFragmentTransitionExtension {

    /**
     * Maps shared elements to their transition names.
     *
     * @param listOfElements The transition names of the shared elements
     * @param mapOfElements  The map in which the shared elements are stored by transition name
     */
    void onMapSharedElements(List<String> listOfElements, Map<String, View> mapOfElements);

    /**
     * Called by enter and exit transitions to set up shared element transitions and names.
     *
     * @return the transition to use for the shared elements
     */
    Transition onSharedElementStart(List<String> sharedElementNames, List<View> sharedElements, List<View> sharedElementSnapshots);

}
