/*
 * Identifies a featured image by its uuid and turns it into a GET request entity through the given
 * request builder. Equality and hash code depend on the uuid alone, so two paths for the same
 * image compare equal.
 */
package travel.opas.client.ui.base.widget.network_image;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.Set;

import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.v1_2.ARequestBuilderModel1_2;

public class FeaturedImagePath implements INetworkImagePath {
    private String mImageUuid;

    public FeaturedImagePath(String imageUuid) {
        mImageUuid = imageUuid;
    }

    @Override
    public String getImageUuid() {
        return mImageUuid;
    }

    @Override
    public Request.Entity getEntity(ARequestBuilderModel1_2 builder, int width, int height, String name, Bundle extras, Set<String> includes,
                                    Set<String> excludes) {
        // Width, height, name, extras, includes and excludes pass through unchanged; the fifth
        // argument is fixed to false for every featured image.
        return builder.createFeaturedImage(Action.GET, mImageUuid, width, height, false, name, extras, includes, excludes);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FeaturedImagePath)) {
            return false;
        }

        FeaturedImagePath another = (FeaturedImagePath) o;

        // TextUtils.equals treats two null uuids as equal, which agrees with hashCode mapping a
        // null uuid to 0.
        if (!TextUtils.equals(mImageUuid, another.mImageUuid)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return mImageUuid != null ? mImageUuid.hashCode() : 0;
    }
}
