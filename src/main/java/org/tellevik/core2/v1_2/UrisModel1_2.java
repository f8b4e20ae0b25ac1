/*
 * Builds and parses the request URIs for content-provider resources: object records, cities,
 * countries, maps, featured items, media files and reviews. Each builder starts from getBuilder
 * and adds fixed and caller-supplied path segments. Several builders reuse another through
 * buildUpon, so quiz URIs extend content URIs, which in turn extend object URIs. The extract
 * methods read values back by fixed path-segment index or by query parameter, so they depend on
 * the segment order the builders produce. For images, the saved file name combines the image name,
 * a resolution bucket from getServerResolution and the type parameter.
 */
package org.tellevik.core2.v1_2;

import android.net.Uri;
import android.util.Pair;

import java.util.Iterator;
import java.util.List;

import org.tellevik.core2.UrisModel;

public class UrisModel1_2 extends UrisModel {

	/**
	 * Sets the host as the authority, so a host:port string passes through whole; every other
	 * builder here starts from this one.
	 */
	public static Uri.Builder getBuilder(String scheme, String host) {
		return new Uri.Builder().scheme(scheme).authority(host);
	}

	public static Uri getMtgObjectsUri(String scheme, String host) {
		return getBuilder(scheme, host).appendEncodedPath("mtgobject").build();
	}

	/**
	 * Segments go in through appendEncodedPath, which does not escape them, so a uuid holding a
	 * slash would add segments and shift the indexes the extract methods read.
	 */
	public static Uri getMtgObjectUri(String scheme, String host, String uuid) {
		return getBuilder(scheme, host).appendEncodedPath("mtgobject").appendEncodedPath(uuid).build();
	}

	public static Uri getMtgObjectProductIdUri(String scheme, String host, String uuid) {
		return getBuilder(scheme, host).appendEncodedPath("mtgobject").appendEncodedPath(uuid).appendEncodedPath("product_id").build();
	}

	/**
	 * Joins the uuids with commas into one path segment, e.g. [a, b, c] gives
	 * mtgobject_batch/a,b,c/product_id; the first element is added before the loop so no leading
	 * comma appears.
	 */
	public static Uri getMtgObjectsProductIdsUri(String scheme, String host, List<String> uuids) {
		Iterator<String> iterator = uuids.iterator();
		StringBuilder uuidsList = new StringBuilder();
		if (iterator.hasNext()) uuidsList.append(iterator.next());
		while (iterator.hasNext()) uuidsList.append(",").append(iterator.next());
		return getBuilder(scheme, host).appendEncodedPath("mtgobject_batch").appendEncodedPath(uuidsList.toString()).appendEncodedPath("product_id").build();
	}

	public static Uri getCityUri(String scheme, String host, String cityUuid) {
		return getBuilder(scheme, host).appendEncodedPath("city").appendEncodedPath(cityUuid).build();
	}

	public static Uri getCountryUri(String scheme, String host, String countryUuid) {
		return getBuilder(scheme, host).appendEncodedPath("country").appendEncodedPath(countryUuid).build();
	}

	/**
	 * Index 1 is the segment after the resource name, e.g. the uuid in mtgobject/{uuid}/children;
	 * a path with fewer than two segments makes get throw IndexOutOfBoundsException.
	 */
	public static String extractMtgObjectUuid(Uri uri) {
		return uri.getPathSegments().get(1);
	}

	public static String extractCityUuid(Uri uri) {
		return uri.getPathSegments().get(1);
	}

	public static String extractCountryUuid(Uri uri) {
		return uri.getPathSegments().get(1);
	}

	/**
	 * Produces mtgobject/{uuid}/content/{language}, the layout
	 * extractMtgObjectUuidAndContentLanguage reads back.
	 */
	public static Uri getContentUri(String scheme, String host, String mtgObjectUuid, String contentLanguage) {
		return getMtgObjectUri(scheme, host, mtgObjectUuid).buildUpon().appendEncodedPath("content").appendEncodedPath(contentLanguage).build();
	}

	/**
	 * Unlike the other extractors, short paths give null parts instead of an exception:
	 * mtgobject/abc yields (abc, null), and a single segment yields (null, null).
	 */
	public static Pair<String, String> extractMtgObjectUuidAndContentLanguage(Uri uri) {
		int pathSegmentsSize = uri.getPathSegments().size();
		String mtgObjectUuid = pathSegmentsSize > 1 ? uri.getPathSegments().get(1) : null;
		String contentLanguage = pathSegmentsSize > 3 ? uri.getPathSegments().get(3) : null;
		return new Pair<String, String>(mtgObjectUuid, contentLanguage);
	}

	public static Uri getMtgObjectChildrenUri(String scheme, String host, String mtgObjectUuid) {
		return getMtgObjectUri(scheme, host, mtgObjectUuid).buildUpon().appendEncodedPath("children").build();
	}

	public static Uri getMtgObjectParentsUri(String scheme, String host, String mtgObjectUuid) {
		return getMtgObjectUri(scheme, host, mtgObjectUuid).buildUpon().appendEncodedPath("parents").build();
	}

	public static Uri getPublisherChildrenCountUri(String scheme, String host, String publisherUuid) {
		return getBuilder(scheme, host).appendEncodedPath("publisher").appendEncodedPath(publisherUuid).appendEncodedPath("children_count").build();
	}

	public static Uri getReviewsUri(String scheme, String host) {
		return getBuilder(scheme, host).appendEncodedPath("review").build();
	}

	public static Uri getFeaturedUri(String scheme, String host) {
		return getBuilder(scheme, host).appendEncodedPath("featured").build();
	}

	public static Uri getFeaturedUri(String scheme, String host, String uuid) {
		return getBuilder(scheme, host).appendEncodedPath("featured").appendEncodedPath(uuid).build();
	}

	/**
	 * Path featured/images/{cpUuid}, which extractFeaturedImageUuid reads back at index 2; width
	 * and height go through appendQueryParameter, which encodes them, unlike the path segments.
	 */
	public static Uri getFeaturedImageUri(String scheme, String host, String cpUuid, int width, int height) {
		return getBuilder(scheme, host)
			.appendEncodedPath("featured")
			.appendEncodedPath("images")
			.appendEncodedPath(cpUuid)
			.appendQueryParameter("width", String.valueOf(width))
			.appendQueryParameter("height", String.valueOf(height))
			.build();
	}
	
	public static Uri getImageUri(String scheme, String host, String cpUuid, String imageName) {
		return getBuilder(scheme, host).appendEncodedPath("content_provider").appendEncodedPath(cpUuid).appendEncodedPath("image").appendEncodedPath(imageName).build();
	}

	/**
	 * Produces the query parameters extractCpUuidAndImageName reads: width and height select the
	 * resolution in the saved name, type becomes the extension, and raw is written as true or
	 * false.
	 */
	public static Uri getImageUri(String scheme, String host, String cpUuid, String name, int width, int height, int cornerRadius, String fileType, boolean raw) {
		return getBuilder(scheme, host)
			.appendEncodedPath("content_provider")
			.appendEncodedPath(cpUuid)
			.appendEncodedPath("image")
			.appendEncodedPath(name)
			.appendQueryParameter("width", String.valueOf(width))
			.appendQueryParameter("height", String.valueOf(height))
			.appendQueryParameter("corner_radius", String.valueOf(cornerRadius))
			.appendQueryParameter("type", fileType)
			.appendQueryParameter("raw", String.valueOf(raw))
			.build();
	}

	public static Uri getCityImageUri(String scheme, String host, String cityUuid, String imageName) {
		return getBuilder(scheme, host).appendEncodedPath("city").appendEncodedPath(cityUuid).appendEncodedPath("images").appendEncodedPath(imageName).build();
	}

	/**
	 * возвращает uuid content provider'а и имя файла со всеми необходимыми параметрами для сохранения на устройстве
	 *
	 * @param imageUri Uri ресурса
	 * @return uuid content provider'а и имя файла
	 */
	public static String[] extractCpUuidAndImageName(Uri imageUri) {
		// In content_provider/{cp}/image/{name}, index 1 is the provider uuid and index 3 the
		// image name.
		String cpUuid = imageUri.getPathSegments().get(1);
		String type = imageUri.getQueryParameter("type");
		// Boolean.valueOf is true only for the text true in any case; a missing raw parameter
		// counts as false, so the resolution suffix is added.
		Boolean raw = Boolean.valueOf(imageUri.getQueryParameter("raw"));
		String imageName;
		if (raw) {
			imageName = imageUri.getPathSegments().get(3) + "." + type;
		} else {
			// Example: name pic, width 300, height 200, type jpg gives resolution 240x180 and the
			// name pic_240x180.jpg; with raw=true it would be pic.jpg.
			String resolution = getServerResolution(imageUri);
			imageName = imageUri.getPathSegments().get(3) + '_' + resolution + '.' + type;
		}
		return new String[] {cpUuid, imageName};
	}

	/**
	 * Same segment positions as extractCpUuidAndImageName, but returns the bare name with no
	 * resolution or extension.
	 */
	public static String[] extractCpUuidAndImageUuid(Uri imageUri) {
		String cpUuid = imageUri.getPathSegments().get(1);
		String imageUuid = imageUri.getPathSegments().get(3);
		return new String[] { cpUuid, imageUuid };
	}

	public static String extractFeaturedImageUuid(Uri featuredUri) {
		// Index 2 matches featured/images/{cpUuid}; a featured/{uuid} URI has only two segments
		// and makes get throw.
		return featuredUri.getPathSegments().get(2);
	}

	public static String[] extractCityImageName(Uri imageUri) {
		String cityUuid = imageUri.getPathSegments().get(1);
		// The extension is always .jpg here, whatever the name in city/{uuid}/images/{name} was.
		return new String[] { cityUuid, imageUri.getPathSegments().get(3) + ".jpg" };
	}
	
	/**
	 * Returns null when there is no limit parameter; offset defaults to 0, e.g. ?limit=20 gives
	 * (20, 0). Non-numeric values make Integer.valueOf throw NumberFormatException.
	 */
	public static Pair<Integer, Integer> extractLimitAndOffset(Uri uri) {
		String limit = uri.getQueryParameter("limit");
		if (limit != null) {
			int limitValue = Integer.valueOf(limit);
			String offset = uri.getQueryParameter("offset");
			int offsetValue = offset != null ? Integer.valueOf(offset) : 0;
			return new Pair<Integer, Integer>(limitValue, offsetValue);
		} else {
			return null;
		}
	}

	/**
	 * Reads the comma list from the uuids_list query parameter, not from the batch path segment
	 * that getMtgObjectsProductIdsUri builds; String.split drops trailing empty entries, so a,b,
	 * gives [a, b].
	 */
	public static String[] extractUuidsList(Uri uri) {
		String uuids = uri.getQueryParameter("uuids_list");
		return uuids != null ? uuids.split(",") : null;
	}

	public static Uri getVideoUri(String scheme, String host, String cpUuid, String videoName) {
		return getBuilder(scheme, host).appendEncodedPath("content_provider").appendEncodedPath(cpUuid).appendEncodedPath("video").appendEncodedPath(videoName).build();
	}

	/**
	 * The pair holds the video uuid first and the provider uuid second, the reverse of their order
	 * in the path.
	 */
	public static Pair<String, String> extractVideoUuidAndCpUuid(Uri videoUri){
		String cpUuid = videoUri.getPathSegments().get(1);
		String videoUuid = videoUri.getPathSegments().get(3);
		return new Pair<String, String>(videoUuid, cpUuid);
	}

	public static Uri getAudioUri(String scheme, String host, String cpUuid, String audioUuid) {
		return getBuilder(scheme, host).appendEncodedPath("content_provider").appendEncodedPath(cpUuid).appendEncodedPath("audio").appendEncodedPath(audioUuid).build();
	}

	/**
	 * As for video: audio uuid first, provider uuid second.
	 */
	public static Pair<String, String> extractAudioUuidAndCpUuid(Uri audioUri){
		String cpUuid = audioUri.getPathSegments().get(1);
		String audioUuid = audioUri.getPathSegments().get(3);
		return new Pair<String, String>(audioUuid, cpUuid);
	}

	public static Uri getQuizUri(String scheme, String host, String mtgObjectUuid, String contentLanguage) {
		// Extends the content URI, giving mtgobject/{uuid}/content/{language}/quiz.
		return getContentUri(scheme, host, mtgObjectUuid, contentLanguage).buildUpon().appendEncodedPath("quiz").build();
	}

	public static Uri getMapUri(String scheme, String host, String uuid) {
		return getBuilder(scheme, host).appendEncodedPath("map").appendEncodedPath(uuid).build();
	}

	/**
	 * Meant for a getMapUri result, e.g. map/{uuid} becomes map/{uuid}/tile.
	 */
	public static Uri appendMapTile(Uri baseUri) {
		return baseUri.buildUpon().appendEncodedPath("tile").build();
	}

	public static Uri appendMapMetadata(Uri baseUri) {
		return baseUri.buildUpon().appendEncodedPath("metadata").build();
	}

	/**
	 * Given the getMapUri result, this gives map/{uuid}/metadata/max_zoom.
	 */
	public static Uri appendMapMetadataMaxZoomLevel(Uri baseUri) {
		return baseUri.buildUpon().appendEncodedPath("metadata").appendEncodedPath("max_zoom").build();
	}

	public static String extractMapUuid(Uri uri) {
		return uri.getPathSegments().get(1);
	}
	/*******************************************************************************
	 * 
	 * 
	 * LOCAL UTILS
	 * 
	 * 
	 ******************************************************************************/
	/**
	 * определение разрешения по которому будет запрашиваться файл на сервере
	 * 
	 * @param imageUri Uri изображения с параметрами ширины и высоты в пикселях
	 * @return разрешение по которому будет запрашиваться файл на сервере
	 */
	private static String getServerResolution(Uri imageUri) {
		String strWidth = imageUri.getQueryParameter("width");
		String strHeight = imageUri.getQueryParameter("height");
		int width = 0;
		int height = 0;
		// If either parameter is missing, both stay 0, which picks the largest bucket below.
		if (strWidth != null && strHeight != null) {
			// Non-numeric values make Integer.valueOf throw NumberFormatException.
			width = Integer.valueOf(strWidth);
			height = Integer.valueOf(strHeight);
		}
		// A zero dimension, a width of at least 1600 or a height of at least 1200 picks 1600x1200.
		// The smaller buckets need both dimensions under their thresholds, so one large side moves
		// the request up a bucket: 700x650 fails height < 600 and falls through to 800x600.
		if (width == 0 || height == 0 || width >= 1600 || height >= 1200) {
			return "1600x1200";
		} else if (width < 800 && height < 600) {
			if (width < 480 && height < 360) {
				// The smallest bucket needs a width under 280 and a height under 180; 300x100
				// fails the width test and gets 240x180.
				if (width < 280 && height < 180) {
					return "120x90";
				} else {
					return "240x180";
				}
			} else {
				return "480x360";
			}
		}
		return "800x600";
	}
}
