package travel.opas.client.ui.base.widget.network_image;

import android.os.Bundle;

import java.util.Set;

import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.v1_2.ARequestBuilderModel1_2;

public interface INetworkImagePath {
    String getImageUuid();

    /**
     * Builds the request entity for this image at the given size, locale and field selection.
     */
    Request.Entity getEntity(ARequestBuilderModel1_2 model, int width, int height, String locale, Bundle meta, Set<String> include, Set<String> fields);
}
