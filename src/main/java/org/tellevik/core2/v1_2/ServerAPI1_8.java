/*
 * Turns the app's internal content URIs into request descriptions for version 1.8 of a remote HTTP
 * API and its media and map-tile hosts. constructEndpointData matches the incoming URI against
 * Model1_2.sUriMatcher and hands it to one private handler per match code. Each handler picks a
 * host from the URI's authority, rebuilds the path and query with Uri.Builder, and maps the
 * caller's include and exclude field paths onto server parameters such as includes[] and except[].
 * The result is wrapped in an Endpoint carrying the URL and the hints a response parser reads:
 * skip a root array, the relative path and whether metadata or server headers apply. applyModel
 * must run before any request is built, because several handlers read the model and the paths it
 * caches.
 */
package org.tellevik.core2.v1_2;

import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.tellevik.core2.IModel;
import org.tellevik.core2.IServerAPI;
import org.tellevik.core2.base.AServerAPI;

import travel.opas.client.util.Log;

/**
 * v1.8
 */
public class ServerAPI1_8 extends AServerAPI {
	private static final String LOG_TAG = ServerAPI1_8.class.getSimpleName();
	/**
	 * Each array lists the fixed path segments of one server route, and handlers append them in
	 * order. An object id is often slotted between them: ENDPOINT_MTGOBJECT_PRODUCT_ID becomes
	 * mtgobjects/<uuid>/product_id, with the uuid placed between element 0 and element 1.
	 */
	private static final String[] ENDPOINT_MTGOBJECT_PRODUCT_ID = new String[] { "mtgobjects", "product_id" };
	private static final String[] ENDPOINT_MTGOBJECTS_BATCH = new String[] { "mtgobjects", "batch" };  
	private static final String[] ENDPOINT_MTGOBJECTS_CHILDREN = new String[] { "mtgobjects", "children" };
	private static final String[] ENDPOINT_MTGOBJECTS_PARENTS = new String[] { "mtgobjects", "parents" };
	private static final String[] ENDPOINT_PUBLISHER = new String[] { "mtg", "publishers"};
	/**
	 * Reuses the two publisher segments so that publisher routes share one prefix. Publisher
	 * children resolve to mtg/publishers/<uuid>/children and the count route to
	 * mtg/publishers/<uuid>/children/count, with the uuid inserted after the second element.
	 */
	private static final String[] ENDPOINT_PUBLISHER_CHILDREN = new String[] { ENDPOINT_PUBLISHER[0], ENDPOINT_PUBLISHER[1], "children" };
	private static final String[] ENDPOINT_PUBLISHER_CHILDREN_COUNT = new String[] { ENDPOINT_PUBLISHER[0], ENDPOINT_PUBLISHER[1], "children", "count" };
	private static final String[] ENDPOINT_SEARCH = new String[] { "mtg", "objects", "search" };
	/**
	 * Three segments. The paid search handler appends all of them straight after the host, with no
	 * id in between.
	 */
	private static final String[] ENDPOINT_SEARCH_PAID = new String[] { "mtgobjects", "search", "paid" };
	private static final String[] ENDPOINT_SEARCH_IP = new String[] { "mtgobjects", "ip" };
	private static final String[] ENDPOINT_REVIEWS = new String[] { "mtgobjects", "reviews" };
	private static final String[] ENDPOINT_FEATURED = new String[] { "featured", "mobile" };

	/**
	 * Set only by applyModel. Handlers call findNodeByPath on it to decide whether a query name
	 * stands for a language, uuid or type list, so it must be set before any of those handlers
	 * runs.
	 */
	private Model1_2 mModel;
	/**
	 * Full model paths of the mtgobject content children, collections and references nodes, plus
	 * the city and country nodes. They are resolved once in applyModel and then compared against
	 * the caller's include and exclude sets.
	 */
	private String mContentChildrenPath;
	private String mContentCollectionPath;
	private String mContentReferencesPath;
	private String mCityReferencePath;
	private String mCountryReferencePath;

	/**
	 * Package-private, so instances are created inside this package. The base class receives the
	 * version label "1.8".
	 */
	ServerAPI1_8() {
		super("1.8");
	}

	/**
	 * Stores the model and resolves the five mtgobject sub-paths once, so handlers can test set
	 * membership without walking the model on each request. Call it before constructEndpointData;
	 * until then mModel and the cached paths are null.
	 */
	void applyModel(Model1_2 model) {
		mModel = model;
		mContentChildrenPath =  mModel.findObject("mtgobject").findChild("content").findChild("children").getPath();
		mContentCollectionPath = mModel.findObject("mtgobject").findChild("content").findChild("collections").getPath();
		mContentReferencesPath = mModel.findObject("mtgobject").findChild("content").findChild("references").getPath();
		mCityReferencePath = mModel.findObject("mtgobject").findChild("city").getPath();
		mCountryReferencePath = mModel.findObject("mtgobject").findChild("country").getPath();
	}

	/**
	 * Entry point: routes the URI by its matcher code and returns the endpoint built by the
	 * matching handler. Any code not listed in the switch, or a handler returning null, ends in an
	 * IllegalArgumentException that carries the URI text. postBody is forwarded only to the review
	 * handler, and the other handlers ignore it.
	 */
	@NonNull
	@Override
	public IServerAPI.IEndpoint constructEndpointData(@NonNull String scheme, @NonNull Uri uri, @Nullable Set<String> includes, @Nullable Set<String> excludes, @Nullable String postBody, Bundle state) throws IllegalArgumentException {
		Log.d(LOG_TAG, "Construct endpoint for uri="+uri);
		IServerAPI.IEndpoint endpoint = null;

		// The integer codes are defined by Model1_2's matcher; each case here must stay in step
		// with the codes that matcher assigns. Codes 7 to 9 and 13 to 15 have no case and fall to
		// default.
		switch (Model1_2.sUriMatcher.match(uri)) {
		case 0:
			endpoint = processSearchRequest(scheme, uri, includes, excludes, state);
			break;
		case 1:
			endpoint = processSearchPaidRequest(scheme, uri, includes, excludes, state);
			break;
		case 2:
			endpoint = processSearchIpRequest(scheme, uri, includes, excludes, state);
			break;
		case 3:
			endpoint = processImageRequest(scheme, uri, includes, excludes, state);
			break;
		case 4:
			endpoint = processAudioRequest(scheme, uri, includes, excludes, state);
			break;
		case 5:
			endpoint = processVideoRequest(scheme, uri, includes, excludes, state);
			break;
		case 6:
			endpoint = processMapRequest(scheme, uri, includes, excludes, state);
			break;
		case 10:
			endpoint = processGetMtgObjectsBatchRequest(scheme, uri, includes, excludes, state);
			break;
		case 11:
			endpoint = processGetMtgObjectRequest(scheme, uri, includes, excludes, state);
			break;
		case 12:
			endpoint = processGetMtgObjectProductIdRequest(scheme, uri, includes, excludes, state);
			break;
		case 16:
			endpoint = processGetMtgObjectChildrenRequest(scheme, uri, includes, excludes, state);
			break;
		case 17:
			endpoint = processGetPublisherChildrenCountRequest(scheme, uri, includes, excludes, state);
			break;
		case 18:
			endpoint = processReviewRequest(scheme, uri, includes, excludes, postBody, state);
			break;
		case 19:
			endpoint = processFeaturedContentRequest(scheme, uri, includes, excludes, state);
			break;
		case 20:
			endpoint = processFeaturedImageRequest(scheme, uri, includes, excludes, state);
			break;
		case 21:
			endpoint = processGetMtgObjectParentsRequest(scheme, uri, includes, excludes, state);
			break;
		case 22:
			endpoint = processGetCityRequest(scheme, uri, includes, excludes, state);
			break;
		case 23:
			endpoint = processCityImageRequest(scheme, uri, includes, excludes, state);
			break;
		case 24:
			endpoint = processGetCountryRequest(scheme, uri, includes, excludes, state);
			break;
		case 25:
			endpoint = processGetMthObjectsProductId(scheme, uri, includes, excludes, state);
			break;
		default:
			endpoint = null;
			break;
		}

		// Only the default branch leaves endpoint null, so this throw is how an unsupported URI is
		// reported to the caller.
		if (endpoint == null) {
			throw new IllegalArgumentException(uri.toString());	
		}

		Log.d(LOG_TAG, "New endpoint constructed, url="+endpoint.getUrl());
		return endpoint;
	}

	/**
	 * Builds mtgobjects/<uuid>/parents. Languages, form, children count, audio duration, offset
	 * and limit are copied from the incoming query, and any other query name is dropped.
	 */
	@NonNull
	private IServerAPI.IEndpoint processGetMtgObjectParentsRequest(@NonNull String scheme, @NonNull Uri uri, @Nullable Set<String> includes, @Nullable Set<String> excludes, Bundle state) {
		// The model's stage and dev authorities map to their own API hosts, e.g. the "dev." one
		// becomes "api.dev.audioguide.example". Any other host, or a URI without one, goes to the
		// production API host.
		String authority = null;
		String apiAuthority = uri.getAuthority();
		if (apiAuthority != null) {
			switch (apiAuthority) {
				case "stage.izi.travel":
					authority = "api.stage.audioguide.example";
					break;
				case "dev.izi.travel":
					authority = "api.dev.audioguide.example";
					break;
				case "dev1.izi.travel":
					authority = "api.dev1.audioguide.example";
					break;
				default:
					authority = "api.audioguide.example";
			}
		} else {
			authority = "api.audioguide.example";
		}
		// The uuid is appended with appendPath, so it is percent-encoded as a single segment
		// between the two fixed segments.
		Uri.Builder builder = new Uri.Builder()
				.scheme(scheme)
				.authority(authority)
				.appendPath(ENDPOINT_MTGOBJECTS_PARENTS[0])
				.appendPath(UrisModel1_2.extractMtgObjectUuid(uri))
				.appendPath(ENDPOINT_MTGOBJECTS_PARENTS[1]);

		boolean full = false;
		// Walks the incoming query names one by one and maps each onto its server name, so output
		// parameters follow the order of those names. Example: language=en,de&limit=10 becomes
		// languages[]=en&languages[]=de&limit=10.
		for (String queryParam : uri.getQueryParameterNames()) {
			// The query name is looked up as a model path, and it counts as a language list when
			// the node found is named "language". The name the client must use is therefore set by
			// the model, not by a literal here.
			IModel.IModelNode param = mModel.findNodeByPath(queryParam);		
			if (param != null && param.getName().equals("language")) {
				// StringUtils.split drops empty tokens, so "en,,de" gives two languages, and it
				// returns null for a null value, which the check below skips.
				String[] langs = StringUtils.split(uri.getQueryParameter(queryParam), ',');
				if (langs != null) {
					for (String lang : langs) {
						builder.appendQueryParameter("languages[]", lang);
					}
				}
			} else if (queryParam.equals("full") && uri.getQueryParameter("full").equals(Boolean.toString(true))) {
				// Only the exact value "true" selects the full form. Any other value falls through
				// the remaining checks and adds nothing, so the compact form applies.
				full = true;
				builder.appendQueryParameter("form", "full");
			} else if (queryParam.equals("include_children_count")) {
				// The client parameter include_children_count is renamed for the server. Its value
				// is copied unchanged.
				builder.appendQueryParameter("children_count_in_full_form", uri.getQueryParameter("include_children_count"));
			}  else if (queryParam.equals("offset")) {
				builder.appendQueryParameter("offset", uri.getQueryParameter(queryParam));
			}  else if (queryParam.equals("include_audio_duration")) {
				builder.appendQueryParameter("audio_duration", uri.getQueryParameter("include_audio_duration"));
			}  else if (queryParam.equals("limit")) {
				builder.appendQueryParameter("limit", uri.getQueryParameter(queryParam));
			}
		}

		boolean isArray = false;
		// The relative path tells the parser which model node each item matches: full objects when
		// form=full was sent, compact ones otherwise.
		String relativePath = full ? "mtgobject" : "compact_mtgobject";
		boolean addServerHeadres = true;
		boolean hasMetaData = false;
		return new ServerAPI1_8.Endpoint(builder.toString(), isArray, relativePath, addServerHeadres, hasMetaData);
	}

	/**
	 * Builds featured/<uuid> on the media host. The endpoint has no relative path and no server
	 * headers, and the body is fetched as a raw file rather than parsed JSON.
	 */
	@NonNull
	private IServerAPI.IEndpoint processFeaturedImageRequest(@NonNull String scheme, @NonNull Uri uri, @Nullable Set<String> includes, @Nullable Set<String> excludes, Bundle state) {
		// Same three non-production authorities as the API handlers, but mapped onto the media
		// host family. Any other authority, or none, goes to the production media host.
		String authority = null;
		String mediaAuthority = uri.getAuthority();
		if (mediaAuthority != null) {
			switch (mediaAuthority) {
				case "stage.izi.travel":
					authority = "media.stage.audioguide.example";
					break;
				case "dev.izi.travel":
					authority = "media.dev.audioguide.example";
					break;
				case "dev1.izi.travel":
					authority = "media.dev1.audioguide.example";
					break;
				default:
					authority = "media.audioguide.example";
			}
		} else {
			authority = "media.audioguide.example";
		}

		String featuredContentUuid = UrisModel1_2.extractFeaturedImageUuid(uri);

		Uri.Builder builder = new Uri.Builder().scheme(scheme).authority(authority).appendPath("featured").appendPath(featuredContentUuid);

		boolean isArray = false;
		String relativePath = "";
		boolean addServerHeadres = false;
		boolean hasMetaData = false;
		return new ServerAPI1_8.Endpoint(builder.toString(), isArray, relativePath, addServerHeadres, hasMetaData);
	}

	/**
	 * Builds cities/<segments…> on the media host. Each segment returned by extractCityImageName
	 * is appended with appendPath, so it is encoded on its own and cannot add path levels.
	 */
	@NonNull
	private IServerAPI.IEndpoint processCityImageRequest(@NonNull String scheme, @NonNull Uri uri, @Nullable Set<String> includes, @Nullable Set<String> excludes, Bundle state) {
		String authority = null;
		String mediaAuthority = uri.getAuthority();
		if (mediaAuthority != null) {
			switch (mediaAuthority) {
				case "stage.izi.travel":
					authority = "media.stage.audioguide.example";
					break;
				case "dev.izi.travel":
					authority = "media.dev.audioguide.example";
					break;
				case "dev1.izi.travel":
					authority = "media.dev1.audioguide.example";
					break;
				default:
					authority = "media.audioguide.example";
			}
		} else {
			authority = "media.audioguide.example";
		}

		Uri.Builder builder = new Uri.Builder().scheme(scheme).authority(authority).appendPath("cities");

		String[] path = UrisModel1_2.extractCityImageName(uri);
		for (String pathSegment : path) {
			builder.appendPath(pathSegment);
		}
		boolean isArray = false;
		String relativePath = "";
		boolean addServerHeadres = false;
		boolean hasMetaData = false;
		return new ServerAPI1_8.Endpoint(builder.toString(), isArray, relativePath, addServerHeadres, hasMetaData);
	}

	/**
	 * Full search: copies a fixed set of filters, rewrites some of them into server array form,
	 * then derives except[] and includes[] from the caller's field sets. Any query name not listed
	 * below is dropped.
	 */
	@NonNull
	private IServerAPI.IEndpoint processSearchRequest(@NonNull String scheme, @NonNull Uri uri, @Nullable Set<String> includes, @Nullable Set<String> excludes, Bundle state) {
		String authority = null;
		String apiAuthority = uri.getAuthority();
		if (apiAuthority != null) {
			switch (apiAuthority) {
				case "stage.izi.travel":
					authority = "api.stage.audioguide.example";
					break;
				case "dev.izi.travel":
					authority = "api.dev.audioguide.example";
					break;
				case "dev1.izi.travel":
					authority = "api.dev1.audioguide.example";
					break;
				default:
					authority = "api.audioguide.example";
			}
		} else {
			authority = "api.audioguide.example";
		}
		// Yields mtg/objects/search on the API host.
		Uri.Builder builder = new Uri.Builder()
				.scheme(scheme)
				.authority(authority)
      			.appendPath(ENDPOINT_SEARCH[0])
				.appendPath(ENDPOINT_SEARCH[1])
				.appendPath(ENDPOINT_SEARCH[2]);
      	
		// full picks the relative path at the end. noIncludes stays true unless some branch asks
		// the server for an extra field; in that case includes[]=none is not sent.
		boolean full = false;
		boolean noIncludes = true;
		for (String queryParam : uri.getQueryParameterNames()) {
			if (queryParam.equals("region")) {
				builder.appendQueryParameter("region", uri.getQueryParameter(queryParam));
			} else if(queryParam.equals("type")) {
				// Each comma-separated type becomes one type[] entry. The two client names tour
				// and quest are renamed, so type=museum,tour gives
				// type[]=museum&type[]=tour_random, and other types pass through as given.
				String[] types = StringUtils.split(uri.getQueryParameter(queryParam), ',');
				if (types != null) {
					for (String newType : types) {
						
						if (newType.equals("tour")) {
							builder.appendQueryParameter("type[]", "tour_random");
						} else if (newType.equals("quest")) {
							builder.appendQueryParameter("type[]", "tour_quest");
						} else {
							builder.appendQueryParameter("type[]", newType);
						}
					}
				}
			} else if(queryParam.equals("tours_categories")) {
				builder.appendQueryParameter("tours_categories", uri.getQueryParameter(queryParam));
			} else if(queryParam.equals("cost")) {
				// Like languages, product ids and publishers, cost is expanded from a comma list
				// into repeated array parameters: cost=free,paid becomes cost[]=free&cost[]=paid.
				String[] costs = StringUtils.split(uri.getQueryParameter(queryParam), ',');
				if (costs != null) {
					for (String newCost : costs) {
						builder.appendQueryParameter("cost[]", newCost);
					}
				}
			} else if(queryParam.equals("rating_min")) {
				builder.appendQueryParameter("rating_min", uri.getQueryParameter(queryParam));
			} else if(queryParam.equals("product_id")) {
				String[] products = StringUtils.split(uri.getQueryParameter(queryParam), ',');
				if (products != null) {
					for (String newProduct : products) {
						builder.appendQueryParameter("product_ids[]", newProduct);
					}
				}
			} else if(queryParam.equals("lat_lon")) {
				builder.appendQueryParameter("lat_lon", uri.getQueryParameter(queryParam));
			} else if(queryParam.equals("radius")) {
				builder.appendQueryParameter("radius", uri.getQueryParameter(queryParam));
			} else if(queryParam.equals("ex_lat_lon")) {
				builder.appendQueryParameter("ex_lat_lon", uri.getQueryParameter(queryParam));
			} else if(queryParam.equals("ex_radius")) {
				builder.appendQueryParameter("ex_radius", uri.getQueryParameter(queryParam));
			} else if(queryParam.equals("bbox")) {
				// The test reads the original URI, not the builder, so the exception is thrown
				// whenever both radius and bbox are present, in either order. Parameters appended
				// before that point are discarded with the builder.
				if (uri.getQueryParameter("radius") != null) {
					throw new RuntimeException("Can not use both radius and bounding box for search");
				}
	            builder.appendQueryParameter("bbox", uri.getQueryParameter(queryParam));
			} else if (queryParam.equals("query")) {
			     builder.appendQueryParameter("query", uri.getQueryParameter(queryParam));
			} else if (queryParam.equals("sort_by")) {
				builder.appendQueryParameter("sort_by", uri.getQueryParameter(queryParam));
			} else if (queryParam.equals("offset")) {
				builder.appendQueryParameter("offset", uri.getQueryParameter(queryParam));
			} else if (queryParam.equals("limit")) {
				builder.appendQueryParameter("limit", uri.getQueryParameter(queryParam));
			} else if (queryParam.equals("languages")) {
				String[] langs = StringUtils.split(uri.getQueryParameter(queryParam), ',');
				if (langs != null) {
					for (String lang : langs) {
						builder.appendQueryParameter("languages[]", lang);
					}
				}
			} else if (queryParam.equals("full") && uri.getQueryParameter("full").equals(Boolean.toString(true))) {
				full = true;
				builder.appendQueryParameter("form", "full");
			}  else if (queryParam.equals("short") && uri.getQueryParameter("short").equals(Boolean.toString(true))) {
				builder.appendQueryParameter("form", "short");
				if ( (includes != null && (includes.contains("mtgobject.location"))) ||
						(includes == null && (excludes == null || !excludes.contains("mtgobject.location"))) ) { 
					builder.appendQueryParameter("includes[]", "location");
					noIncludes = false;
				}
			} else if (queryParam.equals("fwm")) {
				builder.appendQueryParameter("fwm", uri.getQueryParameter(queryParam));
			} else if (queryParam.equals("include_geo_distance")) {
				// Any include_geo_distance parameter adds the extra field whatever its value, and
				// it also suppresses the includes[]=none marker below.
				builder.appendQueryParameter("includes[]", "geo_distance");
				noIncludes = false;
			}  else if (queryParam.equals("publishers")) {
				String[] publishers = StringUtils.split(uri.getQueryParameter(queryParam), ',');
				if (publishers != null) {
					for (String publisher : publishers) {
						builder.appendQueryParameter("publishers[]", publisher);
					}
				}
			}
		}
		
		// Route data is excluded when the caller gave an includes set without mtgobject.map.route,
		// or listed it in excludes. With both sets null nothing is excluded. The publisher check
		// below follows the same rule for mtgobject.publisher.
		if ( (includes != null && !includes.contains("mtgobject.map.route")) ||
				(excludes != null && (excludes.contains("mtgobject.map.route"))) ) {
			builder.appendQueryParameter("except[]", "route");
		}
		if ( (includes != null && !includes.contains("mtgobject.publisher")) ||
				(excludes != null && (excludes.contains("mtgobject.publisher"))) ) {
			builder.appendQueryParameter("except[]", "publisher");
		}

		
		// Sent only when neither location nor geo_distance was requested above, so the server adds
		// no optional fields by default.
		if (noIncludes) {
			builder.appendQueryParameter("includes[]", "none");
		}
		
		boolean isArray = false;
		// isArray is false, so the parser reads the response as is. The node name follows the form
		// chosen above.
		String relativePath = full ? "mtgobject" : "compact_mtgobject";
		boolean addServerHeadres = true;
		boolean hasMetaData = false;
		return new ServerAPI1_8.Endpoint(builder.toString(), isArray, relativePath, addServerHeadres, hasMetaData);
	}

	/**
	 * Paid search on mtgobjects/search/paid. Only product_id and languages are copied, each
	 * expanded into array parameters, and includes[]=none is always added. The result is parsed as
	 * compact objects whatever the caller asked for.
	 */
	@NonNull
    private IServerAPI.IEndpoint processSearchPaidRequest(@NonNull String scheme, @NonNull Uri uri, @Nullable Set<String> includes, @Nullable Set<String> excludes, Bundle state) {
        String authority = null;
		String apiAuthority = uri.getAuthority();
		if (apiAuthority != null) {
			switch (apiAuthority) {
				case "stage.izi.travel":
					authority = "api.stage.audioguide.example";
					break;
				case "dev.izi.travel":
					authority = "api.dev.audioguide.example";
					break;
				case "dev1.izi.travel":
					authority = "api.dev1.audioguide.example";
					break;
				default:
					authority = "api.audioguide.example";
			}
		} else {
			authority = "api.audioguide.example";
		}
        Uri.Builder builder = new Uri.Builder().scheme(scheme).authority(authority).appendPath(ENDPOINT_SEARCH_PAID[0])
              .appendPath(ENDPOINT_SEARCH_PAID[1])
              .appendPath(ENDPOINT_SEARCH_PAID[2]);
      	
        for (String queryParam : uri.getQueryParameterNames()) {
            if(queryParam.equals("product_id")) {
                String[] products = StringUtils.split(uri.getQueryParameter(queryParam), ',');
                if (products != null) {
                    for (String newProduct : products) {
                        builder.appendQueryParameter("product_ids[]", newProduct);
                    }
                }
            } else if (queryParam.equals("languages")) {
                String[] langs = StringUtils.split(uri.getQueryParameter(queryParam), ',');
                if (langs != null) {
                    for (String lang : langs) {
                        builder.appendQueryParameter("languages[]", lang);
                    }
                }
			} 
        }
        builder.appendQueryParameter("includes[]", "none");
        
        boolean isArray = false;
        String relativePath = "compact_mtgobject";
        boolean addServerHeadres = true;
        boolean hasMetaData = false;
        return new ServerAPI1_8.Endpoint(builder.toString(), isArray, relativePath, addServerHeadres, hasMetaData);
    }

	/**
	 * Builds mtgobjects/ip, always in full form. Languages are the only client parameter copied,
	 * and the include and exclude sets are ignored. The response is treated as a root array of
	 * full objects.
	 */
	@NonNull
	private IServerAPI.IEndpoint processSearchIpRequest(@NonNull String scheme, @NonNull Uri uri, @Nullable Set<String> includes, @Nullable Set<String> excludes, Bundle state) {
		String authority = null;
		String apiAuthority = uri.getAuthority();
		if (apiAuthority != null) {
			switch (apiAuthority) {
				case "stage.izi.travel":
					authority = "api.stage.audioguide.example";
					break;
				case "dev.izi.travel":
					authority = "api.dev.audioguide.example";
					break;
				case "dev1.izi.travel":
					authority = "api.dev1.audioguide.example";
					break;
				default:
					authority = "api.audioguide.example";
			}
		} else {
			authority = "api.audioguide.example";
		}
		Uri.Builder builder = new Uri.Builder().scheme(scheme).authority(authority).appendPath(ENDPOINT_SEARCH_IP[0])
				.appendPath(ENDPOINT_SEARCH_IP[1]);

		Set<String> parms = uri.getQueryParameterNames();
		// Appended before the loop, so form=full precedes any languages[] entries in the query
		// string.
		builder.appendQueryParameter("form", "full");
		for (String queryParam : parms) {
			if (queryParam.equals("languages")) {
				String[] langs = StringUtils.split(uri.getQueryParameter(queryParam), ',');
				if (langs != null) {
					for (String lang : langs) {
						builder.appendQueryParameter("languages[]", lang);
					}
				}
			}
		}
		builder.appendQueryParameter("includes[]", "none");

		boolean isArray = true;
		String relativePath = "mtgobject";
		boolean addServerHeadres = true;
		boolean hasMetaData = false;
		return new ServerAPI1_8.Endpoint(builder.toString(), isArray, relativePath, addServerHeadres, hasMetaData);
	}

    /**
     * Batch fetch of several objects on mtgobjects/batch/<uuids>. References are always requested,
     * while city and country depend on the caller's sets. Language, uuid and form are taken from
     * query names the model recognises.
     */
    @NonNull
	private IServerAPI.IEndpoint processGetMtgObjectsBatchRequest(@NonNull String scheme, @NonNull Uri uri, @Nullable Set<String> includes, @Nullable Set<String> excludes, Bundle state) {
        String authority = null;
		String apiAuthority = uri.getAuthority();
		if (apiAuthority != null) {
			switch (apiAuthority) {
				case "stage.izi.travel":
					authority = "api.stage.audioguide.example";
					break;
				case "dev.izi.travel":
					authority = "api.dev.audioguide.example";
					break;
				case "dev1.izi.travel":
					authority = "api.dev1.audioguide.example";
					break;
				default:
					authority = "api.audioguide.example";
			}
		} else {
			authority = "api.audioguide.example";
		}
        Uri.Builder builder = new Uri.Builder().scheme(scheme).authority(authority).appendPath(ENDPOINT_MTGOBJECTS_BATCH[0])
              .appendPath(ENDPOINT_MTGOBJECTS_BATCH[1]);

         // add references
        builder.appendQueryParameter("includes[]", "references");
        boolean city = false;
        boolean country = false;
        
        // The three alternatives reduce to one rule: city is requested unless excludes contains
        // the city path and includes does not. Example: excludes={city path}, includes=null gives
        // false; both sets null gives true. The country check below applies the same rule to the
        // country path.
        if ( ((includes != null && (includes.contains(mCityReferencePath))) ||
                (includes != null && excludes == null)) ||
                (excludes == null || !excludes.contains(mCityReferencePath)) ) {
            city = true;
        }

        if ( ((includes != null && (includes.contains(mCountryReferencePath))) ||
                (includes != null && excludes == null)) ||
                (excludes == null || !excludes.contains(mCountryReferencePath)) ) {
            country = true;
        }
        
        if (city) {
            builder.appendQueryParameter("includes[]", "city");
        }
        if (country) {
            builder.appendQueryParameter("includes[]", "country");
        }
        
        boolean full = false;

        Set<String> parms = uri.getQueryParameterNames();
        for (String queryParam : parms) {
			IModel.IModelNode param = mModel.findNodeByPath(queryParam);		
			// A query whose model node is named "uuid" becomes the path segment after batch.
			// Splitting and joining again drops empty entries, so "a,,b" is appended as the single
			// segment "a,b".
			if (param != null && param.getName().equals("uuid")) {
				String[] uuids = StringUtils.split(uri.getQueryParameter(queryParam), ',');
				String joined = StringUtils.join(uuids, ",");
				builder.appendPath(joined);
			}  else if (param != null && param.getName().equals("language")) {
				String[] langs = StringUtils.split(uri.getQueryParameter(queryParam), ',');
				if (langs != null) {
					for (String lang : langs) {
						builder.appendQueryParameter("languages[]", lang);
					}
				}
			} else if (queryParam.equals("full") && uri.getQueryParameter("full").equals(Boolean.toString(true))) {
				full = true;
				builder.appendQueryParameter("form", "full");
			}
        }

        // These two are checked by name after the loop, so they come after any form and languages
        // parameters in the query.
        if (parms.contains("include_children_count")) {
            builder.appendQueryParameter("children_count_in_full_form", uri.getQueryParameter("include_children_count"));
        }
        if (parms.contains("include_audio_duration")) {
            builder.appendQueryParameter("audio_duration", uri.getQueryParameter("include_audio_duration"));
        }

        boolean isArray = false;
        String relativePath = full ? "mtgobject" : "compact_mtgobject";
        boolean addServerHeadres = true;
        boolean hasMetaData = false;
        return new ServerAPI1_8.Endpoint(builder.toString(), isArray, relativePath, addServerHeadres, hasMetaData);
    }

    /**
     * Fetches a single object, or a publisher when the state bundle says so. Includes are derived
     * per content field from the caller's sets, and language lists are expanded last.
     */
    @NonNull
	private IServerAPI.IEndpoint processGetMtgObjectRequest(@NonNull String scheme, @NonNull Uri uri, @Nullable Set<String> includes, @Nullable Set<String> excludes, Bundle state) {
        String authority = null;
		String apiAuthority = uri.getAuthority();
		if (apiAuthority != null) {
			switch (apiAuthority) {
				case "stage.izi.travel":
					authority = "api.stage.audioguide.example";
					break;
				case "dev.izi.travel":
					authority = "api.dev.audioguide.example";
					break;
				case "dev1.izi.travel":
					authority = "api.dev1.audioguide.example";
					break;
				default:
					authority = "api.audioguide.example";
			}
		} else {
			authority = "api.audioguide.example";
		}

		// A null bundle, or one without a "publisher" entry, counts as an ordinary object, because
		// Bundle.getBoolean returns false for a missing key.
		boolean isPublisher = state != null && state.getBoolean("publisher");
        Uri.Builder builder = null;
        if (!isPublisher) {
			builder = new Uri.Builder().scheme(scheme)
                .authority(authority)
                .appendPath("mtgobjects")
                .appendPath(UrisModel1_2.extractMtgObjectUuid(uri));
        } else {
			builder = new Uri.Builder().scheme(scheme)
					.authority(authority)
					.appendPath(ENDPOINT_PUBLISHER[0])
					.appendPath(ENDPOINT_PUBLISHER[1])
					.appendPath(UrisModel1_2.extractMtgObjectUuid(uri));
        }

        boolean children = false;
        boolean collections = false;
        boolean references = false;
        boolean city = false;
        boolean country = false;

        // Each flag is true unless excludes contains that field's path and includes does not. With
        // both sets null every flag is set, so the URL asks for children, collections, references,
        // city and country.
        if ( (includes != null && includes.contains(mContentChildrenPath)) ||
        		(excludes == null || !excludes.contains(mContentChildrenPath) )) {
        	children = true;
        }
        if ( (includes != null && includes.contains(mContentCollectionPath)) ||
        		(excludes == null || !excludes.contains(mContentCollectionPath) )) {
        	collections = true;
        }
        if ( (includes != null && includes.contains(mContentReferencesPath)) ||
        		(excludes == null || !excludes.contains(mContentReferencesPath) )) {
        	references = true;
        }
        if ( (includes != null && includes.contains(mCityReferencePath)) ||
                (excludes == null || !excludes.contains(mCityReferencePath) )) {
            city = true;
        }
        if ( (includes != null && includes.contains(mCountryReferencePath)) ||
                (excludes == null || !excludes.contains(mCountryReferencePath) )) {
            country = true;
        }

        if (children) {
            builder.appendQueryParameter("includes[]", "children");
        }
        if (collections) {
            builder.appendQueryParameter("includes[]", "collections");
        }
        if (references) {
            builder.appendQueryParameter("includes[]", "references");
        }
        if (city) {
            builder.appendQueryParameter("includes[]", "city");
        }
        if (country) {
			builder.appendQueryParameter("includes[]", "country");
        }
		// The none marker depends only on the three content flags. If children, collections and
		// references are all excluded but city is not, the query carries includes[]=city and
		// includes[]=none together.
		if (!children && !collections && !references) {
        	builder.appendQueryParameter("includes[]", "none");
        }

        Set<String> parms = uri.getQueryParameterNames();
        if (parms.contains("include_children_count")) {
            builder.appendQueryParameter("children_count_in_full_form", uri.getQueryParameter("include_children_count"));
        }
        if (parms.contains("include_audio_duration")) {
            builder.appendQueryParameter("audio_duration", uri.getQueryParameter("include_audio_duration"));
        }
        // Languages are appended after the include and count parameters. Query names whose model
        // node is not a language are ignored here.
        for (String queryParam : parms) {
			IModel.IModelNode param = mModel.findNodeByPath(queryParam);
			if (param != null && param.getName().equals("language")) {
				String[] langs = StringUtils.split(uri.getQueryParameter(queryParam), ',');
				if (langs != null) {
					for (String lang : langs) {
						builder.appendQueryParameter("languages[]", lang);
					}
				}
			}
        }

        boolean isArray = true;
        String relativePath = "mtgobject"; // Because it is extracted from root array
        boolean addServerHeadres = true;
        boolean hasMetaData = false;
        return new ServerAPI1_8.Endpoint(builder.toString(), isArray, relativePath, addServerHeadres, hasMetaData);
    }

    /**
     * Fetches cities/<uuid>. Only language lists are copied, and the include and exclude sets are
     * ignored. The response is read as a root array whose items match the mtgobject node, as in
     * the country handler below.
     */
    @NonNull
    private IServerAPI.IEndpoint processGetCityRequest(@NonNull String scheme, @NonNull Uri uri, @Nullable Set<String> includes, @Nullable Set<String> excludes, Bundle state) {
        String authority = null;
		String apiAuthority = uri.getAuthority();
		if (apiAuthority != null) {
			switch (apiAuthority) {
				case "stage.izi.travel":
					authority = "api.stage.audioguide.example";
					break;
				case "dev.izi.travel":
					authority = "api.dev.audioguide.example";
					break;
				case "dev1.izi.travel":
					authority = "api.dev1.audioguide.example";
					break;
				default:
					authority = "api.audioguide.example";
			}
		} else {
			authority = "api.audioguide.example";
		}
        Uri.Builder builder = new Uri.Builder().scheme(scheme)
        		.authority(authority)
        		.appendPath("cities")
        		.appendPath(UrisModel1_2.extractCityUuid(uri));

        Set<String> parms = uri.getQueryParameterNames();
        for (String queryParam : parms) {
			IModel.IModelNode param = mModel.findNodeByPath(queryParam);		
			if (param != null && param.getName().equals("language")) {
				String[] langs = StringUtils.split(uri.getQueryParameter(queryParam), ',');
				if (langs != null) {
					for (String lang : langs) {
						builder.appendQueryParameter("languages[]", lang);
					}
				}
			}
        }

        boolean isArray = true;
        String relativePath = "mtgobject";
        boolean addServerHeadres = true;
        boolean hasMetaData = false;
        return new ServerAPI1_8.Endpoint(builder.toString(), isArray, relativePath, addServerHeadres, hasMetaData);
    }

    /**
     * Same shape as the city handler, with countries as the route and the uuid taken by
     * extractCountryUuid.
     */
    @NonNull
	private IServerAPI.IEndpoint processGetCountryRequest(@NonNull String scheme, @NonNull Uri uri, @Nullable Set<String> includes, @Nullable Set<String> excludes, Bundle state) {
        String authority = null;
		String apiAuthority = uri.getAuthority();
		if (apiAuthority != null) {
			switch (apiAuthority) {
				case "stage.izi.travel":
					authority = "api.stage.audioguide.example";
					break;
				case "dev.izi.travel":
					authority = "api.dev.audioguide.example";
					break;
				case "dev1.izi.travel":
					authority = "api.dev1.audioguide.example";
					break;
				default:
					authority = "api.audioguide.example";
			}
		} else {
			authority = "api.audioguide.example";
		}
        Uri.Builder builder = new Uri.Builder().scheme(scheme)
        		.authority(authority)
        		.appendPath("countries")
        		.appendPath(UrisModel1_2.extractCountryUuid(uri));

        Set<String> parms = uri.getQueryParameterNames();
        for (String queryParam : parms) {
			IModel.IModelNode param = mModel.findNodeByPath(queryParam);		
			if (param != null && param.getName().equals("language")) {
				String[] langs = StringUtils.split(uri.getQueryParameter(queryParam), ',');
				if (langs != null) {
					for (String lang : langs) {
						builder.appendQueryParameter("languages[]", lang);
					}
				}
			}
        }

        boolean isArray = true;
        String relativePath = "mtgobject";
        boolean addServerHeadres = true;
        boolean hasMetaData = false;
        return new ServerAPI1_8.Endpoint(builder.toString(), isArray, relativePath, addServerHeadres, hasMetaData);
    }

    private IServerAPI.IEndpoint processGetMthObjectsProductId(@NonNull String scheme, @NonNull Uri uri, @Nullable Set<String> includes, @Nullable Set<String> excludes, Bundle state) {
        String authority = null;
		String apiAuthority = uri.getAuthority();
		if (apiAuthority != null) {
			switch (apiAuthority) {
				case "stage.izi.travel":
					authority = "api.stage.audioguide.example";
					break;
				case "dev.izi.travel":
					authority = "api.dev.audioguide.example";
					break;
				case "dev1.izi.travel":
					authority = "api.dev1.audioguide.example";
					break;
				default:
					authority = "api.audioguide.example";
			}
		} else {
			authority = "api.audioguide.example";
		}

        // "batch" and "product_id" go through appendEncodedPath, "mtgobjects" and the uuid through
        // appendPath, giving mtgobjects/batch/<uuid>/product_id.
        Uri.Builder builder = new Uri.Builder().scheme(scheme)
        		.authority(authority)
        		.appendPath(ENDPOINT_MTGOBJECTS_BATCH[0])
        		.appendEncodedPath(ENDPOINT_MTGOBJECTS_BATCH[1])
        		.appendPath(UrisModel1_2.extractCountryUuid(uri))
        		.appendEncodedPath(ENDPOINT_MTGOBJECT_PRODUCT_ID[1]);

        // No query parameters or field sets are carried over; the URL is just the path built
        // above.
        boolean isArray = false;
        String relativePath = "mtgobject";
        boolean addServerHeadres = true;
        boolean hasMetaData = false;
        return new ServerAPI1_8.Endpoint(builder.toString(), isArray, relativePath, addServerHeadres, hasMetaData);
    }

    /**
     * Builds mtgobjects/<uuid>/product_id. The incoming query and the include and exclude sets are
     * not used.
     */
    @NonNull
	private IServerAPI.IEndpoint processGetMtgObjectProductIdRequest(@NonNull String scheme, @NonNull Uri uri, @Nullable Set<String> includes, @Nullable Set<String> excludes, Bundle state) {
        String authority = null;
		String apiAuthority = uri.getAuthority();
		if (apiAuthority != null) {
			switch (apiAuthority) {
				case "stage.izi.travel":
					authority = "api.stage.audioguide.example";
					break;
				case "dev.izi.travel":
					authority = "api.dev.audioguide.example";
					break;
				case "dev1.izi.travel":
					authority = "api.dev1.audioguide.example";
					break;
				default:
					authority = "api.audioguide.example";
			}
		} else {
			authority = "api.audioguide.example";
		}

        String mtgobjectUuid = UrisModel1_2.extractMtgObjectUuid(uri);
        Uri.Builder builder = new Uri.Builder().scheme(scheme)
              .authority(authority)
              .appendPath(ENDPOINT_MTGOBJECT_PRODUCT_ID[0])
              .appendPath(mtgobjectUuid)
              .appendPath(ENDPOINT_MTGOBJECT_PRODUCT_ID[1]);

        boolean isArray = false;
        String relativePath = "mtgobject";
        boolean addServerHeadres = true;
        boolean hasMetaData = false;
        return new ServerAPI1_8.Endpoint(builder.toString(), isArray, relativePath, addServerHeadres, hasMetaData);
    }

    /**
     * Lists an object's children, or a publisher's children when the state bundle says so.
     * Language, type, form, offset and limit are copied, and sort_exhibits is copied first when
     * present.
     */
    @NonNull
	private IServerAPI.IEndpoint processGetMtgObjectChildrenRequest(@NonNull String scheme, @NonNull Uri uri, @Nullable Set<String> includes, @Nullable Set<String> excludes, Bundle state) {
        String authority = null;
		String apiAuthority = uri.getAuthority();
		if (apiAuthority != null) {
			switch (apiAuthority) {
				case "stage.izi.travel":
					authority = "api.stage.audioguide.example";
					break;
				case "dev.izi.travel":
					authority = "api.dev.audioguide.example";
					break;
				case "dev1.izi.travel":
					authority = "api.dev1.audioguide.example";
					break;
				default:
					authority = "api.audioguide.example";
			}
		} else {
			authority = "api.audioguide.example";
		}
		// As in the single-object handler, a missing bundle or missing key means an ordinary
		// object. The choice changes both the route and hasMetaData below.
		boolean isPublisher = state != null && state.getBoolean("publisher");
        Uri.Builder builder = null;
        if (!isPublisher) {
			// The ordinary route ends in the extra segment android, giving
			// mtgobjects/<uuid>/children/android. The publisher route is
			// mtg/publishers/<uuid>/children.
			builder = new Uri.Builder().scheme(scheme)
					.authority(authority)
					.appendPath(ENDPOINT_MTGOBJECTS_CHILDREN[0])
					.appendPath(UrisModel1_2.extractMtgObjectUuid(uri))
					.appendPath(ENDPOINT_MTGOBJECTS_CHILDREN[1])
					.appendPath("android");
        } else {
			builder = new Uri.Builder().scheme(scheme)
					.authority(authority)
					.appendPath(ENDPOINT_PUBLISHER_CHILDREN[0])
					.appendPath(ENDPOINT_PUBLISHER_CHILDREN[1])
					.appendPath(UrisModel1_2.extractMtgObjectUuid(uri))
					.appendPath(ENDPOINT_PUBLISHER_CHILDREN[2]);
        }

        Set<String> parms = uri.getQueryParameterNames();
        if (parms.contains("sort_exhibits")) {
            builder.appendQueryParameter("sort_exhibits", uri.getQueryParameter("sort_exhibits"));
        }

        boolean full = false;
        for (String queryParam : parms) {
            IModel.IModelNode param = mModel.findNodeByPath(queryParam);
			if (param != null && param.getName().equals("language")) {
                String[] langs = StringUtils.split(uri.getQueryParameter(queryParam), ',');
                if (langs != null) {
                    for (String lang : langs) {
                        builder.appendQueryParameter("languages[]", lang);
                    }
                }
            } else if (param != null && param.getName().equals("type")) {
                // A query whose model node is named "type" becomes one type[] per entry. Unlike
                // the search handler, names are passed through without renaming.
                String[] types = StringUtils.split(uri.getQueryParameter(queryParam), ',');
                for (String type : types) {
                    builder.appendQueryParameter("type[]", type);
                }

            } else if (queryParam.equals("full") && uri.getQueryParameter("full").equals(Boolean.toString(true))) {
				// In the children listing, full form also asks for references, so each child comes
				// with its referenced objects.
				full = true;
				builder.appendQueryParameter("form", "full");
				builder.appendQueryParameter("includes[]", "references");
			} else if (queryParam.equals("offset")) {
				builder.appendQueryParameter("offset", uri.getQueryParameter(queryParam));
			} else if (queryParam.equals("limit")) {
				builder.appendQueryParameter("limit", uri.getQueryParameter(queryParam));
			}
        }

        boolean isArray = false;
        String relativePath = full ? "mtgobject" : "compact_mtgobject";
        boolean addServerHeadres = true;
        // Only the ordinary children route reports metadata alongside the list, and the publisher
        // route does not.
        boolean hasMetaData = !isPublisher;
        return new ServerAPI1_8.Endpoint(builder.toString(), isArray, relativePath, addServerHeadres, hasMetaData);
    }

    /**
     * Counts a publisher's children at mtg/publishers/<uuid>/children/count. Language lists are
     * the only parameters sent, and the null relative path leaves the response without a model
     * node to match.
     */
    @NonNull
    private IServerAPI.IEndpoint processGetPublisherChildrenCountRequest(@NonNull String scheme, @NonNull Uri uri, @Nullable Set<String> includes, @Nullable Set<String> excludes, Bundle state) {
        String authority = null;
		String apiAuthority = uri.getAuthority();
		if (apiAuthority != null) {
			switch (apiAuthority) {
				case "stage.izi.travel":
					authority = "api.stage.audioguide.example";
					break;
				case "dev.izi.travel":
					authority = "api.dev.audioguide.example";
					break;
				case "dev1.izi.travel":
					authority = "api.dev1.audioguide.example";
					break;
				default:
					authority = "api.audioguide.example";
			}
		} else {
			authority = "api.audioguide.example";
		}
        Uri.Builder builder = new Uri.Builder().scheme(scheme)
              .authority(authority)
              .appendPath(ENDPOINT_PUBLISHER_CHILDREN_COUNT[0])
              .appendPath(ENDPOINT_PUBLISHER_CHILDREN_COUNT[1])
              .appendPath(UrisModel1_2.extractMtgObjectUuid(uri))
              .appendPath(ENDPOINT_PUBLISHER_CHILDREN_COUNT[2])
              .appendPath(ENDPOINT_PUBLISHER_CHILDREN_COUNT[3]);

        Set<String> parms = uri.getQueryParameterNames();
        for (String queryParam : parms) {
            IModel.IModelNode param = mModel.findNodeByPath(queryParam);
            if (param != null && param.getName().equals("language")) {
                String[] langs = StringUtils.split(uri.getQueryParameter(queryParam), ',');
                if (langs != null) {
                    for (String lang : langs) {
                        builder.appendQueryParameter("languages[]", lang);
                    }
                }
            } else {
        		// Each query name that is not a language triggers its own warning and is then
        		// dropped.
        		Log.w(LOG_TAG, "Calling get MTG object without languages defined");
        	}
		}
        

        boolean isArray = false;
        String relativePath = null;
        boolean addServerHeadres = true;
        boolean hasMetaData = false;
        return new ServerAPI1_8.Endpoint(builder.toString(), isArray, relativePath, addServerHeadres, hasMetaData);
    }

    /**
     * Reads or posts reviews for the object named by the uri query parameter. The nested URI
     * decides the uuid, and optionally a language. offset and limit are copied, and postBody is
     * attached to the endpoint as the request body.
     */
    @NonNull
	private IServerAPI.IEndpoint processReviewRequest(@NonNull String scheme, @NonNull Uri uri, @Nullable Set<String> includes, @Nullable Set<String> excludes, @Nullable String postBody, Bundle state) {
        String authority = null;
		String apiAuthority = uri.getAuthority();
		if (apiAuthority != null) {
			switch (apiAuthority) {
				case "stage.izi.travel":
					authority = "api.stage.audioguide.example";
					break;
				case "dev.izi.travel":
					authority = "api.dev.audioguide.example";
					break;
				case "dev1.izi.travel":
					authority = "api.dev1.audioguide.example";
					break;
				default:
					authority = "api.audioguide.example";
			}
		} else {
			authority = "api.audioguide.example";
		}
        // The target object travels as a whole URI inside the query. A missing value is rejected
        // here, before any URL is built.
        String objectUri = uri.getQueryParameter("uri");
        if (objectUri == null) {
			throw new IllegalArgumentException("Object URI is absent");
		}
        Uri parsedObjectUri = Uri.parse(objectUri);
        String languageCode = null;
        String mtgObjectUuid = null;
        // Code 13 yields both uuid and content language, while code 11 yields only the uuid. Any
        // other kind of nested URI throws with the outer URI in the message.
        switch (Model1_2.sUriMatcher.match(parsedObjectUri)) {
        case 13:
			Pair<String, String> uuidAndLanguage = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(parsedObjectUri);
			mtgObjectUuid = uuidAndLanguage.first;
			languageCode = uuidAndLanguage.second;
			break;
        case 11:
        	mtgObjectUuid = UrisModel1_2.extractMtgObjectUuid(parsedObjectUri);
        	break;
        default:
        	throw new IllegalArgumentException("Unexpected URI="+uri);
        }
        
        Uri.Builder builder = new Uri.Builder().scheme(scheme)
              .authority(authority)
              .appendPath(ENDPOINT_REVIEWS[0])
              .appendPath(mtgObjectUuid)
              .appendPath(ENDPOINT_REVIEWS[1]);
        
        // lang is sent only for content-level URIs (code 13). For a plain object URI the server
        // gets no language.
        if (languageCode != null) {
            builder.appendQueryParameter("lang", languageCode);
         }

        Set<String> parms = uri.getQueryParameterNames();
        for (String queryParam : parms) {
        	// Names other than offset and limit, including uri itself, fall through the switch and
        	// are not forwarded.
        	switch (queryParam){
				case "offset":
					builder.appendQueryParameter("offset", uri.getQueryParameter(queryParam));
					break;
				case "limit":
					builder.appendQueryParameter("limit", uri.getQueryParameter(queryParam));
					break;
			}
        }

        boolean isArray = false;
        String relativePath = "review";
        boolean addServerHeadres = true;
        boolean hasMetaData = true;
        // Reviews are the only case here with a post body, and it is attached after construction
        // because the Endpoint constructor has no parameter for it.
        Endpoint endpoint = new ServerAPI1_8.Endpoint(builder.toString(), isArray, relativePath, addServerHeadres, hasMetaData);
        endpoint.setPostBody(postBody);
        return endpoint;
    }

    /**
     * Builds featured/mobile. Unlike other handlers, languages are sent as one languages value
     * holding the original comma list, not as repeated languages[] entries; lat_lon is copied as
     * is.
     */
    @NonNull
    private IServerAPI.IEndpoint processFeaturedContentRequest(@NonNull String scheme, @NonNull Uri uri, @Nullable Set<String> includes, @Nullable Set<String> excludes, Bundle state) {
        String authority = null;
		String apiAuthority = uri.getAuthority();
		if (apiAuthority != null) {
			switch (apiAuthority) {
				case "stage.izi.travel":
					authority = "api.stage.audioguide.example";
					break;
				case "dev.izi.travel":
					authority = "api.dev.audioguide.example";
					break;
				case "dev1.izi.travel":
					authority = "api.dev1.audioguide.example";
					break;
				default:
					authority = "api.audioguide.example";
			}
		} else {
			authority = "api.audioguide.example";
		}
        Uri.Builder builder = new Uri.Builder().scheme(scheme)
              .authority(authority)
              .appendPath(ENDPOINT_FEATURED[0])
              .appendPath(ENDPOINT_FEATURED[1]);

        Set<String> parms = uri.getQueryParameterNames();
        for (String queryParam : parms) {
            IModel.IModelNode param = mModel.findNodeByPath(queryParam);
            if (param != null && param.getName().equals("language")) {
                builder.appendQueryParameter("languages", uri.getQueryParameter(queryParam));
            } else if ("lat_lon".equals(queryParam)) {
        		 builder.appendQueryParameter("lat_lon", uri.getQueryParameter(queryParam));
        	}
        }

        boolean isArray = false;
        String relativePath = "featured";
        boolean addServerHeadres = true;
        boolean hasMetaData = false;
        return new ServerAPI1_8.Endpoint(builder.toString(), isArray, relativePath, addServerHeadres, hasMetaData);
    }

    /**
     * Image files on the media host. The path is made only of the segments returned by
     * extractCpUuidAndImageName, with no fixed route.
     */
    @NonNull
	private IServerAPI.IEndpoint processImageRequest(@NonNull String scheme, @NonNull Uri uri, @Nullable Set<String> includes, @Nullable Set<String> excludes, Bundle state) {
		String authority = null;
		String mediaAuthority = uri.getAuthority();
		if (mediaAuthority != null) {
			switch (mediaAuthority) {
				case "stage.izi.travel":
					authority = "media.stage.audioguide.example";
					break;
				case "dev.izi.travel":
					authority = "media.dev.audioguide.example";
					break;
				case "dev1.izi.travel":
					authority = "media.dev1.audioguide.example";
					break;
				default:
					authority = "media.audioguide.example";
			}
		} else {
			authority = "media.audioguide.example";
		}

		Uri.Builder builder = new Uri.Builder().scheme(scheme).authority(authority);

		String[] path = UrisModel1_2.extractCpUuidAndImageName(uri);
		for (String pathSegment : path) {
			// appendEncodedPath adds the segment without encoding it again, so any escapes or
			// separators it holds reach the URL as given.
			builder.appendEncodedPath(pathSegment);
		}
		boolean isArray = false;
		String relativePath = "";
		boolean addServerHeadres = false;
		boolean hasMetaData = false;
		return new ServerAPI1_8.Endpoint(builder.toString(), isArray, relativePath, addServerHeadres, hasMetaData);
	}

    /**
     * Map tile archives: the mbtiles host family is chosen by the same authority rules, and the
     * file is named <uuid>.mbtiles at the root.
     */
    @NonNull	
	private IServerAPI.IEndpoint processMapRequest(@NonNull String scheme, @NonNull Uri uri, @Nullable Set<String> includes, @Nullable Set<String> excludes, Bundle state) {
		String authority = null;
		String mapAuthority = uri.getAuthority();
		if (mapAuthority != null) {
			switch (mapAuthority) {
				case "stage.izi.travel":
					authority = "mbtiles.stage.audioguide.example";
					break;
				case "dev.izi.travel":
					authority = "mbtiles.dev.audioguide.example";
					break;
				case "dev1.izi.travel":
					authority = "mbtiles.dev1.audioguide.example";
					break;
				default:
					authority = "mbtiles.audioguide.example";
			}
		} else {
			authority = "mbtiles.audioguide.example";
		}
		
		String mapUuid = UrisModel1_2.extractMapUuid(uri);
		
	    Uri.Builder builder = new Uri.Builder().scheme(scheme).authority(authority).appendPath(mapUuid + ".mbtiles");
      	
        boolean isArray = false;
        String relativePath = "";
        boolean addServerHeadres = false;
        boolean hasMetaData = false;
        return new ServerAPI1_8.Endpoint(builder.toString(), isArray, relativePath, addServerHeadres, hasMetaData);
    }

    @NonNull
	private IServerAPI.IEndpoint processVideoRequest(@NonNull String scheme, @NonNull Uri uri, @Nullable Set<String> includes, @Nullable Set<String> excludes, Bundle state) {
		String authority = null;
		String videoAuthority = uri.getAuthority();
		if (videoAuthority != null) {
			switch (videoAuthority) {
				case "stage.izi.travel":
					authority = "media.stage.audioguide.example";
					break;
				case "dev.izi.travel":
					authority = "media.dev.audioguide.example";
					break;
				case "dev1.izi.travel":
					authority = "media.dev1.audioguide.example";
					break;
				default:
					authority = "media.audioguide.example";
			}
		} else {
			authority = "media.audioguide.example";
		}
		
		Pair<String, String> videoPath = UrisModel1_2.extractVideoUuidAndCpUuid(uri); 
		
		// The pair's second element becomes the folder and the first the file name with .mp4
		// added. The audio handler below uses the same layout with .m4a.
		Uri.Builder builder = new Uri.Builder().scheme(scheme).authority(authority).appendPath(videoPath.second).appendPath(videoPath.first + ".mp4");
      	
        boolean isArray = false;
        String relativePath = "";
        boolean addServerHeadres = false;
        boolean hasMetaData = false;
        return new ServerAPI1_8.Endpoint(builder.toString(), isArray, relativePath, addServerHeadres, hasMetaData);
    }

    @NonNull
	private IServerAPI.IEndpoint processAudioRequest(@NonNull String scheme, @NonNull Uri uri, @Nullable Set<String> includes, @Nullable Set<String> excludes, Bundle state) {
		String authority = null;
		String audioAuthority = uri.getAuthority();
		if (audioAuthority != null) {
			switch (audioAuthority) {
				case "stage.izi.travel":
					authority = "media.stage.audioguide.example";
					break;
				case "dev.izi.travel":
					authority = "media.dev.audioguide.example";
					break;
				case "dev1.izi.travel":
					authority = "media.dev1.audioguide.example";
					break;
				default:
					authority = "media.audioguide.example";
			}
		} else {
			authority = "media.audioguide.example";
		}
		
		Pair<String, String> audioPath = UrisModel1_2.extractAudioUuidAndCpUuid(uri); 
		
		Uri.Builder builder = new Uri.Builder().scheme(scheme).authority(authority).appendPath(audioPath.second).appendPath(audioPath.first + ".m4a");
      	
        boolean isArray = false;
        String relativePath = "";
        boolean addServerHeadres = false;
        boolean hasMetaData = false;
        return new ServerAPI1_8.Endpoint(builder.toString(), isArray, relativePath, addServerHeadres, hasMetaData);
    }

    /**
     * Immutable description of one request, apart from the post body. Handlers fill it in, and the
     * network and parsing code read the URL and parser hints back through IServerAPI.IEndpoint.
     */
    public static class Endpoint implements IServerAPI.IEndpoint {
        private final String mUrl;
        /**
         * Holds the isArray value passed by the handlers: true when the parser should step into a
         * top-level array before matching the relative path.
         */
        private final boolean mSkipRootArray;
		private final String mRelativePath;
		private final boolean mAddServerHeaders;
		private final boolean mHasMetaData;
		/**
		 * The only mutable field. It stays null unless set after construction, which the review
		 * handler does.
		 */
		private String mPostBody;

		/**
		 * Argument order matters: handlers pass url, isArray, relativePath, addServerHeaders,
		 * hasMetaData positionally, and the three booleans can easily be swapped.
		 */
		Endpoint(String url, boolean skipRootArray, String relativePath, boolean addServerHeaders, boolean hasMetaData) {
			mUrl = url;
			mSkipRootArray = skipRootArray;
			mRelativePath = relativePath;
			mAddServerHeaders = addServerHeaders;
			mHasMetaData = hasMetaData;
		}

		@Override
		public String getUrl() {
			return mUrl;
		}

		@Override
		public boolean isSkipRootArray() {
			return mSkipRootArray;
		}
		
		@Override
		public String getRelativePath() {
			return mRelativePath;
		}

        /**
         * For logging only; server headers, metadata and the post body are left out, so two
         * endpoints differing in those print the same.
         */
        @Override
        public String toString() {
            StringBuilder res = new StringBuilder();
            res.append("[");
            res.append(mUrl);
            res.append("; ");
            res.append("skipRootArray=");
            res.append(mSkipRootArray);
            res.append("; ");
            res.append("relativePath=");
            res.append(mRelativePath);
            res.append("]");
            return res.toString();
        }

		public boolean addServerHeaders() {
			return mAddServerHeaders;
		}

		public boolean hasMetaData() {
			return mHasMetaData;
		}

		/**
		 * Package-private, so the body can be set only from within this package.
		 */
		void setPostBody(String postBody) {
	    	mPostBody = postBody;
	    }

		public String getPostBody() {
	    	return mPostBody;
	    }
	}
}
