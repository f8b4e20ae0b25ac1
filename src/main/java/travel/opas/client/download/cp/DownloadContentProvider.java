package travel.opas.client.download.cp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.framework.model.Models;

import travel.opas.client.R;
import travel.opas.client.download.db.IModelDownloadContentProvider;
import travel.opas.client.model.bookmark.download.ModelBookmarkDownloadProvider;
import travel.opas.client.model.history.download.ModelHistoryDownloadProvider;
import travel.opas.client.model.purchase.download.ModelPurchaseDownloadProvider;
import travel.opas.client.model.quizresults.download.ModelQuizResultsDownloadProvider;
import travel.opas.client.model.review.download.ModelReviewDownloadProvider;
import travel.opas.client.model.userstory.download.ModelUserStoryDownloadProvider;
import travel.opas.client.model.v1_2.download.ModelDownloadProvider1_2;
import travel.opas.client.util.Log;

/**
 * Content provider that dispatches MTG requests to all known {@code IModelDownloadContentProvider}
 * supporting the scheme of the requested uri.
 */
public class DownloadContentProvider extends ContentProvider {

    private static final String LOG_TAG = DownloadContentProvider.class.getSimpleName();

    /**
     * Match codes. query handles only ROOT and MTG, and insert, delete and update handle only MTG;
     * every other match falls to the default branch.
     */
    private static final int REQUEST_INIT = 0;
    private static final int REQUEST_MTG_ROOT = 1;
    private static final int REQUEST_MTG = 2;

    /**
     * The authority comes from a resource string; onCreate registers all patterns under it, so
     * URIs built with a different authority never match.
     */
    public static String getAuthority(Context context) {
        return context.getString(R.string.sync_authority);
    }
    public static Uri getInitUri(String authority) {
        return new Uri.Builder().scheme("content").authority(authority).appendEncodedPath("init").build();
    }

    /**
     * Unregistered URIs return NO_MATCH (-1) and reach the default branches.
     */
    private UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private String mAuthority;
    private IModelDownloadContentProvider[] mModelProviders;

    /**
     * Set only after init has completed, while ensureInitialized holds the lock.
     */
    private boolean mInitialized;

    @Override
    public boolean onCreate() {
        mAuthority = getAuthority(getContext());

        mUriMatcher.addURI(mAuthority, "init", REQUEST_INIT);
        mUriMatcher.addURI(mAuthority, "root", REQUEST_MTG_ROOT);

        // Number of additional encoded levels matched beyond the minimal three
        int MAX_MODEL_LEVELS = 4;

        // With MAX_MODEL_LEVELS 4, this registers patterns with 3 to 7 wildcard segments: scheme,
        // authority and one to five path segments. A deeper path matches nothing.
        for (int i = 0; i <= MAX_MODEL_LEVELS; i++) {
            // "mtg/*/*/*", depending on MAX_MODEL_LEVELS
            String pathPattern = mtgPathPattern(3 + i);
            mUriMatcher.addURI(mAuthority, pathPattern, REQUEST_MTG);
        }
        return true;
    }

    private static String mtgPathPattern(int encodedLevels) {
        StringBuilder pattern = new StringBuilder();
        pattern.append("mtg");
        for (int i = 0; i < encodedLevels; i++) {
            pattern.append("/*");
        }
        return pattern.toString();
    }

    /**
     * synchronized, so concurrent callers cannot run init twice. The flag is set after init, so if
     * init throws, the flag stays false and the next call retries.
     */
    private synchronized void ensureInitialized() {
        if(!mInitialized){
            init();
            mInitialized = true;
        }
    }

    private void init(){
        // Array order is the order in which getRoot, getMtg and openFile try providers. On a tie,
        // getWritableProvider picks the last matching provider.
        mModelProviders = new IModelDownloadContentProvider[7];
        mModelProviders[0] = new ModelDownloadProvider1_2(mAuthority);
        mModelProviders[1] = new ModelBookmarkDownloadProvider();
        mModelProviders[2] = new ModelHistoryDownloadProvider();
        mModelProviders[3] = new ModelPurchaseDownloadProvider();
        mModelProviders[4] = new ModelReviewDownloadProvider();
        mModelProviders[5] = new ModelQuizResultsDownloadProvider();
        mModelProviders[6] = new ModelUserStoryDownloadProvider();

        for(IModelDownloadContentProvider modelDownloadProvider : mModelProviders){
            modelDownloadProvider.init(getContext());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The fresh signal is held by no one else, so a query through this overload cannot be
        // cancelled from outside.
        return query(uri, projection, selection, selectionArgs, sortOrder, new CancellationSignal());
    }

    /**
     * Query that can be cancelled through the given {@link CancellationSignal}.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cs) {
        ensureInitialized();
        int code = mUriMatcher.match(uri);
        switch (code) {
            case REQUEST_MTG_ROOT:
                return getRoot(projection, selection, selectionArgs, sortOrder);
            case REQUEST_MTG:
                return handleMtg(uri, projection, selection, selectionArgs, sortOrder, cs);
            default:
                // Init URIs and unmatched URIs return null instead of throwing.
                return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ensureInitialized();
        // openFile does not consult the UriMatcher. A URI with fewer than three path segments
        // makes fromCpUriToMtg throw, because it reads segments 1 and 2 directly.
        Uri mtgUri = fromCpUriToMtg(uri);
        String scheme = mtgUri.getScheme();
        Log.d(LOG_TAG, "Process MTG open file for the uri=" + mtgUri);
        List<IModelDownloadContentProvider> providers = findProviders(scheme);

        if(!providers.isEmpty()){
            Log.d(LOG_TAG, "%s providers found to handle the request", Integer.toString(providers.size()));

            for(IModelDownloadContentProvider provider : providers){

                File file = provider.openFile(mtgUri, mode);

                if(file != null){
                    // The first provider that returns a file wins, and the descriptor is always
                    // read-only whatever mode was requested.
                    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
        }else {
            Log.w(LOG_TAG, "Download providers for the scheme %s not found", scheme);
        }

        return null;

    }

    private Cursor getRoot(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.d(LOG_TAG, "Process root request, selection=%s selectionArgs=%s", selection, ArrayUtils.toString(selectionArgs));

        // Only the first provider that returns a non-null list answers. An empty list still
        // counts, so later providers are not asked.
        for (IModelDownloadContentProvider provider : mModelProviders) {
            List<Uri> uris = provider.getRootOkUris(selection, selectionArgs);

            Log.d(LOG_TAG, "Got %s root items", uris != null? uris.size() : 0);

            if(uris != null){
                // A single anchor_uri column, with one row per URI string.
                MatrixCursor cursor = new MatrixCursor(new String[] {"anchor_uri"}, uris.size());
                for(Uri uri : uris){
                    cursor.newRow().add(uri.toString());
                }

                return cursor;
            }
        }
        return null;
    }

    private Cursor handleMtg(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cs) {
        final String sAction = uri.getQueryParameter("action");

        // A missing, empty or get action reads. Any other value, such as the insert action added
        // by getContentInsertUri, goes to insertMtg.
        if (TextUtils.isEmpty(sAction) || "get".equals(sAction)) {
            return getMtg(uri, projection, selection, selectionArgs, sortOrder, cs);
        }else {
            return insertMtg(uri, cs);
        }
    }

    private Cursor insertMtg(Uri uri, CancellationSignal cs){

        Uri mtgUri = fromCpUriToMtg(uri);
        String scheme = mtgUri.getScheme();
        // Only the provider whose model scheme equals the scheme exactly receives the insert, and
        // the returned cursor is always null.
        IModelDownloadContentProvider provider = getWritableProvider(scheme);

        if(provider != null){
            provider.insert(mtgUri, cs);
        }

        return null;
    }

    private Cursor getMtg(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cs) {
        Uri mtgUri = fromCpUriToMtg(uri);
        String scheme = mtgUri.getScheme();

        Cursor result = null;
        Log.d(LOG_TAG, "Process MTG request for the uri=" + mtgUri);
        List<IModelDownloadContentProvider> providers = findProviders(scheme);

        if(!providers.isEmpty()){
            Log.d(LOG_TAG, "%s providers found to handle the request", Integer.toString(providers.size()));

            for(IModelDownloadContentProvider provider : providers){

                Cursor cursor = provider.query(mtgUri, null, projection, selection, selectionArgs, sortOrder, cs);

                // Stops at the first non-null cursor, so earlier providers in the array shadow
                // later ones for the same URI.
                if(cursor != null){
                    result = cursor;
                    break;
                }else {
                    Log.d(LOG_TAG, "Download provider for the scheme %s returned null data, provider=%s", scheme, provider.toString());
                }
            }
        }else {
            Log.w(LOG_TAG, "Download providers for the scheme %s not found", scheme);
        }

        return result;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ensureInitialized();
        Uri result = null;

        int code = mUriMatcher.match(uri);
        switch(code){
            case REQUEST_MTG:
                result = insertMtgDataRoot(uri, values);
                break;
            default:
                Log.e(LOG_TAG, "Unknown uri=%s", uri);
                break;
        }
        return result;
    }

    private Uri insertMtgDataRoot(Uri uri, ContentValues values) throws IllegalArgumentException {
        Uri mtgUri = fromCpUriToMtg(uri);
        String scheme = mtgUri.getScheme();
        // The model is looked up first because the JSON is wrapped against it. An unknown scheme
        // makes insert throw IllegalArgumentException.
        IModel model = Models.mInstance.findModel(scheme);

        if(model == null){
            throw new IllegalArgumentException("Model not found for the scheme " + scheme);
        }

        Log.d(LOG_TAG, "Process MTG insert for the uri=" + mtgUri);
        List<IModelDownloadContentProvider> providers = findProviders(scheme);
        Uri result = null;

        if(!providers.isEmpty()){
            Log.d(LOG_TAG, "%s providers found to handle the request", Integer.toString(providers.size()));

            String jsonData = values.getAsString("json");
            JsonRoot root = null;

            // Without a json value, root stays null and each provider is called with null.
            if(jsonData != null){
                JsonParser jsonParser = new JsonParser();
                JsonElement element = jsonParser.parse(jsonData);
                root = new JsonRoot(element, model);
            }

            // Every matching provider inserts, but only the URI returned by the last one is kept.
            for(IModelDownloadContentProvider provider : providers){
                result = provider.insert(mtgUri, root);
            }
        } else {
            Log.w(LOG_TAG, "Download providers for the scheme %s not found", scheme);
        }
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ensureInitialized();
        int result = 0;
        int code = mUriMatcher.match(uri);

        switch(code){
            case REQUEST_MTG:
                result = deleteMtg(uri, selection, selectionArgs);
                break;
            default:
                Log.e(LOG_TAG, "Unknown uri=%s", uri);
        }

        return result;
    }

    private int deleteMtg(Uri uri, String selection, String[] selectionArgs) {
        Uri mtgUri = fromCpUriToMtg(uri);
        String scheme = mtgUri.getScheme();

        Log.d(LOG_TAG, "Process MTG delete for the uri=" + mtgUri);
        List<IModelDownloadContentProvider> providers = findProviders(scheme);
        int affectedRows = 0;

        if(!providers.isEmpty()){
            Log.d(LOG_TAG, "%s providers found to handle the request", Integer.toString(providers.size()));

            for(IModelDownloadContentProvider provider : providers){
                // Row counts add up: two providers deleting 2 and 3 rows return 5.
                affectedRows += provider.delete(mtgUri, selection, selectionArgs);
            }
        } else {
            Log.w(LOG_TAG, "Download providers for the scheme %s not found", scheme);
        }
        return affectedRows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ensureInitialized();
        int result = 0;
        int code = mUriMatcher.match(uri);

        switch(code){
            case REQUEST_MTG:
                result = updateMtg(uri, values, selection, selectionArgs);
                break;
            default:
                Log.e(LOG_TAG, "Unknown uri=%s", uri);
        }
        return result;
    }

    private int updateMtg(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Uri mtgUri = fromCpUriToMtg(uri);
        String scheme = mtgUri.getScheme();

        Log.d(LOG_TAG, "Process MTG update for the uri=" + mtgUri);
        List<IModelDownloadContentProvider> providers = findProviders(scheme);
        int affectedRows = 0;

        if(!providers.isEmpty()){
            Log.d(LOG_TAG, "%s providers found to handle the request", Integer.toString(providers.size()));

            for(IModelDownloadContentProvider provider : providers){
                // A null selection selects the two-argument update, which ignores selectionArgs;
                // otherwise both are passed through.
                affectedRows += selection == null?
                        provider.update(mtgUri, values) :
                        provider.update(mtgUri, values, selection, selectionArgs);
            }
        } else {
            Log.w(LOG_TAG, "Download providers for the scheme %s not found", scheme);
        }
        return affectedRows;
    }

    private List<IModelDownloadContentProvider> findProviders(String scheme){
        List<IModelDownloadContentProvider> providers = new LinkedList<>();

        for (IModelDownloadContentProvider provider : mModelProviders) {
            String[] modelSchemes = provider.getSchemesSupported();

            for(String modelScheme : modelSchemes){
                // Case-insensitive, unlike getWritableProvider. A provider that lists the same
                // scheme twice is added twice and so called twice.
                if(modelScheme.equalsIgnoreCase(scheme)){
                    providers.add(provider);
                }
            }
        }

        return providers;
    }

    private IModelDownloadContentProvider getWritableProvider(String scheme){
        IModelDownloadContentProvider resultProvider = null;

        for (IModelDownloadContentProvider provider : mModelProviders) {
            String modelScheme = provider.getModelScheme();

            // Exact, case-sensitive comparison, and a null scheme throws NullPointerException.
            // When several providers share the scheme, the last one in the array wins.
            if(scheme.equals(modelScheme)){
                resultProvider = provider;
            }
        }

        return resultProvider;
    }

    public static Uri getRootDirUri(String authority) {
        return new Uri.Builder().scheme("content").authority(authority).appendEncodedPath("root").build();
    }

    public static Uri getContentUri(String authority, Uri mtgRootUri) {
        String mtgCpPath = "mtg/" + mtgRootUri.getScheme() + "/" + mtgRootUri.getAuthority() + mtgRootUri.getPath();
        return new Uri.Builder().scheme("content").authority(authority).encodedPath(mtgCpPath)
                .encodedQuery(mtgRootUri.getEncodedQuery()).build();
    }

    public static Uri getContentInsertUri(String authority, Uri mtgUri){
        android.net.Uri.Builder builder = new android.net.Uri.Builder();
        builder.scheme("content").authority(authority).appendPath("mtg")
            .appendPath(mtgUri.getScheme()). appendPath(mtgUri.getAuthority())
            .appendPath((mtgUri.getPath())).appendQueryParameter("action", "insert");

        // Original query parameters are added after action, so fromCpUriToMtg can drop action and
        // keep the rest.
        Set<String> queryNames = mtgUri.getQueryParameterNames();
        for(String queryName : queryNames){
            builder.appendQueryParameter(queryName, mtgUri.getQueryParameter(queryName));
        }

        return builder.build();
    }

    public static Uri fromCpUriToMtg(Uri cpUri) {
        StringBuilder builder = new StringBuilder();
        List<String> segments = cpUri.getPathSegments();

        // Segments 0 to 2 are mtg, scheme and authority, and later decoded segments are rejoined
        // with '/'. For example, mtg/tour/host/a/b yields path a/b.
        for (int i = 3; i < segments.size(); i++) {
            if (i > 3) {
                builder.append('/');
            }

            builder.append(segments.get(i));
        }

        Uri.Builder mtgBuilder = new Uri.Builder().scheme(cpUri.getPathSegments().get(1))
                .authority(cpUri.getPathSegments().get(2)).encodedPath(builder.toString());

        Set<String> queryNames = cpUri.getQueryParameterNames();
        for (String queryName : queryNames) {

            // action only routes requests inside this provider, so it is stripped before providers
            // see the URI.
            if(!queryName.equals("action")) {
                mtgBuilder.appendQueryParameter(queryName, cpUri.getQueryParameter(queryName));
            }
        }

        Uri mtgUri = mtgBuilder.build();

        return mtgUri;
    }


}
