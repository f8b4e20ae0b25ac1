/*
 * Helpers for content model objects. They pick the content in the user's preferred language, build
 * RegionData for countries and cities, test parent links, filter city images, and map tour
 * categories and ratings to string resources. findBestContent reads the language list from
 * PreferencesHelper and feeds both createRegionData methods. Those methods then derive the
 * viewport corners from the map bounds and, for cities, a country name built from the country
 * code.
 */
package travel.opas.client.util;

import android.content.Context;
import android.location.Location;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Locale;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMap;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.region.search.RegionData;
import org.tellevik.framework.utils.LocationUtils;

import travel.opas.client.R;

/**
 * Helper class for common functions in Izi.Travel Object
 */
public class IMTGObjectUtils {

	private static final String LOG_TAG = "IMTGObjectUtils";

	/**
	 * Returns the content of the given object that matches the preferred
	 * languages. If there is no match, the first content is returned when
	 * useFallback is true, otherwise null is returned.
	 */
	public static IContent findBestContent(IMTGObject iziObject, Context context, boolean useFallback) {
		// The user's language order wins over the order of the contents, because the outer loop
		// walks the preferred languages. For example, preferences [de, en] with contents [en, de]
		// return the de content. A null language list or no match goes to the fallback, and a null
		// or empty contents array yields null even with useFallback.
		IContent bestContent = null;
		IContent[] languageContents = iziObject.getContents();
		if (languageContents != null && languageContents.length > 0) {
			String[] langs = PreferencesHelper.getInstance(context).getLanguages();
			if (langs != null) {
				for (String lang : langs) {
					for (IContent c : languageContents) {
						if (lang.equals(c.getLanguage())) {
							bestContent = c;
							break; // inner
						}
					}
					if (bestContent != null) {
						break; // outer
					}
				}
			}
			// If no best match found
			if (bestContent == null && useFallback) {
				Log.w(LOG_TAG,
						"The incoming item doens't have any content with a language matching the preferences");
				bestContent = languageContents[0];
			}
		} else {
			Log.w(LOG_TAG, "The incoming item doens't have any content object");
		}

		return bestContent;
	}

	/**
	 * Matching is exact and case-sensitive. Null and unknown categories map to walking, so "Bike"
	 * also gives walking.
	 */
	public static int getNameByTourCategory(String category) {
		if (category == null) {
			return R.string.tour_type_walking;
		}
		switch (category) {
			case "bike":
				return R.string.tour_type_bicycle;
			case "car":
				return R.string.tour_type_car;
			case "boat":
				return R.string.tour_type_boat;
			case "bus":
				return R.string.tour_type_bus;
			case "train":
				return R.string.tour_type_train;
			case "running":
				return R.string.tour_type_running;
			case "horseriding":
				return R.string.tour_type_horse;
			default:
				return R.string.tour_type_walking;
		}
	}

	/**
	 * Creates the object that holds data about a region object.
	 */
	public static RegionData createRegionData(Context context,
			IMTGObject regionObject) {
		// Only countries and cities are accepted. Since fallback is on, the content exception
		// below occurs only when the object has no contents at all.
		if (!regionObject.isCountry() && !regionObject.isCity()) {
			throw new IllegalArgumentException(
					"Object must be of type country or city to create region data.");
		}

		IContent content = findBestContent(regionObject, context, true);
		if (content == null) {
			throw new RuntimeException(
					"Could not create region data, content not found.");
		}

		ILocation regionLocation = regionObject.getLocation();
		if (regionLocation == null) {
			Log.w(LOG_TAG,
					"An object doesn't have a location value, uuid="
							+ regionObject.getUuid());
		}
		Location location = LocationUtils.convertLocation(regionLocation);
		String countryName = null, countryUuid = null, countryCode = null;
		IMap.IBounds bounds = null;
		IMap map = regionObject.getMap();
		if (map != null) {
			bounds = map.getBounds();
		}
		Location boundsSW = null, boundsNE = null;
		// The SW corner takes the south latitude and west longitude, and the NE corner the north
		// latitude and east longitude. Both stay null when the object has no map bounds.
		if (bounds != null) {
			boundsSW = LocationUtils.createLocation(bounds.getSouthLatitude(),
					bounds.getWestLongitude());
			boundsNE = LocationUtils.createLocation(bounds.getNorthLatitude(),
					bounds.getEastLongitude());
		}
		
		String title = content.getTitle();
		if (title == null) {
			Log.w(LOG_TAG, "An object doesn't have the title value, uuid="
					+ regionObject.getUuid());
		}
		String language = content.getLanguage();
		if (language == null) {
			Log.w(LOG_TAG, "An object doesn't have the language value, title" + title
					+ " uuid=" + regionObject.getUuid());
		}
		RegionData regionData;
		// it's a country?
		if (regionObject.isCountry()) {
			// A country gets no country name and the fixed arguments 0 and -1.
			regionData = new RegionData(title, regionObject.getUuid(), null, location, 0, -1, boundsSW, boundsNE);
		} else {// it's a city?
			// A city keeps null country fields when it has no location or its country code is null
			// or empty.
			if (regionLocation != null) {
				countryCode = regionLocation.getCountryCode();
				countryUuid = regionLocation.getCountryUuid();
				if (countryCode != null && !countryCode.isEmpty()) {
					// The name is rendered in the content's language: for example, language de
					// with code FR gives the German name of the country. If that is empty, a
					// locale with no language is tried, whose getDisplayCountry() uses the device
					// default locale.
					Locale locale = new Locale(language == null ? "" : language, countryCode);
					countryName = locale.getDisplayCountry(locale);
					if (countryName == null || countryName.isEmpty()) {
						locale = new Locale("", countryCode);
						countryName = locale.getDisplayCountry();
					}
				}
			}

			regionData = new RegionData(title, regionObject.getUuid(), countryName, countryCode, countryUuid, location, boundsSW, boundsNE);
		}

		return regionData;
	}

	/**
	 * Gives the same RegionData shape as the other overload, but parses the object from JSON
	 * through the model and does not check for country or city type. It picks the branch by
	 * whether the location has a country code, not by object type.
	 */
	public static RegionData createRegionData(Context context, Model1_2 model,
			JsonElement data) {
		IMTGObject regionObject = model.getMTGObject(data);
		IContent content = findBestContent(regionObject, context, true);
		if (content == null) {
			throw new RuntimeException(
					"getRegionData failed since an object doesn't contain the content");
		}

		ILocation regionLocation = regionObject.getLocation();
		if (regionLocation == null) {
			Log.w(LOG_TAG,
					"An object doesn't have a location value, uuid="
							+ regionObject.getUuid());
		}
		
		IMap.IBounds bounds = null;
		IMap map = regionObject.getMap();
		if (map != null) {
			bounds = map.getBounds();
		}
		Location boundsSW = null, boundsNE = null;
		if (bounds != null) {
			boundsSW = LocationUtils.createLocation(bounds.getSouthLatitude(),
					bounds.getWestLongitude());
			boundsNE = LocationUtils.createLocation(bounds.getNorthLatitude(),
					bounds.getEastLongitude());
		}

		String title = content.getTitle();
		if (title == null) {
			Log.w(LOG_TAG, "An object doesn't have the title value, uuid="
					+ regionObject.getUuid());
		}
		String language = content.getLanguage();
		if (language == null) {
			Log.w(LOG_TAG, "An object doesn't have the language value, title" + title
					+ " uuid=" + regionObject.getUuid());
		}
		RegionData regionData;
		if (regionLocation == null || regionLocation.getCountryCode() == null) {
			// The count goes into RegionData as is, and a negative value is only logged.
			int childCount = content.getChildrenCount();
			if (childCount < 0) {
				Log.w(LOG_TAG, "An object doesn't have the children count value, title" + title
						+ " uuid=" + regionObject.getUuid());
			}
			regionData = new RegionData(title, regionObject.getUuid(), null,
					LocationUtils.convertLocation(regionObject.getLocation()),
					0, childCount, boundsSW, boundsNE);
		} else {
			String countryCode = regionLocation.getCountryCode();
			String countryUuid = regionLocation.getCountryUuid();
			String countryName = null;
			// A non-null but empty code leaves countryName null.
			if (countryCode != null && !countryCode.isEmpty()) {
				Locale locale = new Locale(language == null ? "" : language, countryCode);
				// This call has no locale argument, so the name is rendered in the device default
				// locale.
				countryName = locale.getDisplayCountry();
				if (countryName == null || countryName.isEmpty()) {
					locale = new Locale("", countryCode);
					countryName = locale.getDisplayCountry();
				}
			}

			regionData = new RegionData(title, regionObject.getUuid(),
					countryName, countryCode, countryUuid,
					LocationUtils.convertLocation(regionObject.getLocation()),
                    boundsSW, boundsNE);
		}
		return regionData;
	}

	/**
	 * Tests if the specified object contains any parent city object with
	 * supplied uuid.
	 *
	 * @param iziObject
	 *            - object to test
	 * @param cityUuid
	 *            - uuid to search for
	 * @return true if the object has specified city as parent object
	 */
	public static boolean hasParent(IMTGObject iziObject, String cityUuid,
			String lang) {
		// The direct parent uuid is checked first, then the parents listed in the content for
		// lang. cityUuid must not be null, because equals is called on it.
		if (cityUuid.equals(iziObject.getParentUuid())) {
			return true;
		}
		IContent content = iziObject.getContent(lang);
		if (content != null) {
			for (IMTGObject parent : content.getParents()) {
				if (parent.getUuid().equals(cityUuid)) {
					return true;
				}
			}

		}
		return false;
	}

	/**
	 * @return the city images list
	 */
	public static ArrayList<IMedia> getCityImages(IContent content) {
		// Keeps only images whose type is exactly "city", in their original order, in a new list.
		ArrayList<IMedia> images = content.getImages();
		ArrayList<IMedia> result = new ArrayList<>();
		for (IMedia image : images) {
			if ("city".equals(image.getType())) {
				result.add(image);
			}
		}
		return result;
	}

	/**
	 * Maps a rating to five descriptions in steps of two: 9 and up gives 5, 7–8 gives 4, 5–6 gives
	 * 3, 3–4 gives 2 and 1–2 gives 1. Zero or below returns -1. For example, 7 gives
	 * description_4.
	 */
	public static int getDescriptionForRating(int rating){
		if (rating > 8){
			return R.string.dlg_review_rate_description_5;
		} else if (rating > 6){
			return R.string.dlg_review_rate_description_4;
		} else if (rating > 4){
			return R.string.dlg_review_rate_description_3;
		} else if (rating > 2){
			return R.string.dlg_review_rate_description_2;
		} else if (rating > 0){
			return R.string.dlg_review_rate_description_1;
		} else {
			return -1;
		}
	}

}
