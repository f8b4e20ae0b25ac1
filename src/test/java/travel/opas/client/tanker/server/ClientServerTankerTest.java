/*
 * Builds the same tanker chain the app builds: memory cache, then downloads, then the content
 * server tanker wrapping the private server tanker. It sends two requests through that chain. The
 * featured request goes to the family's default domain, and its titles are read with the 1.2
 * model. The text search goes explicitly to the server domain, and each result is listed as its
 * type and title. send reads the callback's response as soon as initiateRequest returns, so both
 * requests must complete within that call. The tankers are terminated after each test so that
 * another class's application can build its own chain.
 */
package travel.opas.client.tanker.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.json.JsonFeatured;
import org.tellevik.framework.filter.Filter;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.RequestCallback;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.Tankers;

import stubs.server.StubServers;
import travel.opas.client.download.tanker.DownloadTanker;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.tanker.cache.MemCacheTanker;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClientServerTankerTest {

	private static class Callback extends RequestCallback {
		Response mResponse;

		@Override
		protected void onRequestComplete(Response response) {
			mResponse = response;
		}
	}

	@BeforeClass
	public static void startServers() {
		StubServers.start();
	}

	@After
	public void terminateTankers() {
		Tankers.mInstance.terminate();
	}

	private static IDataRoot send(Request request) {
		Callback callback = new Callback();
		Tankers.mInstance.initiateRequest(request, callback, false, null);
		// The response is read straight after the call, so a chain that answered later would leave
		// it null and throw here. Any error on the response fails the test; otherwise the first
		// entity's data is returned.
		assertNull(callback.mResponse.getError());
		return callback.mResponse.getFirst().getValue();
	}

	/**
	 * With the models and the tanker chain that OpasApplication sets up (memory cache, downloads,
	 * content server, private server), the featured list and a search by text hold the stand-in
	 * server's matching items.
	 */
	@Test
	public void featuredAndSearchComeThroughTheApplicationsTankerChain() {
		Context context = RuntimeEnvironment.getApplication();
		// Any chain left running by the application or an earlier test is terminated first, so
		// that init builds this chain.
		Tankers.mInstance.terminate();
		// as OpasApplication.initModels and initTankers
		Models.mInstance.init();
		ClientServerTanker clientServerTanker = new ClientServerTanker(new IziPrivateServerTanker(null));
		Tankers.mInstance.init(context, new MemCacheTanker(new DownloadTanker(clientServerTanker)));
		assertEquals(0x1000000, Tankers.mInstance.ensureInitialized(context));

		IDataRoot featured = send(new RequestBuilderModel1_2(context)
				.appendFeatured(Action.GET, new String[]{"en"}, null, null).build(context));
		// The model taken from the featured response is also used further down to read the search
		// results.
		Model1_2 model = Models.ensureModel(featured.getModel(), Model1_2.class);
		List<String> titles = new ArrayList<>();
		for (JsonElement element : featured.getDataAsList(JsonElement.class)) {
			titles.add(new JsonFeatured(element, model).getTitle());
		}
		// The titles are compared in the order the server returned them, since this list is not
		// sorted.
		assertEquals(Arrays.asList("Museum of Clocks", "Old Harbour Walk", "The Lost Bell"), titles);

		// the search pumps ask the server's domain (mask 1): the downloads answer only for what is downloaded
		String server = "server." + new RequestBuilderModel1_2(context).build(context).getTankerDomains()[0];
		Filter english = new Filter().setLanguageFilter(Arrays.asList("en"));
		// The query asks for pendulum with an English language filter and is sent to the server
		// domain rather than the family default.
		IDataRoot found = send(new RequestBuilderModel1_2(context)
				.appendSearch(Action.GET, null, 0, null, null, 0, "pendulum", null, english, null, 20, 0,
						"full", false, null, null, null, null).tankerDomain(server).build(context));
		List<String> items = new ArrayList<>();
		for (JsonElement element : found.getDataAsList(JsonElement.class)) {
			IMTGObject object = model.getMTGObject(element);
			items.add(object.getType() + ": " + object.getFirstContent().getTitle());
		}
		// A null comparator sorts the strings in natural order, so the check does not depend on
		// the order the search returned.
		items.sort(null);
		assertEquals(Arrays.asList("collection: Pendulum Hall", "exhibit: Pendulum Clock"), items);
	}
}
