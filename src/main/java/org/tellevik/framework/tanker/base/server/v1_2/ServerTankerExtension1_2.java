/*
 * Adapts requests and responses of the 1.2 model around a server call. Before the call, a
 * publisher entity that carries a true "publisher" extra gets a helper entity added next to it
 * that asks for the publisher's children count. After the call, JSON roots have their compact
 * mtgobject entries rebuilt into full mtgobject JSON with path metadata, and their content
 * children and references are rebuilt. They may also get paging links, and then get URIs for their
 * nested objects. A primitive root answering the children-count helper is written into the
 * publisher JSON of the response's last entity and then dropped. The static URI matcher taken from
 * Model1_2 and the Model1_2 instance from Models are shared by all steps.
 */
package org.tellevik.framework.tanker.base.server.v1_2;

import android.content.UriMatcher;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.CancellationSignal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.IJsonObjectUriProvider;
import org.tellevik.core2.IModel;
import org.tellevik.core2.base.file.FileRoot;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.base.media.ImageRoot;
import org.tellevik.core2.base.primitive.PrimitiveRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.core2.v1_2.json.JsonCity;
import org.tellevik.core2.v1_2.json.JsonContent;
import org.tellevik.core2.v1_2.json.JsonCountry;
import org.tellevik.core2.v1_2.json.JsonFeatured;
import org.tellevik.core2.v1_2.json.JsonMTGObject;
import org.tellevik.core2.v1_2.json.JsonMap;
import org.tellevik.core2.v1_2.json.JsonMedia;
import org.tellevik.core2.v1_2.json.JsonPublisher;
import org.tellevik.core2.v1_2.json.JsonQuiz;
import org.tellevik.core2.v1_2.json.JsonReview;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;
import org.tellevik.framework.tanker.Response;

import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.tanker.server.ClientServerTanker;
import travel.opas.client.util.Log;

public class ServerTankerExtension1_2 {

	/**
	 * The tag is the simple name of ClientServerTanker, so log lines from this class appear under
	 * that tag.
	 */
	private static final String					LOG_TAG		= ClientServerTanker.class.getSimpleName();

	/**
	 * Shared with Model1_2; the integer match codes tested in the switch statements and the paging
	 * check below are the ones this matcher returns.
	 */
	private static UriMatcher					sUriMatcher	= Model1_2.sUriMatcher;

	/**
	 * Looked up once in the constructor; it supplies path lookup, the scheme for object metadata
	 * and the URI provider used by the static helpers.
	 */
	private final Model1_2						mModel;

	public ServerTankerExtension1_2() {
		// Every instance method relies on this model, so it has to be registered in Models before
		// this class is constructed.
		mModel = Models.mInstance.getModel(Model1_2.class);
	}

	/**
	 * Walks every entity of the request and only acts on publisher matches whose extra has
	 * "publisher" set to true; all other entities are left untouched.
	 */
	public void serverRequestPreProcessing(Request request) throws RuntimeException {

		for (int i = 0; i < request.getCount(); i++) {

			Request.Entity entity = request.getEntity(i);

			Uri uri = entity.getUri();
			final int match = sUriMatcher.match(uri);

			switch (match) {
			// Publisher request
			case 11: {
				// Get extra data
				BaseBundle extra = entity.getExtra();

				// Stays false when the entity has no extra bundle, so a plain publisher request
				// gets no helper entity.
				boolean getPublisherMtgObjectChildrenCount = false;

				if (extra != null) {
					getPublisherMtgObjectChildrenCount = extra.getBoolean("publisher");
				}

				if (getPublisherMtgObjectChildrenCount) {
					// Handle count separately for the publisher
					Set<String> pathsToInclude = entity.getPathsToInclude();

					if ( pathsToInclude == null || pathsToInclude.isEmpty() ) {
						// An empty or missing include set is read as "all paths of the model", so
						// the count check below tests against the full path set.
						pathsToInclude = mModel.getAllPaths(true);
					}

					Set<String> pathsToExclude = entity.getPathsToExclude();

					// If the user is interested on the count let's do something about it

					if (!pathsToInclude.contains("mtgobject.content.children_count") && pathsToExclude != null && !pathsToExclude.isEmpty()
							&& pathsToExclude.contains("mtgobject.content.children_count")) {
						// Skips the helper only when the count path is explicitly excluded and
						// also absent from the include set. Example: include
						// {"mtgobject.content.title"} and exclude
						// {"mtgobject.content.children_count"} skips; the same exclusion with the
						// count path also included still adds the helper.
						continue;
					}

					Log.d(LOG_TAG, "Add to the get publisher request ,the get count request entity");

					// The publisher's uuid comes from the request URI and becomes the target of
					// the count request.
					String mtgObjectUuid = UrisModel1_2.extractMtgObjectUuid(uri);

					// Stays null when no query parameter resolves to a model node named
					// "language"; the builder then receives null languages.
					String[] languages = null;

					Set<String> queryParameters = uri.getQueryParameterNames();
					// Query parameter names are resolved as model paths, and the first one whose
					// node is named "language" wins. Its value is split on commas, so "en,fr"
					// gives ["en","fr"]; StringUtils.split also drops empty tokens, so "en,,fr"
					// gives the same two entries.
					for (String name : queryParameters) {

						IModel.IModelNode node = mModel.findNodeByPath(name);
						if (node != null) {
							if (node.getName().equals("language")) {
								languages = StringUtils.split(uri.getQueryParameter(name), ',');

								break;
							}
						}
					}

					RequestBuilderModel1_2 builder = new RequestBuilderModel1_2(request.getRequestContext().getContext());

					// A GET request for the publisher's children count, restricted only by uuid
					// and languages; the remaining filter arguments are left null.
					Request.Entity childrenEntity = builder.createPublisherChildrenCount(Action.GET, mtgObjectUuid, languages, null, null, null, null);

					// serverResponsePostProcessing later reads the publisher JSON from
					// response.getLastEntity() when the count arrives, so this helper's result is
					// expected to be handled right after the publisher's own response.
					request.putEntity(childrenEntity, entity);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Dispatches on the kind of root: JSON roots are expanded and enriched, primitives are checked
	 * for the children-count case, images and files pass through, and any other type throws.
	 * Returns null when cancelled during list expansion or when the primitive was consumed as a
	 * publisher count.
	 */
	public IDataRoot serverResponsePostProcessing(final Response response, final Request.Entity entity, IDataRoot data, CancellationSignal signal)
			throws RuntimeException {

		IDataRoot result = null;

		Uri uri = entity.getUri();

		if (data instanceof JsonRoot) {
			JsonRoot jsonRoot = (JsonRoot) data;

			// Only non-empty lists are expanded; an empty list or a single object keeps the
			// original root and goes straight to content conversion below.
			if (data.isList() && data.getListSize() > 0) {
				JsonArray dataArray = data.getData(JsonElement.class).getAsJsonArray();

				// The signal is used here without a null check, and also inside
				// convertArrayOfCompactMtgObjectIntoFull, so a non-null signal is required for
				// list responses.
				JsonArray fullDataArray = convertArrayOfCompactMtgObjectIntoFull(mModel, dataArray, signal);

				// The conversion returns null when cancelled, so this check has to come before the
				// array is wrapped in a new root.
				if (signal.isCanceled()) {
					Log.d(LOG_TAG, "Canceled");
					return null;
				} else {
					// The new root holds only the expanded array; the original root's metadata is
					// carried over further down.
					jsonRoot = new JsonRoot(fullDataArray, mModel);

					// Only these three match codes get paging links, and for all of them the
					// paging query parameter is "offset".
					if (sUriMatcher.match(uri) == 0 || sUriMatcher.match(uri) == 16 || sUriMatcher.match(uri) == 18) {

						String offset = uri.getQueryParameter("offset");
						String limit = uri.getQueryParameter("limit");

						addPagingMetadata(uri, jsonRoot, offset, limit, "offset");
					}
				}
			}

			// convertContent has to run before addUris: the reference objects it builds carry the
			// "mtgobject_reference" shape whose images addUris looks for. Elements of a list are
			// each expected to be JSON objects.
			if (jsonRoot.isList()) {

				for (JsonElement arrayElement : jsonRoot.getData(JsonElement.class).getAsJsonArray()) {
					convertContent(mModel, arrayElement.getAsJsonObject(), signal);
					// Add also URIs
					addUris(entity.getUri().getAuthority(), mModel, arrayElement.getAsJsonObject(), signal);
				}

			} else {
				JsonObject dataObject = jsonRoot.getData(JsonElement.class).getAsJsonObject();
				convertContent(mModel, dataObject, signal);
				// Add also URIs
				addUris(entity.getUri().getAuthority(), mModel, dataObject, signal);
			}

			// Copies the metadata of the root as received onto the result. When no expansion
			// happened, jsonRoot is that same root, so its metadata is added to itself.
			jsonRoot.addMetadata(((JsonRoot) data).getMetadataAsJson());

			result = jsonRoot;

		} else if (data instanceof PrimitiveRoot) {

			switch (sUriMatcher.match(uri)) {
			// Publisher children count
			case 17: {
				result = data;
				// The last response entity is assumed to hold the publisher this count belongs to,
				// as arranged by the helper placed next to the publisher entity in
				// serverRequestPreProcessing.
				Response.Entity lastResponseEntity = response.getLastEntity();
				if (lastResponseEntity != null) {
					JsonElement publisherJson = lastResponseEntity.getValue().getData(JsonElement.class);
					// Every content entry of the publisher gets the same count, whatever its
					// language.
					IContent[] mtgObjectContents = mModel.getMTGObject(publisherJson).getContents();
					for (final IContent mtgObjectContent : mtgObjectContents) {
						// The primitive is read as an Integer for each content entry; a
						// non-integer primitive here would fail at this read.
						mtgObjectContent.setChildrenCount(data.getData(Integer.class));
					}
					// Nullify the result it was just a helper request
					result = null;
				}
				break;
			}
			default:
				// Primitive roots for any other match are passed through unchanged.
				result = data;
				break;
			}

		} else if (data instanceof ImageRoot || data instanceof FileRoot) {
			// Image and file roots need no conversion and are returned as they are.
			result = data;
		} else {
			// A null data root also ends here, because instanceof is false for null, giving the
			// message "Unknown root class null".
			throw new RuntimeException("Unknown root class " + data);
		}

		return result;
	}

	/**
	 * Builds previous and next page URIs from the request URI by replacing the paging parameter,
	 * then always records paging metadata on the root, even when neither link could be built.
	 */
	private void addPagingMetadata(Uri uri, JsonRoot root, String offset, String limit, String pagingQueryParameterName) {

		// A missing offset counts as 0; one that cannot be parsed becomes -1, which turns off both
		// links and is still written as "-1" into the metadata.
		int offsetInt = 0;
		if (offset != null) {
			try {
				offsetInt = Integer.parseInt(offset);
			} catch (NumberFormatException e) {
				Log.e(LOG_TAG, e);
				offsetInt = -1;
			}
		}

		// A missing or unparsable limit stays -1, which turns off both links.
		int limitInt = -1;
		if (limit != null) {
			try {
				limitInt = Integer.parseInt(limit);
			} catch (NumberFormatException e) {
				Log.e(LOG_TAG, e);
			}
		}

		String offsetPrev = null;
		String offsetNext = null;
		// Links need a non-negative offset and a positive limit; a limit of 0 is rejected here
		// before the modulo below could divide by it.
		if (offsetInt >= 0 && limitInt > 0) {
			// Find paging query parameter
			Set<String> queryParameterNames = uri.getQueryParameterNames();
			// Every query parameter except the paging one is kept, so the rebuilt URIs keep all
			// other filters.
			List<String> filterequeryParameterNames = new ArrayList<String>(queryParameterNames.size());
			for (final String name : queryParameterNames) {
				if (!name.equals(pagingQueryParameterName)) {
					filterequeryParameterNames.add(name);
				}
			}

			// Prepare a uri builder
			Uri.Builder uriBuilder = uri.buildUpon().query("");

			for (final String name : filterequeryParameterNames) {
				String queryParameterValue = uri.getQueryParameter(name);
				uriBuilder.appendQueryParameter(name, queryParameterValue);
			}

			// Set prev offset
			if (offsetInt > 0) {
				// The previous offset is clamped at 0: offset 30 with limit 20 gives 10, offset 10
				// with limit 20 gives -10, written as 0. At offset 0 no previous link is made.
				int offsetPrevInt = offsetInt - limitInt;
				offsetPrev = uriBuilder.appendQueryParameter(pagingQueryParameterName, Integer.toString(offsetPrevInt >= 0 ? offsetPrevInt : 0)).build()
						.toString();
			}

			// Set next offset
			int listSize = root.getListSize();
			// A next link is made only when the page size is a multiple of the limit and above
			// one. With offset 20 and limit 20, 20 items give a next offset of 40, while 15 items
			// give no link. A page of one item never gets a next link, even with limit 1.
			if (listSize > 1 && listSize % limitInt == 0) {
				// A fresh builder is needed because the previous one already has the
				// previous-offset parameter appended.
				uriBuilder = uri.buildUpon().query("");

				for (final String name : filterequeryParameterNames) {
					String queryParameterValue = uri.getQueryParameter(name);
					uriBuilder.appendQueryParameter(name, queryParameterValue);
				}
				int offsetNextInt = offsetInt + limitInt;
				offsetNext = uriBuilder.appendQueryParameter(pagingQueryParameterName, Integer.toString(offsetNextInt)).build().toString();
			}
		}
		// The offset recorded is the parsed value, not the raw query text, and the size is that of
		// the root after expansion.
		root.addPagingMetadata(Integer.toString(offsetInt), root.getListSize(), offsetPrev, offsetNext);

	}

	/**
	 * Builds a new array in which each compact_mtgobject entry is rebuilt as a full mtgobject, and
	 * any other entry is added as the same object instance. Every element must be a JSON object
	 * whose "_path" the model resolves. Returns null as soon as the signal reports cancellation,
	 * so callers must check for that.
	 */
	public static JsonArray convertArrayOfCompactMtgObjectIntoFull(Model1_2 model, JsonArray jsonCompactArray, CancellationSignal signal) {
		JsonArray result = new JsonArray();

		int size = jsonCompactArray.size();
		for (int i = 0; i < size; i++) {

			if (signal.isCanceled()) {
				Log.d(LOG_TAG, "Canceled");
				result = null;
				break;
			}

			JsonObject compactObject = jsonCompactArray.get(i).getAsJsonObject();
			JsonElement jsonObjectPath = compactObject.get("_path");

			IModel.IModelNode node = model.findNodeByPath(jsonObjectPath.getAsString());
			// The node name decides the branch, not the "_path" string itself, so any path the
			// model maps to a compact_mtgobject node is expanded.
			boolean compactMTGObject = node.getName().equals("compact_mtgobject");
			JsonObject convertedObject = null;
			if (compactMTGObject) {
				convertedObject = new JsonObject();

				// Compute paths
				final String mtgObjectPath = "mtgobject";
				final String mtgObjectContentPath = mtgObjectPath + '.' + "content";
				final String mtgObjectMapPath = mtgObjectPath + '.' + "map";

				// Add the top object metadata and the original path metadata
				JsonRoot.addObjectMetadata(convertedObject, mtgObjectPath, model.getScheme());
				// Records that the full object was built from a compact_mtgobject, while its
				// object path says "mtgobject".
				JsonRoot.addOriginalPathMetadata(convertedObject, "compact_mtgobject");

				// Init objects
				convertedObject.add("uuid", compactObject.get("uuid"));
				convertedObject.add("languages", compactObject.get("languages"));
				convertedObject.add("type", compactObject.get("type"));
				convertedObject.add("playback_type", compactObject.get("playback_type"));
				convertedObject.add("status", compactObject.get("status"));
				convertedObject.add("duration", compactObject.get("duration"));
				convertedObject.add("distance", compactObject.get("distance"));
				convertedObject.add("geo_distance", compactObject.get("geo_distance"));
				convertedObject.add("category", compactObject.get("category"));
				convertedObject.add("hidden", compactObject.get("hidden"));
				convertedObject.add("placement", compactObject.get("placement"));
				convertedObject.add("hash", compactObject.get("hash"));

				// Content
				{
					// The compact object holds one language's text, so the full object gets a
					// content array of exactly one entry built from it.
					JsonObject jsonContent = new JsonObject();
					// Add the content object metadata
					JsonRoot.addObjectMetadata(jsonContent, mtgObjectContentPath, model.getScheme());

					jsonContent.add("language", compactObject.get("language"));
					jsonContent.add("title", compactObject.get("title"));
					jsonContent.add("summary", compactObject.get("summary"));
					jsonContent.add("images", compactObject.get("images"));
					jsonContent.add("children_count", compactObject.get("children_count"));
					jsonContent.add("quiz", compactObject.get("quiz"));

					JsonArray jsonContentArray = new JsonArray();
					jsonContentArray.add(jsonContent);
					convertedObject.add("content", jsonContentArray);
				}

				// Map
				{
					JsonElement compactMap = compactObject.get("map");
					JsonObject fullMap;
					// With no "map" key, a route-only map is made only if "route" exists; an
					// explicit null map also gives a route-only map. A map object goes to
					// convertCompactMapToFull. With neither map nor route, that call gets null and
					// the map ends up as JSON null.
					if (compactMap == null ? compactObject.has("route") : compactMap.isJsonNull()) {
						fullMap = new JsonObject();
						// Add the map object metadata
						JsonRoot.addObjectMetadata(fullMap, mtgObjectMapPath, model.getScheme());
						// getAsJsonPrimitive casts, so "route" must be a primitive; when it is
						// absent the value is null and is stored as JSON null.
						fullMap.add("route", compactObject.getAsJsonPrimitive("route"));
					} else {
						fullMap = convertCompactMapToFull(model, compactObject.getAsJsonObject("map"), compactObject);
					}
					convertedObject.add("map", fullMap);
				}

				// Location
				{
					JsonObject compactLocation = compactObject.getAsJsonObject("location");
					// A missing location yields null from the helper, which Gson stores as a JSON
					// null under "location".
					JsonObject fullLocation = convertCompactLocationToFull(model, compactLocation);
					convertedObject.add("location", fullLocation);
				}

				// Trigger zones - needs to iterated through
				{
					JsonArray compactTriggerZones = compactObject.getAsJsonArray("trigger_zones");
					// Each trigger zone is rebuilt with its own metadata; a missing array yields
					// null and a JSON null field.
					JsonArray fullCompactTriggerZones = convertCompactTriggerZoneToFull(model, compactTriggerZones);
					convertedObject.add("trigger_zones", fullCompactTriggerZones);
				}

				// Purchase
				{

					JsonObject compactPurchase = compactObject.getAsJsonObject("purchase");
					// Only price, currency and iso4217 are carried over; a missing purchase
					// becomes a JSON null field.
					JsonObject fullPurchase = convertCompactPurchaseToFull(model, compactPurchase);
					convertedObject.add("purchase", fullPurchase);
				}

				// Content provider, publisher and reviews are copied as is - no metadata is added to them
				{
					// These three fields are copied over as they are, so nested objects here keep
					// whatever shape the compact form had.
					convertedObject.add("content_provider", compactObject.get("content_provider"));
				}

				{
					convertedObject.add("publisher", compactObject.get("publisher"));
				}

				{
					convertedObject.add("reviews", compactObject.get("reviews"));
				}
			} else {
				// Entries that are not compact stay the same instance, so later in-place edits
				// also change the input array's element.
				convertedObject = compactObject;
			}
			result.add(convertedObject);
		}
		return result;
	}

	/**
	 * Returns null when there is no compact map. Otherwise "route" is read from compactObject and
	 * "bounds" from the map.
	 */
	public static JsonObject convertCompactMapToFull(Model1_2 model, JsonObject compactMap, JsonObject compactObject) {
		JsonObject fullMap = null;
		if (compactMap != null) {

			// Compute paths
			final String mtgObjectPath = "mtgobject";
			final String mtgObjectMapPath = mtgObjectPath + '.' + "map";

			fullMap = new JsonObject();
			JsonRoot.addObjectMetadata(fullMap, mtgObjectMapPath, model.getScheme());

			// Route comes from the outer compact object and bounds from the map; both must be
			// primitives or absent.
			fullMap.add("route", compactObject.getAsJsonPrimitive("route"));
			fullMap.add("bounds", compactMap.getAsJsonPrimitive("bounds"));
		}
		return fullMap;
	}

	/**
	 * Null in gives null out; otherwise a new object with location metadata and eight copied
	 * fields, absent ones stored as JSON null.
	 */
	public static JsonObject convertCompactLocationToFull(Model1_2 model, JsonObject compactLocation) {
		JsonObject fullLocation = null;
		if (compactLocation != null) {

			// Compute paths
			final String mtgObjectPath = "mtgobject";
			final String mtgObjectLocationPath = mtgObjectPath + '.' + "location";

			fullLocation = new JsonObject();
			JsonRoot.addObjectMetadata(fullLocation, mtgObjectLocationPath, model.getScheme());

			fullLocation.add("altitude", compactLocation.get("altitude"));
			fullLocation.add("latitude", compactLocation.get("latitude"));
			fullLocation.add("longitude", compactLocation.get("longitude"));
			fullLocation.add("number", compactLocation.get("number"));
			fullLocation.add("ip", compactLocation.get("ip"));
			fullLocation.add("country_code", compactLocation.get("country_code"));
			fullLocation.add("country_uuid", compactLocation.get("country_uuid"));
			fullLocation.add("city_uuid", compactLocation.get("city_uuid"));

		}
		return fullLocation;
	}

	/**
	 * Null in gives null out; otherwise each element must be a JSON object and is rebuilt with the
	 * same "mtgobject.trigger_zones" metadata. An empty array gives an empty array.
	 */
	public static JsonArray convertCompactTriggerZoneToFull(Model1_2 model, JsonArray compactTriggerZones) {
		JsonArray fullTriggerZone = null;
		if (compactTriggerZones != null) {

			fullTriggerZone = new JsonArray();

			for (JsonElement compactTriggerZoneElement : compactTriggerZones) {
				// Compute paths
				final String mtgObjectPath = "mtgobject";
				final String mtgObjectTriggerZonePath = mtgObjectPath + '.' + "trigger_zones";

				JsonObject fullTrigerZoneObject = new JsonObject();
				JsonRoot.addObjectMetadata(fullTrigerZoneObject, mtgObjectTriggerZonePath, model.getScheme());

				fullTrigerZoneObject.add("type", compactTriggerZoneElement.getAsJsonObject().get("type"));
				fullTrigerZoneObject.add("polygon_corners", compactTriggerZoneElement.getAsJsonObject().get("polygon_corners"));
				fullTrigerZoneObject.add("circle_altitude", compactTriggerZoneElement.getAsJsonObject().get("circle_altitude"));
				fullTrigerZoneObject.add("circle_latitude", compactTriggerZoneElement.getAsJsonObject().get("circle_latitude"));
				fullTrigerZoneObject.add("circle_longitude", compactTriggerZoneElement.getAsJsonObject().get("circle_longitude"));
				fullTrigerZoneObject.add("circle_radius", compactTriggerZoneElement.getAsJsonObject().get("circle_radius"));

				fullTriggerZone.add(fullTrigerZoneObject);
			}

		}
		return fullTriggerZone;
	}

	/**
	 * Null in gives null out; otherwise a new object with purchase metadata and the three price
	 * fields.
	 */
	public static JsonObject convertCompactPurchaseToFull(Model1_2 model, JsonObject compactPurchase) {
		JsonObject fullPurchase = null;
		if (compactPurchase != null) {

			// Compute paths
			final String mtgObjectPath = "mtgobject";
			final String mtgObjectPurchasePath = mtgObjectPath + '.' + "purchase";

			fullPurchase = new JsonObject();
			JsonRoot.addObjectMetadata(fullPurchase, mtgObjectPurchasePath, model.getScheme());

			fullPurchase.add("price", compactPurchase.get("price"));
			fullPurchase.add("currency", compactPurchase.get("currency"));
			fullPurchase.add("iso4217", compactPurchase.get("iso4217"));
		}
		return fullPurchase;
	}

	/**
	 * Edits the mtgobject in place. Each content entry gets its children expanded to full
	 * mtgobjects, plus a has-children-quiz flag, and its references rebuilt as link references. A
	 * non-array or missing "content" leaves the object unchanged.
	 */
	public static void convertContent(Model1_2 model, final JsonObject mtgobject, CancellationSignal signal) {
		final JsonElement jsonContent = mtgobject.get("content");
		if (jsonContent != null && jsonContent != JsonNull.INSTANCE && jsonContent.isJsonArray()) {
			final JsonArray jsonContentArray = jsonContent.getAsJsonArray();
			for (final JsonElement contentElement : jsonContentArray) {
				{
					// Each content entry must be a JSON object; the getAsJsonObject cast fails
					// otherwise.
					final JsonObject contentJSON = contentElement.getAsJsonObject();
					final JsonElement jsonContentChildren = contentJSON.get("children");

					// Process children - transform them into full MTGObjects
					if (jsonContentChildren != null && jsonContentChildren != JsonNull.INSTANCE && jsonContentChildren.isJsonArray()) {

						JsonArray jsonContentChildrenArray = jsonContentChildren.getAsJsonArray();

						// convertArrayOfCompactMtgObjectIntoFull calls isCanceled on the signal
						// without checking it, so a null signal fails there when children are
						// present, even though the check below allows null.
						JsonArray convertedJsonContentChildrenArray = convertArrayOfCompactMtgObjectIntoFull(model, jsonContentChildrenArray, signal);

						// On cancellation the loop over content entries stops; this entry's
						// children stay in their compact form and later entries are not touched.
						if (signal != null && signal.isCanceled()) {
							Log.d(LOG_TAG, "Canceled");
							break;
						}

						// Removing first and then adding places the replaced array at the end of
						// the object's key order.
						contentJSON.remove("children");
						contentJSON.add("children", convertedJsonContentChildrenArray);

						// Add has children quiz

						addHasChildrenQuiz(contentJSON, convertedJsonContentChildrenArray);
					}
					{
						// References are handled even when the entry has no children, in their own
						// block after the children step.
						final JsonElement jsonContentReferences = contentJSON.get("references");

						// Process references - transform them from compact
						// into mtgobject reference
						if (jsonContentReferences != null && jsonContentReferences != JsonNull.INSTANCE && jsonContentReferences.isJsonArray()) {

							final JsonArray jsonContentReferencesArray = jsonContentReferences.getAsJsonArray();

							JsonArray convertedJsonContentRefernceArray = convertArrayOfCompactMtgObjectIntoReference(model, jsonContentReferencesArray,
									signal);

							if (signal != null && signal.isCanceled()) {
								Log.d(LOG_TAG, "Canceled");
								// On cancellation this entry keeps its original references and the
								// remaining content entries are skipped.
								break;
							}

							contentJSON.remove("references");
							contentJSON.add("references", convertedJsonContentRefernceArray);
						}
					}

				}

			}
		}
	}

	/**
	 * Turns each compact object into a link reference with ref_type "link", one content entry
	 * holding language, title and images, and a converted location. Unlike the full conversion, it
	 * accepts a null signal and does not check "_path". Returns null when cancelled.
	 */
	public static JsonArray convertArrayOfCompactMtgObjectIntoReference(Model1_2 model, JsonArray jsonCompactArrayOfCompactMtgObjects,
			CancellationSignal signal) {
		JsonArray jsonReferencedMtgObjects = new JsonArray();
		// Recreate each compact object so that it resembles
		// an mtgobject reference json

		int size = jsonCompactArrayOfCompactMtgObjects.size();
		for (int i = 0; i < size; i++) {

			if (signal != null && signal.isCanceled()) {
				Log.d(LOG_TAG, "Canceled");
				jsonReferencedMtgObjects = null;
				break;
			}

			JsonObject jsonCompactMtgObject = jsonCompactArrayOfCompactMtgObjects.get(i).getAsJsonObject();

			// Compute paths
			final String referencePath = "mtgobject_reference";
			final String referenceContentPath = referencePath + '.' + "content";

			JsonObject jsonMtgObjectReference = new JsonObject();
			JsonRoot.addObjectMetadata(jsonMtgObjectReference, referencePath, model.getScheme());
			// Like the full form, the reference records compact_mtgobject as its original path.
			JsonRoot.addOriginalPathMetadata(jsonMtgObjectReference, "compact_mtgobject");

			jsonMtgObjectReference.add("uuid", jsonCompactMtgObject.get("uuid"));
			jsonMtgObjectReference.add("ref_type", new JsonPrimitive("link"));
			jsonMtgObjectReference.add("type", jsonCompactMtgObject.get("type"));
			jsonMtgObjectReference.add("category", jsonCompactMtgObject.get("category"));
			jsonMtgObjectReference.add("playback_type", jsonCompactMtgObject.get("playback_type"));

			// Content
			{
				JsonObject jsonContent = new JsonObject();
				// Add the content object metadata
				JsonRoot.addObjectMetadata(jsonContent, referenceContentPath, model.getScheme());

				jsonContent.add("language", jsonCompactMtgObject.get("language"));
				jsonContent.add("title", jsonCompactMtgObject.get("title"));
				jsonContent.add("images", jsonCompactMtgObject.get("images"));

				JsonArray jsonContentArray = new JsonArray();
				jsonContentArray.add(jsonContent);
				jsonMtgObjectReference.add("content", jsonContentArray);
			}

			// Location
			{
				JsonObject compactLocation = jsonCompactMtgObject.getAsJsonObject("location");
				JsonObject fullLocation = convertCompactLocationToFull(model, compactLocation);
				jsonMtgObjectReference.add("location", fullLocation);
			}

			jsonMtgObjectReference.add("content_provider", jsonCompactMtgObject.get("content_provider"));

			jsonReferencedMtgObjects.add(jsonMtgObjectReference);
		}

		return jsonReferencedMtgObjects;
	}

	/**
	 * Asks the model's URI provider for a URI for the object and each of its nested parts, then
	 * attaches it. Only review, featured and mtgobject paths are handled, and nothing happens when
	 * there is no provider. A cancellation in any media loop returns at once, leaving the later
	 * parts without URIs.
	 */
	public static void addUris(String authority, Model1_2 model, final JsonObject jsonOriginObject, CancellationSignal signal) {
		// Add derived URIs
		IJsonObjectUriProvider provider = model.getJsonObjectUriProvider();
		if (provider != null) {

			String originPath = JsonRoot.getObjectPath(jsonOriginObject);

			if (originPath.equals("review")) {
				Uri uri = provider.getObjectUri(authority, null, null, jsonOriginObject, null, "review");
				JsonReview.addUri(jsonOriginObject, uri);

			} else if (originPath.equals("featured")) {
				Uri featuredMediaUri = provider.getObjectUri(authority, null, null, jsonOriginObject, null, "featured");
				JsonFeatured.addUri(jsonOriginObject, featuredMediaUri);
			} else if (originPath.equals("mtgobject")) {
				Uri jsonMtgObjectUri = provider.getObjectUri(authority, null, null, jsonOriginObject, null, "mtgobject");
				JsonMTGObject.addUri(jsonOriginObject, jsonMtgObjectUri);

				final JsonElement jsonContent = jsonOriginObject.get("content");
				if (jsonContent != null && jsonContent != JsonNull.INSTANCE && jsonContent.isJsonArray()) {
					JsonArray contentArray = jsonContent.getAsJsonArray();
					for (JsonElement elementContent : contentArray) {
						JsonObject jsonContentObject = elementContent.getAsJsonObject();
						{
							// The arguments are authority, root object, parent, target, the field
							// path for media or null, and the object type; content uses the
							// mtgobject as both root and parent.
							Uri jsonMtgObjectContentUri = provider.getObjectUri(authority, jsonOriginObject, jsonOriginObject, jsonContentObject, null,
									"mtgobject.content");
							JsonContent.addUri(jsonContentObject, jsonMtgObjectContentUri);
						}

						// Content images
						{
							final JsonElement jsonContentImages = jsonContentObject.get("images");
							if (jsonContentImages != null && jsonContentImages != JsonNull.INSTANCE && jsonContentImages.isJsonArray()) {
								JsonArray jsonContentImagesArray = jsonContentImages.getAsJsonArray();
								for (JsonElement elementContentImage : jsonContentImagesArray) {

									// Media URIs take the content entry as parent and name the
									// field they came from, so images, audio and video of the same
									// entry get distinct paths.
									Uri jsonMediaUri = provider.getObjectUri(authority, jsonOriginObject, jsonContentObject,
											elementContentImage.getAsJsonObject(), "mtgobject.content.images", "media");
									JsonMedia.addUri(elementContentImage.getAsJsonObject(), jsonMediaUri);

									if (signal != null && signal.isCanceled()) {
										Log.d(LOG_TAG, "Canceled");
										return;
									}
								}
							}
						}

						// Content audios
						{
							final JsonElement jsonContentAudio = jsonContentObject.get("audio");
							if (jsonContentAudio != null && jsonContentAudio != JsonNull.INSTANCE && jsonContentAudio.isJsonArray()) {
								JsonArray jsonContentAudioArray = jsonContentAudio.getAsJsonArray();
								for (JsonElement elementContentAudio : jsonContentAudioArray) {

									Uri jsonMediaUri = provider.getObjectUri(authority, jsonOriginObject, jsonContentObject,
											elementContentAudio.getAsJsonObject(), "mtgobject.content.audio", "media");
									JsonMedia.addUri(elementContentAudio.getAsJsonObject(), jsonMediaUri);

									if (signal != null && signal.isCanceled()) {
										Log.d(LOG_TAG, "Canceled");
										return;
									}

								}
							}
						}

						// Content video
						{
							final JsonElement jsonContentVideo = jsonContentObject.get("video");
							if (jsonContentVideo != null && jsonContentVideo != JsonNull.INSTANCE && jsonContentVideo.isJsonArray()) {
								JsonArray jsonContentVideoArray = jsonContentVideo.getAsJsonArray();
								for (JsonElement elementContentVideo : jsonContentVideoArray) {

									Uri jsonMediaUri = provider.getObjectUri(authority, jsonOriginObject, jsonContentObject,
											elementContentVideo.getAsJsonObject(), "mtgobject.content.video", "media");
									JsonMedia.addUri(elementContentVideo.getAsJsonObject(), jsonMediaUri);

									if (signal != null && signal.isCanceled()) {
										Log.d(LOG_TAG, "Canceled");
										return;
									}

								}
							}
						}

						// Content references
						{
							// Walks references in the shape convertContent builds, which is why it
							// must run first; only images of each reference's content get URIs.
							final JsonElement jsonContentReferences = jsonContentObject.get("references");
							if (jsonContentReferences != null && jsonContentReferences != JsonNull.INSTANCE && jsonContentReferences.isJsonArray()) {
								JsonArray jsonContentArrayOfReferences = jsonContentReferences.getAsJsonArray();

								for (JsonElement elementReference : jsonContentArrayOfReferences) {

									JsonObject jsonMTGObjectReference = elementReference.getAsJsonObject();
									JsonElement refereceToContent = jsonMTGObjectReference.get("content");
									if (refereceToContent != null && refereceToContent != JsonNull.INSTANCE && refereceToContent.isJsonArray()) {
										JsonArray refereceToContentArray = refereceToContent.getAsJsonArray();

										for (JsonElement elementContentReference : refereceToContentArray) {
											JsonObject jsonMTGObjectReferenceContent = elementContentReference.getAsJsonObject();
											// Create an Uri to media object

											// Content images
											{
												final JsonElement jsonContentImages = jsonMTGObjectReferenceContent.get("images");
												if (jsonContentImages != null && jsonContentImages != JsonNull.INSTANCE && jsonContentImages.isJsonArray()) {
													JsonArray jsonContentImagesArray = jsonContentImages.getAsJsonArray();
													for (JsonElement elementContentImage : jsonContentImagesArray) {

														// Here the reference itself is the root, not the
														// outer mtgobject.
														Uri jsonMediaUri = provider.getObjectUri(authority, jsonMTGObjectReference,
																jsonMTGObjectReferenceContent, elementContentImage.getAsJsonObject(),
																"mtgobject_reference.content.images",
																"media");
														JsonMedia.addUri(elementContentImage.getAsJsonObject(), jsonMediaUri);

														if (signal != null && signal.isCanceled()) {
															Log.d(LOG_TAG, "Canceled");
															return;
														}

													}
												}
											}

										}
									}
								}
							}
						}

						// Content quiz
						{
							final JsonElement jsonContentQuiz = jsonContentObject.get("quiz");
							if (jsonContentQuiz != null && jsonContentQuiz != JsonNull.INSTANCE && jsonContentQuiz.isJsonObject()) {
								JsonObject jsonContentQuizObject = jsonContentQuiz.getAsJsonObject();
								Uri jsonQuizUri = provider.getObjectUri(authority, jsonOriginObject, jsonContentObject, jsonContentQuizObject, null,
										"mtgobject.content.quiz");
								JsonQuiz.addUri(jsonContentQuizObject, jsonQuizUri);
							}
						}

					}
				}

				// Publisher
				{
					final JsonElement jsonPublisher = jsonOriginObject.get("publisher");

					// A non-null publisher has to be a JSON object, since getAsJsonObject is
					// called on it without a type check.
					if (jsonPublisher != null && jsonPublisher != JsonNull.INSTANCE) {

						Uri jsonPublisherUri = provider.getObjectUri(authority, jsonOriginObject, jsonOriginObject, jsonPublisher.getAsJsonObject(), null,
								"publisher");
						JsonPublisher.addUri(jsonPublisher.getAsJsonObject(), jsonPublisherUri);

						// Publisher images
						{
							final JsonElement jsonPublisherImages = jsonPublisher.getAsJsonObject().get("images");
							if (jsonPublisherImages != null && jsonPublisherImages != JsonNull.INSTANCE && jsonPublisherImages.isJsonArray()) {
								JsonArray jsonPublisherImagesArray = jsonPublisherImages.getAsJsonArray();
								for (JsonElement elementPublisherImage : jsonPublisherImagesArray) {

									// Publisher images use the publisher as both root and parent.
									Uri jsonMediaUri = provider.getObjectUri(authority, jsonPublisher.getAsJsonObject(), jsonPublisher.getAsJsonObject(),
											elementPublisherImage.getAsJsonObject(), "publisher.images", "media");
									JsonMedia.addUri(elementPublisherImage.getAsJsonObject(), jsonMediaUri);

									if (signal != null && signal.isCanceled()) {
										Log.d(LOG_TAG, "Canceled");
										return;
									}

								}
							}
						}
					}
				}

				// Map
				{
					final JsonElement jsonMap = jsonOriginObject.get("map");
					// A map stored as JSON null by the full conversion is skipped, so no map URI
					// is made for it.
					if (jsonMap != null && jsonMap != JsonNull.INSTANCE) {
						JsonObject jsonMapObject = jsonMap.getAsJsonObject();
						Uri jsonMapUri = provider.getObjectUri(authority, jsonOriginObject, jsonOriginObject, jsonMapObject, null,
								"mtgobject.map");
						JsonMap.addUri(jsonMapObject, jsonMapUri);
					}
				}

				// City
				{
					final JsonElement jsonCity = jsonOriginObject.get("city");
					if (jsonCity != null && jsonCity != JsonNull.INSTANCE) {
						JsonObject jsonCityObject = jsonCity.getAsJsonObject();
						Uri jsonCityUri = provider.getObjectUri(authority, jsonOriginObject, jsonOriginObject, jsonCityObject, null,
								"city");
						JsonCity.addUri(jsonCityObject, jsonCityUri);
					}
				}

				// Country
				{
					final JsonElement jsonCountry = jsonOriginObject.get("country");
					if (jsonCountry != null && jsonCountry != JsonNull.INSTANCE) {
						JsonObject jsonCountryObject = jsonCountry.getAsJsonObject();
						Uri jsonCountryUri = provider.getObjectUri(authority, jsonOriginObject, jsonOriginObject, jsonCountryObject, null,
								"country");
						JsonCountry.addUri(jsonCountryObject, jsonCountryUri);
					}
				}

			} else {
				// Any other object path gets no URIs at all, only this warning.
				Log.w(LOG_TAG, "Object URIs not added, unexpected path=%s", originPath);
			}
		}

	}

	/**
	 * The flag is true when any child has a content entry in the parent's language with a non-null
	 * quiz. Example: parent "en" and child content [{"fr", quiz}, {"en", null quiz}] gives false.
	 * A parent without a language always gives false.
	 */
	private static void addHasChildrenQuiz(JsonObject jsonContentObject, JsonArray jsonContentChildrenArray) {
		boolean hasQuiz = false;

		// Pick up the language and find an object with the same language and check if it has a quiz
		JsonElement jsonContentLanguage = jsonContentObject.get("language");
		if (jsonContentLanguage != null && !jsonContentLanguage.isJsonNull()) {
			String language = jsonContentLanguage.getAsString();

			for (JsonElement jsonContentChildrenElement : jsonContentChildrenArray) {

				// getAsJsonArray casts, so a child's "content" must be an array or absent;
				// children without content are skipped.
				JsonArray jsonContentChildContentArray = jsonContentChildrenElement.getAsJsonObject().getAsJsonArray("content");
				if (jsonContentChildContentArray != null && !jsonContentChildContentArray.isJsonNull() && jsonContentChildContentArray.size() > 0) {

					for (JsonElement jsonContentChildContentElement : jsonContentChildContentArray) {
						JsonObject jsonContentChildContentObject = jsonContentChildContentElement.getAsJsonObject();
						JsonElement jsonContentChildContentLanguage = jsonContentChildContentElement.getAsJsonObject().get("language");
						if (jsonContentChildContentLanguage != null && !jsonContentChildContentLanguage.isJsonNull()
								&& language.equals(jsonContentChildContentLanguage.getAsString())) {
							// Check if quiz field exists
							JsonElement jsonContentChildContentChildQuiz = jsonContentChildContentObject.get("quiz");
							if (jsonContentChildContentChildQuiz != null && !jsonContentChildContentChildQuiz.isJsonNull()) {
								hasQuiz = true;
								break;
							}
						}

					}

				}

				// Stops scanning the remaining children as soon as one match is found.
				if (hasQuiz) {
					break;
				}
			}

		}
		// The flag is always written, including false, so every processed content entry with
		// children ends up carrying it.
		JsonContent.addHasChildrenQuiz(jsonContentObject, hasQuiz);
	}

}
