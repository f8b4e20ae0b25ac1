/*
 * Services an outdoor attraction screen's activity gives its fragments: data listeners for the
 * attraction and its parent, the current tour object, an auth-result listener, and flags for
 * preview, internal launch, free-or-paid, sharing and parent URI.
 */
package travel.opas.client.ui.ta;

import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.framework.data.ICanisterListener;

import travel.opas.client.account.IAuthResultListener;

public interface IOutdoorTouristAttractionActivity {
    IAuthResultListener getAuthResultsListener();

    boolean hasParentURI();

    void addTouristAttractionCanisterListener(ICanisterListener listener);

    void removeTouristAttractionCanisterListener(ICanisterListener listener);

    void addParentCanisterListener(ICanisterListener listener);

    void removeParentCanisterListener(ICanisterListener listener);

    void restartActivity();

    IMTGObject getTour();

    boolean isOutdoorObjectFreeOrPaid();

    boolean isPreview();

    boolean isInternalLaunch();

    boolean askToShare();

    void ignoreParentUri();
}
