/*
 * Free-walking playback controller: it adds display of object loading errors and relays TA
 * canister listeners and TA requests.
 */
package travel.opas.client.ui.fwm;

import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.mtg.object.ex.MTGObjectExError;

import travel.opas.client.ui.outdoor.IBaseOutdoorPlaybackController;

public interface IFreeWalkingPlaybackController extends IBaseOutdoorPlaybackController {
    void showLoadingError(MTGObjectExError error);

    void addTACanisterListener(ICanisterListener taCanisterListener);

    void removeTACanisterListener(ICanisterListener taCanisterListener);

    void requestTA(String taUuid, String language);

}
