/*
 * A single callback that takes a requested object and its type and returns a boolean.
 */
package travel.opas.client.ui.museum;

import org.tellevik.core2.v1_2.IMTGObject;

public interface IMuseumPurchasePoliceman {
    boolean onContentRequest(IMTGObject object, int objectType);
}
