/*
 * Deletes the locally stored database rows and files for one downloaded object, identified by a
 * primary key value and a language, by walking the data model as a visitor. visitObject selects
 * the rows for each object node, saves them in mPathContentValues under the node's path, and
 * queues their deletion. visitLink then reads the saved rows of the link's source object, deletes
 * the relation rows, and handles each target: media rows and files are removed directly, while
 * other target objects get a new deleter rooted at that target's key. An object node must
 * therefore be visited before the links leaving it, because a link whose source path has no saved
 * rows does nothing. shouldDelete decides each node: the root object is kept while content in
 * other languages remains or while an anchor still needs it, and child nodes follow their parent
 * path through mDeletedPaths.
 */
package travel.opas.client.model.v1_2.download.db;

import android.content.ContentValues;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tellevik.core2.IModel.IModelLink;
import org.tellevik.core2.IModel.IModelNode;
import org.tellevik.core2.IModel.IModelObject;
import org.tellevik.core2.IModel.IModelProperty;
import org.tellevik.core2.IModel.IModelRel;
import org.tellevik.core2.v1_2.Model1_2;

import travel.opas.client.download.cp.ContentProviderContext;
import travel.opas.client.download.cp.operations.SqlHelper;
import travel.opas.client.download.cp.operations.delete.RelFindReferencesOperation;
import travel.opas.client.download.cp.operations.delete.RelRowDeleteOperation;
import travel.opas.client.download.cp.operations.delete.RowDeleteOperation;
import travel.opas.client.download.cp.operations.file.DeleteFileOperation;
import travel.opas.client.download.cp.operations.insert.RowUpdateOperation;
import travel.opas.client.download.cp.operations.select.RowSelectOperation;
import travel.opas.client.download.service.ModelDownloaderContext;
import travel.opas.client.util.Log;

/**
 * One instance serves one primary key value in one language. Nested deletions always use a fresh
 * instance, so mPathContentValues, mDeletedPaths and mStartPath never mix rows from different
 * roots.
 */
public class ModelDeleter1_2 extends ADbModelVisitor {

    private static final String LOG_TAG = ModelDeleter1_2.class.getSimpleName();

    private final Model1_2 mModel;
    private final String mLanguage;
    /**
     * Used as the primary key value for root objects and as the value of the reference column when
     * content rows are selected by their owner.
     */
    private final String mPrimaryKeyValue;
    /**
     * When non-null, shouldDelete compares it with the anchor_uri of this language's content row
     * before letting the root object go.
     */
    private final String mAnchorUri;
    private final ModelDownloaderContext mDownloadContext;
    /**
     * When true, shouldDelete skips the other-language check for the root and reference objects.
     * Nested deleters inherit it, except the ones created for rows the relation operation did not
     * delete, which get false.
     */
    private boolean mForceDeleteMtgObject;

    /**
     * Rows selected for each model path. Only visitObject fills it, and only with non-empty lists;
     * deleteObject, the playback select and executeRelRowDelete read from it.
     */
    private final Map<String, List<ContentValues>> mPathContentValues = new HashMap<>();
    /**
     * Paths whose row deletes have been queued through enqueueDeleteOperation; shouldDelete's last
     * fallback lets a node go only when its parent path is in here.
     */
    private final Set<String> mDeletedPaths = new HashSet<>();
    /**
     * Path of the first object this instance visits, so the root of a nested deleter is always
     * accepted by shouldDelete.
     */
    private String mStartPath;

    /**
     * Only stores its arguments; no query runs until a model node's visit is called with this
     * instance.
     */
    public ModelDeleter1_2(
            ContentProviderContext providerContext, Model1_2 model, String primaryKeyValue,
            String language, ModelDownloaderContext downloadContext, boolean forceDelete, String anchorUri) {
        super(providerContext, model);

        Log.d(LOG_TAG, "Visiting model to delete object with primaryKeyValue %s, language %s", primaryKeyValue, language);

        mModel = model;
        mPrimaryKeyValue = primaryKeyValue;
        mLanguage = language;
        mDownloadContext = downloadContext;
        mForceDeleteMtgObject = forceDelete;
        mAnchorUri = anchorUri;
    }

    /**
     * Selects the object's rows, saves them under the object's path, then queues their deletion.
     * Saving must come first because deleteObject and later link visits read the rows back from
     * the map.
     */
    @Override
    public void visitObject(IModelObject object) {
        if (isCanceled()) {
            return;
        }

        // Separate from the visitor's own isCanceled flag: this asks the provider context and
        // throws instead of returning.
        mProviderContext.throwIfCancelled();
        // Set only once, so later objects in the same walk do not replace the root path.
        if (mStartPath == null) {
            mStartPath = object.getPath();
        }

        if (shouldDelete(object)) {

            // shouldDelete can call cancelVisiting in its anchor branch, so the flag is checked
            // again before any row is touched.
            if (isCanceled())
                return;

            // A null result means no case for this path or no matching rows. Nothing is saved
            // then, so links from this path later find no source rows and do nothing.
            List<ContentValues> cvs = selectObject(object);
            if (cvs != null) {
                mPathContentValues.put(object.getPath(), cvs);

                deleteObject(object);
            }
        }
    }

    /**
     * Dispatches on the object the link's relation points to. Target names other than the six
     * below are ignored.
     */
    @Override
    public void visitLink(IModelLink link) {

        if (isCanceled()) {
            return;
        }

        mProviderContext.throwIfCancelled();
        // Link paths usually reach the parent-path fallback in shouldDelete. For example,
        // mtgobject.content.images passes only after rows under mtgobject.content were queued for
        // deletion.
        if (shouldDelete(link)) {

            if (isCanceled())
                return;

            final String relRef = link.getRef();
            IModelRel rel = mModel.findRel(relRef);
            // The relation maps the link's target field to the name of the target object, which is
            // also used as its model path.
            final String targetRef = rel.getRef(link.getTargetField());

            if ("media".equals(targetRef)) {

                onLinkToMedia(link, rel);

            } else if ("mtgobject".equals(targetRef)) {

                onLinkToMtgObject(link, rel);

            } else if ("content_provider".equals(targetRef)) {

                onLinkToContentProvider(link, rel);

            } else if ("publisher".equals(targetRef)) {

                onLinkToPublisher(link, rel);

            } else if ("sponsors".equals(targetRef)) {

                onLinkToSponsors(link, rel);

            } else if ("mtgobject_reference".equals(targetRef)) {

                onLinkToReference(link, rel);
            }
        }
    }

    /**
     * Relations have no own handling here; their rows are removed through the links in visitLink.
     */
    @Override
    public void visitRel(IModelRel rel) {
        if (isCanceled()) {
            return;
        }
    }


    @Override
    public void visitProperty(IModelProperty property) {
        if (isCanceled()) {
            return;
        }
    }


    /**
     * Builds at most one where-columns-equal select for the object's path. Root-style paths match
     * their own primary key against mPrimaryKeyValue. Content paths match the owner's reference
     * column and the current language. Playback matches the key of the already selected content
     * row. Returns null instead of an empty list so callers can test for null only.
     */
    private List<ContentValues> selectObject(IModelObject object) {

        final String path = object.getPath();
        List<RowSelectOperation> operations = new LinkedList<>();

        // The root object is matched by its own primary key, so at most the rows sharing that key
        // value come back.
        if ("mtgobject".equals(path)) {

            // Add select by column operation to select all objects by primary key column

            ContentValues cv = new ContentValues(1);
            final IModelProperty primaryKey = object.getPrimaryKey();
            cv.put(primaryKey.getName(), mPrimaryKeyValue);

            RowSelectOperation selectOp = RowSelectOperation.createWhereColumnsEqualOperation(
                    mProviderContext.getReadableDatabase(),
                    object, cv
            );

            operations.add(selectOp);

        } else if ("mtgobject.content".equals(path)) {

            // Add select by column operation to select all objects by reference to the object

            String refColumn = getRefColumn(mModel.findObject("mtgobject"));
            ContentValues cv = new ContentValues(2);
            cv.put(refColumn, mPrimaryKeyValue);
            cv.put("language", mLanguage);

            RowSelectOperation selectOp = RowSelectOperation.createWhereColumnsEqualOperation(
                    mProviderContext.getReadableDatabase(),
                    object, cv
            );

            operations.add(selectOp);

        } else if ("media".equals(path)) {

            ContentValues cv = new ContentValues(1);
            final IModelProperty primaryKey = object.getPrimaryKey();
            cv.put(primaryKey.getName(), mPrimaryKeyValue);

            RowSelectOperation selectOp = RowSelectOperation.createWhereColumnsEqualOperation(
                    mProviderContext.getReadableDatabase(),
                    object, cv
            );

            operations.add(selectOp);

        } else if ("content_provider".equals(path)) {

            ContentValues cv = new ContentValues(1);
            final IModelProperty primaryKey = object.getPrimaryKey();
            cv.put(primaryKey.getName(), mPrimaryKeyValue);

            RowSelectOperation selectOp = RowSelectOperation.createWhereColumnsEqualOperation(
                    mProviderContext.getReadableDatabase(),
                    object, cv
            );

            operations.add(selectOp);

        } else if ("sponsors".equals(path)) {

            ContentValues cv = new ContentValues(1);
            final IModelProperty primaryKey = object.getPrimaryKey();
            cv.put(primaryKey.getName(), mPrimaryKeyValue);

            RowSelectOperation selectOp = RowSelectOperation.createWhereColumnsEqualOperation(
                    mProviderContext.getReadableDatabase(),
                    object, cv
            );

            operations.add(selectOp);

        } else if ("publisher".equals(path)) {

            ContentValues cv = new ContentValues(1);
            final IModelProperty primaryKey = object.getPrimaryKey();
            cv.put(primaryKey.getName(), mPrimaryKeyValue);

            RowSelectOperation selectOp = RowSelectOperation.createWhereColumnsEqualOperation(
                    mProviderContext.getReadableDatabase(),
                    object, cv
            );

            operations.add(selectOp);

        } else if ("mtgobject_reference".equals(path)) {

            ContentValues cv = new ContentValues(1);
            final IModelProperty primaryKey = object.getPrimaryKey();
            cv.put(primaryKey.getName(), mPrimaryKeyValue);

            RowSelectOperation selectOp = RowSelectOperation.createWhereColumnsEqualOperation(
                    mProviderContext.getReadableDatabase(),
                    object, cv
            );

            operations.add(selectOp);

        } else if ("mtgobject_reference.content".equals(path)) {

            // Add select by column operation to select all objects by reference to the object

            String refColumn = getRefColumn(mModel.findObject("mtgobject_reference"));
            ContentValues cv = new ContentValues(2);
            cv.put(refColumn, mPrimaryKeyValue);
            cv.put("language", mLanguage);

            RowSelectOperation selectOp = RowSelectOperation.createWhereColumnsEqualOperation(
                    mProviderContext.getReadableDatabase(),
                    object, cv
            );

            operations.add(selectOp);

        } else if ("mtgobject.content.playback".equals(path)) {

            // Depends on rows already saved for mtgobject.content, so the content node must be
            // visited first in this walk. If none were saved, no operation is added and the method
            // returns null.
            final IModelObject parentNode = (IModelObject) mModel.findNodeByPath("mtgobject.content");
            final String parentPath = parentNode.getPath();
            final List<ContentValues> contentValues = mPathContentValues.get(parentPath);

            if (contentValues != null) {
                // Only the first content row is used. For example, if that row's primary key
                // column holds c1, playback rows are selected where the content reference column
                // equals c1.
                ContentValues selectByCV = contentValues.get(0);

                // the play record has single matching parent object
                final String expRefId = getPrimaryKeyColumn(parentNode);
                final String pvExpRefId = selectByCV.getAsString(expRefId);
                final String refCol = getRefColumn(parentNode);

                ContentValues cv = new ContentValues(1);
                cv.put(refCol, pvExpRefId);

                RowSelectOperation selectOp = RowSelectOperation.createWhereColumnsEqualOperation(
                        mProviderContext.getReadableDatabase(),
                        object, cv
                );

                operations.add(selectOp);
            }

        }

        List<ContentValues> ret = null;
        if (!operations.isEmpty()) {

            List<ContentValues> list = new LinkedList<>();
            // Results of every operation are appended in order; an operation with no rows adds
            // nothing.
            for (RowSelectOperation operation : operations) {

                mProviderContext.execute(operation, false);

                final List<ContentValues> ls = operation.getResult();
                if (!ls.isEmpty()) {
                    list.addAll(ls);
                }
            }
            // All selects returning nothing gives null, which keeps empty lists out of
            // mPathContentValues.
            if (!list.isEmpty()) {
                ret = list;
            }
        } else {
            Log.d(LOG_TAG, "Ignoring object %s", object.getPath());
        }

        return ret;
    }

    /**
     * Queues one row delete per saved row, keyed by that row's own primary key value rather than
     * mPrimaryKeyValue. This matters for content rows, which were selected through their reference
     * column. For the root object it first removes the downloaded map file.
     */
    private void deleteObject(IModelObject object) {
        final String path = object.getPath();
        final List<ContentValues> selectByCVVector = mPathContentValues.get(path);

        if (selectByCVVector != null) {

            for (ContentValues selectByCV : selectByCVVector) {
                if ("mtgobject".equals(path)) {
                    // manually delete files relating to the object

                    ContentValues cv = new ContentValues(1);
                    // The map child rows reference the root through the root's reference column,
                    // so they are looked up by the root key.
                    final String ref = getRefColumn(object);

                    cv.put(ref, mPrimaryKeyValue);

                    RowSelectOperation downloadMapUri = RowSelectOperation.createWhereColumnsEqualOperation(
                            mProviderContext.getReadableDatabase(),
                            mModel.findNodeByPath("mtgobject").findChild("map"), cv
                    );

                    // Only the first map row is read, and only when the select reports success.
                    if (mProviderContext.execute(downloadMapUri, false)) {
                        ContentValues mapCv = downloadMapUri.getResult().get(0);
                        final String mapFilePath = mapCv.getAsString("fileUri");
                        if (mapFilePath != null) {
                            File estimatesFile = null;
                            File downloadFile = null;

                            // Without a download context both marker files stay null, and
                            // deleteFile then always deletes the map file.
                            if (mDownloadContext != null) {

                                // The estimate and download marker names are built from the object
                                // key and the context timestamp, matching the pair that deleteFile
                                // compares.
                                estimatesFile = new File(mDownloadContext.getFullEstimateDir(), ModelDownloaderContext.getEstimateMapFile(mPrimaryKeyValue, mDownloadContext.getTimestamp()));
                                downloadFile = new File(mDownloadContext.getFullDownloadDir(), ModelDownloaderContext.getDownloadMapFile(mPrimaryKeyValue, mDownloadContext.getTimestamp()));
                            }

                            deleteFile(mapFilePath, estimatesFile, downloadFile);
                        }
                    }
                }

                // The key column comes from the model, and the value from the selected row itself.
                final String column = getPrimaryKeyColumn(object);
                final String pv = selectByCV.getAsString(column);

                RowDeleteOperation deleteOp = RowDeleteOperation.createWhereColumnEqualsOperation(
                        mProviderContext.getWritableDatabase(),
                        object, column, pv
                );

                enqueueDeleteOperation(object, deleteOp);
            }
        }
    }

    /**
     * Non-downloadable links to other objects are left alone. Each target row the relation
     * operation marks for deletion becomes the root of a nested deleter that walks the whole
     * mtgobject node and inherits the force flag. Nested deletion runs synchronously inside this
     * link visit.
     */
    private void onLinkToMtgObject(IModelLink link, IModelRel rel) {

        if (!link.isDownloadable()) {
            return;
        }

        final List<RelRowDeleteOperation> operations = executeRelRowDelete(link, rel);

        if (operations != null) {

            for (RelRowDeleteOperation operation : operations) {
                // Target rows released by the relation delete, presumably because nothing else
                // still links to them; each one is deleted in full.
                final List<ContentValues> toDeletePv = operation.getTargetRowsToDelete();
                if (!toDeletePv.isEmpty()) {
                    for (ContentValues cv : toDeletePv) {
                        final String targetRef = rel.getRef(link.getTargetField());
                        final String pv = cv.getAsString(getPrimaryKeyColumn(mModel.findObject(targetRef)));

                        ModelDeleter1_2 deleter = new ModelDeleter1_2(
                                mProviderContext, mModel,
                                pv, mLanguage,
                                mDownloadContext, mForceDeleteMtgObject,
                                mAnchorUri
                        );
                        IModelNode mtgObjectNode = mModel.findNodeByPath("mtgobject");
                        mtgObjectNode.visit(deleter);
                    }
                }

                // Rows the relation operation kept are still walked, but with force off.
                // shouldDelete then removes only this language's content unless no other language
                // or anchor keeps the object.
                final List<ContentValues> notDeleted = operation.getNotDeletedRows();
                if (notDeleted != null && !notDeleted.isEmpty()) {
                    final String targetRef = rel.getRef(link.getTargetField());
                    final IModelObject object = mModel.findObject(targetRef);
                    for (ContentValues cv : notDeleted) {
                        final String pv = cv.getAsString(getPrimaryKeyColumn(object));

                        ModelDeleter1_2 deleter = new ModelDeleter1_2(
                                mProviderContext, mModel,
                                pv, mLanguage,
                                mDownloadContext, false,
                                mAnchorUri
                        );
                        IModelNode mtgObjectNode = mModel.findNodeByPath("mtgobject");
                        mtgObjectNode.visit(deleter);
                    }
                }
            }
        }
    }

    /**
     * Media targets get no nested deleter. Each released row is deleted directly, and its file is
     * located through the fileUri in the row's json column. The direct enqueue skips
     * enqueueDeleteOperation, so media paths never enter mDeletedPaths.
     */
    private void onLinkToMedia(IModelLink link, IModelRel rel) {

        final List<RelRowDeleteOperation> operations = executeRelRowDelete(link, rel);

        if (operations != null) {

            for (RelRowDeleteOperation operation : operations) {
                final List<ContentValues> toDeletePv = operation.getTargetRowsToDelete();

                for (ContentValues cv : toDeletePv) {
                    final String targetRef = rel.getRef(link.getTargetField());
                    final IModelObject targetObject = mModel.findObject(targetRef);
                    final String targetKeyColumn = getPrimaryKeyColumn(targetObject);
                    final String pv = cv.getAsString(targetKeyColumn);

                    RowDeleteOperation deleteOperation = RowDeleteOperation.createWhereColumnEqualsOperation(
                            mProviderContext.getWritableDatabase(),
                            targetObject, targetKeyColumn,
                            pv
                    );

                    mProviderContext.enqueue(deleteOperation);

                    // fetch json
                    String lsJson = cv.getAsString("json");
                    JsonObject object = new Gson().fromJson(lsJson, JsonObject.class);
                    JsonPrimitive jp = object.getAsJsonPrimitive("fileUri");
                    // A media row whose json has no fileUri has only its database row removed.
                    if (jp != null) {
                        final String fileUri = jp.getAsString();

                        File estFile = null;
                        File downFile = null;
                        if (mDownloadContext != null) {
                            // The media UUID and the link path choose which pair of marker files
                            // to check.
                            String uuid = mModel.getMediaUUID(object);
                            File estDir = mDownloadContext.getFullEstimateDir();
                            File downDir = mDownloadContext.getFullDownloadDir();

                            final String path = link.getPath();
                            if ("mtgobject.content.images".equals(path) || "mtgobject_reference.content.images".equals(path)) {
                                // Images under content links use separate map-image marker files
                                // when the json type is map, and plain image markers otherwise.
                                JsonPrimitive type = object.getAsJsonPrimitive("type");
                                String ls = type.getAsString();
                                if (ls.equals("map")) {
                                    estFile = new File(estDir, ModelDownloaderContext.getEstimateImageMapFile(uuid, mDownloadContext.getTimestamp()));
                                    downFile = new File(downDir, ModelDownloaderContext.getDownloadImageMapFile(uuid, mDownloadContext.getTimestamp()));
                                } else {
                                    estFile = new File(estDir, ModelDownloaderContext.getEstimateImageFile(uuid, mDownloadContext.getTimestamp()));
                                    downFile = new File(downDir, ModelDownloaderContext.getDownloadImageFile(uuid, mDownloadContext.getTimestamp()));
                                }
                            } else if ("publisher.images".equals(path)) {
                                estFile = new File(estDir, ModelDownloaderContext.getEstimateImagePublisherFile(uuid, mDownloadContext.getTimestamp()));
                                downFile = new File(downDir, ModelDownloaderContext.getDownloadImagePublisherFile(uuid, mDownloadContext.getTimestamp()));
                            } else if ("sponsors.images".equals(path)) {
                                estFile = new File(estDir, ModelDownloaderContext.getEstimateImageSponsorFile(uuid, mDownloadContext.getTimestamp()));
                                downFile = new File(downDir, ModelDownloaderContext.getDownloadImageSponsorFile(uuid, mDownloadContext.getTimestamp()));
                            } else if ("mtgobject.content.audio".equals(path)) {
                                estFile = new File(estDir, ModelDownloaderContext.getEstimateAudioFile(uuid, mDownloadContext.getTimestamp()));
                                downFile = new File(downDir, ModelDownloaderContext.getDownloadAudioFile(uuid, mDownloadContext.getTimestamp()));
                            } else if ("mtgobject.content.video".equals(path)) {
                                estFile = new File(estDir, ModelDownloaderContext.getEstimateVideoFile(uuid, mDownloadContext.getTimestamp()));
                                downFile = new File(downDir, ModelDownloaderContext.getDownloadVideoFile(uuid, mDownloadContext.getTimestamp()));
                            } else {
                                // For an unknown link path both marker files stay null, so
                                // deleteFile removes the media file unconditionally.
                                Log.w(LOG_TAG, "Unknown media link %s", path);
                            }
                        }

                        deleteFile(fileUri, estFile, downFile);
                    }
                }
            }
        }
    }

    /**
     * Each released content provider row becomes the root of a nested deleter over the
     * content_provider node. Unlike object links, rows the relation operation kept are not walked
     * again.
     */
    private void onLinkToContentProvider(IModelLink link, IModelRel rel) {

        final List<RelRowDeleteOperation> operations = executeRelRowDelete(link, rel);

        if (operations != null) {

            for (RelRowDeleteOperation operation : operations) {
                final List<ContentValues> toDeletePv = operation.getTargetRowsToDelete();

                for (ContentValues cv : toDeletePv) {
                    final String targetRef = rel.getRef(link.getTargetField());
                    final IModelObject targetObject = mModel.findObject(targetRef);
                    final String targetKeyColumn = getPrimaryKeyColumn(targetObject);
                    final String pv = cv.getAsString(targetKeyColumn);

                    ModelDeleter1_2 deleter = new ModelDeleter1_2(
                            mProviderContext, mModel,
                            pv, mLanguage,
                            mDownloadContext, mForceDeleteMtgObject,
                            mAnchorUri
                    );
                    IModelNode contentProviderNode = mModel.findNodeByPath("content_provider");
                    contentProviderNode.visit(deleter);
                }
            }
        }
    }

    /**
     * Same pattern as content providers, rooted at the publisher node.
     */
    private void onLinkToPublisher(IModelLink link, IModelRel rel) {

        final List<RelRowDeleteOperation> operations = executeRelRowDelete(link, rel);

        if (operations != null) {

            for (RelRowDeleteOperation operation : operations) {
                final List<ContentValues> toDeletePv = operation.getTargetRowsToDelete();

                for (ContentValues cv : toDeletePv) {
                    final String targetRef = rel.getRef(link.getTargetField());
                    final IModelObject targetObject = mModel.findObject(targetRef);
                    final String targetKeyColumn = getPrimaryKeyColumn(targetObject);
                    final String pv = cv.getAsString(targetKeyColumn);

                    ModelDeleter1_2 deleter = new ModelDeleter1_2(
                            mProviderContext, mModel,
                            pv, mLanguage,
                            mDownloadContext, mForceDeleteMtgObject,
                            mAnchorUri
                    );
                    IModelNode node = mModel.findNodeByPath("publisher");
                    node.visit(deleter);
                }
            }
        }
    }

    /**
     * Same pattern again, rooted at the sponsors node.
     */
    private void onLinkToSponsors(IModelLink link, IModelRel rel) {

        final List<RelRowDeleteOperation> operations = executeRelRowDelete(link, rel);

        if (operations != null) {

            for (RelRowDeleteOperation operation : operations) {
                final List<ContentValues> toDeletePv = operation.getTargetRowsToDelete();

                for (ContentValues cv : toDeletePv) {
                    final String targetRef = rel.getRef(link.getTargetField());
                    final IModelObject targetObject = mModel.findObject(targetRef);
                    final String targetKeyColumn = getPrimaryKeyColumn(targetObject);
                    final String pv = cv.getAsString(targetKeyColumn);

                    ModelDeleter1_2 deleter = new ModelDeleter1_2(
                            mProviderContext, mModel,
                            pv, mLanguage,
                            mDownloadContext, mForceDeleteMtgObject,
                            mAnchorUri
                    );

                    IModelNode node = mModel.findNodeByPath("sponsors");
                    node.visit(deleter);
                }
            }
        }
    }

    /**
     * Mirrors onLinkToMtgObject for reference objects but without the downloadable check. Released
     * rows are deleted with the inherited force flag, and kept rows are walked again with force
     * off.
     */
    private void onLinkToReference(IModelLink link, IModelRel rel) {

        final List<RelRowDeleteOperation> operations = executeRelRowDelete(link, rel);

        if (operations != null) {

            for (RelRowDeleteOperation operation : operations) {
                final List<ContentValues> toDeletePv = operation.getTargetRowsToDelete();
                if (!toDeletePv.isEmpty()) {
                    for (ContentValues cv : toDeletePv) {
                        final String targetRef = rel.getRef(link.getTargetField());
                        final IModelObject targetNode = mModel.findObject(targetRef);
                        final String targetKeyColumn = getPrimaryKeyColumn(targetNode);
                        final String pv = cv.getAsString(targetKeyColumn);

                        ModelDeleter1_2 deleter = new ModelDeleter1_2(
                                mProviderContext, mModel,
                                pv, mLanguage,
                                mDownloadContext, mForceDeleteMtgObject,
                                mAnchorUri
                        );

                        IModelNode node = mModel.findNodeByPath("mtgobject_reference");
                        node.visit(deleter);
                    }
                }

                final List<ContentValues> notDeleted = operation.getNotDeletedRows();
                if (notDeleted != null && !notDeleted.isEmpty()) {
                    final String targetRef = rel.getRef(link.getTargetField());
                    final IModelObject targetNode = mModel.findObject(targetRef);
                    for (ContentValues cv : notDeleted) {
                        ModelDeleter1_2 deleter = new ModelDeleter1_2(
                                mProviderContext, mModel,
                                cv.getAsString(getPrimaryKeyColumn(targetNode)), mLanguage,
                                mDownloadContext, false,
                                mAnchorUri
                        );
                        IModelNode node = mModel.findNodeByPath("mtgobject_reference");
                        node.visit(deleter);
                    }
                }
            }
        }
    }

    /**
     * Runs one relation delete per saved row of the link's source object and returns the executed
     * operations. Returns null when no rows were saved for the source path, so every link handler
     * skips its work. A stored list is never empty, so the final empty check only guards against
     * that case.
     */
    private List<RelRowDeleteOperation> executeRelRowDelete(IModelLink link, IModelRel rel) {

        final String sourceField = link.getSourceField();
        final String targetField = link.getTargetField();

        final String sourceRef = rel.getRef(sourceField);
        final String targetRef = rel.getRef(targetField);

        // The relation's source reference is used as a model path here, matching how visitObject
        // keys the map.
        List<ContentValues> parentPkAndVec = mPathContentValues.get(sourceRef);

        if (parentPkAndVec != null) {

            List<RelRowDeleteOperation> operations = new LinkedList<>();

            for (ContentValues parentPkAndV : parentPkAndVec) {

                final IModelNode sourceNode = mModel.findNodeByPath(sourceRef);
                final IModelNode targetNode = mModel.findNodeByPath(targetRef);

                // Both ends must be object nodes, since their reference and key columns are
                // needed; otherwise the whole visit fails with an IllegalArgumentException.
                if (sourceNode.isObject() && targetNode.isObject()) {
                    final IModelObject sourceObject = (IModelObject) sourceNode;
                    final IModelObject targetObject = (IModelObject) targetNode;

                    final String sourceRefColumn = getRefColumn(sourceObject);
                    final String targetRefColumn = getRefColumn(targetObject);
                    // The source row's primary key value identifies which relation rows to remove
                    // for this source row.
                    final String sourcePv = parentPkAndV.getAsString(getPrimaryKeyColumn(sourceObject));

                    RelRowDeleteOperation operation = new RelRowDeleteOperation(
                            mModel,
                            mProviderContext.getWritableDatabase(),
                            link, rel, sourceRefColumn, targetRefColumn, sourcePv
                    );
                    // Tells the operation which target object and key column to report back in
                    // getTargetRowsToDelete and getNotDeletedRows.
                    operation.setTarget(mModel, targetObject, getPrimaryKeyColumn(targetObject));

                    mProviderContext.execute(operation, true);
                    operations.add(operation);
                } else {
                    throw new IllegalArgumentException(String.format("Attempting to delete a relation to non-object, from %s to %s", sourceRef, targetRef));
                }
            }
            return !operations.isEmpty() ? operations : null;
        }

        return null;
    }

    /**
     * Decides whether a node's rows may be removed. A downloadable root object is kept while
     * content in another language exists, or when its anchor state requires it. Reference objects
     * only get the language check. Content and playback paths are always accepted, and so is the
     * start path. Any other node follows its parent path.
     */
    private boolean shouldDelete(final IModelNode node) {
        if (node.isDownloadable()
                && "mtgobject".equals(node.getPath())) {

            // Forcing skips both the language check and the anchor check below.
            boolean answer = mForceDeleteMtgObject;

            if (!answer) {

                // check if we still have content on another language
                final String refColumn = getRefColumn((IModelObject) node);
                final ContentValues cv = new ContentValues(1);
                cv.put(refColumn, mPrimaryKeyValue);

                final RowSelectOperation selectOp = RowSelectOperation.createWhereColumnsEqualOperation(
                        mProviderContext.getReadableDatabase(),
                        node.findChild("content"),
                        cv
                );

                // Looks for content of this object in any language other than the current one. For
                // example, with en and de content and en being deleted, the de row is found,
                // success is true and the root is kept. The en content rows are still removed when
                // the content node is visited.
                selectOp.extendSelectWithColumnNotEqual("language", mLanguage);
                final boolean success = mProviderContext.execute(selectOp, false);
                answer = !success;

                // check if the anchor required deletion
                if (mAnchorUri != null) {

                    // check if we have an anchored content object,
                    // in this case the anchored object must not be removed
                    // before the main content object

                    ContentValues where = new ContentValues(2);
                    where.put(refColumn, mPrimaryKeyValue);
                    where.put("language", mLanguage);

                    RowSelectOperation selectRows = RowSelectOperation.createWhereColumnsEqualOperation(
                            mProviderContext.getReadableDatabase(),
                            node.findChild("content"),
                            where
                    );

                    if (mProviderContext.execute(selectRows, false)) {
                        List<ContentValues> result = selectRows.getResult();
                        if (!result.isEmpty()) {
                            final ContentValues selectedValues = result.get(0);
                            final String anchorUri = selectedValues.getAsString("anchor_uri");
                            // A content row without an anchor leaves the language check's answer
                            // in place.
                            if (anchorUri != null) {
                                // Same anchor: the object may still be referenced elsewhere, so
                                // other references are searched before deciding.
                                if (anchorUri.equals(mAnchorUri)) {
                                    // now the question is if the anchor is found
                                    RelFindReferencesOperation operation = new RelFindReferencesOperation(
                                            mModel,
                                            mProviderContext.getReadableDatabase(),
                                            node, refColumn, mPrimaryKeyValue
                                    );

                                    if (mProviderContext.execute(operation, false)) {
                                        List<RelFindReferencesOperation.SelectResult> select = operation.getResult();
                                        if (!select.isEmpty()) {
                                            // build the conditions for the select operation

                                            Log.d(LOG_TAG, "Other references to the object found");

                                            // Set per reference group, and the loop stops at the
                                            // first group whose referencing parent rows exist in
                                            // the current language.
                                            boolean found = false;

                                            for (RelFindReferencesOperation.SelectResult oper : select) {
                                                if (!oper.mCv.isEmpty()) {

                                                    // Builds a query over the referencing parent node.
                                                    // For references r1 and r2 the clause is two
                                                    // selectCol=? terms joined by OR in parentheses,
                                                    // then AND (language=?), with arguments r1, r2 and
                                                    // mLanguage.
                                                    List<String> selectArgs = new LinkedList<>();

                                                    // Only logs for parents other than
                                                    // mtgobject.content; the query is still built with
                                                    // that parent's own columns.
                                                    if (!"mtgobject.content".equals(oper.mLinkParentNode.getPath())) {
                                                        Log.w(LOG_TAG, "The column value for the path %s not defined, set the column obviously", oper.mLinkParentNode.getPath());
                                                    }

                                                    // obtain all references
                                                    StringBuilder refsBuilder = new StringBuilder();
                                                    String selectCol = getPrimaryKeyColumn(oper.mLinkParentNode);
                                                    String refValueColumn = getRefColumn(oper.mLinkParentNode);
                                                    for (ContentValues refCv : oper.mCv) {
                                                        String ref = refCv.getAsString(refValueColumn);

                                                        // Rows missing the reference value are logged and
                                                        // left out of the clause and its arguments.
                                                        if (ref != null) {
                                                            if (refsBuilder.length() == 0) {
                                                                refsBuilder.append('(');
                                                            } else {
                                                                refsBuilder.append(" OR ");
                                                            }
                                                            refsBuilder.append(SqlHelper.format("%s=?", selectCol));
                                                            selectArgs.add(ref);
                                                        } else {
                                                            Log.e(LOG_TAG, "Reference column %s not found in the selection results %s", refValueColumn, refCv);
                                                        }
                                                    }

                                                    if (refsBuilder.length() > 0) {
                                                        refsBuilder.append(") AND (")
                                                                .append(SqlHelper.format("%s=?", "language"))
                                                                .append(')');
                                                        selectArgs.add(mLanguage);

                                                        RowSelectOperation selectForeign = new RowSelectOperation(
                                                                mProviderContext.getReadableDatabase(),
                                                                oper.mLinkParentNode, refsBuilder.toString(),
                                                                selectArgs.toArray(new String[selectArgs.size()])
                                                        );

                                                        mProviderContext.execute(selectForeign, false);

                                                        if (selectForeign.getResult().size() > 0) {
                                                            found = true;
                                                        } else {
                                                            found = false;
                                                        }

                                                        if (found) {
                                                            break;
                                                        }
                                                    }
                                                }
                                            }

                                            // A referencing row in this language exists, so the
                                            // content row is kept and only its anchor_uri is set
                                            // to null for this key and language.
                                            if (found) {

                                                // clear the anchor of the content object in this language
                                                StringBuilder wherePartial = new StringBuilder(SqlHelper.format("%s=?", refColumn))
                                                        .append(' ')
                                                        .append(" AND ")
                                                        .append(' ')
                                                        .append(SqlHelper.format("%s=?", "language"));

                                                String[] whereArgs = {mPrimaryKeyValue, mLanguage};
                                                ContentValues values = new ContentValues();
                                                values.putNull("anchor_uri");

                                                RowUpdateOperation update = new RowUpdateOperation(
                                                        mProviderContext.getReadableDatabase(),
                                                        node.findChild("content"),
                                                        values,
                                                        wherePartial.toString(),
                                                        whereArgs
                                                );

                                                if (mProviderContext.execute(update, false)) {
                                                    Log.d(LOG_TAG, "Content object update operation success");
                                                } else {
                                                    Log.e(LOG_TAG, "Content object update operation failed");
                                                }

                                                // no other action required, all content entries have been updated
                                                cancelVisiting();
                                            }

                                            // With any reference found, the root is kept even when
                                            // no referencing row in this language exists.
                                            answer = false;
                                        }
                                    }
                                } else {
                                    // the content is anchored by another object,
                                    // so the current object cannot be removed

                                    cancelVisiting();
                                    answer = false;
                                }
                            }
                        }
                    }
                }
            }

            return answer;
        }
        else if("mtgobject_reference".equals(node.getPath())) {

            boolean answer = mForceDeleteMtgObject;

            if (!answer) {

                // check if we still have content on another language
                final String refColumn = getRefColumn((IModelObject) node);
                final ContentValues cv = new ContentValues(1);
                cv.put(refColumn, mPrimaryKeyValue);

                final RowSelectOperation selectOp = RowSelectOperation.createWhereColumnsEqualOperation(
                        mProviderContext.getReadableDatabase(),
                        node.findChild("content"),
                        cv
                );

                selectOp.extendSelectWithColumnNotEqual("language", mLanguage);
                // Deletion is allowed only when no content in another language is found.
                final boolean success = mProviderContext.execute(selectOp, false);
                if (!success) {
                    answer = true;
                }

            }

            return answer;
        }
        else if("mtgobject.content".equals(node.getPath())) {
            return true;
        }
        else if("mtgobject_reference.content".equals(node.getPath())) {
            return true;
        }
        else if("mtgobject.content.playback".equals(node.getPath())) {
            return true;
        }
        else if("mtgobject.content.playback.segments".equals(node.getPath())) {
            return true;
        }
        else if("mtgobject.content.playback.segments.open_segment_when".equals(node.getPath())) {
            return true;
        }
        else if("mtgobject.content.playback.segments.end_quest_when".equals(node.getPath())) {
            return true;
        }
        else if(node.getPath().equals(mStartPath)) {
            // If a row is passed to the deleter, it must be deleted
            return true;
        }

        // Every other node is deleted only when rows of its parent path were queued for deletion
        // earlier in this walk.
        return mDeletedPaths.contains(getNodeParentPath(node));
    }

    /**
     * Records the path before queuing, so children visited later in the walk see it in
     * shouldDelete's fallback.
     */
    private void enqueueDeleteOperation(IModelObject object, RowDeleteOperation deleteOp) {
        mDeletedPaths.add(object.getPath());
        mProviderContext.enqueue(deleteOp);
    }

    /*
     * Deletes the file unless only its estimate file exists
     */
    private void deleteFile(String fileUri, File forEstimates, File downloadFile) {
        // A null marker counts as absent. With both markers absent, or both present, the file is
        // deleted; only an existing estimate marker without a download marker keeps it.
        boolean isEstimate = forEstimates != null && forEstimates.exists();
        boolean isDownload = downloadFile != null && downloadFile.exists();

        // keep the file while only the estimate file exists
        if (!(isEstimate && !isDownload)) {

            Log.d(LOG_TAG, "Execute file %s deletion", fileUri);

            DeleteFileOperation deleteFile = new DeleteFileOperation(fileUri);
            // The file delete runs immediately, not through the queue used for row deletes.
            mProviderContext.execute(deleteFile, true);
        }
    }
}
