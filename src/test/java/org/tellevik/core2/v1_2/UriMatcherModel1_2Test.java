/*
 * Builds each kind of model URI with the 1.2 builders on every host of the production family. It
 * then checks that the model's URI matcher maps each URI back to its fixed integer code. The table
 * of URIs and codes is rebuilt for each host, and a final check shows that a host outside the
 * family gives no match.
 */
package org.tellevik.core2.v1_2;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.UriMatcher;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.tellevik.core2.UrisModel;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.bookmark.UrisModelBookmark;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UriMatcherModel1_2Test {

	/**
	 * Every model URI that UrisModel1_2 builds comes back to the code that ServerAPI1_8, the
	 * tankers and the download provider switch on, on each of the four hosts of the family; a host
	 * of another family matches nothing.
	 */
	@Test
	public void modelUrisAreMatchedBackToTheirCodes() {
		Models.mInstance.init();
		// The models must be initialised before their scheme and matcher are read, and the test
		// requires ensureInitialized to return 0.
		assertEquals(0, Models.mInstance.ensureInitialized());
		String scheme = Models.mInstance.getModel(Model1_2.class).getScheme();
		// The host of the records kept on the device, the family the matchers and tankers use
		String production = UrisModelBookmark.getBuilder().build().getAuthority();

		for (String host : new String[] {production, "stage." + production, "dev." + production, "dev1." + production}) {
			// One map URI is the base for the tile and metadata URIs, so those cases also check
			// that the appended paths still match.
			Uri map = UrisModel1_2.getMapUri(scheme, host, "map-uuid");
			// Each row pairs a URI with the code the matcher must return for it.
			Object[][] cases = {
					{UrisModel.getSearchUri(scheme, host), 0},
					{UrisModel.getSearchPaidUri(scheme, host), 1},
					{UrisModel.getSearchIpUri(scheme, host), 2},
					{UrisModel1_2.getImageUri(scheme, host, "cp", "image", 480, 360, 0, "jpg", false), 3},
					{UrisModel1_2.getAudioUri(scheme, host, "cp", "audio"), 4},
					{UrisModel1_2.getVideoUri(scheme, host, "cp", "video"), 5},
					{map, 6},
					{UrisModel1_2.appendMapTile(map), 7},
					{UrisModel1_2.appendMapMetadata(map), 8},
					{UrisModel1_2.appendMapMetadataMaxZoomLevel(map), 9},
					{UrisModel1_2.getMtgObjectsUri(scheme, host), 10},
					{UrisModel1_2.getMtgObjectUri(scheme, host, "uuid"), 11},
					{UrisModel1_2.getMtgObjectProductIdUri(scheme, host, "uuid"), 12},
					{UrisModel1_2.getContentUri(scheme, host, "uuid", "en"), 13},
					{UrisModel1_2.getQuizUri(scheme, host, "uuid", "en"), 15},
					{UrisModel1_2.getMtgObjectChildrenUri(scheme, host, "uuid"), 16},
					{UrisModel1_2.getPublisherChildrenCountUri(scheme, host, "uuid"), 17},
					{UrisModel1_2.getReviewsUri(scheme, host), 18},
					{UrisModel1_2.getFeaturedUri(scheme, host), 19},
					{UrisModel1_2.getFeaturedImageUri(scheme, host, "image", 480, 360), 20},
					{UrisModel1_2.getMtgObjectParentsUri(scheme, host, "uuid"), 21},
					{UrisModel1_2.getCityUri(scheme, host, "city"), 22},
					{UrisModel1_2.getCityImageUri(scheme, host, "city", "image"), 23},
					{UrisModel1_2.getCountryUri(scheme, host, "country"), 24},
					{UrisModel1_2.getMtgObjectsProductIdsUri(scheme, host, Arrays.asList("a", "b")), 25},
			};
			for (Object[] c : cases) {
				// The URI string is the failure message, so a failing row names itself. The
				// expected Integer equals the boxed int that match returns.
				assertEquals(c[0].toString(), c[1], Model1_2.sUriMatcher.match((Uri) c[0]));
			}
		}
		// UriMatcher.NO_MATCH is -1.
		assertEquals(UriMatcher.NO_MATCH, Model1_2.sUriMatcher.match(UrisModel1_2.getMtgObjectUri(scheme, "guides.example", "uuid")));
	}
}
