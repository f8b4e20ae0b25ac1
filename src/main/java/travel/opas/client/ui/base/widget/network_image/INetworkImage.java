/*
 * Declares an image target that takes a path with a policy value, and an error strategy.
 */
package travel.opas.client.ui.base.widget.network_image;

import org.tellevik.framework.retry.IErrorStrategy;

public interface INetworkImage {
    void setImagePath(INetworkImagePath imagePath, long policy);

    void setErrorStrategy(IErrorStrategy errorStrategy);
}
