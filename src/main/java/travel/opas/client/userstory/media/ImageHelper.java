/*
 * Static photo helpers: transform rotates and scales a Bitmap, and getRotation finds how far an
 * image must be turned from its content or file Uri. For content Uris the MediaStore orientation
 * column is tried first; if it is empty, a media document id is resolved to a file path whose EXIF
 * tag is read. File Uris go straight to EXIF, and lookups that find nothing yield 0.
 */
package travel.opas.client.userstory.media;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.tellevik.framework.utils.ContentUtils;

import travel.opas.client.util.Log;

public final class ImageHelper {

	private static final String LOG_TAG = ImageHelper.class.getName();

	/**
	 * Transforms image with given parameters.
	 * 
	 * @param in
	 *            - source bitmap
	 * @param rotate
	 *            - sets in angles: 90, 180, 270
	 * @param scaleWidth
	 *            - scale the image width, if "1" the size is for origin
	 * @param scaleHeight
	 *            - scale the image height, if "1" the height is for origin
	 * @return transformed bitmap
	 */
	public static Bitmap transform(Bitmap in, int rotate, float scaleWidth,
			float scaleHeight) {
		// Rotation is applied before scaling, so the scale factors act on the rotated axes: rotate
		// 90 with scaleWidth 0.5 turns a 100x50 bitmap into 25x100.
		final Matrix mat = new Matrix();
		if (rotate != 0) {
			mat.postRotate(rotate);
		}
		// A tolerance instead of != stops float noise such as 1.0000001 from forcing a copy.
		if (Math.abs(1 - scaleWidth) > 0.000001f
				|| Math.abs(1 - scaleHeight) > 0.000001f) {
			mat.postScale(scaleWidth, scaleHeight);
		}

		// When there is no effective change the same Bitmap instance comes back, so callers must
		// not assume they got a new bitmap.
		if (!mat.isIdentity()) {
			in = Bitmap.createBitmap(in, 0, 0, in.getWidth(), in.getHeight(),
					mat, true);
		}
		return in;
	}

	public static int getRotation(Context context, Uri uri) {
		int rotation = 0;
		if (uri != null) {
			// Any other scheme, or a null Uri, leaves rotation at 0.
			if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme()))
				rotation = getRotationFromContent(context, uri);
			else if (ContentResolver.SCHEME_FILE
					.equalsIgnoreCase(uri.getScheme()))
				rotation = getRotationFromFile(context, uri);
		}
		return rotation;
	}

	private static int getRotationFromFile(Context context, Uri uri) {
		int rotation = 0;
		try {
			context.getContentResolver().notifyChange(uri, null);

			ExifInterface exif = new ExifInterface(uri.getPath());
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			// Only the three pure rotations map to degrees; ORIENTATION_NORMAL and the flipped or
			// transposed orientations leave 0.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotation = 270;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotation = 90;
				break;
			}
		} catch (Exception x) {
			// An unreadable file or EXIF block is logged and treated as unrotated.
			Log.e(LOG_TAG, x);
		}
		return rotation;
	}

	private static int getRotationFromContent(Context context, Uri uri) {
		Integer rotation = ContentUtils.getContentResolverValue(context, uri,
				MediaStore.Images.ImageColumns.ORIENTATION, null, null,
				Integer.class);
		if (rotation != null)
			return rotation;

		if (ContentUtils.isDocumentUri(context, uri)
				&& ContentUtils.isMediaDocumentUri(uri)) {
			final String docId = ContentUtils.getDocumentId(uri);
			if (!TextUtils.isEmpty(docId)) {
				// Document ids have the form type:id. For example, image:42 gives type image and
				// selects the MediaStore row with _id 42 to read its DATA path.
				String[] fields = docId.split(":");
				final String type = fields.length > 0 ? fields[0] : null;

				if ("image".equals(type)) {
					// find origin path of image
					String[] selectionArgs = fields.length > 1 ? new String[] { fields[1] }
							: null;
					String path = ContentUtils.getContentResolverValue(context,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							MediaStore.MediaColumns.DATA, "_id=?",
							selectionArgs, String.class);
					// The stored path has no scheme, but getRotationFromFile only uses getPath, so
					// parsing the bare path is enough.
					if (!TextUtils.isEmpty(path))
						return getRotationFromFile(context, Uri.parse(path));
				}
			}
		}
		return 0;
	}

}
