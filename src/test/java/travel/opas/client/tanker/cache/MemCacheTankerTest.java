package travel.opas.client.tanker.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.tellevik.core2.base.media.ImageRoot;
import org.tellevik.framework.image.cache.ImageDataCache;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestCallback;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.Tankers;

import travel.opas.client.model.v1_2.RequestBuilderModel1_2;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MemCacheTankerTest {

	private static class Callback extends RequestCallback {
		Response mResponse;

		@Override
		protected void onRequestComplete(Response response) {
			mResponse = response;
		}
	}

	private static Response send(Context context, String tankerDomain) {
		RequestBuilderModel1_2 builder = new RequestBuilderModel1_2(context);
		builder.appendEntity(builder.createImage(Action.GET, "cp", "image", 480, 360, 0, true, "jpg", false, "image", null, null, null));
		Request request = builder.tankerDomain(tankerDomain).build(context);
		Callback callback = new Callback();
		Tankers.mInstance.initiateRequest(request, callback, false, null);
		return callback.mResponse;
	}

	/** The plain Application leaves the tankers running; the next class's app must start its own chain. */
	@After
	public void terminateTankers() {
		Tankers.mInstance.terminate();
	}

	/**
	 * A cached image asked of the memory cache's domain comes from the memory cache; asked of the
	 * server's domain, it passes the memory cache by and reaches the end of the chain unhandled.
	 */
	@Test
	public void aRequestReachesTheTankerItsDomainNames() {
		Context context = RuntimeEnvironment.getApplication();
		Models.mInstance.init();
		Tankers.mInstance.init(context, new MemCacheTanker(null));
		assertEquals(0x1000000, Tankers.mInstance.ensureInitialized(context));
		// The domain a request gets when it names none: the family's own
		String family = new RequestBuilderModel1_2(context).build(context).getTankerDomains()[0];

		RequestBuilderModel1_2 builder = new RequestBuilderModel1_2(context);
		String key = builder.createImage(Action.GET, "cp", "image", 480, 360, 0, true, "jpg", false, "image", null, null, null).getUri().toString();
		ImageRoot.ImageData image = new ImageRoot.ImageData();
		image.bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		ImageDataCache.getInstalled().put(key, image);

		Response fromMemory = send(context, "mem.cache." + family);
		assertNull(fromMemory.getError());
		assertSame(image.bitmap, fromMemory.getFirst().getValue().getData(ImageRoot.ImageData.class).bitmap);

		Response passedBy = send(context, "server." + family);
		assertEquals("Request not processed", passedBy.getFirst().getError().getErrorMessage());
	}
}
