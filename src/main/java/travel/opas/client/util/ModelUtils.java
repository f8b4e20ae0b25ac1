/*
 * Builds a network image path from an image path string. It parses the string as a URI and pulls a
 * cp uuid and an image uuid out of it with the 1.2 URI model. The result is null when the input is
 * null or the two uuids cannot be obtained.
 */
package travel.opas.client.util;

import android.net.Uri;

import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;

import travel.opas.client.ui.base.widget.network_image.INetworkImagePath;
import travel.opas.client.ui.base.widget.network_image.NetworkImagePath;

public class ModelUtils {

	public static INetworkImagePath getImagePath(String imagePathStr) {
		
		String cpUuid = null;
		String imageUuid = null;

		NetworkImagePath imagePath = null;
		
		if( null != imagePathStr ) {
		    Uri imageUri = Uri.parse(imagePathStr);
            // The model found for the URI scheme goes to Models.ensureModel with Model1_2.class
            // before the 1.2-specific extraction runs.
            Models.ensureModel(Models.mInstance.findModel(imageUri.getScheme()), Model1_2.class);
		    String[] cpUuidAndImageUuid = UrisModel1_2.extractCpUuidAndImageUuid(imageUri);
		    // Only a result with exactly two parts is used; anything else leaves both uuids null.
		    if (cpUuidAndImageUuid != null && cpUuidAndImageUuid.length == 2) {
		        cpUuid = cpUuidAndImageUuid[0];
		        imageUuid = cpUuidAndImageUuid[1];
		    }
		}
		
		// Reached with nulls for null input or failed extraction, which makes the method return
		// null.
		if( ( cpUuid != null ) && ( imageUuid != null ) ) {
			imagePath = new NetworkImagePath(imageUuid, cpUuid);
		}
		
		return imagePath;
	}
	
}
