/*
 * Describes an image by its Uri plus an optional media uuid and turns it into a GET request entity
 * built by the request builder it is given.
 */
package travel.opas.client.ui.base.widget.network_image;

import android.net.Uri;
import android.os.Bundle;

import java.util.Set;

import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.v1_2.ARequestBuilderModel1_2;

public class UriImagePath implements INetworkImagePath {

    private Uri mUri;
    private String mUuid;

    public UriImagePath(Uri uri) {
        mUri = uri;
    }

    /**
     * With the one-argument constructor the uuid stays null, and getImageUuid then returns null.
     */
    public UriImagePath(Uri uri, String mediaDataUuid) {
        mUri = uri;
        mUuid = mediaDataUuid;
    }

    @Override
    public String getImageUuid() {
        return mUuid;
    }

    @Override
    public Request.Entity getEntity(ARequestBuilderModel1_2 builder,
                                    int width, int height, String name, Bundle extras,
                                    Set<String> includes, Set<String> excludes) {
        // Size, name, extras and include and exclude sets go to the builder unchanged.
        return builder.createImageFromUri(Action.GET, mUri, width, height, name,
                extras, includes, excludes);
    }
}
