/*
 * Turns a free-text place query into a list of Address objects on a background coroutine. request
 * checks that the device has a geocoder. execute then asks the platform Geocoder, or fetches the
 * JSON geocoding web API itself when the platform path is disabled or its service is unavailable.
 * extractData and extractError split the resulting ListLoaderResult for clients. The query and the
 * result limit are set before a request and can be saved to and restored from a Bundle, and the
 * Geocoder is only created in attachContext, which must have run before the platform path is used.
 */
package org.tellevik.framework.data.geocoding;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.coroutines.Continuation;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.tellevik.framework.data.AListLoader.ListLoaderResult;
import org.tellevik.framework.data.pump.ACoroutinePump;
import org.tellevik.framework.task.AsyncResult;
import org.json.JSONArray;
import org.json.JSONObject;

import travel.opas.client.util.AddressUtils;
import travel.opas.client.util.Log;

public class GeocodingPump extends
        ACoroutinePump<List<Address>, ListLoaderResult<Address, Object>,
                        AsyncResult.Error> {
    private static final String LOG_TAG = "GeocodingPump";
    private static final String EXTRA_QUERY = "org.tellevik.framework.data.geocoding.GeocodingPump.QUERY";
    private static final String EXTRA_MAX_NUMBER_RESULTS = "org.tellevik.framework.data.geocoding.GeocodingPump.MAX_RESULTS";

    /**
     * The limit used when none was set or restored; it is a non-final static, so it is mutable and
     * shared by all instances.
     */
    public static int MAX_NUMBER_RESULTS_DEFAULT = 20;

    private int mMaxNumberOfResults = MAX_NUMBER_RESULTS_DEFAULT;

    private String mQuery;
    private Geocoder mGeocoder;

    private final boolean mUsePlatformImplementation;
    /**
     * When true, execute keeps only addresses that carry a viewport.
     */
    private final boolean mHaveViewport;

    public GeocodingPump(String tag, String owner, Bundle extra,
                            boolean usePlatform, boolean viewportMandatory) {
        super(tag, owner);
        mUsePlatformImplementation = usePlatform;
        mHaveViewport = viewportMandatory;

        if (extra != null) {
            debugLog(LOG_TAG, "Construct from a bundle");
            if (extra.containsKey(EXTRA_QUERY)) {
                mQuery = extra.getString(EXTRA_QUERY);
            }

            // A bundle without the limit key falls back to the default of 20, and one without a
            // query leaves mQuery null.
            mMaxNumberOfResults = extra.getInt(EXTRA_MAX_NUMBER_RESULTS, MAX_NUMBER_RESULTS_DEFAULT);
        }
    }

    /**
     * Returns true if the device supports geocoding
     */
    public static boolean isEnabled() {
        return Geocoder.isPresent();
    }

    @Override
    public void attachContext(Context context) {
        super.attachContext(context);
        // A new Geocoder is made on each attach, and execute uses it on the platform path.
        mGeocoder = new Geocoder(context);
    }

    /**
     * Saves the pump state into a new bundle
     */
    public Bundle toBundle() {
        // The query is left out when unset, so restoring this bundle leaves it null, while the
        // limit is always written.
        Bundle geocodingBundle = new Bundle();
        if (mQuery != null) {
            geocodingBundle.putString(EXTRA_QUERY, mQuery);
        }

        geocodingBundle.putInt(EXTRA_MAX_NUMBER_RESULTS, mMaxNumberOfResults);

        return geocodingBundle;
    }

    /**
     * Set the query string, the query is trimmed and has to contain symbols
     */
    public void setQuery(String query) {
        if (query == null) {
            throw new IllegalArgumentException("Query cannot be null");
        }

        // Trimming happens before the empty check, so a query of spaces only, such as "   ", is
        // rejected.
        query = query.trim();

        if (query.isEmpty()) {
            throw new IllegalArgumentException("Query has to contain symbols");
        }

        mQuery = query;
    }

    /**
     * Runs in the background, queries the platform geocoder or the server directly for the data.
     */
    @Override
    protected Object execute(Bundle input, Continuation<? super ListLoaderResult<Address, Object>> completion) {
        // Returns its result directly without suspending, so the completion continuation is not
        // used here.
        Log.d(LOG_TAG, "Starts in the background");

        List<Address> result = null;
        ListLoaderResult<Address, Object> loaderResult = null;

        // Starts true only when the platform geocoder is disabled, and a platform failure below
        // can also switch it on.
        boolean useFallbackDirectly = !mUsePlatformImplementation;
        if (mUsePlatformImplementation) {
            try {
                result = mGeocoder.getFromLocationName(mQuery, mMaxNumberOfResults);
            } catch (IOException e) {
                // Only an IOException with exactly this message, ignoring case, switches to the
                // web API. Any other IOException becomes an error result with code 0 and the
                // exception message, and the web API is not tried.
                if ("Service not Available".equalsIgnoreCase(e.getMessage())) {
                    Log.w(LOG_TAG, "Geocoding service is dead, trying the direct connection");
                    useFallbackDirectly = true;
                } else {
                    Log.e(LOG_TAG, e);
                    loaderResult = new ListLoaderResult<Address, Object>(new AsyncResult.Error((short) 0, e.getMessage()), null);
                }
            }
        }

        if (useFallbackDirectly) {
            result = getFromServerDirectly(mQuery, mMaxNumberOfResults);
            // Null from the web API means a failed call (an HTTP, status or parse error) and
            // becomes an error with an empty message, while an empty list means nothing was found.
            if (result == null) {
                loaderResult = new ListLoaderResult<Address, Object>(new AsyncResult.Error((short) 0, ""), null);
            }
        }

        // Reached on success, where a null or empty result gives an empty list rather than an
        // error.
        if (loaderResult == null) {
            List<Address> validAddresses = null;
            if (result == null || result.isEmpty()) {
                validAddresses = new ArrayList<>(1);
            } else {
                validAddresses = new ArrayList<>(result.size());
                for (Address a : result) {
                    // Each address needs both coordinates, plus a viewport when mHaveViewport is
                    // set. For example, of three results where one lacks a latitude, two are kept.
                    if (a.hasLatitude() && a.hasLongitude() && (!mHaveViewport || AddressUtils.hasViewport(a))) {
                        validAddresses.add(a);
                    }
                }
            }

            loaderResult = new ListLoaderResult<Address, Object>(validAddresses, null);
        }

        Log.d(LOG_TAG, "Complete in the background");

        return loaderResult;
    }

    /**
     * Set max number of results, takes effect for the future requests.
     * <p>Must be greater than zero
     */
    public void setMaxNumberOfResults(int max) {
        // A zero or negative value, such as 0, throws before the field changes, so the old limit
        // stays.
        if (max <= 0) {
            throw new RuntimeException("Max number must be greater than zero");
        }

        mMaxNumberOfResults = max;
    }

    @Override
    public void request(Bundle extra) {
        debugLog(LOG_TAG, "Loading called");
        // Checked even when mUsePlatformImplementation is false. Without a platform geocoder the
        // request fails at once with error code 0, and no background work starts.
        if (isEnabled()) {
            super.request(extra);
        } else {
            warningLog(LOG_TAG, "Loading is not possible, the geocoding is not available on the device");

            notifyOnError(new AsyncResult.Error((short) 0, "Geocoding not available"), extra);
        }
    }

    @Override
    protected List<Address> extractData(ListLoaderResult<Address, Object> input, Bundle extra) {
        // Copies the list into a new ArrayList, so clients do not share the list built in execute.
        return new ArrayList<>(input.getData());
    }

    @Override
    protected AsyncResult.Error extractError(ListLoaderResult<Address, Object> input) {
        return input.getError();
    }

    /**
     * Returns up to maxNumberOfResults addresses, an empty list for a ZERO_RESULTS status, or null
     * for a non-200 HTTP code, any other status, or any exception while fetching or parsing.
     */
    private List<Address> getFromServerDirectly(String query, int maxNumberOfResults) {
        // An HTTPS GET to the geocode JSON endpoint with the query as the address parameter, which
        // the builder percent-encodes.
        Uri uri = new Uri.Builder().scheme("https").authority("maps.google.com").appendPath("maps")
                .appendPath("api").appendPath("geocode").appendPath("json").appendQueryParameter("address", query)
                .appendQueryParameter("sensor", "false").build();

        HttpGet getRequest = new HttpGet(uri.toString());

        HttpClient httpclient = new DefaultHttpClient();

        try {
            StringBuilder builder = new StringBuilder();
            HttpResponse getResponse = httpclient.execute(getRequest);
            int statusCode = getResponse.getStatusLine().getStatusCode();

            if (statusCode == HttpStatus.SC_OK) {
                InputStream content = getResponse.getEntity().getContent();

                // The response is UTF-8 encoded JSON
                Reader reader = new InputStreamReader(content, "UTF-8");
                // Each char read is appended one at a time until the end of the stream, and the
                // whole body is then parsed as one JSON object.
                int b;
                while ((b = reader.read()) != -1) {
                    builder.append((char) b);
                }

                JSONObject json = new JSONObject(builder.toString());
                String status = json.getString("status");

                // Status matching ignores case, and only OK leads to parsing the results.
                if ("OK".compareToIgnoreCase(status) == 0) {
                    JSONArray results = json.getJSONArray("results");
                    int len = results.length();

                    List<Address> addresses = new ArrayList<>(len);
                    // Stops at the shorter of the results array and the limit, so 25 results with
                    // a limit of 20 yield 20 addresses.
                    for (int i = 0; i < len && i < maxNumberOfResults; ++i) {
                        // Every parsed address is tagged with the US locale, whatever the device
                        // locale is.
                        Address address = new Address(Locale.US);

                        JSONObject result = results.getJSONObject(i);

                        if (result.has("address_components")) {
                            JSONArray addressComponents = result.getJSONArray("address_components");

                            for (int j = 0; j < addressComponents.length(); ++j) {
                                JSONObject addressComponent = addressComponents.getJSONObject(j);

                                // long_name is preferred over short_name, and a component with
                                // neither is logged and skipped without touching the address.
                                String name = null;
                                if (addressComponent.has("long_name")) {
                                    name = addressComponent.getString("long_name");
                                } else if (addressComponent.has("short_name")) {
                                    name = addressComponent.getString("short_name");
                                } else {
                                    Log.e(LOG_TAG, "Result name not found in the JSON");

                                    continue;
                                }

                                if (addressComponent.has("types")) {
                                    JSONArray types = addressComponent.getJSONArray("types");

                                    for (int k = 0; k < types.length(); ++k) {
                                        String type = types.getString(k);

                                        // A component may carry several types, and each matching
                                        // type sets its field. The three admin levels all write
                                        // AdminArea, so the last such component wins: level 1 "A"
                                        // followed by level 2 "B" leaves "B".
                                        if ("country".compareToIgnoreCase(type) == 0) {
                                            address.setCountryName(name);
                                        } else if ("administrative_area_level_1".compareToIgnoreCase(type) == 0 ||
                                                "administrative_area_level_2".compareToIgnoreCase(type) == 0 ||
                                                "administrative_area_level_3".compareToIgnoreCase(type) == 0) {
                                            address.setAdminArea(name);
                                        } else if ("locality".compareToIgnoreCase(type) == 0) {
                                            address.setLocality(name);
                                        } else if ("sublocality".compareToIgnoreCase(type) == 0) {
                                            address.setSubLocality(name);
                                        } else if ("premise".compareToIgnoreCase(type) == 0) {
                                            address.setPremises(name);
                                        } else if ("postal_code".compareToIgnoreCase(type) == 0) {
                                            address.setPostalCode(name);
                                        } else if ("colloquial_area".compareToIgnoreCase(type) == 0) {
                                            address.setFeatureName(name);
                                        }
                                    }
                                }
                            }
                        } else {
                            Log.w(LOG_TAG, "JSON result doesn't contain address components");
                        }

                        if (result.has("formatted_address")) {
                            String line = result.getString("formatted_address");

                            address.setAddressLine(0, line);
                        }

                        // An address without geometry or location keeps no coordinates, so the
                        // filter in execute drops it.
                        if (result.has("geometry")) {
                            JSONObject geometry = result.getJSONObject("geometry");

                            if (geometry.has("location")) {
                                double latitude = geometry.getJSONObject("location").getDouble("lat");
                                double longitude = geometry.getJSONObject("location").getDouble("lng");

                                address.setLatitude(latitude);
                                address.setLongitude(longitude);
                            }

                            // The southwest and northeast corners become Locations with an empty
                            // provider and are attached with AddressUtils.addAddressViewport,
                            // while the mandatory-viewport filter in execute tests addresses with
                            // AddressUtils.hasViewport.
                            if (geometry.has("viewport")) {
                                JSONObject southwest = geometry.getJSONObject("viewport").getJSONObject("southwest");
                                JSONObject northeast = geometry.getJSONObject("viewport").getJSONObject("northeast");

                                if (southwest != null && northeast != null) {
                                    Location swLocation = new Location("");
                                    swLocation.setLatitude(southwest.getDouble("lat"));
                                    swLocation.setLongitude(southwest.getDouble("lng"));

                                    Location neLocation = new Location("");
                                    neLocation.setLatitude(northeast.getDouble("lat"));
                                    neLocation.setLongitude(northeast.getDouble("lng"));

                                    AddressUtils.addAddressViewport(address, swLocation, neLocation);
                                }
                            }
                        }

                        // Added even when parsing found only partial data, because filtering by
                        // coordinates happens later in execute.
                        addresses.add(address);
                    }

                    return addresses;
                } else if ("ZERO_RESULTS".compareToIgnoreCase(status) == 0) {
                    Log.d(LOG_TAG, "No objects found");

                    // An empty list here, unlike null, makes execute report success with no
                    // addresses.
                    return new ArrayList<>();
                } else {
                    Log.e(LOG_TAG, "Server response status=" + status);
                }
            } else {
                Log.e(LOG_TAG, "HTTP response status=" + statusCode);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e);
        }

        return null;
    }
}
