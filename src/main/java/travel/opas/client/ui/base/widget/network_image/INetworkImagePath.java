package travel.opas.client.ui.base.widget.network_image;

import android.os.Bundle;

import java.util.Set;

import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.v1_2.ARequestBuilderModel1_2;

public interface INetworkImagePath {
    String getImageUuid();

    /**
     * Builds the request entity for this image at the given size, entity name, extras and include/exclude paths.
     */
    Request.Entity getEntity(ARequestBuilderModel1_2 builder, int width, int height, String name, Bundle extras, Set<String> includes, Set<String> excludes);
}
