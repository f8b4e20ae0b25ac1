/*
 * Keeps device facts (last launch time, last known location) in IziPersistentInstallation and
 * sends them to the server as a PUT of a JsonInstallation, together with user, app, locale and
 * push data read from preferences. init must run first, because every other method reaches the
 * store through getCurrentInstallation, which throws until then. A save is refused unless a launch
 * time has been recorded. Otherwise save builds the record and sends it through Tankers. Only
 * after a successful response does it remove the stored coordinates, so later saves send no
 * location until a new one is put.
 */
package travel.opas.client.push.izi_private;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.tellevik.core2.IModel;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.izi_private.ModelIziPrivate;
import org.tellevik.framework.model.izi_private.json.JsonInstallation;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.RequestCallback;
import org.tellevik.framework.tanker.Response;
import org.tellevik.framework.tanker.Tankers;

import travel.opas.client.R;
import travel.opas.client.model.installation.RequestBuilderModelIziPrivate;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;
import travel.opas.client.util.ValueFormat;

public class IziInstallationWrapper {
    private static final String LOG_TAG = IziInstallationWrapper.class.getSimpleName();

    public static void init(Context context) {
        IziPersistentInstallation.init(context);
    }

    /**
     * Stored as epoch milliseconds; this key is the one checkInstallationValid requires before any
     * save.
     */
    public static void putRecentlyLaunchedAt(long time) {
        IziPersistentInstallation.getCurrentInstallation().put("recently_launched_at", new Date(time));
    }

    /**
     * Latitude and longitude go into two separate keys, each written by its own call, and stay
     * there until a successful save clears them.
     */
    public static void putLastKnownLocation(Location location) {
        IziPersistentInstallation installation = IziPersistentInstallation.getCurrentInstallation();
        installation.put("last_known_location/lat", location.getLatitude());
        installation.put("last_known_location/lon", location.getLongitude());
    }

    public static void saveInBackground(final Context context) {
        save(context, true);
    }


    /**
     * Both branches build and send the same request. The async branch runs createInstallation
     * inside an AsyncTask, off the calling thread, because that call may wait and can throw
     * ExecutionException or InterruptedException. It then starts the request from onPostExecute on
     * the main thread. The boolean given to initiateRequest follows the async flag.
     */
    private static void save(final Context context, final boolean async) {
        if (checkInstallationValid()) {
            if (async) {
                AsyncTask<Void, Void, JsonInstallation> task = new AsyncTask<Void, Void, JsonInstallation>() {
                    @Override
                    protected JsonInstallation doInBackground(Void... voids) {
                        return createInstallation(context, Models.mInstance.getModel(ModelIziPrivate.class));
                    }

                    @Override
                    protected void onPostExecute(JsonInstallation installation) {
                        super.onPostExecute(installation);
                        // A null record means createInstallation caught an exception; the save is
                        // then dropped with no request and no log line.
                        if (installation != null) {
                            RequestBuilderModelIziPrivate requestBuilder = new RequestBuilderModelIziPrivate(context);
                            requestBuilder.tankerDomain("server.izi.travel");
                            requestBuilder.appendSaveInstallation(Action.PUT, installation, null, null);
                            Tankers.mInstance.ensureInitialized(context);
                            Tankers.mInstance.initiateRequest(requestBuilder.build(context), new RequestCallback() {
                                @Override
                                protected void onRequestComplete(Response response) {
                                    if(response.isOk()) {
                                        Log.d(LOG_TAG,"Installation save request has been completed");
                                        // Clearing only on success keeps the coordinates stored,
                                        // so they are sent again on the next save after an error
                                        // or a cancelled request.
                                        clearPersistedLocation();
                                    } else{
                                        Log.e(LOG_TAG, "Installation save request got error %s or cancelled", response.getError());
                                    }

                                }
                            }, true, null);
                        }
                    }
                };

                task.execute();
            } else {
                JsonInstallation installation = createInstallation(context, Models.mInstance.getModel(ModelIziPrivate.class));
                if (installation != null) {
                    RequestBuilderModelIziPrivate requestBuilder = new RequestBuilderModelIziPrivate(context);
                    requestBuilder.tankerDomain("server.izi.travel");
                    requestBuilder.appendSaveInstallation(Action.PUT, installation, null, null);
                    Tankers.mInstance.ensureInitialized(context);
                    Tankers.mInstance.initiateRequest(requestBuilder.build(context), new RequestCallback() {
                        @Override
                        protected void onRequestComplete(Response response) {
                            if(response.isOk()) {
                                Log.d(LOG_TAG,"Installation save request has been completed");
                                clearPersistedLocation();
                            } else{
                                Log.e(LOG_TAG, "Installation save request got error %s or cancelled", response.getError());
                            }

                        }
                    }, false, null);
                }
            }
        } else {
            Log.e(LOG_TAG, "Could not save installation, not all required data is set");
        }
    }

    private static JsonInstallation createInstallation(Context context, IModel izIModel) {
        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance(context);
        IziPersistentInstallation installation = IziPersistentInstallation.getCurrentInstallation();
        // A missing coordinate becomes null instead of the 0.0 that getDouble returns for an
        // absent key, so an unknown location is not sent as 0,0.
        Double lat = installation.contains("last_known_location/lat") ? installation.getDouble("last_known_location/lat") : null;
        Double lon = installation.contains("last_known_location/lon") ? installation.getDouble("last_known_location/lon") : null;

        // Stays empty when getDate returns null, which happens for a stored time of zero or below
        // even though checkInstallationValid already accepted the key.
        String timestamp = "";

        Date recent = installation.getDate("recently_launched_at");
        if (recent != null) {
            timestamp = ValueFormat.dateToString(recent, "UTC");
        }
        try {
            // Arguments are positional and must stay in the order
            // JsonInstallation.createInstallation expects; the platform is always sent as
            // "Android".
            return JsonInstallation.createInstallation(
                    preferencesHelper.getUserId(),
                    preferencesHelper.getInstanceId(),
                    context.getPackageName(),
                    context.getString(R.string.app_name),
                    getAppVersion(context),
                    preferencesHelper.getPushRegistrationToken(),
                    "Android",
                    getLocale(),
                    getTimeZone(),
                    preferencesHelper.getLanguages(),
                    timestamp,
                    lat,
                    lon,
                    izIModel);
        } catch (ExecutionException | InterruptedException e) {
            return null;
        }
    }

    /**
     * Falls back to an empty string when the package manager cannot find this app's own package.
     */
    private static String getAppVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Gives a tag such as "en-GB" from language "en" and country "GB", or just "en" when the
     * default locale has no country; Locale.US keeps the formatting independent of the device
     * locale.
     */
    private static String getLocale() {
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        if (country != null && !country.isEmpty()) {
            return String.format(Locale.US, "%s-%s", language, country);
        } else {
            return language;
        }

    }

    /**
     * Passes the current time, so ValueFormat formats the zone as of the moment of the save.
     */
    private static String getTimeZone() {
        return ValueFormat.timeZoneToString(new Date(System.currentTimeMillis()));

    }

    private static void clearPersistedLocation(){
        IziPersistentInstallation installation = IziPersistentInstallation.getCurrentInstallation();
        installation.remove("last_known_location/lat");
        installation.remove("last_known_location/lon");
    }

    /**
     * Only the launch time is checked; user id, push token and location may still be unset when a
     * save goes ahead.
     */
    private static boolean checkInstallationValid() {
        boolean result = true;
        IziPersistentInstallation installation = IziPersistentInstallation.getCurrentInstallation();
        if (!installation.contains("recently_launched_at")) {
            Log.w(LOG_TAG, "Installation is not valid, recently launch time not set");
            result = false;
        }
        return result;
    }

}
