package travel.opas.client.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import java.io.File;
import java.util.List;

import org.tellevik.core2.IDataRoot;

/**
 * Every download content provider for the specific model should implement this interface.
 * Interface allows proper handling of the request and eventual delegation to the model specific
 * content providers.
 */
public interface IModelDownloadContentProvider {

    /**
     * Initialize the content provider
     *
     * @param context Context to initialize the content provider with
     */
    void init(Context context);

    /**
     * Return a list of the URIs that were processed (either updated or inserted) during
     * the transaction and correspond to the root objects. Only root object-level
     * URIs will be communicated to the content provider and further on to the
     * external interface. E.g. only for root-level URIs notifications about changes
     * will trigger.
     *
     * @param where Where clause for search
     * @param selectionArgs Arguments to select by
     * @return List of the URIs that have been affected, e.g. inserted/modified
     */
    List<Uri> getRootOkUris(String where, String[] selectionArgs);

    /**
     * Performs insertion of the data parsed by the specified data root.
     * This method is performed by the model-specific content providers.
     * @param notifyUri Uri to notify in case insert succeeded
     * @param root Root to insert
     *
     */
    Uri insert(Uri notifyUri, IDataRoot root);

    /**
     * Performs insertion for the specified uri.
     * This method is performed by the model-specific content providers.
     * @param uri Uri for insert
     * @param cancel Cancellation signal
     *
     * @return The uri of the inserted row
     */
    Uri insert(Uri uri, CancellationSignal cancel);

    /**
     *
     * @param uri Uri to query
     * @param notifyUri Uri to notify if necessary
     * @param projection Projection columns
     * @param selection Selection
     * @param selectionArgs Arguments
     * @param sortOrder Sort order
     * @param cancellationSignal Cancellation signal
     * @return Cursor
     */
    Cursor query(Uri uri, Uri notifyUri, String[] projection, String selection, String[] selectionArgs, String sortOrder, final CancellationSignal cancellationSignal);

    /**
     * Returns a row count for the uri alone; there is no selection in this form.
     */
    int update(Uri uri, ContentValues values);

    int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs);

    /**
     * Returns a row count. The where and selectionArgs pair follows the usual SQLite placeholder
     * convention.
     */
    int delete(Uri uri, String where, String[] selectionArgs);

    File openFile(Uri uri, String mode);

    /**
     * Per the interface description, these are the schemes a request can be delegated to this
     * provider for.
     */
    String[] getSchemesSupported();

    /**
     * This is the scheme of the model this provider stores. AModelDbHelper names a model's
     * database file after that scheme.
     */
    String getModelScheme();
}
