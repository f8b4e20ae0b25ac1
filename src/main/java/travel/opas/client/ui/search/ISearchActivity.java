/*
 * Declares what a search host screen offers its child views: paged guide and region queries, the
 * pagers and canisters that hold their results, and subscriptions for guide, region, ad-free nudge
 * and user consent data, plus the current query text.
 */
package travel.opas.client.ui.search;

import android.location.Location;

import java.util.ArrayList;

import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.ICanisterListener;
import org.tellevik.framework.data.IPager;

public interface ISearchActivity {
    /**
     * The offset and count arguments pick the page of results to request, and the types list
     * narrows which guide types are asked for.
     */
    void requestGuides(String query, ArrayList<String> types, int offset, int count);
    void requestRegions(String query, int offset, int count);

    void setGuidesSearchLocation(Location location);

    void invalidateCanisters();

    IPager getGuidesPager();
    IPager getRegionsPager();

    ICanister getGuidesCanister();
    ICanister getRegionsCanister();

    /**
     * Only the regions canister exposes an invalidation check here, while invalidateCanisters acts
     * on the host's canisters as a whole.
     */
    boolean isRegionsCanisterInvalidated();

    void addGuidesCanisterListener(ICanisterListener canisterListener);
    void removeGuidesCanisterListener(ICanisterListener canisterListener);

    void addRegionsCanisterListener(ICanisterListener canisterListener);
    void removeRegionsCanisterListener(ICanisterListener canisterListener);

    void addAdFreeNudgeDataListener(ICanisterListener canisterListener);
    void removeAddFreeNudgeDataListener(ICanisterListener canisterListener);

    void addUserConsentCanisterListener(ICanisterListener canisterListener);
    void removeUserConsentListener(ICanisterListener canisterListener);

    String getQuery();
}
