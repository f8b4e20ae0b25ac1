package org.tellevik.framework.tanker.base.server.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.os.CancellationSignal;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.HttpContext;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.base.server.ServerTransportException;

import stubs.server.StubServers;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonHttpServerTransportTest {

	@BeforeClass
	public static void startServers() {
		StubServers.start();
	}

	private static int errorCode(Request request, HttpContext httpContext) {
		try {
			new JsonHttpServerTransport().execute(Action.GET, request.getRequestContext(), httpContext, null, request.getEntity(0), new CancellationSignal());
		} catch (ServerTransportException e) {
			return e.getCode();
		}
		fail("the server answered");
		return -1;
	}

	/**
	 * The content API refuses a call without the app's key (401), one that asks for an API version
	 * it no longer serves (410) and one for an object it doesn't have (404); each comes back as the
	 * error code the app acts on (9: sign in again, 3: the API is deprecated, 4: not found).
	 */
	@Test
	public void serverRefusalsComeBackAsTheirErrorCodes() {
		Context context = RuntimeEnvironment.getApplication();
		Models.mInstance.init();
		Models.mInstance.ensureInitialized();
		String museum = "50000000-0000-4000-8000-000000000001";
		Request known = new RequestBuilderModel1_2(context).appendGetMtgObject(Action.GET, museum, new String[] {"en"},
				false, true, true, true, false, false, "museum", null, false, null, null).build(context);
		Request unknown = new RequestBuilderModel1_2(context).appendGetMtgObject(Action.GET, "50000000-0000-4000-8000-0000000000ff", new String[] {"en"},
				false, true, true, true, false, false, "museum", null, false, null, null).build(context);
		HttpContext app = known.getHttpContext();

		assertEquals(9, errorCode(known, new HttpContext("", app.getApiVersion())));
		assertEquals(3, errorCode(known, new HttpContext(app.getApiKey(), "1.5")));
		assertEquals(4, errorCode(unknown, app));
	}
}
