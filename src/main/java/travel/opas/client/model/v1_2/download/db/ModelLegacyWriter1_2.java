/*
 * Turns one guide object into queued database inserts by walking the model schema as a visitor,
 * starting either from a JSON tree or from a legacy MTGObject serialized with Gson. The first
 * downloadable object takes the root JSON. Each later object takes its JSON from the field of the
 * same name in its parent's JSON, which it finds in mObjectsMap by parent path. Property visits
 * copy column values into the insert operation kept for that path in mPathOperations, so an object
 * must be visited before its properties and links. Link visits move media files from the old media
 * folder into the storage folder and add a fileUri to the JSON. For each linked object they run a
 * fresh writer and then queue a relation row between the parent row and the child's root row.
 */
package travel.opas.client.model.v1_2.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.json.JsonMedia;
import org.tellevik.framework.tanker.base.server.v1_2.ServerTankerExtension1_2;
import org.tellevik.framework.utils.FileUtils;
import org.tellevik.framework.utils.JsonUtils;

import travel.opas.client.download.cp.ContentProviderContext;
import travel.opas.client.download.cp.operations.file.MoveFileOperation;
import travel.opas.client.download.cp.operations.insert.PendingLongValInsertOperation;
import travel.opas.client.download.cp.operations.insert.RelationInsertOperation;
import travel.opas.client.download.cp.operations.insert.RowInsertOperation;
import travel.opas.client.download.db.AModelDbHelper;
import travel.opas.client.model.v1_2.download.ModelDownloadProvider1_2;
import travel.opas.client.model.v1_2.download.deprecated.db.DbAdapter;
import travel.opas.client.model.v1_2.download.deprecated.db.entity.MTGObject;
import travel.opas.client.util.Log;

public class ModelLegacyWriter1_2 extends ADbModelVisitor {

    private final Context mContext;
    /**
     * Guide uuid: names the offline map file and is handed on to the nested media, provider,
     * publisher and reference writers.
     */
    private final String mUuid;
    /**
     * Content provider uuid: selects the subfolder of the old media directory that every source
     * file is read from.
     */
    private final String mCpUuid;
    private final String mLanguage;
    private final String mAuthority;
    private final DbAdapter mDbAdapter;
    /**
     * Written to the anchor_uri column of the mtgobject.content row, and only when it is not null;
     * nested writers get null.
     */
    private final String mAnchorUri;
    /**
     * JSON of the top object; its "uuid" field supplies the key for the root row in
     * createObjectInsertOperation.
     */
    private JsonObject mRoot;
    private final File mStorageDir;

    /**
     * Insert operation of this writer's top object. A parent writer reads it after visiting to
     * build the relation row, so it must be set by the time visit returns.
     */
    private RowInsertOperation mRootObjectOperation;
    /**
     * Model path to queued insert. Properties add columns to these, and dependent rows and
     * relations use them as the source of generated row ids.
     */
    private Map<String, RowInsertOperation> mPathOperations = new HashMap<>();
    /**
     * Model path to the JSON element actually written for it. A path missing here means the object
     * was skipped, and its properties and links find nothing.
     */
    private Map<String, JsonElement> mObjectsMap = new HashMap<>();

    /**
     * True until the first downloadable object is seen; that object takes mRoot, and every later
     * one is resolved through its parent.
     */
    private boolean mTopObject = true;


    private static final String LOG_TAG = "ModelLegacyWriter1_2";

    /**
     * Used by nested writers. With buildURI true, ServerTankerExtension1_2.addUris fills URIs into
     * rootObj before anything is written; child guide objects pass true, while media, providers,
     * publishers and references pass false.
     */
    public ModelLegacyWriter1_2(Context context, ContentProviderContext providerContext, File storageDir, IModel model, String authority, DbAdapter dbAdapter, JsonObject rootObj, boolean buildURI,
                                String anchor, String language, String uuid, String cpUuid) {
        super(providerContext, model);
        mContext = context;
        mUuid = uuid;
        mCpUuid = cpUuid;
        mRoot = rootObj;
        mAnchorUri = anchor;
        mDbAdapter = dbAdapter;
        mLanguage = language;
        mAuthority = authority;
        mStorageDir = storageDir;
        if (buildURI)
            ServerTankerExtension1_2.addUris(authority, (Model1_2) model, rootObj, null);
    }

    /**
     * Entry point for a legacy record: the uuid and provider uuid come from the MTGObject, its
     * Gson tree becomes the root JSON, and URIs are always added to that tree.
     */
    public ModelLegacyWriter1_2(Context context, ContentProviderContext providerContext,
                                File storageDir, IModel model,
                                String authority, DbAdapter dbAdapter,
                                MTGObject rootObj,
                                String anchor, String language) {
        super(providerContext, model);
        mContext = context;
        mUuid = rootObj.getUuid();
        mCpUuid = rootObj.getContentProvider().getUuid();
        Gson gson = new Gson();
        JsonObject rootObjJson = gson.toJsonTree(rootObj).getAsJsonObject();
        mRoot = rootObjJson;
        mAnchorUri = anchor;
        mDbAdapter = dbAdapter;
        mLanguage = language;
        mAuthority = authority;
        mStorageDir = storageDir;
        ServerTankerExtension1_2.addUris(authority, (Model1_2) model, rootObjJson, null);
    }


    @Override
    public void visitRel(IModel.IModelRel rel) {
        // Do nothing for rel nodes. Rel object is added when its linked to an object
    }

    @Override
    public void visitObject(IModel.IModelObject node) {
        // A node that is not downloadable writes no row and is never put in mObjectsMap, so its
        // property visits are skipped too.
        if (!node.isDownloadable())
            return;

        if (mTopObject) {
            mTopObject = false;

            JsonObject obj = null;
            String path = node.getPath();

            // For a guide object, a ModelDeleter1_2 pass runs over this node for the root's uuid
            // and mLanguage before the insert for it is queued.
            if ("mtgobject".equals(path)) {
                obj = mRoot;
                final String uuid = obj.getAsJsonPrimitive("uuid").getAsString();
                node.visit(new ModelDeleter1_2(mProviderContext, (Model1_2) mModel, uuid, mLanguage, null, true, null));
            } else if ("media".equals(path)) {
                obj = mRoot;
            } else if ("content_provider".equals(path)) {
                obj = mRoot;
            } else if ("publisher".equals(path)) {
                obj = mRoot;
            } else if ("mtgobject_reference".equals(path)) {
                obj = mRoot;
            }

            // Registered before the insert is queued, so the property visits that follow can find
            // both the JSON and the operation.
            mObjectsMap.put(node.getPath(), obj);

            // Kept in mRootObjectOperation so the writer that created this one can relate its
            // parent row to this row.
            if (mRootObjectOperation == null)
                mRootObjectOperation = createObjectInsertOperation(node, obj, null, null);
            enqueueObjectInsertOp(node.getPath(), mRootObjectOperation);
        } else {
            // A child's JSON is the parent's field named after the node. When the parent itself
            // was skipped, jsonObject stays null and the child is skipped below.
            final String parentPath = getNodeParentPath(node);
            JsonElement parentObject = mObjectsMap.get(parentPath);
            JsonElement jsonObject = null;
            if (parentObject != null) {
                if (!parentObject.isJsonObject())
                    throw new RuntimeException("The parent object is not a JsonObject");
                jsonObject = parentObject.getAsJsonObject().get(node.getName());
                // Content is an array with one entry per language; the entry whose language equals
                // mLanguage is picked. Example: content [{en}, {de}] with mLanguage "de" picks the
                // second entry. If no entry matches, the whole array stays selected and is written
                // as an array row.
                if ("mtgobject.content".equals(node.getPath()) && jsonObject != null && jsonObject.isJsonArray()) {
                    for (JsonElement contentObject : jsonObject.getAsJsonArray()) {
                        final String lang = ((Model1_2) mModel).getContentLanguage(contentObject);
                        if (mLanguage.equals(lang)) {
                            jsonObject = contentObject;
                            break;
                        }
                    }
                } else if ("mtgobject_reference.content".equals(node.getPath()) && jsonObject != null && jsonObject.isJsonArray()) {
                    for (JsonElement contentObject : jsonObject.getAsJsonArray()) {
                        final String lang = ((Model1_2) mModel).getContentLanguage(contentObject);
                        if (mLanguage.equals(lang)) {
                            jsonObject = contentObject;
                            break;
                        }
                    }
                }
            }
            // A missing or null field or an empty array writes no row. Because the path never enters
            // mObjectsMap, its properties are skipped too.
            if (jsonObject == null || jsonObject.isJsonNull() || jsonObject.isJsonArray() && jsonObject.getAsJsonArray().size() == 0) { // Skip.
                Log.v(LOG_TAG, "Skipping %s", node.getPath());
                return;
            }

            // The offline map <uuid>.mbtiles is moved from the provider's old media folder to
            // storageDir/map and renamed to uuid plus the map extension. The path returned by the
            // move is stored as fileUri in the map JSON; when the move yields null, no fileUri is
            // added.
            if ("mtgobject.map".equals(node.getPath())) {
                // We need to fetch map file and copy it to cache
                File source = getDownloadedImageDir(mCpUuid);
                String fileName = getDownloadedOfflineMapFile(mUuid);
                File dest = new File(mStorageDir, "map");
                MoveFileOperation moveOperation = new MoveFileOperation(source, fileName, dest, mUuid + ModelDownloadProvider1_2.getMediaFileExtension(node.getPath()), true, true);
                mProviderContext.execute(moveOperation, true);
                String path = moveOperation.get();
                if (path != null) {
                    Uri fileUri = Uri.fromFile(new File(path));
                    jsonObject.getAsJsonObject().addProperty("fileUri", fileUri.toString());
                }
            } else if ("mtgobject.content".equals(node.getPath())) {
                // children_count holds the number of children, or 0 when children is missing or
                // not an array. For museums and collections the type is compared ignoring case,
                // and the children array is replaced by a copy sorted by location number.
                int elementCount = 0;
                JsonElement children = jsonObject.getAsJsonObject().get("children");
                if (children != null && children.isJsonArray()) {
                    final JsonArray array = children.getAsJsonArray();
                    elementCount = array.size();
                    // Relies on the top guide object having been put in mObjectsMap under
                    // "mtgobject" earlier in this visit.
                    final JsonObject mtgObj = mObjectsMap.get("mtgobject").getAsJsonObject();
                    final JsonPrimitive typePrimitive = mtgObj.getAsJsonPrimitive("type");
                    final String mtgObjType = typePrimitive.getAsString();
                    if ("museum".equalsIgnoreCase(mtgObjType) || "collection".equalsIgnoreCase(mtgObjType)) {
                        final JsonArray sortedArray = sortByLocationNumber(array);
                        jsonObject.getAsJsonObject().add("children", sortedArray);
                    }
                }
                jsonObject.getAsJsonObject().add("children_count", new JsonPrimitive(elementCount));
            }

            // Registered after the map and content edits, so later property and link visits read
            // the edited JSON.
            mObjectsMap.put(node.getPath(), jsonObject);

            // The parent's model node decides in createDependentRowInsertOperation whether this
            // row gets a copied key value or waits for the parent's generated id.
            IModel.IModelObject parent = (IModel.IModelObject) mModel.findNodeByPath(parentPath);

            final RowInsertOperation operation = createObjectInsertOperation(node, jsonObject, parent, parentObject);
            enqueueObjectInsertOp(node.getPath(), operation);
        }
    }

    /**
     * Copies the array into a list, sorts it with mLocationNumberComparator and builds a new
     * JsonArray. Collections.sort is stable, so children with equal numbers keep their input
     * order.
     */
    private JsonArray sortByLocationNumber(JsonArray array) {
        List<JsonElement> list = new ArrayList<>(array.size());
        for (JsonElement element : array) {
            list.add(element);
        }

        Collections.sort(list, mLocationNumberComparator);
        JsonArray sortedArray = new JsonArray();
        for (JsonElement element : list) {
            sortedArray.add(element);
        }
        return sortedArray;
    }

    @Override
    public void visitLink(IModel.IModelLink node) {
        // The link names a rel, and the rel maps the link's target field to an object path. That
        // path chooses the handler; any other target is ignored.
        String relPath = node.getRef();
        IModel.IModelRel rel = mModel.findRel(relPath);
        String targetFieldRef = rel.getRef(node.getTargetField());

        if ("media".equals(targetFieldRef)) {
            onLinkToMedia(node, rel);
        } else if ("mtgobject".equals(targetFieldRef)) {
            onLinkToMtgObject(node, rel);
        } else if ("content_provider".equals(targetFieldRef)) {
            onLinkToContentProvider(node, rel);
        } else if ("publisher".equals(targetFieldRef)) {
            onLinkToPublisher(node, rel);
        } else if ("mtgobject_reference".equals(targetFieldRef)) {
            onLinkToReference(node, rel);
        }
    }

    @Override
    public void visitProperty(IModel.IModelProperty node) {
        // Checked on every property, so a cancelled download stops between columns instead of
        // after the whole object.
        mProviderContext.throwIfCancelled();

        final String objectPath = getNodeParentPath(node);
        // The owning object was skipped or is not downloadable, so there is no row to fill.
        if (!mObjectsMap.containsKey(objectPath)) {
            // Object is not loaded, skipping property fetch
            return;
        }

        final IModel.IModelProperty.Type type = node.getPropertyType();
        // Only column and primary-key properties reach the row; other properties live only inside
        // the stored json string.
        if (node.isColumn() || node.isPrimary()) {
            final String path = getNodeParentPath(node);
            // This operation was registered under the same path in visitObject; values are put
            // into the ContentValues it returns.
            final RowInsertOperation operation = mPathOperations.get(path);
            ContentValues cv = operation.getContentValues();
            JsonElement parentObject = mObjectsMap.get(path);

            // A primary key is written only for INTEGER or STRING types; any other type adds
            // nothing.
            if (node.isPrimary()) {
                if (type == IModel.IModelProperty.Type.INTEGER) {
                    cv.put(node.getName(), parentObject.getAsJsonObject().getAsJsonPrimitive(node.getName()).getAsInt());
                } else if (type == IModel.IModelProperty.Type.STRING) {
                    cv.put(node.getName(), parentObject.getAsJsonObject().getAsJsonPrimitive(node.getName()).getAsString());
                }
            } else if (node.isColumn()) {
                // A column absent from the JSON, or not a primitive, is left unset in the row.
                JsonPrimitive value = parentObject.getAsJsonObject().getAsJsonPrimitive(node.getName());
                if (value != null)
                    switch (type) {
                        case BOOLEAN:
                            // Booleans are stored as 1 or 0; a numeric value is passed through as
                            // an int, so true gives 1 and 0 stays 0.
                            cv.put(node.getName(), value.isBoolean() ? (value.getAsBoolean() ? 1 : 0) : value.getAsInt());
                            break;
                        case INTEGER:
                            cv.put(node.getName(), value.getAsInt());
                            break;
                        case STRING:
                        case STRING_ARRAY:
                        case BINARY:
                        case ENUM:
                            // String arrays, binary and enum columns all take the primitive's
                            // string form.
                            cv.put(node.getName(), value.getAsString());
                            break;
                        case DOUBLE:
                            // Doubles are stored as their decimal string, for example 59.91
                            // becomes "59.91".
                            cv.put(node.getName(), Double.toString(value.getAsDouble()));
                    }
            }
        }
    }

    /**
     * A null path means the move produced no file; the media object then gets no fileUri.
     */
    private void putFileUriToMediaObj(JsonObject mediaObject, String path) {
        if (path != null) {
            Uri fileUri = Uri.fromFile(new File(path));
            mediaObject.addProperty("fileUri", fileUri.toString());
        }
    }

    /**
     * Example: ("abc", "480x360") gives "abc_480x360.jpg", and ("abc", "") gives "abc.jpg".
     */
    public static String getDownloadedImageFile(String mediaUuid, String resolution) {
        return !resolution.equals("") ? String.format("%s_%s.jpg", mediaUuid, resolution) : String.format("%s.jpg", mediaUuid);
    }

    /**
     * Source folder for a provider's files: <old media dir>/<cpUuid>.
     */
    public File getDownloadedImageDir(String cpUuid) {
        String file = String.format("%s/%s", getOldMediaDir(mContext).toString(), cpUuid);
        return new File(file);
    }

    public String getDownloadedPublisherImageFile(String mediaUuid) {
        return String.format("%s.png", mediaUuid);
    }

    public String getDownloadedAudioFile(String mediaUuid) {
        return String.format("%s.m4a", mediaUuid);
    }

    public String getDownloadedVideoFile(String mediaUuid) {
        return String.format("%s.mp4", mediaUuid);
    }

    public String getDownloadedOfflineMapFile(String guide_uuid) {
        return String.format("%s.mbtiles", guide_uuid);
    }

    /**
     * Old media folder: the "media" subfolder of the directory chosen by getOldFilesDir.
     */
    public static File getOldMediaDir(Context context) {
        return new File(getOldFilesDir(context) + "/media");
    }

    /**
     * Prefers the external files directory picked by FileUtils, trying internal storage first and
     * then removable; if none is available it uses the app's internal files directory.
     */
    private static File getOldFilesDir(Context context) {
        File externalDir = FileUtils.getExternalFilesDir(context, null, FileUtils.ExternalStoragePriorities.INTERNAL_THEN_REMOVABLE);
        if (externalDir == null)
            externalDir = context.getFilesDir(); // fallback
        return externalDir;
    }

    /**
     * Only "mtgobject.content.children" and "mtgobject.content.collections" are handled. Each
     * referenced uuid is looked up in the legacy database in mLanguage, and uuids with no record
     * are dropped without notice.
     */
    private void onLinkToMtgObject(IModel.IModelLink node, IModel.IModelRel rel) {
        String targetProp = node.getPath();
        String path = getNodeParentPath(node);
        JsonObject jsonObj = mObjectsMap.get(path).getAsJsonObject();
        JsonArray items = new JsonArray();
        JsonElement element = null;
        if ("mtgobject.content.children".equals(targetProp))
            element = jsonObj.get("children");
        else if ("mtgobject.content.collections".equals(targetProp))
            element = jsonObj.get("collections");

        if (element != null && element.isJsonArray())
            for (JsonElement ref : element.getAsJsonArray()) {
                String uuid = ref.getAsJsonObject().getAsJsonPrimitive("uuid").getAsString();
                // Child records come from the legacy database rather than from the reference JSON,
                // so the child row holds its full record.
                MTGObject object = mDbAdapter.fetchMTGObjectByUuidAndLanguage(uuid, mLanguage);
                if (object != null) {
                    Gson gson = new Gson();
                    JsonElement tree = gson.toJsonTree(object);
                    items.add(tree);
                }
            }

        if (items.size() > 0) {
            String parentPath = getNodeParentPath(node);
            JsonObject parentJsonObject = mObjectsMap.get(parentPath).getAsJsonObject();
            for (JsonElement childItem : items.getAsJsonArray()) {
                final String uuid = childItem.getAsJsonObject().getAsJsonPrimitive("uuid").getAsString();
                // Each child is written by its own writer over the "mtgobject" node with URIs
                // built. The child keeps its own uuid, but the provider uuid stays this guide's,
                // so its files are read from the same folder.
                final ModelLegacyWriter1_2 visitor = new ModelLegacyWriter1_2(mContext, mProviderContext, mStorageDir, mModel, mAuthority, mDbAdapter, childItem.getAsJsonObject(), true, null, mLanguage, uuid, mCpUuid);
                IModel.IModelNode mtgObjectModelObject = mModel.findNodeByPath("mtgobject");
                mtgObjectModelObject.visit(visitor);
                final RowInsertOperation rowInsertOperation = visitor.mRootObjectOperation;
                JsonObject child = childItem.getAsJsonObject();
                // Unlike the other link handlers, relations to child guide objects are queued
                // without a skip-if-exists check.
                createRelationOp(rel, parentJsonObject, child, mPathOperations.get(parentPath), rowInsertOperation, false);
            }
        }
    }


    private void onLinkToMedia(IModel.IModelLink node, IModel.IModelRel rel) {
        // Get the value of the property
        Log.d(LOG_TAG, "Handling link to media");
        final String targetProp = node.getName();
        // A link is only valid on an object that was written, so a missing source element is a
        // hard failure.
        JsonElement element = mObjectsMap.get(getNodeParentPath(node));

        if (element == null) {
            throw new RuntimeException("Source element not found for the link=" + node);
        }

        JsonElement items = element.getAsJsonObject().get(targetProp);

        final String parentPath = getNodeParentPath(node);


        if (items != null && items != JsonNull.INSTANCE && items.isJsonArray()) {
            for (JsonElement item : items.getAsJsonArray()) {
                if (!item.isJsonObject()) {
                    throw new RuntimeException("Target is not a JSON object");
                }

                JsonObject mediaObj = item.getAsJsonObject();
                // The media uuid names both the source file and the renamed destination file.
                String mediaUuid = mediaObj.get("uuid").getAsString();
                if (mediaUuid == null) {
                    Log.e(LOG_TAG, "media UUID not found %s", mediaObj);
                }

                File source = getDownloadedImageDir(mCpUuid);
                String fileName;
                // For content images the largest size that was downloaded is taken, in the order
                // 800x600, 480x360, 240x180, 120x90. Example: if only abc_240x180.jpg exists, that
                // file is moved. If no sized file exists, the unsuffixed name is used without
                // checking that it exists.
                if (node.getPath().equals("mtgobject.content.images") || node.getPath().equals("mtgobject_reference.content.images")) {
                    // Take the largest image size that was downloaded
                    String dimension = "800x600";
                    fileName = getDownloadedImageFile(mediaUuid, dimension);
                    File file = new File(source, fileName);
                    if (!file.exists()) {
                        dimension = "480x360";
                        fileName = getDownloadedImageFile(mediaUuid, dimension);
                        file = new File(source, fileName);
                        if (!file.exists()) {
                            dimension = "240x180";
                            fileName = getDownloadedImageFile(mediaUuid, dimension);
                            file = new File(source, fileName);
                            if (!file.exists()) {
                                dimension = "120x90";
                                fileName = getDownloadedImageFile(mediaUuid, dimension);
                                file = new File(source, fileName);
                                if (!file.exists()) {
                                    dimension = "";
                                    fileName = getDownloadedImageFile(mediaUuid, dimension);
                                }
                            }
                        }
                    }
                } else if (node.getPath().equals("publisher.images")) {
                    fileName = getDownloadedPublisherImageFile(mediaUuid);
                } else if (node.getPath().equals("mtgobject.content.audio")) {
                    fileName = getDownloadedAudioFile(mediaUuid);
                } else if (node.getPath().equals("mtgobject.content.video")) {
                    fileName = getDownloadedVideoFile(mediaUuid);
                } else {
                    // Returning here ends the whole method, so any media items left in the array
                    // are not processed.
                    Log.e(LOG_TAG, "Unexpected link type %s", node.getPath());
                    return;
                }

                // The destination folder is named after the link property, for example
                // storageDir/images, and the file is renamed to uuid plus the extension
                // ModelDownloadProvider1_2 gives for this path.
                File dest = new File(mStorageDir, targetProp);
                MoveFileOperation moveOperation = new MoveFileOperation(source, fileName, dest, mediaUuid + ModelDownloadProvider1_2.getMediaFileExtension(node.getPath()), true, true);
                mProviderContext.execute(moveOperation, true);
                String path = moveOperation.get();
                if (path != null) {
                    putFileUriToMediaObj(mediaObj, path);
                }

                // The media row is written by a nested writer whose top object is this media JSON,
                // which by now carries its fileUri. The relation is queued with skip-if-exists, so
                // a media item shared by several objects keeps one link per pair.
                final ModelLegacyWriter1_2 visitor = new ModelLegacyWriter1_2(mContext, mProviderContext, mStorageDir, mModel, mAuthority, mDbAdapter, mediaObj,
                        false, null, mLanguage, mUuid, mCpUuid);
                IModel.IModelNode mediaModelObject = mModel.findNodeByPath("media");
                mediaModelObject.visit(visitor);
                final RowInsertOperation rowInsertOperation = visitor.mRootObjectOperation;
                JsonObject parent = mObjectsMap.get(parentPath).getAsJsonObject();
                JsonObject child = mediaObj;
                createRelationOp(rel, parent, child, mPathOperations.get(parentPath), rowInsertOperation, true);
            }

            // Links to brand image are with path "publisher.images"
        } else if (node.getPath().equals("publisher.images")) {
            // A publisher with no images array gets a media item built from its brand_logo uuid,
            // and only when brand_logo is a primitive.
            final JsonElement brandLogoElement = element.getAsJsonObject().get("brand_logo");
            if (brandLogoElement != null && brandLogoElement.isJsonPrimitive()) {

                JsonArray images = new JsonArray();
                // The new array is added to the publisher JSON, so the logo object below becomes
                // its only image.
                element.getAsJsonObject().add("images", images);

                String logoUuid = brandLogoElement.getAsString();
                if (logoUuid == null) {
                    Log.e(LOG_TAG, "logo_uuid not found %s", element);
                }

                File source = getDownloadedImageDir(mCpUuid);
                String fileName = getDownloadedPublisherImageFile(logoUuid);
                File dest = new File(mStorageDir, targetProp);

                // The logo object is given media metadata, its uuid, type "brand_logo" and a URI
                // from the model's URI provider, with the publisher as both root and parent under
                // path "publisher.images".
                JsonObject brandLogoObject = new JsonObject();
                JsonRoot.addObjectMetadata(brandLogoObject, "media", mModel.getScheme());
                brandLogoObject.add("uuid", new JsonPrimitive(logoUuid));
                brandLogoObject.add("type", new JsonPrimitive("brand_logo"));

                Uri uri = mModel.getJsonObjectUriProvider().getObjectUri(mAuthority, element.getAsJsonObject(),
                        element.getAsJsonObject(), brandLogoObject.getAsJsonObject(), "publisher.images", "media");
                JsonMedia.addUri(brandLogoObject.getAsJsonObject(), uri);
                images.add(brandLogoObject);

                // The logo file is looked up as <uuid>.png and renamed with the extension given
                // for "publisher.images".
                MoveFileOperation moveOperation = new MoveFileOperation(source, fileName, dest, logoUuid + ModelDownloadProvider1_2.getMediaFileExtension(node.getPath()), true, true);
                mProviderContext.execute(moveOperation, true);
                String path = moveOperation.get();
                if (path != null) {
                    putFileUriToMediaObj(brandLogoObject, path);
                }

                final ModelLegacyWriter1_2 visitor = new ModelLegacyWriter1_2(mContext, mProviderContext, mStorageDir, mModel, mAuthority, mDbAdapter, brandLogoObject, false, null, mLanguage, mUuid, mCpUuid);
                IModel.IModelNode mediaModelObject = mModel.findNodeByPath("media");
                mediaModelObject.visit(visitor);
                final RowInsertOperation rowInsertOperation = visitor.mRootObjectOperation;
                JsonObject parent = mObjectsMap.get(parentPath).getAsJsonObject();
                JsonObject child = brandLogoObject;
                createRelationOp(rel, parent, child, mPathOperations.get(parentPath), rowInsertOperation, true);
            }
        }
    }

    private void onLinkToContentProvider(IModel.IModelLink node, IModel.IModelRel rel) {
        Log.d(LOG_TAG, "Handling a link to a content provider");
        // Get the value of the property
        final String targetProp = node.getName();
        // A content provider link must resolve to a JSON object; a missing, null or non-object
        // target throws rather than being skipped.
        JsonElement element = mObjectsMap.get(getNodeParentPath(node));
        JsonElement target;
        final String parentPath = getNodeParentPath(node);
        if (element != null) {
            target = element.getAsJsonObject().get(targetProp);
            if (target != null && target != JsonNull.INSTANCE && target.isJsonObject()) {

                JsonObject targetObject = target.getAsJsonObject();
                // One provider row is written by a nested writer, then related to the parent row
                // with skip-if-exists.
                final ModelLegacyWriter1_2 visitor = new ModelLegacyWriter1_2(mContext, mProviderContext, mStorageDir, mModel, mAuthority, mDbAdapter, targetObject, false, null, mLanguage, mUuid, mCpUuid);
                IModel.IModelNode cpModelObject = mModel.findNodeByPath("content_provider");
                cpModelObject.visit(visitor);
                final RowInsertOperation rowInsertOperation = visitor.mRootObjectOperation;
                JsonObject parent = mObjectsMap.get(parentPath).getAsJsonObject();
                JsonObject child = targetObject;
                createRelationOp(rel, parent, child, mPathOperations.get(parentPath), rowInsertOperation, true);
            } else {
                throw new RuntimeException("Target element not found or it's not a JSON object, target=" + target);
            }

        } else {
            throw new RuntimeException("Source element not found for the link=" + node);
        }
    }

    private void onLinkToPublisher(IModel.IModelLink node, IModel.IModelRel rel) {
        Log.d(LOG_TAG, "Handling a link to a publisher");
        // Get the value of the property
        final String targetProp = node.getName();
        // Same checks as the content provider link: the source element must exist and the target
        // must be a JSON object, otherwise it throws.
        JsonElement element = mObjectsMap.get(getNodeParentPath(node));
        JsonElement target;
        final String parentPath = getNodeParentPath(node);
        if (element != null) {
            target = element.getAsJsonObject().get(targetProp);
            if (target != null && target != JsonNull.INSTANCE && target.isJsonObject()) {

                JsonObject targetObject = target.getAsJsonObject();
                // One publisher row is written by a nested writer and related to the parent with
                // skip-if-exists.
                final ModelLegacyWriter1_2 visitor = new ModelLegacyWriter1_2(mContext, mProviderContext, mStorageDir, mModel, mAuthority, mDbAdapter, targetObject, false, null, mLanguage, mUuid, mCpUuid);
                IModel.IModelNode publisherModelObject = mModel.findNodeByPath("publisher");
                publisherModelObject.visit(visitor);
                final RowInsertOperation rowInsertOperation = visitor.mRootObjectOperation;
                JsonObject parent = mObjectsMap.get(parentPath).getAsJsonObject();
                JsonObject child = targetObject;
                createRelationOp(rel, parent, child, mPathOperations.get(parentPath), rowInsertOperation, true);
            } else {
                throw new RuntimeException("Target element not found or it'ss not a JSON object, target=" + target);
            }

        } else {
            throw new RuntimeException("Source element not found for the link=" + node);
        }
    }

    private void onLinkToReference(IModel.IModelLink node, IModel.IModelRel rel) {
        Log.d(LOG_TAG, "Handling a link to a reference");
        // Get the value of the property
        final String targetProp = node.getName();
        JsonElement element = mObjectsMap.get(getNodeParentPath(node));
        JsonElement target;
        final String parentPath = getNodeParentPath(node);
        if (element != null) {
            target = element.getAsJsonObject().get(targetProp);
            // A non-empty array of compact guide objects is turned into reference objects by
            // ServerTankerExtension1_2. Each reference gets its own row under
            // "mtgobject_reference" and one relation row to the parent.
            if (target != null && target != JsonNull.INSTANCE && target.getAsJsonArray().size() > 0) {

                final JsonElement mtgObjectReference = ServerTankerExtension1_2.convertArrayOfCompactMtgObjectIntoReference(
                        (Model1_2) mModel, target.getAsJsonArray(), null);
                for (JsonElement ref : mtgObjectReference.getAsJsonArray()) {
                    final ModelLegacyWriter1_2 visitor = new ModelLegacyWriter1_2(mContext, mProviderContext,
                            mStorageDir, mModel, mAuthority, mDbAdapter, ref.getAsJsonObject(),
                            false, null, mLanguage, mUuid, mCpUuid);
                    IModel.IModelNode referenceModelObject = mModel.findNodeByPath("mtgobject_reference");
                    referenceModelObject.visit(visitor);
                    final RowInsertOperation rowInsertOperation = visitor.mRootObjectOperation;
                    JsonObject parent = mObjectsMap.get(parentPath).getAsJsonObject();
                    JsonObject child = ref.getAsJsonObject();
                    createRelationOp(rel, parent, child, mPathOperations.get(parentPath), rowInsertOperation, true);

                }
            } else {
                // Ignore, its okay that no mtg object references exists
            }

        } else {
            throw new RuntimeException("Source element not found for the link=" + node);
        }

    }


    /**
     * Adds object metadata and flattens the JSON with JsonUtils.getPlainObject for this model
     * node, then stores the text in the "json" column. For an array every element must be an
     * object, and each element is flattened and stored in one JSON array string.
     */
    private RowInsertOperation createObjectInsertOperation(IModel.IModelObject model, JsonElement json, IModel.IModelObject parentModel, JsonElement parentJson) {
        RowInsertOperation rowInsertOperation;

        // Put the json into CV. It would be good to have a generic way to do it
        ContentValues cv = new ContentValues();
        ContentValues skipIfExistArgs = new ContentValues();
        String jsonStr;
        if (json.isJsonObject()) {
            JsonRoot.addObjectMetadata(json.getAsJsonObject(), model.getPath(), mModel.getScheme());
            JsonObject plainObj = JsonUtils.getPlainObject(json.getAsJsonObject(), model);
            jsonStr = plainObj.toString();
        } else if (json.isJsonArray()) {
            final JsonArray array = new JsonArray();
            for (JsonElement obj : json.getAsJsonArray()) {
                JsonRoot.addObjectMetadata(obj.getAsJsonObject(), model.getPath(), mModel.getScheme());
                JsonObject plainObj = JsonUtils.getPlainObject(obj.getAsJsonObject(), model);
                array.add(plainObj);
            }
            jsonStr = array.toString();
        } else {
            throw new RuntimeException("Trying to write a json element which is neither object nor array");
        }
        cv.put("json", jsonStr);

        final String path = model.getPath();
        // A non-null parentModel marks a dependent row. Content rows also get the anchor and a
        // status of 0.
        if (parentModel != null) {

            if ("mtgobject.content".equals(path)) {
                // add anchor uri
                if (mAnchorUri != null) {
                    cv.put("anchor_uri", mAnchorUri);
                }

                cv.put("status", 0);
            }

            rowInsertOperation = createDependentRowInsertOperation(parentModel, parentJson, cv);
        } else {
            // For a top object, the root key comes from mRoot's uuid. For "mtgobject" the uuid
            // goes only into the skip-if-exist arguments, so the key column itself is filled when
            // the primary-key property is visited. For the other four paths it is also put into
            // the row, and references also get ref_type "link".
            if (mRootObjectOperation != null) {
                rowInsertOperation = mRootObjectOperation;
            } else {
                if ("mtgobject".equals(path)) {

                    String uuid = mRoot.getAsJsonPrimitive("uuid").getAsString();

                    skipIfExistArgs.put(model.getPrimaryKey().getName(), uuid);
                } else if ("content_provider".equals(path)) {
                    String uuid = mRoot.getAsJsonPrimitive("uuid").getAsString();

                    cv.put(model.getPrimaryKey().getName(), uuid);
                    skipIfExistArgs.put(model.getPrimaryKey().getName(), uuid);
                } else if ("publisher".equals(path)) {
                    String uuid = mRoot.getAsJsonPrimitive("uuid").getAsString();

                    cv.put(model.getPrimaryKey().getName(), uuid);
                    skipIfExistArgs.put(model.getPrimaryKey().getName(), uuid);
                } else if ("mtgobject_reference".equals(path)) {
                    String uuid = mRoot.getAsJsonPrimitive("uuid").getAsString();

                    cv.put(model.getPrimaryKey().getName(), uuid);
                    cv.put("ref_type", "link");
                    skipIfExistArgs.put(model.getPrimaryKey().getName(), uuid);
                } else if ("media".equals(path)) {
                    String uuid = mRoot.getAsJsonPrimitive("uuid").getAsString();

                    cv.put(model.getPrimaryKey().getName(), uuid);
                    skipIfExistArgs.put(model.getPrimaryKey().getName(), uuid);
                }

                rowInsertOperation = new RowInsertOperation(mProviderContext.getWritableDatabase());
            }
        }

        // Table, values and skip-if-exist arguments are applied here to every operation, whichever
        // branch created it.
        rowInsertOperation.setTableName(model);
        rowInsertOperation.setContentValues(cv);
        rowInsertOperation.setSkipIfExist(skipIfExistArgs);

        return rowInsertOperation;
    }

    /**
     * The operation is recorded by path before it is queued, so dependent rows and relations
     * created later can point at it.
     */
    private void enqueueObjectInsertOp(String path, RowInsertOperation op) {
        mPathOperations.put(path, op);
        mProviderContext.enqueue(op);
    }

    /**
     * Uses getRefKey to decide the parent reference. Example: a parent keyed by a string "uuid"
     * gets that value copied straight into the row. A parent keyed by "id", a key with a null
     * name, or a non-string, non-number value makes the row wait on the parent operation's
     * generated id, stored in the column <parent table>_id.
     */
    private RowInsertOperation createDependentRowInsertOperation(IModel.IModelObject parentNode, JsonElement parent, ContentValues cv) {
        RowInsertOperation operation;
        final Pair<String, JsonPrimitive> refKey = getRefKey(parentNode, parent.getAsJsonObject());
        boolean dependentId = "id".equals(refKey.first);
        if (!dependentId && refKey.first != null) {
            if (refKey.second.isString()) {
                cv.put(refKey.first, refKey.second.getAsString());
            } else if (refKey.second.isNumber()) {
                cv.put(refKey.first, refKey.second.getAsInt());
            } else {
                dependentId = true;
            }
        } else {
            dependentId = true;
        }
        if (dependentId) { // The inserted row depends from id of the inserted row of parent object
            PendingLongValInsertOperation insertOperation = new PendingLongValInsertOperation(mProviderContext.getWritableDatabase());
            operation = insertOperation;
            final RowInsertOperation parentOperation = mPathOperations.get(parentNode.getPath());
            // The parent's insert must already be registered in mPathOperations, which visitObject
            // does before its children are visited.
            if (parentOperation == null)
                throw new RuntimeException("No parent operation defined for row id reference column");
            insertOperation.setPendingColumn(AModelDbHelper.getTableName(parentNode) + "_id", parentOperation);
            insertOperation.setSkipIfExist();
        } else {
            operation = new RowInsertOperation(mProviderContext.getWritableDatabase());
            operation.setSkipIfExist(cv);
        }
        return operation;
    }

    /**
     * Chooses the relation insert by which sides are keyed by "id". If both are, a
     * RelationInsertOperation fills both <table>_id columns from the two operations' generated
     * ids. If one side is, that side waits on its operation's id and the other side's key is
     * copied in. If neither is, both key values are copied. skipIfExists adds a duplicate check
     * built from the copied values, and is not used when both sides are "id".
     */
    private void createRelationOp(IModel.IModelRel modelRel, JsonObject lhsItem, JsonObject rhsItem, RowInsertOperation lhsOperation, RowInsertOperation rhsOperation, boolean skipIfExists) {
        final String refLhs = modelRel.getRef1();
        final String refRhs = modelRel.getRef2();

        IModel.IModelNode leftNode = mModel.findNodeByPath(refLhs);
        IModel.IModelNode rightNode = mModel.findNodeByPath(refRhs);

        if (!leftNode.isObject() || !rightNode.isObject())
            throw new IllegalArgumentException(String.format("Attempting to create a relation to non-object, from %s to %s", refLhs, refRhs));

        IModel.IModelObject lhsNode = (IModel.IModelObject) leftNode;
        IModel.IModelObject rhsNode = (IModel.IModelObject) rightNode;

        Pair<String, JsonPrimitive> lhsRefKey = getRefKey(lhsNode, lhsItem);
        Pair<String, JsonPrimitive> rhsRefKey = getRefKey(rhsNode, rhsItem);

        ContentValues cv = new ContentValues();
        final RowInsertOperation operation;
        if ("id".equals(lhsRefKey.first) && "id".equals(rhsRefKey.first)) {
            RelationInsertOperation relationOperation = new RelationInsertOperation(mProviderContext.getWritableDatabase());
            operation = relationOperation;
            relationOperation.setFirstRefColumn(AModelDbHelper.getTableName(lhsNode) + "_id", lhsOperation);
            relationOperation.setSecondRefColumn(AModelDbHelper.getTableName(rhsNode) + "_id", rhsOperation);
        } else if ("id".equals(lhsRefKey.first)) {
            PendingLongValInsertOperation pendingOperation = new PendingLongValInsertOperation(mProviderContext.getWritableDatabase());
            operation = pendingOperation;
            putColumnValue(rhsRefKey, cv);
            pendingOperation.setPendingColumn(AModelDbHelper.getTableName(lhsNode) + "_id", lhsOperation);
            if (skipIfExists)
                operation.setSkipIfExist(cv);
        } else if ("id".equals(rhsRefKey.first)) {
            PendingLongValInsertOperation pendingOperation = new PendingLongValInsertOperation(mProviderContext.getWritableDatabase());
            putColumnValue(lhsRefKey, cv);
            pendingOperation.setPendingColumn(AModelDbHelper.getTableName(rhsNode) + "_id", rhsOperation);
            if (skipIfExists)
                pendingOperation.setSkipIfExist(cv);
            operation = pendingOperation;
        } else {
            operation = new RowInsertOperation(mProviderContext.getWritableDatabase());
            putColumnValue(lhsRefKey, cv);
            putColumnValue(rhsRefKey, cv);

            if (skipIfExists)
                operation.setSkipIfExist(cv);
        }

        operation.setTableName(modelRel);
        operation.setContentValues(cv);
        mProviderContext.enqueue(operation);
    }


    /**
     * String keys are stored as strings; any other primitive is stored through getAsInt.
     */
    private void putColumnValue(Pair<String, JsonPrimitive> refKey, ContentValues cv) {
        if (refKey.second.isString()) {
            cv.put(refKey.first, refKey.second.getAsString());
        } else {
            cv.put(refKey.first, refKey.second.getAsInt());
        }
    }

    /**
     * Compares dot-separated location numbers segment by segment as integers. Example: "2.10"
     * sorts after "2.9" because 10 > 9, and "2" sorts before "2.1" because the shorter one wins
     * once all shared segments are equal. A child with no number has no segments, so it sorts
     * before any numbered child. A segment that cannot be parsed is read as Integer.MAX_VALUE, so
     * with non-negative numbers it sorts after the numeric ones.
     */
    private Comparator<JsonElement> mLocationNumberComparator = new Comparator<JsonElement>() {
        // Note that this comparator imposes orderings that are inconsistent with equals.
        @Override
        public int compare(JsonElement el1, JsonElement el2) {
            final String locationNumber1 = getLocationNumber(el1);
            final String locationNumber2 = getLocationNumber(el2);

            final String[] elements1 = (locationNumber1 != null) ? locationNumber1.split("\\.") : new String[0];
            final String[] elements2 = (locationNumber2 != null) ? locationNumber2.split("\\.") : new String[0];

            for (int i = 0; i < elements1.length && i < elements2.length; ++i) {
                int int1 = Integer.MAX_VALUE;
                int int2 = Integer.MAX_VALUE;
                try {
                    int1 = Integer.parseInt(elements1[i]);
                } catch (NumberFormatException e) {
                    Log.e(LOG_TAG, "Exhibit location comparator: unable to parse %s", elements1[i]);
                }
                try {
                    int2 = Integer.parseInt(elements2[i]);
                } catch (NumberFormatException e) {
                    Log.e(LOG_TAG, "Exhibit location comparator: unable to parse %s", elements2[i]);
                }

                if (int1 != int2) {
                    return int1 - int2;
                }
            }
            return elements1.length - elements2.length;
        }

        // Returns location.number as a string, or null when the element is not an object, has no
        // location object, or the number is missing or JSON null.
        String getLocationNumber(JsonElement el) {
            JsonElement locationElement;
            if (el != null && el.isJsonObject() && (locationElement = ((JsonObject) el).get("location")) != null && locationElement.isJsonObject()) {
                JsonElement numberElement = ((JsonObject) locationElement).get("number");
                return (numberElement != null && numberElement != JsonNull.INSTANCE) ? numberElement.getAsString() : null;
            }
            return null;
        }
    };
}
