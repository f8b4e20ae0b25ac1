/*
 * Identifies an image by an image uuid and a cp uuid plus rendering options (corner radius,
 * resolution flag, file extension), and turns itself into a GET image entity on a request builder.
 * equals compares all five fields, which is what NetworkImageImpl relies on to skip unchanged
 * paths and to drop responses for replaced ones.
 */
package travel.opas.client.ui.base.widget.network_image;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.Set;

import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.v1_2.ARequestBuilderModel1_2;

public class NetworkImagePath implements INetworkImagePath {
    private String mImageUuid;
    private String mCpUuid;
    private int mCornerRadius;
    /**
     * Defaults used by the two shorter constructors: resolution on and a jpg extension.
     */
    private boolean mUseResolution = true;
    private String mFileExt = "jpg";

    public NetworkImagePath(){

    }

    public NetworkImagePath(String imageUuid, String cpUuid){
        mImageUuid = imageUuid;
        mCpUuid = cpUuid;
    }

    public NetworkImagePath(String imageUuid, String cpUuid, boolean useResolution, String fileExt){
        mImageUuid = imageUuid;
        mCpUuid = cpUuid;
        mUseResolution = useResolution;
        mFileExt = fileExt;
    }

    @Override
    public String getImageUuid(){
        return mImageUuid;
    }

    public void setUseResolution(boolean useResolution){
        mUseResolution = useResolution;
    }

    public void setFileExt(String fileExt) {
        mFileExt = fileExt;
    }

    public void setCornerRadius(int cornerRadius) {
        mCornerRadius = cornerRadius;
    }

    @Override
    public boolean equals(Object o) {
        // Any NetworkImagePath subclass is compared on these five fields alone.
        if(!(o instanceof NetworkImagePath)){
            return false;
        }
        NetworkImagePath another = (NetworkImagePath)o;
        if(!TextUtils.equals(mImageUuid, another.mImageUuid)){
            return false;
        }
        if(!TextUtils.equals(mCpUuid, another.mCpUuid)){
            return false;
        }
        if(!TextUtils.equals(mFileExt, another.mFileExt)){
            return false;
        }
        if(mUseResolution != another.mUseResolution){
            return false;
        }
        if(mCornerRadius != another.mCornerRadius){
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes only the image uuid; equal paths always share it, and paths that differ only in
        // options share a bucket.
        return mImageUuid != null ? mImageUuid.hashCode() : 0;
    }

    @Override
    public Request.Entity getEntity(ARequestBuilderModel1_2 builder, int width, int height, String name, Bundle extras,
                                    Set<String> includes, Set<String> excludes) {
        // Width and height are forwarded as given, so a caller loading without dimensions passes 0
        // for both.
        Request.Entity result = builder.createImage(
                Action.GET,
                mCpUuid,
                mImageUuid,
                width,
                height,
                mCornerRadius,
                mUseResolution,
                mFileExt,
                false,
                name,
                extras,
                includes,
                excludes
        );
        return result;
    }
}
