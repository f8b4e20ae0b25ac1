/*
 * Stores and reads purchase records through the download content provider, all under the purchase
 * URI. Every method creates its own client and releases it in finally, so no client outlives a
 * call. RemoteException, and IOException on queries, are logged and swallowed: a failed insert or
 * delete has no effect, and a failed query returns null. Records are keyed by a URI string built
 * from the 1.2 model's scheme and a fixed authority, and getUuids maps the stored URIs back to
 * object UUIDs. getInstance lazily creates and returns one shared instance.
 */
package travel.opas.client.purchase;

import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;

import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.purchase.ModelPurchase;
import org.tellevik.framework.model.purchase.UrisModelPurchase;

import travel.opas.client.download.cp.DownloadContentProviderClient;
import travel.opas.client.util.Log;

public class PurchaseManager {
    private static PurchaseManager sInstance;
    private static final String LOG_TAG = "PurchaseManager";

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized PurchaseManager getInstance() {
        if (sInstance == null) {
            sInstance = new PurchaseManager();
        }
        return sInstance;
    }

    public void addPurchase(Context context, String purchaseUuid, String language, String title,
                            String imageUuid, String itemUuid, boolean isIziTravelContent) {

        Log.v(LOG_TAG, "Add a purchase title=%s, uuid=%s", title, purchaseUuid);

        DownloadContentProviderClient client = new DownloadContentProviderClient(context);
        try {
            ModelPurchase modelPurchase = Models.mInstance.getModel(ModelPurchase.class);
            Model1_2 model1_2 = Models.ensureModelDefault(Model1_2.class);

            String itemScheme = model1_2.getScheme();
            String itemAuthority = "izi.travel";

            // This content URI, built from the purchase UUID and language, is what the record
            // stores as its uri.
            Uri itemUri = UrisModel1_2.getContentUri(itemScheme, itemAuthority, purchaseUuid,
                    language);
            Uri coverUri = null;
            // A cover URI is built only when an image UUID is given, for a 480x360 .jpg of the
            // item; otherwise null goes into the record.
            if (imageUuid != null) {
                coverUri = UrisModel1_2.getImageUri(itemScheme, itemAuthority, itemUuid,
                        imageUuid, 480, 360, 0, ".jpg", false);
            }
            // The purchase model turns the fields into JSON, and the root wraps that JSON with the
            // same model so the provider can serialise it.
            IDataRoot dataRoot = new JsonRoot(modelPurchase.createJsonRoot(itemUri.toString(), language, title, ((coverUri != null) ? coverUri.toString() : null), isIziTravelContent), modelPurchase);
            client.insert(UrisModelPurchase.getPurchaseUri(), dataRoot);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, e);
        } finally {
            client.release();
        }
    }

    public IDataRoot getPurchase(Context context, String mtgUuid) {
        Model1_2 model1_2 = Models.ensureModelDefault(Model1_2.class);

        String itemScheme = model1_2.getScheme();
        String itemAuthority = "izi.travel";

        // The lookup key is the object URI for the UUID, with no language part; the "uri = ?"
        // selection matches only records whose stored uri equals this string exactly.
        String uri = UrisModel1_2.getMtgObjectUri(itemScheme, itemAuthority, mtgUuid).toString();

        DownloadContentProviderClient client = new DownloadContentProviderClient(context);
        IDataRoot dataRoot = null;
        try {
            dataRoot = client.query(UrisModelPurchase.getPurchaseUri(), "uri = ?", new String[]{uri});
        } catch (RemoteException e) {
            Log.e(LOG_TAG, e);
        } catch (IOException e) {
            Log.e(LOG_TAG, e);
        } finally {
            client.release();
        }
        // Stays null if the query failed.
        return dataRoot;
    }

    public void removePurchase(Context context, String uri) {

        DownloadContentProviderClient client = new DownloadContentProviderClient(context);
        try {
            // Deletes every row whose stored uri equals the given string, such as a value from
            // getUuids.
            client.delete(UrisModelPurchase.getPurchaseUri(), "uri = ?", new String[] {uri});
        } catch (RemoteException e) {
            Log.e(LOG_TAG, e);
        } finally {
            client.release();
        }
    }

    public IDataRoot getAllPurchases(Context context) {

        Log.v(LOG_TAG, "Get all purchases called");

        DownloadContentProviderClient client = null;
        IDataRoot dataRoot = null;
        try {
            // With a null context no client is made, so no query runs and null is returned.
            if (context != null) client = new DownloadContentProviderClient(context);

            // Null selection and arguments return every purchase row.
            if (client != null) dataRoot = client.query(UrisModelPurchase.getPurchaseUri(), null, null);
            return dataRoot;
        } catch (RemoteException e) {
            Log.e(LOG_TAG, e);
            return null;
        } catch (IOException e) {
            Log.e(LOG_TAG, e);
            return null;
        } finally {
            if (client != null) {
                client.release();
            }
        }
    }

    public HashMap<String, String> getUuids(Context context) {
        // Insertion order keeps the map in row order; if two rows yield the same UUID, the later
        // row's URI replaces the earlier one.
        HashMap<String, String> uids = new LinkedHashMap<>();
        IDataRoot dataRoot = getAllPurchases(context);
        if (dataRoot != null && dataRoot.getListSize() > 0) {
            int count = dataRoot.getListSize();
            for (int i = 0; i < count; i++) {
                final ModelPurchase modelPurchase = Models.mInstance.getModel(ModelPurchase.class);
                final JsonElement purchase = dataRoot.getListElement(JsonElement.class, i);
                // Ensures the 1.2 model is loaded before its URI helper parses the UUID.
                Models.ensureModelDefault(Model1_2.class);
                // The record's stored uri string is parsed and its object UUID becomes the map
                // key.
                Uri uri = Uri.parse(modelPurchase.getUri(purchase));
                String uuid = UrisModel1_2.extractMtgObjectUuid(uri);
                uids.put(uuid, uri.toString());
            }
        }
        return uids;
    }

    public void clearAll(Context context) {
        DownloadContentProviderClient client = new DownloadContentProviderClient(context);
        try {
            // Null selection deletes every purchase row.
            client.delete(UrisModelPurchase.getPurchaseUri(), null, null);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, e);
        } finally {
            client.release();
        }
    }
}
