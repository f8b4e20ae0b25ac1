/*
 * Declares a lookup from an image uuid to a numeric policy value.
 */
package travel.opas.client.ui.base.widget.network_image;

public interface IImagePolicyManager {
    long getPolicy(String uuid);
}
