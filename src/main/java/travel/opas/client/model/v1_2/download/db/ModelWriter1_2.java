/*
 * Writes a downloaded object model into the local database by walking the model tree as a visitor
 * and queueing insert operations on the provider context. The first object a writer visits becomes
 * its root, either read from the download directory with etags taken from estimate files, or taken
 * from a JSON object handed to the constructor. Each JSON element placed in a row, and the insert
 * operation for that row, is stored under a "path:index" key; later visits to properties, nested
 * objects and links find their parent's elements and operations through those keys, so a parent
 * must be visited before anything beneath it. Links start child writers whose root insert
 * operation is joined to the parent's operation by a relation-table row. Media and map files are
 * moved into the downloads directory, and their file URIs are written into the JSON before it is
 * serialized.
 */
package travel.opas.client.model.v1_2.download.db;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.tellevik.core2.IModel;
import org.tellevik.core2.IModel.IModelLink;
import org.tellevik.core2.IModel.IModelNode;
import org.tellevik.core2.IModel.IModelObject;
import org.tellevik.core2.IModel.IModelProperty;
import org.tellevik.core2.IModel.IModelProperty.Type;
import org.tellevik.core2.IModel.IModelRel;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.framework.utils.JsonUtils;

import travel.opas.client.download.cp.ContentProviderContext;
import travel.opas.client.download.cp.operations.file.MoveFileOperation;
import travel.opas.client.download.cp.operations.insert.PendingLongValInsertOperation;
import travel.opas.client.download.cp.operations.insert.RelationInsertOperation;
import travel.opas.client.download.cp.operations.insert.RowInsertOperation;
import travel.opas.client.download.db.AModelDbHelper;
import travel.opas.client.download.service.ModelDownloaderContext;
import travel.opas.client.model.v1_2.download.ModelDownloadProvider1_2;
import travel.opas.client.model.v1_2.download.ModelDownloaderContext1_2;
import travel.opas.client.util.Log;

/**
 * Each instance serves one root object: mTopObject lets only the first visited object act as the
 * root, and the two maps hold the elements and operations of that one tree. Every link handler
 * creates a new child writer instead of reusing this one, so each nested root gets its own maps
 * and its own mRootObjectOperation.
 */
public class ModelWriter1_2 extends ADbModelVisitor {

    private static final String LOG_TAG = ModelWriter1_2.class.getSimpleName();

    private final String mAuthority;
    /**
     * Uuid of the object whose download, children, collections and map files are read. It is null
     * in writers built on a parsed JSON root, so the file lookups and the anchor check that use it
     * apply only to writers built from a uuid.
     */
    private final String mUuid;
    /**
     * Language used to pick one entry from a content array in onNewObject, and used to build the
     * content URI compared against mAnchorUri.
     */
    private final String mLanguage;
    /**
     * Anchor URI, written to the content row only when it equals the content URI built for this
     * object's uuid and language.
     */
    private final String mAnchorUri;
    private final ModelDownloaderContext1_2 mDownloadContext;
    /**
     * Base directory for moved files. Media goes into a subfolder named after the link property,
     * and the map goes into "map".
     */
    private final File mDownloadsDir;

    /**
     * True until the first downloadable object is visited. That first object is the root, read
     * from a file or taken from mRoot; every later object is read out of the stored JSON of its
     * parent.
     */
    private boolean mTopObject = true;
    /**
     * Root JSON object. It is set by the private constructor or by readMtgObject, and is read for
     * the uuid, the "hash" field and a generated media uuid.
     */
    private JsonObject mRoot;
    /**
     * Insert operations keyed "path:index", for example "mtgobject.content:0". Children and
     * relations use this map to find the operation their row depends on.
     */
    private Map<String, RowInsertOperation> mPathAliasOperations = new HashMap<String, RowInsertOperation>();
    /**
     * JSON elements keyed like the operations. getStoredObjects stops at the first missing index,
     * so indices must be stored contiguously from 0.
     */
    private Map<String, JsonElement> mPathsToObjectsMap = new HashMap<String, JsonElement>();

    /**
     * Insert operation for the root row. A parent writer reads it after visit returns, to build
     * the relation row that links the parent to this child.
     */
    private RowInsertOperation mRootObjectOperation;

    /**
     * @see ModelWriter1_2#ModelWriter1_2(ContentProviderContext, ModelDownloaderContext1_2, File, String, IModel, String, String, String)
     */
    private ModelWriter1_2(ContentProviderContext providerContext, ModelDownloaderContext1_2 downloadContext, File downloadsDir, String authority, IModel model, JsonObject root, String language, String anchorUri) {
        // For nested objects that are already parsed: the root is taken as given and mUuid stays
        // null. language is kept as the language used to pick content, and anchorUri as the
        // anchor URI.
        super(providerContext, model);
        this.mAuthority = authority;
        this.mUuid = null;
        this.mLanguage = language;
        this.mAnchorUri = anchorUri;
        this.mRoot = root;
        this.mDownloadContext = downloadContext;
        this.mDownloadsDir = downloadsDir;
    }

    /**
     * @see ADbModelVisitor#ADbModelVisitor(ContentProviderContext, IModel)
     */
    public ModelWriter1_2(ContentProviderContext providerContext, ModelDownloaderContext1_2 downloadContext, File downloadsDir, String authority, IModel model, String uuid, String language,
            String anchorUri) {
        // mRoot is left unset here; readMtgObject fills it when the root node is "mtgobject".
        super(providerContext, model);
        this.mAuthority = authority;
        this.mUuid = uuid;
        this.mAnchorUri = anchorUri;
        this.mLanguage = language;
        this.mDownloadContext = downloadContext;
        this.mDownloadsDir = downloadsDir;
    }

    @Override
    public void visitObject(IModelObject node) {
        // Checked first so a cancelled download stops before any further operation is queued.
        mProviderContext.throwIfCancelled();
        // Nothing is stored for a non-downloadable object, so later lookups by its path come back
        // empty.
        if (!node.isDownloadable()) {
            return;
        }

        // visitObject declares no checked exceptions, so an IOException from reading files is
        // logged and rethrown unchecked, which aborts the walk.
        try {
            onNewObject(node);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Got IOException while processing %s", node.getPath());
            Log.e(LOG_TAG, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void visitProperty(IModelProperty node) {
        mProviderContext.throwIfCancelled();
        // Populate row insert operation value set
        String parentNodePath = getNodeParentPath(node);
        List<JsonElement> jsonElements = getStoredObjects(parentNodePath);
        if (jsonElements.isEmpty()) {
            return;
        }

        Type fieldType = node.getPropertyType();
        // Only properties that map to a column or to the primary key add values. Any other
        // property writes nothing here.
        if (node.isColumn() || node.isPrimary()) {
            // Counts the stored parent elements. For a single-object element it is the index of
            // the operation that receives the value, matching the index that onNewObject stored it
            // under.
            int storedIndex = 0;
            for (JsonElement jsonObject : jsonElements) {
                Iterator<JsonElement> arrayIterator = null;
                // An element stored as a whole array, which happens when its node can be plain,
                // spreads its values over the operations at indices 0, 1, 2 and so on, one per
                // array item.
                if (jsonObject.isJsonArray()) {
                    arrayIterator = jsonObject.getAsJsonArray().iterator();
                }
                int index = 0;
                if (arrayIterator != null) {
                    // The index follows the position within the array
                    JsonElement element = null;
                    while (arrayIterator.hasNext()) {
                        element = arrayIterator.next().getAsJsonObject();
                        populateForJsonElement(node, fieldType, parentNodePath, element, index);
                        index++;
                    }
                } else {
                    // No array found, there's just one JSON element
                    populateForJsonElement(node, fieldType, parentNodePath, jsonObject.getAsJsonObject(), storedIndex);
                }
                storedIndex++;
            }
        }
    }

    private void populateForJsonElement(IModelProperty node, Type fieldType, String parentNodePath, JsonElement jsonElement, int index) {
        // Finds the row operation queued for this parent element and puts the value into its
        // ContentValues, so the value lands in the row already enqueued for that element.
        RowInsertOperation rowOperation = getStoredOperation(parentNodePath, index);
        ContentValues cv = rowOperation.getContentValues();
        // Put primary key, if specified
        if (node.isPrimary()) {
            if (fieldType == Type.INTEGER) {
                cv.put(node.getName(), jsonElement.getAsJsonObject().getAsJsonPrimitive(node.getName()).getAsInt());
            } else if (fieldType == Type.STRING) {
                cv.put(node.getName(), jsonElement.getAsJsonObject().getAsJsonPrimitive(node.getName()).getAsString());
            }
        } else if (node.isColumn()) {
            // A column absent from the JSON yields null here and is left out of the row rather
            // than written as null.
            JsonPrimitive property = jsonElement.getAsJsonObject().getAsJsonPrimitive(node.getName());

            if (property != null) {
                switch (fieldType) {
                    case INTEGER:
                        cv.put(node.getName(), property.getAsInt());
                        break;
                    case STRING:
                        cv.put(node.getName(), property.getAsString());
                        break;
                    case DOUBLE:
                        // Doubles are stored as text, for example 1.5 becomes "1.5".
                        cv.put(node.getName(), Double.toString(property.getAsDouble()));
                        break;
                    case BOOLEAN:
                        // Booleans are stored as integers: a JSON true/false as 1/0, a number as it is.
                        cv.put(node.getName(), property.isBoolean() ? (property.getAsBoolean() ? 1 : 0) : property.getAsInt());
                        break;
                    case ENUM:
                        cv.put(node.getName(), property.getAsString());
                        break;
                    // STRING_ARRAY and BINARY are read as a single JSON primitive and stored as
                    // its string form, like ENUM and STRING.
                    case STRING_ARRAY:
                        cv.put(node.getName(), property.getAsString());
                        break;
                    case BINARY:
                        cv.put(node.getName(), property.getAsString());
                        break;
                }
            }
        }
    }

    @Override
    public void visitLink(IModelLink node) {
        mProviderContext.throwIfCancelled();
        // Depending on location, we should parse corresponding objects and add them to the DB
        String relPath = node.getRef();
        IModelRel rel = mModel.findRel(relPath);
        String targetName = rel.getRef(node.getTargetField());
        switch (targetName) {
            case "mtgobject":
                // Reading the children or collections files can fail with an IOException, which is
                // rethrown unchecked with only its message.
                try {
                    onLinkToMtgObject(node, rel);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new IllegalArgumentException(e.getMessage());
                }
                break;

            case "mtgobject_reference":
                onLinkToReference(node, rel);
                break;

            case "media":
                onLinkToMedia(node, rel);
                break;

            case "content_provider":
                onLinkToContentProvider(node, rel);
                break;

            case "publisher":
                onLinkToPublisher(node, rel);
                break;

            case "country":
                onLinkToCountry(node, rel);
                break;

            case "city":
                onLinkToCity(node, rel);
                break;

            case "sponsors":
                onLinkToSponsors(node, rel);
                break;
        }
    }

    /**
     * Relation rows are created from links, in createRelationOp, not from relation nodes
     * themselves.
     */
    @Override
    public void visitRel(IModelRel node) {
    }

    /**
     * Reads linked mtgobjects from a run of numbered files: offset i starts at 0 and grows by 20
     * per pass, the same 20 passed to the file-name helper, so the files tried are at 0, 20, 40
     * and so on. Each listed object gets its own writer built from its uuid, which reads that
     * object's own download file, and then a relation row to this object. The first missing file
     * ends the method.
     */
    private void onLinkToMtgObject(IModelLink link, IModelRel rel) throws IOException {
        String linkPath = link.getPath();
        int i = 0;
        boolean queuePending = false;
        do {
            // Find the page file correspondingly
            IModelObject object = null;
            File children = null;
            // Only the children and collections paths have files. Any other link path leaves
            // children null and ends the method at the existence check.
            switch (linkPath) {
                case "mtgobject.content.children":
                    children = new File(mDownloadContext.getFullDownloadDir(),
                            ModelDownloaderContext.getDownloadChildrenFile(mUuid, mDownloadContext.getTimestamp(), i, 20));
                    break;

                case "mtgobject.content.collections":
                    children = new File(mDownloadContext.getFullDownloadDir(),
                            ModelDownloaderContext.getDownloadCollectionsFile(mUuid, mDownloadContext.getTimestamp(), i, 20));
                    break;

                default:
                    break;
            }

            // A missing file ends the whole method, including on the first pass, so an object
            // without a first file queues no links of this kind.
            queuePending = children != null && children.exists();
            if (!queuePending) {
                Log.d(LOG_TAG, "File link to MTG objects not found, link=%s, uuid=%s", linkPath, mUuid);
                return;
            }

            // Here we should parse these children one by one
            JsonElement elements = null;
            // When the download is cancelled no file is read, elements stays null, and the else
            // branch below throws.
            if (!mProviderContext.isCanceled()) {
                InputStream is = null;
                try {
                    is = new FileInputStream(children);
                    JsonReader reader = new JsonReader(new InputStreamReader(is));
                    // Prepare paths to include
                    elements = JsonUtils.readElement(reader, new StringBuilder("mtgobject"), mModel, mModel.getAllPaths(true), null, mProviderContext.getCancellationSignal(),
                            false);
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
            }
            // Should parse for each object
            if (elements != null && elements.isJsonArray()) {
                JsonArray array = (JsonArray)elements;
                String path = getNodeParentPath(link);
                // Every stored source element is linked to every object in the file. In practice
                // the source is the root object stored at index 0.
                for (JsonElement srcEl : getStoredObjects(path)) {
                    for (JsonElement destEl : array) {
                        String uuid = destEl.getAsJsonObject().getAsJsonPrimitive("uuid").getAsString();
                        Log.v(LOG_TAG, "Adding %s %s for %s", uuid, linkPath, mUuid);
                        // The child is built from the uuid in the listed JSON, not from the JSON
                        // itself, so it reads its full object and its own children through
                        // readMtgObject.
                        ModelWriter1_2 childWriter = new ModelWriter1_2(mProviderContext, mDownloadContext, mDownloadsDir, mAuthority, mModel, uuid, mLanguage, mAnchorUri);
                        object = (IModelObject)mModel.findNodeByPath("mtgobject");
                        object.visit(childWriter);
                        RowInsertOperation rootInsertOp = childWriter.mRootObjectOperation;
                        // uniqueOnly is false, so the relation row gets no skip-if-exist values,
                        // unlike the other link handlers. The source row is always the parent
                        // operation stored at index 0.
                        this.createRelationOp(rel, srcEl.getAsJsonObject(), destEl.getAsJsonObject(), getStoredOperation(path, 0), rootInsertOp, false);
                    }
                }
            } else {
                // A file that exists but does not parse to an array stops the download with an
                // exception.
                throw new RuntimeException("Something went wrong, no collections could be read for object or not an array, uuid=" + mUuid);
            }
            // Moves to the next file, for example from offset 20 to 40. The loop only ends through
            // the return above or an exception.
            i += 20;
        } while (queuePending);
    }

    private void onLinkToMedia(IModelLink link, IModelRel rel) {
        Log.d(LOG_TAG, "Handling link to media");
        String propertyName = link.getName();
        String parentPath = getNodeParentPath(link);
        // Media must hang off a stored parent element. With none, the download fails instead of
        // silently dropping the media.
        List<JsonElement> parents = getStoredObjects(parentPath);
        if (parents.isEmpty()) {
            throw new RuntimeException("Source element not found for the link=" + link);
        }
        for (JsonElement srcEl : parents) {
            // A parent element may be a single object or an array of objects. With no iterator,
            // the do-while body runs exactly once, for the element itself.
            Iterator<JsonElement> arrayIt = null;
            if (srcEl.isJsonArray()) {
                arrayIt = srcEl.getAsJsonArray().iterator();
            }

            do {
                JsonObject object = null;
                if (arrayIt != null) {
                    object = arrayIt.next().getAsJsonObject();
                } else {
                    object = srcEl.getAsJsonObject();
                }

                // The media list sits under the link's own name, for example "images", in each
                // parent object. An absent or null value adds nothing.
                JsonElement jMedias = object.get(propertyName);
                if (jMedias != null && jMedias != JsonNull.INSTANCE) {
                    if (jMedias.isJsonArray()) {
                        for (JsonElement jElement : jMedias.getAsJsonArray()) {
                            if (jElement.isJsonObject()) {
                                JsonObject jMedia = jElement.getAsJsonObject();
                                ModelWriter1_2 childWriter = null;

                                // A missing uuid is only logged. Processing continues, and the
                                // video branch below is the one that skips the file move when it
                                // is null.
                                String mediaUUID = ((Model1_2)mModel).getMediaUUID(jMedia);
                                if (mediaUUID == null) {
                                    Log.e(LOG_TAG, "media UUID not found %s", jMedia);
                                }

                                // Copy media file to local storage
                                String mediaFilePath = null;
                                // The link path chooses which download file name holds the media.
                                // Among object and reference images, an entry whose "type" is
                                // "map" uses the map-image name. The "type" field is read without
                                // a check, so image entries must carry it.
                                if (link.getPath().equals("mtgobject.content.images") || link.getPath().equals("mtgobject_reference.content.images")) {
                                    if (!(jMedia.getAsJsonPrimitive("type").getAsString().equals("map"))) {
                                        mediaFilePath = ModelDownloaderContext.getDownloadImageFile(mediaUUID, mDownloadContext.getTimestamp());
                                    } else {
                                        mediaFilePath = ModelDownloaderContext.getDownloadImageMapFile(mediaUUID, mDownloadContext.getTimestamp());
                                    }

                                } else if (link.getPath().equals("publisher.images")) {
                                    mediaFilePath = ModelDownloaderContext.getDownloadImagePublisherFile(mediaUUID, mDownloadContext.getTimestamp());
                                } else if (link.getPath().equals("mtgobject.content.audio")) {
                                    mediaFilePath = ModelDownloaderContext.getDownloadAudioFile(mediaUUID, mDownloadContext.getTimestamp());
                                } else if (link.getPath().equals("mtgobject.content.video")) {
                                    // Video without a uuid has no file to move, so mediaFilePath
                                    // stays null and the move is skipped.
                                    if (mediaUUID != null) {
                                        mediaFilePath = ModelDownloaderContext.getDownloadVideoFile(mediaUUID, mDownloadContext.getTimestamp());
                                    } else {
                                        mediaFilePath = null;
                                    }
                                } else if (link.getPath().equals("sponsors.images")) {
                                    mediaFilePath = ModelDownloaderContext.getDownloadImageSponsorFile(mediaUUID, mDownloadContext.getTimestamp());
                                } else {
                                    // An unexpected path returns from the whole method, so no
                                    // media after this one, in this or any later parent, is
                                    // written.
                                    Log.e(LOG_TAG, "Unexpected link type %s", link.getPath());
                                    // should not reach here
                                    return;
                                }
                                if (mediaFilePath != null) {
                                    // The file goes from the download directory into a subfolder
                                    // of mDownloadsDir named after the link property, renamed to
                                    // the media uuid plus the extension chosen for this link path.
                                    MoveFileOperation moveFileOperation = new MoveFileOperation(mDownloadContext.getFullDownloadDir(), mediaFilePath, new File(mDownloadsDir, propertyName),
                                            mediaUUID + ModelDownloadProvider1_2.getMediaFileExtension(link.getPath()), true, true);
                                    mProviderContext.execute(moveFileOperation, true);
                                    // Writing copied file to the media content as a column value
                                    String copiedFilePath = moveFileOperation.get();
                                    if (copiedFilePath != null) {
                                        putFileUriToMediaObj(jMedia, copiedFilePath);
                                    }
                                }
                                // The child is created after fileUri is added, so the media JSON
                                // it serializes already carries the local file URI along with any
                                // etag set by readMtgObject.
                                childWriter = new ModelWriter1_2(mProviderContext, mDownloadContext, mDownloadsDir, mAuthority, mModel, jMedia, mLanguage, mAnchorUri);
                                IModelObject mediaObj = (IModelObject)mModel.findNodeByPath("media");
                                mediaObj.visit(childWriter);
                                RowInsertOperation rootInsertOp = childWriter.mRootObjectOperation;

                                // Joins the current parent object to this media entry. uniqueOnly
                                // is true, so an identical relation row is not inserted twice.
                                this.createRelationOp(rel, object, jMedia, getStoredOperation(parentPath, 0), rootInsertOp, true);
                            } else
                                throw new RuntimeException("Target is not a JSON object");
                        }
                    }
                }
            } while (arrayIt != null && arrayIt.hasNext());
        }
    }

    private void onLinkToContentProvider(IModelLink link, IModelRel rel) {
        Log.d(LOG_TAG, "Handling a link to a content provider");
        // Put this content provider
        String propertyName = link.getName();
        String parentPath = getNodeParentPath(link);
        List<JsonElement> parents = getStoredObjects(parentPath);
        if (parents == null) {
            throw new RuntimeException("Source element not found for the link=" + link);
        }
        for (JsonElement srcEl : parents) {
            // A content provider must be present as an object under the link name in every parent
            // element. Otherwise the download fails, while missing countries and cities below are
            // just skipped.
            JsonElement jCp = srcEl.getAsJsonObject().get(propertyName);
            if (jCp == null || jCp == JsonNull.INSTANCE || !jCp.isJsonObject()) {
                throw new RuntimeException("Target element not found or it's not a JSON object, target=" + jCp);
            }
            JsonObject jCpObj = jCp.getAsJsonObject();
            // The child writer takes the nested JSON as its root, so it reads no file and uses the
            // object's "uuid" as the primary key in createObjectInsertOperation.
            ModelWriter1_2 childWriter = new ModelWriter1_2(mProviderContext, mDownloadContext, mDownloadsDir, mAuthority, mModel, jCpObj, mLanguage, mAnchorUri);
            IModelObject cpNode = (IModelObject)mModel.findNodeByPath("content_provider");
            cpNode.visit(childWriter);
            RowInsertOperation rootInsertOp = childWriter.mRootObjectOperation;

            this.createRelationOp(rel, srcEl.getAsJsonObject(), jCpObj, getStoredOperation(parentPath, 0), rootInsertOp, true);
        }
    }

    private void onLinkToPublisher(IModelLink link, IModelRel rel) {
        Log.d(LOG_TAG, "Handling a link to a publisher");
        // Put this publisher
        String propertyName = link.getName();
        String parentPath = getNodeParentPath(link);
        List<JsonElement> parents = getStoredObjects(parentPath);
        // As with the content provider, a publisher is required: having no parent element, or no
        // publisher object in a parent, throws.
        if (parents.isEmpty()) {
            throw new RuntimeException("Source element not found for the link=" + link);
        }
        for (JsonElement srcEl : parents) {
            JsonElement jPublisher = srcEl.getAsJsonObject().get(propertyName);
            if (jPublisher == null || jPublisher == JsonNull.INSTANCE || !jPublisher.isJsonObject()) {
                throw new RuntimeException("Target element not found or it'ss not a JSON object, target=" + jPublisher);
            }
            JsonObject jPublisherObj = jPublisher.getAsJsonObject();
            ModelWriter1_2 childWriter = new ModelWriter1_2(mProviderContext, mDownloadContext, mDownloadsDir, mAuthority, mModel, jPublisherObj, mLanguage, mAnchorUri);
            IModelObject publisherNode = (IModelObject)mModel.findNodeByPath("publisher");
            publisherNode.visit(childWriter);
            RowInsertOperation rootInsertOp = childWriter.mRootObjectOperation;
            this.createRelationOp(rel, srcEl.getAsJsonObject(), jPublisherObj, getStoredOperation(parentPath, 0), rootInsertOp, true);
        }
    }

    private void onLinkToSponsors(IModelLink link, IModelRel rel) {
        Log.d(LOG_TAG, "Handling a link to sponsors");
        // Put these sponsors
        String propertyName = link.getName();
        String parentPath = getNodeParentPath(link);
        List<JsonElement> parents = getStoredObjects(parentPath);
        // Sponsors are optional: no parent element, or a null or absent sponsors value, adds
        // nothing and raises no error.
        if (parents.isEmpty()) {
            return;
        }
        for (JsonElement srcEl : parents) {
            JsonElement jSponsors = srcEl.getAsJsonObject().get(propertyName);
            if (jSponsors == null || jSponsors == JsonNull.INSTANCE) {
                continue;
            }

            // Here, we should parse them one by one
            for (JsonElement jSpon : jSponsors.getAsJsonArray()) {
                JsonObject jSponObj = jSpon.getAsJsonObject();
                ModelWriter1_2 childWriter = new ModelWriter1_2(mProviderContext, mDownloadContext, mDownloadsDir, mAuthority, mModel, jSponObj, mLanguage, mAnchorUri);
                IModelObject sponsorsNode = (IModelObject)mModel.findNodeByPath("sponsors");
                sponsorsNode.visit(childWriter);
                RowInsertOperation rootInsertOp = childWriter.mRootObjectOperation;
                this.createRelationOp(rel, srcEl.getAsJsonObject(), jSponObj, getStoredOperation(parentPath, 0), rootInsertOp, true);
            }
        }
    }

    private void onLinkToReference(IModelLink link, IModelRel rel) {
        Log.d(LOG_TAG, "Handling a link to a reference");
        // Put these references
        String propertyName = link.getName();
        String parentPath = getNodeParentPath(link);
        List<JsonElement> parents = getStoredObjects(parentPath);
        // A reference list needs a stored parent, but an absent or null list in a parent is
        // skipped.
        if (parents.isEmpty()) {
            throw new RuntimeException("Source element not found for the link=" + link);
        }
        for (JsonElement srcEl : parents) {
            JsonElement jRefs = srcEl.getAsJsonObject().get(propertyName);
            if (jRefs == null || jRefs == JsonNull.INSTANCE) {
                continue;
            }

            for (JsonElement reference : jRefs.getAsJsonArray()) {
                JsonObject jRefObj = reference.getAsJsonObject();
                // Each reference is written by its own writer with the reference JSON as root.
                // That root's uuid becomes the primary key and "ref_type" is set to "link".
                ModelWriter1_2 childWriter = new ModelWriter1_2(mProviderContext, mDownloadContext, mDownloadsDir, mAuthority, mModel, jRefObj, mLanguage, mAnchorUri);
                IModelObject refModel = (IModelObject)mModel.findNodeByPath("mtgobject_reference");
                refModel.visit(childWriter);
                RowInsertOperation rootInsertOp = childWriter.mRootObjectOperation;
                this.createRelationOp(rel, srcEl.getAsJsonObject(), jRefObj, getStoredOperation(parentPath, 0), rootInsertOp, true);
            }
        }
    }

    private void onLinkToCountry(IModelLink link, IModelRel rel) {
        Log.d(LOG_TAG, "Handling a link to a country");
        // Put a country
        String propertyName = link.getName();
        String parentPath = getNodeParentPath(link);
        List<JsonElement> parents = getStoredObjects(parentPath);
        if (parents.isEmpty()) {
            throw new RuntimeException("Source element not found for the link=" + link);
        }
        for (JsonElement srcEl : parents) {
            JsonElement jCountry = srcEl.getAsJsonObject().get(propertyName);
            // A country is optional per parent: absent, null or non-object values are skipped, not
            // treated as errors.
            if (jCountry == null || jCountry == JsonNull.INSTANCE || !jCountry.isJsonObject()) {
                continue;
            }

            JsonObject jCountryObj = jCountry.getAsJsonObject();
            ModelWriter1_2 childWriter = new ModelWriter1_2(mProviderContext, mDownloadContext, mDownloadsDir, mAuthority, mModel, jCountryObj, mLanguage, mAnchorUri);
            IModelObject countryNode = (IModelObject)mModel.findNodeByPath("country");
            countryNode.visit(childWriter);
            RowInsertOperation rootInsertOp = childWriter.mRootObjectOperation;
            this.createRelationOp(rel, srcEl.getAsJsonObject(), jCountryObj, getStoredOperation(parentPath, 0), rootInsertOp, true);
        }
    }

    private void onLinkToCity(IModelLink link, IModelRel rel) {
        Log.d(LOG_TAG, "Handling a link to a city");
        // Put a city
        String propertyName = link.getName();
        String parentPath = getNodeParentPath(link);
        List<JsonElement> parents = getStoredObjects(parentPath);
        if (parents.isEmpty()) {
            throw new RuntimeException("Source element not found for the link=" + link);
        }
        for (JsonElement srcEl : parents) {
            JsonElement jCity = srcEl.getAsJsonObject().get(propertyName);
            // A city is optional per parent in the same way as a country.
            if (jCity == null || jCity == JsonNull.INSTANCE || !jCity.isJsonObject()) {
                continue;
            }

            JsonObject jCityObj = jCity.getAsJsonObject();
            ModelWriter1_2 childWriter = new ModelWriter1_2(mProviderContext, mDownloadContext, mDownloadsDir, mAuthority, mModel, jCityObj, mLanguage, mAnchorUri);
            IModelObject cityNode = (IModelObject)mModel.findNodeByPath("city");
            cityNode.visit(childWriter);
            RowInsertOperation rootInsertOp = childWriter.mRootObjectOperation;
            this.createRelationOp(rel, srcEl.getAsJsonObject(), jCityObj, getStoredOperation(parentPath, 0), rootInsertOp, true);
        }
    }

    private void onNewObject(IModelObject node) throws IOException {
        RowInsertOperation insertOp = null;
        // Read element
        JsonElement jElement = null;
        // Only the first visited object takes this branch. The flag is cleared at once, so nested
        // objects that the same visit reaches go to the else branch.
        if (mTopObject) {
            // We ignore whatever JSON we are given since we are visiting this node for
            // the first time, and read the file instead if this is mtgobject
            mTopObject = false;
            String path = node.getPath();
            if ("mtgobject".equals(path)) {
                // Only the "mtgobject" root is read from a file. Its uuid comes from the parsed
                // JSON, not from mUuid.
                JsonObject mtgObject = readMtgObject();
                jElement = mtgObject;
                final String mtgObjectUUID = ((Model1_2)mModel).getMTGObjectUuid(mtgObject);
                // Reset media files
                node.visit(new ModelDeleter1_2(mProviderContext, (Model1_2)mModel, mtgObjectUUID, mLanguage, mDownloadContext, true, null));
            } else if ("media".equals(path)) {
                // Getting element as provided by the parser or inserted externally
                jElement = mRoot;
            } else if ("content_provider".equals(path)) {
                // Getting element as provided by the parser or inserted externally
                jElement = mRoot;
            } else if ("publisher".equals(path)) {
                // Getting element as provided by the parser or inserted externally
                jElement = mRoot;
            } else if ("sponsors".equals(path)) {
                // Getting element as provided by the parser or inserted externally
                jElement = mRoot;
                // Reset media files
                final String sponsorUUID = ((Model1_2)mModel).getSponsorUuid(mRoot);
                node.visit(new ModelDeleter1_2(mProviderContext, (Model1_2)mModel, sponsorUUID, mLanguage, mDownloadContext, true, null));
            } else if ("mtgobject_reference".equals(path)) {
                // Getting element as provided by the parser or inserted externally
                jElement = mRoot;
                // Reset media files
                final String mtgObjectReferenceUUID = ((Model1_2)mModel).getMTGObjectReferenceUuid(mRoot);
                node.visit(new ModelDeleter1_2(mProviderContext, (Model1_2)mModel, mtgObjectReferenceUUID, mLanguage, mDownloadContext, true, null));
            } else if ("city".equals(path)) {
                // Getting element as provided by the parser or inserted externally
                jElement = mRoot;
            } else if ("country".equals(path)) {
                // Getting element as provided by the parser or inserted externally
                jElement = mRoot;
            } else {
                // No other type of object should show up here
                jElement = null;
            }
            // Queue row insert operation
            storeObject(node.getPath(), 0, jElement);
            // This is the basis of other objects that are dependent to.
            if (mRootObjectOperation == null) {
                // With no parent node this creates the root row, whose skip-if-exist values hold
                // the uuid.
                mRootObjectOperation = createObjectInsertOperation(node, jElement, null, null, 0);
            }
            insertOp = mRootObjectOperation;
            enqueueObjectInsertOp(node.getPath(), 0, insertOp);
        } else {
            // Everything else is stored in the current JSON objects, no need to seek for other files
            String parentPath = getNodeParentPath(node);
            // i numbers the stored elements of this path across all parents; j is the index of the
            // parent element they came from. Example: two parents, each with a 3-item array, store
            // items 0 to 5 with j equal to 0, 0, 0, 1, 1, 1.
            int i = 0;
            int j = 0;
            for (JsonElement jParentElement : getStoredObjects(parentPath)) {
                JsonObject jParentObject = jParentElement.getAsJsonObject();
                JsonElement property = jParentObject.get(node.getName());
                // Falls back to the whole array if no content in the language is found
                jElement = property;
                // Content is a list with one entry per language. The first entry whose language
                // equals mLanguage is kept. Example: entries "en" and "de" with mLanguage "de"
                // keep the second. With no match the whole array stays.
                if ("mtgobject.content".equals(node.getPath())) {
                    if (property.isJsonArray()) {
                        for (JsonElement contentElement : property.getAsJsonArray()) {
                            String language = ((Model1_2)mModel).getContentLanguage(contentElement);
                            if (mLanguage.equals(language)) {
                                jElement = contentElement;
                                break;
                            }
                        }
                    }
                } else if ("mtgobject_reference.content".equals(node.getPath())) {
                    if (property.isJsonArray()) {
                        for (JsonElement contentElement : property.getAsJsonArray()) {
                            // Data in JSON itself
                            String language = ((Model1_2)mModel).getContentLanguage(contentElement);
                            if (mLanguage.equals(language)) {
                                jElement = contentElement;
                                break;
                            }
                        }
                    }
                }

                if (jElement != null) {
                    // The map file is moved into the "map" folder under the object's uuid plus the
                    // map extension, and its URI is written into the map JSON before the row's
                    // json is built from it.
                    if ("mtgobject.map".equals(node.getPath())) {
                        // Put the map file to new location and rename
                        MoveFileOperation moveFileOperation = new MoveFileOperation(mDownloadContext.getFullDownloadDir(),
                                ModelDownloaderContext.getDownloadMapFile(mUuid, mDownloadContext.getTimestamp()), new File(mDownloadsDir, "map"),
                                mUuid + ModelDownloadProvider1_2.getMediaFileExtension(node.getPath()), true, true);
                        mProviderContext.execute(moveFileOperation, true);
                        // Writing file URI to the column
                        String copiedFilePath = moveFileOperation.get();
                        if (copiedFilePath != null) {
                            Uri fileUri = Uri.fromFile(new File(copiedFilePath));
                            jElement.getAsJsonObject().addProperty("fileUri", fileUri.toString());
                        }
                    }
                    Iterator<JsonElement> arrayIterator = null;
                    // Arrays are split into one row per item only when the node cannot be plain. A
                    // node that can be plain keeps the whole array as a single stored element and
                    // row.
                    if (jElement.isJsonArray() && !node.canBePlain()) {
                        arrayIterator = jElement.getAsJsonArray().iterator();
                    }
                    // With no iterator the loop runs once, for the element itself, and leaves
                    // through the break below.
                    while (arrayIterator == null || arrayIterator.hasNext()) {
                        JsonElement currElement = null;
                        if (arrayIterator != null) {
                            currElement = arrayIterator.next();
                        } else {
                            currElement = jElement;
                        }
                        storeObject(node.getPath(), i, currElement);
                        // The parent node is looked up by path, and the parent JSON and index j
                        // are passed so the row can reference the right parent row.
                        insertOp = createObjectInsertOperation(node, currElement,
                                (IModelObject)mModel.findNodeByPath(parentPath),
                                jParentObject, j);
                        enqueueObjectInsertOp(node.getPath(), i, insertOp);
                        i++;
                        if (arrayIterator == null) {
                            break;
                        }
                    }
                } else {
                    // A parent without this property stores and queues nothing for it.
                    Log.v(LOG_TAG, "Skipping %s", node.getPath());
                }
                j++;
            }
        }
    }

    /**
     * Read the element and return as a JSONObject.
     */
    private JsonObject readMtgObject() throws IOException {
        // Checked before the file is opened, so a cancelled download does no more reading.
        mProviderContext.getCancellationSignal().throwIfCanceled();

        InputStream is = null;
        try {
            // Load the object from the file
            File dlFile = new File(mDownloadContext.getFullDownloadDir(), ModelDownloaderContext.getDownloadObjectFile(mUuid, mDownloadContext.getTimestamp()));
            is = new FileInputStream(dlFile);
            // The object file is parsed with the model's paths and the cancellation signal,
            // starting from the "mtgobject" path.
            JsonReader reader = new JsonReader(new InputStreamReader(is));
            // Prepare paths to include
            JsonElement jElement = JsonUtils.readElement(reader, new StringBuilder("mtgobject"), mModel, mModel.getAllPaths(true),
                    null, mProviderContext.getCancellationSignal(), false);

            if (jElement == null) {
                throw new IllegalArgumentException(String.format("Could not read JSON object from %s", dlFile));
            } else {
                if (jElement.isJsonArray()) {
                    // A top-level array is allowed and only its first object is used. An element
                    // that is neither an array nor an object leaves mRoot unchanged.
                    mRoot = jElement.getAsJsonArray().get(0).getAsJsonObject();
                } else if (jElement.isJsonObject()) {
                    mRoot = jElement.getAsJsonObject();
                }
            }

            // Retrieve etags
            jElement = ADbModelVisitor.findElementByPath("mtgobject.map", mRoot);
            if (jElement != null && jElement.isJsonObject()) {
                readMapEtag(mUuid, jElement.getAsJsonObject());
            }

            jElement = ADbModelVisitor.findElementByPath("mtgobject.content.images", mRoot);
            if (jElement != null && jElement.isJsonArray()) {
                readEtagsFromMediaArray((JsonArray)jElement);
            }

            jElement = ADbModelVisitor.findElementByPath("mtgobject.content.audio", mRoot);
            if (jElement != null && jElement.isJsonArray()) {
                readEtagsFromMediaArray((JsonArray)jElement);
            }

            jElement = ADbModelVisitor.findElementByPath("mtgobject.content.video", mRoot);
            if (jElement != null && jElement.isJsonArray()) {
                readEtagsFromMediaArray((JsonArray)jElement);
            }

            jElement = ADbModelVisitor.findElementByPath("mtgobject.publisher", mRoot);
            if (jElement != null && jElement.isJsonObject()) {
                // The publisher's images are looked up relative to the publisher object, hence the
                // "publisher.images" path rather than one starting at mtgobject.
                jElement = ADbModelVisitor.findElementByPath("publisher.images", (JsonObject)jElement);
                if (jElement != null && jElement.isJsonArray()) {
                    readEtagsFromMediaArray((JsonArray)jElement);
                }
            }

            // Etags from the references
            jElement = ADbModelVisitor.findElementByPath("mtgobject.content.references", mRoot);
            if (jElement != null && jElement.isJsonArray()) {
                for (JsonElement reference : jElement.getAsJsonArray()) {
                    // Each reference's images are looked up relative to that reference object.
                    JsonElement images = ADbModelVisitor.findElementByPath("mtgobject_reference.content.images", reference.getAsJsonObject());
                    if (images != null && images.isJsonArray()) {
                        readEtagsFromMediaArray((JsonArray)images);
                    }
                }
            }
        } finally {
            if (is != null) {
                is.close();
            }
        }

        return mRoot;
    }

    /**
     * Reading and persisting etag
     */
    private void readEtagsFromMediaArray(JsonArray images) {
        // Adds an "etag" field to each media entry that has a uuid. Entries without one are logged
        // and left without an etag.
        for (JsonElement image : images) {
            String uuid = ((Model1_2)mModel).getMediaUUID(image);
            if (uuid != null) {
                readMediaEtag(uuid, image.getAsJsonObject());
            } else {
                Log.e(LOG_TAG, "Media UUID not found, text=%s", image);
            }
        }
    }

    private void readMediaEtag(String uuid, JsonObject jMedia) {
        long timestamp = mDownloadContext.getTimestamp();
        // The estimate file may sit under any of five media names. They are tried in this order:
        // image, publisher image, map image, audio, video. The first that exists is used, and if
        // none exists the media gets no etag.
        File etagFile = new File(mDownloadContext.getFullEstimateDir(), ModelDownloaderContext.getEstimateImageFile(uuid, timestamp));

        if (!etagFile.exists()) {
            etagFile = new File(mDownloadContext.getFullEstimateDir(), ModelDownloaderContext.getEstimateImagePublisherFile(uuid, timestamp));
            if (!etagFile.exists()) {
                etagFile = new File(mDownloadContext.getFullEstimateDir(), ModelDownloaderContext.getEstimateImageMapFile(uuid, timestamp));
                if (!etagFile.exists()) {
                    etagFile = new File(mDownloadContext.getFullEstimateDir(), ModelDownloaderContext.getEstimateAudioFile(uuid, timestamp));
                    if (!etagFile.exists()) {
                        etagFile = new File(mDownloadContext.getFullEstimateDir(), ModelDownloaderContext.getEstimateVideoFile(uuid, timestamp));
                        if (!etagFile.exists()) {
                            etagFile = null;
                        }
                    }
                }
            }
        }
        if (etagFile != null) {
            BufferedReader bReader = null;
            String etag = null;
            try {
                bReader = new BufferedReader(new InputStreamReader(new FileInputStream(etagFile)));
                // The etag is on the second line
                bReader.readLine();
                etag = bReader.readLine();
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, e);
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, e);
            } catch (IOException e) {
                Log.e(LOG_TAG, e);
            } finally {
                try {
                    if (bReader != null) {
                        bReader.close();
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, e);
                }
            }
            // readLine returns null at end of file, so a file with fewer than two lines leaves
            // etag null and only an error is logged.
            if (etag != null) {
                jMedia.add("etag", new JsonPrimitive(etag));
            } else {
                Log.e(LOG_TAG, "Etag reading error for the estimate file %s", etagFile);
            }
        } else {
            Log.w(LOG_TAG, "Estimate file not found for the media %s", uuid);
        }
    }

    private void readMapEtag(String uuid, JsonObject jMap) {
        long timestamp = mDownloadContext.getTimestamp();
        // The map has a single estimate file name, so unlike media there is no fallback chain.
        File etagFile = new File(mDownloadContext.getFullEstimateDir(), ModelDownloaderContext.getEstimateMapFile(uuid, timestamp));
        if (etagFile.exists()) {
            BufferedReader bReader = null;
            String etag = null;
            try {
                bReader = new BufferedReader(new InputStreamReader(new FileInputStream(etagFile)));
                // The etag is on the second line
                bReader.readLine();
                etag = bReader.readLine();
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, e);
            } catch (NumberFormatException e) {
                Log.e(LOG_TAG, e);
            } catch (IOException e) {
                Log.e(LOG_TAG, e);
            } finally {
                try {
                    if (bReader != null) {
                        bReader.close();
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, e);
                }
            }
            if (etag != null) {
                jMap.add("etag", new JsonPrimitive(etag));
            } else {
                Log.e(LOG_TAG, "Etag reading error for the estimate file %s", etagFile);
            }
        } else {
            Log.d(LOG_TAG, "Estimate file not found for the map %s", etagFile);
        }
    }

    /**
     * Builds the row for one object element. The row's "json" column holds the element's plain
     * form. Rows under a parent get a parent reference, and root rows get the JSON "uuid" as
     * skip-if-exist values.
     */
    private RowInsertOperation createObjectInsertOperation(IModelObject node, JsonElement jObject, IModelObject parentNode, JsonObject jParentObject, int parentExtIndx) {
        RowInsertOperation insertOp;
        ContentValues cv = new ContentValues();
        ContentValues cvSkip = new ContentValues();
        String jsonStr = null;
        if (jObject.isJsonObject()) {
            // For objects, the plain form produced by getPlainObject for this node is serialized
            // into the row.
            jsonStr = JsonUtils.getPlainObject(jObject.getAsJsonObject(), node).toString();
        } else if (jObject.isJsonArray()) {
            // This is possible only if this object should be plain
            if (!node.canBePlain()) {
                throw new RuntimeException("Trying to write an array as a plain object whereas the model object prohibites");
            } else {
                // Parse through array and obtain non-array objects if needed
                JsonArray nonDynamicSubset = new JsonArray();
                for (JsonElement jEl : jObject.getAsJsonArray()) {
                    nonDynamicSubset.add(JsonUtils.getPlainObject(jEl.getAsJsonObject(), node));
                }
                jsonStr = nonDynamicSubset.toString();
            }
        } else {
            throw new RuntimeException("Trying to write a json element which is neither object nor array");
        }
        cv.put("json", jsonStr);
        String nodePath = node.getPath();

        // A parent node means a nested row that references its parent; none means a root row.
        if (parentNode != null) {
            insertOp = createDependentRowInsertOperation(nodePath, parentNode, jParentObject, parentExtIndx, cv);
        } else {
            if (mRootObjectOperation == null) {
                // For the "mtgobject" root the uuid goes only into the skip-if-exist values. The
                // key column itself is filled by visitProperty when it reaches the primary
                // property.
                if ("mtgobject".equals(nodePath)) {
                    String uuid = mRoot.getAsJsonPrimitive("uuid").getAsString();
                    cvSkip.put(node.getPrimaryKey().getName(), uuid);
                } else if ("content_provider".equals(nodePath)) {
                    String uuid = mRoot.getAsJsonPrimitive("uuid").getAsString();
                    cv.put(node.getPrimaryKey().getName(), uuid);
                    cvSkip.put(node.getPrimaryKey().getName(), uuid);
                } else if ("publisher".equals(nodePath)) {
                    String uuid = mRoot.getAsJsonPrimitive("uuid").getAsString();
                    cv.put(node.getPrimaryKey().getName(), uuid);
                    cvSkip.put(node.getPrimaryKey().getName(), uuid);
                } else if ("mtgobject_reference".equals(nodePath)) {
                    String uuid = mRoot.getAsJsonPrimitive("uuid").getAsString();
                    cv.put(node.getPrimaryKey().getName(), uuid);
                    // Rows written here for references get "ref_type" set to "link".
                    cv.put("ref_type", "link");
                    cvSkip.put(node.getPrimaryKey().getName(), uuid);
                } else if ("media".equals(nodePath)) {
                    // Media may come without uuid, a random one is generated then
                    String uuid = mRoot.getAsJsonPrimitive("uuid") != null ? mRoot.getAsJsonPrimitive("uuid").getAsString() : null;
                    if (uuid == null) {
                        uuid = UUID.randomUUID().toString();
                        mRoot.addProperty("uuid", uuid);
                    }
                    cv.put(node.getPrimaryKey().getName(), uuid);
                    cvSkip.put(node.getPrimaryKey().getName(), uuid);
                } else if ("city".equals(nodePath)) {
                    String uuid = mRoot.getAsJsonPrimitive("uuid").getAsString();
                    cv.put(node.getPrimaryKey().getName(), uuid);
                    cvSkip.put(node.getPrimaryKey().getName(), uuid);
                } else if ("country".equals(nodePath)) {
                    String uuid = mRoot.getAsJsonPrimitive("uuid").getAsString();
                    cv.put(node.getPrimaryKey().getName(), uuid);
                    cvSkip.put(node.getPrimaryKey().getName(), uuid);
                }
                // A root object path not listed above gets an operation with no key values at all.
                insertOp = new RowInsertOperation(mProviderContext.getWritableDatabase());
            } else {
                insertOp = mRootObjectOperation;
            }
        }
        // Table name, values and skip set are applied to the operation in every branch. For nested
        // rows cvSkip is empty here.
        insertOp.setTableName(node);
        insertOp.setContentValues(cv);
        insertOp.setSkipIfExist(cvSkip);

        return insertOp;
    }

    /**
     * Creates node data insert operation which is dependent from the object defined before.
     */
    private RowInsertOperation createDependentRowInsertOperation(String nodePath, IModelObject parentNode, JsonObject jParentObject, int parentExtIndx, ContentValues cv) {
        // Without a usable reference key the row refers to the parent row id
        boolean isIdDependent = false;
        RowInsertOperation insertOp;
        Pair<String, JsonPrimitive> pair = ADbModelVisitor.getRefKey(parentNode, jParentObject);
        // getRefKey gives the parent's reference column and value. A named key other than "id",
        // with a string or number value, is copied into this row; any other case falls back to
        // referencing the parent's row id.
        if (!"id".equals(pair.first) && pair.first != null) {
            JsonPrimitive primitive = pair.second;
            if (primitive.isString()) {
                cv.put(pair.first, primitive.getAsString());
            } else if (primitive.isNumber()) {
                cv.put(pair.first, primitive.getAsInt());
            } else {
                isIdDependent = true;
            }
        } else {
            isIdDependent = true;
        }

        // Content rows get extra columns whatever the dependency type is.
        if ("mtgobject.content".equals(nodePath)) {
            // If this is content, despite of dependencies, we should put few things more to it
            // Deeplink
            if (mAnchorUri != null && mUuid != null && mLanguage != null) {
                Uri anchor = Uri.parse(mAnchorUri);
                Uri contentUri = UrisModel1_2.getContentUri(anchor.getScheme(), anchor.getAuthority(), mUuid, mLanguage);
                if (anchor.equals(contentUri)) {
                    cv.put("anchor_uri", mAnchorUri);
                    cv.put("status", Integer.valueOf(0));
                }
            }
            // Modification hash
            cv.put("hash", mRoot.getAsJsonPrimitive("hash").getAsString());
        }

        if (isIdDependent) {
            // The parent's row id is only known once the parent row is inserted, so a pending
            // column named after the parent table plus "_id" is bound to the parent's operation.
            PendingLongValInsertOperation pendingInsertOp = new PendingLongValInsertOperation(mProviderContext.getWritableDatabase());
            insertOp = pendingInsertOp;
            // Get the parent operation
            RowInsertOperation parentInsertOp = getStoredOperation(parentNode.getPath(), parentExtIndx);
            if (parentInsertOp == null) {
                throw new RuntimeException("No parent operation defined for row id reference column");
            }
            pendingInsertOp.setPendingColumn(AModelDbHelper.getTableName(parentNode) + "_id", parentInsertOp);
            pendingInsertOp.setSkipIfExist();
        } else {
            // With a key value known, the row's full values also act as its skip-if-exist
            // condition.
            insertOp = new RowInsertOperation(mProviderContext.getWritableDatabase());
            insertOp.setSkipIfExist(cv);
        }
        return insertOp;
    }

    /**
     * Writes one row in the relation's table joining two objects. Each side is referenced either
     * by its row id, through a pending column bound to its insert operation, or by the key value
     * taken from its JSON. uniqueOnly adds skip-if-exist values.
     */
    private void createRelationOp(IModelRel rel, JsonObject jObj1, JsonObject jObj2, RowInsertOperation rioObj1, RowInsertOperation rioObj2, boolean uniqueOnly) {
        String modelObjRef1 = rel.getRef1();
        String modelObjRef2 = rel.getRef2();

        IModelNode objNode1 = mModel.findNodeByPath(modelObjRef1);
        IModelNode objNode2 = mModel.findNodeByPath(modelObjRef2);

        RowInsertOperation ret = null;

        if (objNode1.isObject() && objNode2.isObject()) {
            IModelObject object1 = (IModelObject)objNode1;
            IModelObject object2 = (IModelObject)objNode2;
            Pair<String, JsonPrimitive> pair1 = ADbModelVisitor.getRefKey(object1, jObj1);
            Pair<String, JsonPrimitive> pair2 = ADbModelVisitor.getRefKey(object2, jObj2);
            ContentValues cv = new ContentValues();
            // Both sides use row ids: both pending columns, named table plus "_id", are bound to
            // the two insert operations and resolved when the relation row is inserted.
            if ("id".equals(pair1.first) && "id".equals(pair2.first)) {
                RelationInsertOperation relationInsertOp = new RelationInsertOperation(mProviderContext.getWritableDatabase());
                ret = relationInsertOp;
                relationInsertOp.setFirstRefColumn(AModelDbHelper.getTableName(object1) + "_id", rioObj1);
                relationInsertOp.setSecondRefColumn(AModelDbHelper.getTableName(object2) + "_id", rioObj2);
            } else if ("id".equals(pair1.first)) {
                PendingLongValInsertOperation pendingInsertOp = new PendingLongValInsertOperation(mProviderContext.getWritableDatabase());
                ret = pendingInsertOp;
                putColumnValue(pair2, cv);
                pendingInsertOp.setPendingColumn(AModelDbHelper.getTableName(object1) + "_id", rioObj1);
                if (uniqueOnly) {
                    ret.setSkipIfExist(cv);
                }
            } else if ("id".equals(pair2.first)) {
                PendingLongValInsertOperation pendingInsertOp = new PendingLongValInsertOperation(mProviderContext.getWritableDatabase());
                ret = pendingInsertOp;
                putColumnValue(pair1, cv);
                pendingInsertOp.setPendingColumn(AModelDbHelper.getTableName(object2) + "_id", rioObj2);
                if (uniqueOnly) {
                    pendingInsertOp.setSkipIfExist(cv);
                }
            } else {
                ret = new RowInsertOperation(mProviderContext.getWritableDatabase());
                putColumnValue(pair1, cv);
                putColumnValue(pair2, cv);
                if (uniqueOnly) {
                    ret.setSkipIfExist(cv);
                }
            }
            ret.setTableName(rel);
            ret.setContentValues(cv);
            // Queued after both objects' insert operations, which the parent and child visits
            // enqueued earlier, so pending ids refer to rows already in the queue.
            mProviderContext.enqueue(ret);
        } else {
            // Relations may only join model objects; a ref to any other node type stops the
            // download.
            throw new IllegalArgumentException(String.format("Attempting to create a relation to non-object, from %s to %s", modelObjRef1, modelObjRef2));
        }
    }

    private void enqueueObjectInsertOp(String nodePath, int extIndex, RowInsertOperation insertOp) {
        // Stored before it is enqueued, so properties and children visited later can find the same
        // operation and add to it.
        this.storeOperation(nodePath, extIndex, insertOp);
        mProviderContext.enqueue(insertOp);
    }

    private void storeOperation(String nodePath, int aliasIndex, RowInsertOperation insertOp) {
        // Keys join path and index with a colon, for example "media:2".
        mPathAliasOperations.put(new StringBuilder(nodePath).append(':').append(aliasIndex).toString(), insertOp);
    }

    /**
     * Gives an operation, which is object inserting operation for the node
     */
    private RowInsertOperation getStoredOperation(String nodePath, int aliasIndex) {
        StringBuilder opAlias = new StringBuilder(nodePath).append(':').append(aliasIndex);
        return mPathAliasOperations.get(opAlias.toString());
    }

    private void storeObject(String nodePath, int aliasIndex, JsonElement jObject) {
        mPathsToObjectsMap.put(new StringBuilder(nodePath).append(':').append(aliasIndex).toString(), jObject);
    }

    private JsonElement getStoredObject(String nodePath, int aliasIndex) {
        StringBuilder objAlias = new StringBuilder(nodePath).append(':').append(aliasIndex);
        return mPathsToObjectsMap.get(objAlias.toString());
    }

    /**
     * Collects stored elements from index 0 upward, stopping at the first gap. Example: indices 0,
     * 1 and 3 stored gives only 0 and 1. An unknown path gives an empty list, never null.
     */
    private List<JsonElement> getStoredObjects(String nodePath) {
        List<JsonElement> ret = new LinkedList<JsonElement>();
        int i = -1;
        JsonElement objToAdd = null;
        do {
            i++;
            objToAdd = getStoredObject(nodePath, i);
            if (objToAdd != null) {
                ret.add(objToAdd);
            }
        } while (objToAdd != null);
        return ret;
    }

    private void putFileUriToMediaObj(JsonObject jMedia, String copiedFilePath) {
        if (copiedFilePath != null) {
            // Uri.fromFile gives a "file" scheme URI for the copied path.
            Uri fileUri = Uri.fromFile(new File(copiedFilePath));
            jMedia.addProperty("fileUri", fileUri.toString());
        }
    }

    private void putColumnValue(Pair<String, JsonPrimitive> pair, ContentValues cv) {
        // Any value that is not a string is written as an int, so a number such as 2.5 would be
        // stored as 2.
        if (pair.second.isString()) {
            cv.put(pair.first, pair.second.getAsString());
        } else {
            cv.put(pair.first, pair.second.getAsInt());
        }
    }

}
