/*
 * Estimates how many bytes and how many objects, maps, audio, video and images a download of the
 * given MTG object uuids needs, by acting as a model visitor that adds to running totals. Visiting
 * the "mtgobject" node runs a base operation that fetches the root objects for the uuids and keeps
 * its result. Later link visits (children, collections, media, references, publisher, sponsors)
 * read that root and run one estimate operation per item. Children and collections recurse through
 * new Estimator instances that share one set of seen uuids, so the "mtgobject" visit has to come
 * before the link visits. Cancellation is checked between steps and leaves partial totals.
 */
package travel.opas.client.model.v1_2.download;

import android.os.CancellationSignal;
import android.util.Pair;

import com.google.gson.JsonElement;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.IModel;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IContentProvider;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMTGObjectReference;
import org.tellevik.core2.v1_2.IMTGObjectReferenceContent;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.IPublisher;
import org.tellevik.core2.v1_2.ISponsor;
import org.tellevik.core2.v1_2.Model1_2;

import travel.opas.client.download.service.DownloaderException;
import travel.opas.client.download.service.ops.TankerDownloaderOperation;
import travel.opas.client.model.v1_2.download.service.ops.EstimateChildrenOperation;
import travel.opas.client.model.v1_2.download.service.ops.EstimateMTGObjectsOperation;
import travel.opas.client.model.v1_2.download.service.ops.EstimateMediaOperation;
import travel.opas.client.util.Log;

/**
 * Visits MTG model objects to estimate the size and the number of contents required to be downloaded
 */
public class Estimator implements IModel.IModelVisitor {
    /**
     * Tag passed to every log call in this class.
     */
    private static final String LOG_TAG = Estimator.class.getSimpleName();
    // Number of children requested per page
    private static final int PAGE_SIZE = 20;
    /**
     * Directory handed to each estimate operation this class creates, including those of child
     * estimators.
     */
    private final File mDir;
    /**
     * Supplies the Android context, the timestamp, the map/data/video flags and executeOperation,
     * which runs every operation created here.
     */
    private final ModelDownloaderContext1_2 mDownloaderContext;
    /**
     * Checked before and after each operation; once cancelled, visits return early and the totals
     * stay partial.
     */
    private final CancellationSignal mCancellationSignal;
    private final Model1_2 mModel;
    /**
     * Uuids of the objects the base operation estimates; for a child estimator these are the
     * not-yet-seen children of one page.
     */
    private final String[] mUuids;
    private final String mLanguage;
    /**
     * Uuids of objects and media already estimated. The same instance is passed down to child
     * estimators, so an item reachable from several parents is counted once across the whole tree.
     */
    private final HashSet<String> mEstimatedUuids;
    /**
     * Result of the base operation. It stays null until a "mtgobject" visit succeeds, and every
     * link branch lists its objects from it.
     */
    private IDataRoot mRoot;

    /**
     * Byte total: base operation, maps, media and child estimators' totals all add into it.
     */
    private long mEstimatedSize;
    /**
     * Number of root objects from the base operation plus the totals of every child estimator.
     */
    private int mEstimatedObjects;
    private int mEstimatedMap;
    private int mEstimatedAudio;
    private int mEstimatedVideo;
    private int mEstimatedImages;
    /**
     * Kept after visitObject so visitComplete can store its result in files.
     */
    private EstimateMTGObjectsOperation mBaseOperation;

    /**
     * The estimatedUuids set is stored by reference, not copied, so each uuid this estimator adds
     * is visible to its caller and to its sibling estimators.
     */
    public Estimator(Model1_2 model, ModelDownloaderContext1_2 downloaderContext, File dir, String[] uuids,
              String language,
              CancellationSignal signal, HashSet<String> estimatedUuids) throws DownloaderException {
        mModel = model;
        mDownloaderContext = downloaderContext;
        mDir = dir;
        mCancellationSignal = signal;
        mUuids = uuids;
        mLanguage = language;
        // A null set starts a fresh tree with nothing marked as estimated.
        if (estimatedUuids != null) {
            mEstimatedUuids = estimatedUuids;
        } else {
            mEstimatedUuids = new HashSet<>();
        }
    }

    /**
     * Handles two node names, "mtgobject" and "map"; any other name, a non-downloadable node or a
     * cancelled signal does nothing.
     */
    @Override
    public void visitObject(IModel.IModelObject object) {
        if (!object.isDownloadable()) {
            return;
        }
        if (mCancellationSignal.isCanceled()) {
            return;
        }
        if ("mtgobject".equals(object.getName())) {
            // Estimates the objects named by mUuids. If the result is not OK, mRoot keeps its
            // earlier value (null for a fresh estimator), and later link visits that check it
            // throw.
            mBaseOperation = EstimateMTGObjectsOperation.estimateObjects(mDownloaderContext.getContext(),
                    mUuids, mLanguage, mDir, mCancellationSignal, mDownloaderContext.getTimestamp());
            mDownloaderContext.executeOperation(mBaseOperation, true);
            if (mBaseOperation.isResultOk()) {
                mRoot = mBaseOperation.getData();
                mEstimatedSize += mBaseOperation.getEstimatedLength();
                // The object count comes from the list parsed out of the root JSON; a null list
                // adds nothing.
                List<IMTGObject> baseObjects = mModel.getMTGObjectList(mRoot.getData(JsonElement.class));
                if (baseObjects != null) {
                    mEstimatedObjects += baseObjects.size();
                }
            }
        } else if ("map".equals(object.getName())) {
            // A map is estimated only when the map flag is set and the root holds exactly one
            // object of type "tour" or "museum"; several roots or any other type add nothing.
            if (mDownloaderContext.getMap()) {
                if (mRoot == null) {
                    throw new RuntimeException("Unexpected behavior, the root object is null");
                }
                List<IMTGObject> mtgObjects = mModel.getMTGObjectList(mRoot.getData(JsonElement.class));
                // The size check alone decides the branch, since a size of 1 already implies a
                // non-null, non-empty list.
                if (mtgObjects != null && !mtgObjects.isEmpty() && mtgObjects.size() == 1) {
                    IMTGObject mtgObject = mtgObjects.get(0);
                    String type = mtgObject.getType();
                    if ("tour".equals(type) || "museum".equals(type)) {
                        String uuid = mtgObject.getUuid();
                        // A tour or museum without a content provider fails the whole visit with a
                        // DownloaderException, not a skip.
                        IContentProvider cp = mtgObject.getContentProvider();
                        if (cp != null) {
                            Log.d(LOG_TAG, "Visit obj %s for the uuid=%s", object.getName(), uuid);
                            String cpUuid = cp.getUuid();
                            if (mCancellationSignal.isCanceled()) {
                                Log.d(LOG_TAG, "Canceled");
                                return;
                            }
                            // The map estimate is keyed by the pair (content provider uuid, object
                            // uuid).
                            EstimateMediaOperation mediaOperation = EstimateMediaOperation.estimateObjects(mDownloaderContext.getContext(),
                                    EstimateMediaOperation.Type.MAP,
                                    mDownloaderContext.getTimestamp(), new Pair<>(cpUuid, uuid),
                                    mDir, mCancellationSignal);
                            mDownloaderContext.executeOperation(mediaOperation, true);
                            if (mCancellationSignal.isCanceled()) {
                                Log.d(LOG_TAG, "Canceled");
                                return;
                            }
                            // A failed map estimate adds neither bytes nor a map count.
                            if (mediaOperation.isResultOk()) {
                                mEstimatedSize += mediaOperation.getEstimatedLength();
                                mEstimatedMap++;
                            }
                        } else {
                            throw new DownloaderException(0, "MTG object doesn't have the content provider");
                        }
                    }
                }
            }
        }
    }

    /**
     * Dispatches on the link name; unknown names, non-downloadable links and a cancelled signal do
     * nothing.
     */
    @Override
    public void visitLink(IModel.IModelLink link) {
        if (!link.isDownloadable()) {
            return;
        }
        if (mCancellationSignal.isCanceled()) {
            return;
        }
        // Children and collections are fetched page by page, and each page of new uuids is
        // estimated by a nested Estimator.
        if (link.getName().equals("children")
                || link.getName().equals("collections")) {
            // When both the data and video flags are off, no child objects are fetched at all.
            if (!mDownloaderContext.getData() && !mDownloaderContext.getVideo()) {
                return;
            }
            if (mRoot == null) {
                throw new RuntimeException("Unexpected behavior, the root object is null");
            }
            List<IMTGObject> mtgObjects = mModel.getMTGObjectList(mRoot.getData(JsonElement.class));
            if (mtgObjects != null && !mtgObjects.isEmpty()) {
                for (IMTGObject mtgObject : mtgObjects) {
                    if (mCancellationSignal.isCanceled()) {
                        Log.d(LOG_TAG, "Canceled");
                        return;
                    }
                    String type = mtgObject.getType();
                    // Exhibits and tourist attractions are treated as leaves, and their children
                    // are never requested.
                    if ("exhibit".equals(type) || "tourist_attraction".equals(type)) {
                        continue;
                    }
                    // only museums have collections
                    if (!"museum".equals(type) &&
                            link.getName().equals("collections")) {
                        continue;
                    }
                    String uuid = mtgObject.getUuid();
                    // The content is only checked for presence: a root object lacking the
                    // requested language aborts the visit with a DownloaderException.
                    IContent content = mtgObject.getContent(mLanguage);
                    if (content == null) {
                        throw new DownloaderException(0,
                                "MTG object doesn't have the content with the required language " + mLanguage);
                    }
                    Log.d(LOG_TAG, "Visit link %s for the uuid=%s", link, uuid);
                    // Paging example with PAGE_SIZE 20 and 45 children: offsets 0, 20 and 40
                    // return 20, 20 and 5 objects, and the short last page ends the loop.
                    int offset = 0;
                    TankerDownloaderOperation operation;
                    do {
                        // The first argument is true for "collections" and false for "children".
                        operation = EstimateChildrenOperation.estimateChildren(
                                !link.getName().equals("children"),
                                mDir, mDownloaderContext.getContext(), uuid,
                                mLanguage, offset, PAGE_SIZE,
                                mCancellationSignal, mDownloaderContext.getTimestamp());
                        mDownloaderContext.executeOperation(operation, true);
                        if (mCancellationSignal.isCanceled()) {
                            Log.d(LOG_TAG, "Canceled");
                            return;
                        }
                        // A missing result or an empty object list ends paging for this object and
                        // moves to the next root object.
                        if (operation.getData() == null) {
                            break;
                        }
                        List<IMTGObject> childrenObjects =
                                mModel.getMTGObjectList(operation.getData().getData(JsonElement.class));
                        if (childrenObjects == null || childrenObjects.isEmpty()) {
                            break;
                        }
                        // Only uuids not yet in the shared set go into ids. They are marked before
                        // the nested estimate runs, so a later page or sibling repeating them is
                        // skipped.
                        List<String> ids = new ArrayList<>(childrenObjects.size());
                        for (IMTGObject o : childrenObjects) {
                            String id = o.getUuid();
                            if (mEstimatedUuids.contains(id)) {
                                Log.d(LOG_TAG, "The MTG object uuid=%s already estimated", id);
                            } else {
                                ids.add(id);
                                mEstimatedUuids.add(id);
                            }
                            if (mCancellationSignal.isCanceled()) {
                                Log.d(LOG_TAG, "Canceled");
                                return;
                            }
                        }
                        if (!ids.isEmpty()) {
                            // The nested estimator gets only the new ids and the shared set,
                            // visits the model's "mtgobject" node, and its totals are then added
                            // to this estimator's totals.
                            Estimator childrenEstimator = new Estimator(mModel,
                                    mDownloaderContext,
                                    mDir,
                                    ids.toArray(new String[ids.size()]), mLanguage,
                                    mCancellationSignal, mEstimatedUuids);
                            mModel.findNodeByPath("mtgobject").visit(childrenEstimator);
                            // After cancellation the child's partial totals are not added.
                            if (mCancellationSignal.isCanceled()) {
                                Log.d(LOG_TAG, "Canceled");
                                return;
                            }
                            mEstimatedSize += childrenEstimator.getEstimatedSize();
                            mEstimatedObjects += childrenEstimator.getEstimatedObjectsNumber();
                            mEstimatedAudio += childrenEstimator.getEstimatedAudioNumber();
                            mEstimatedImages += childrenEstimator.getEstimatedImagesNumber();
                            mEstimatedVideo += childrenEstimator.getEstimatedVideoNumber();
                            mEstimatedMap += childrenEstimator.getEstimatedMapNumber();
                        }
                        // A page shorter than PAGE_SIZE is taken as the last one, which saves one
                        // request that would come back empty.
                        if (childrenObjects.size() < PAGE_SIZE) {
                            break;
                        }
                        // The next request starts right after the page just processed.
                        offset += PAGE_SIZE;
                    } while (!mCancellationSignal.isCanceled() &&
                            (operation.getData() != null && operation.getData().getListSize() > 0));
                }
            }
        } else if (link.getName().equals("images")
                || link.getName().equals("audio")
                || link.getName().equals("video")) {
            // Images and audio need the data flag and video needs the video flag; the first check
            // only lets the two narrower checks run.
            if (!mDownloaderContext.getData() && !mDownloaderContext.getVideo()) {
                return;
            }
            if (link.getName().equals("images") || link.getName().equals("audio")) {
                if (!mDownloaderContext.getData()) {
                    return;
                }
            } else if (link.getName().equals("video")) {
                if (!mDownloaderContext.getVideo()) {
                    return;
                }
            }
            if (mRoot == null) {
                throw new RuntimeException("Unexpected behavior, the root object is null");
            }
            // Only two flags are kept, because any name that is neither images nor audio here is
            // video.
            boolean isImages = link.getName().equals("images");
            boolean isAudio = link.getName().equals("audio");
            List<IMTGObject> mtgObjects = mModel.getMTGObjectList(mRoot.getData(JsonElement.class));
            if (mtgObjects != null && !mtgObjects.isEmpty()) {
                for (IMTGObject mtgObject : mtgObjects) {
                    if (mCancellationSignal.isCanceled()) {
                        Log.d(LOG_TAG, "Canceled");
                        return;
                    }
                    String uuid = mtgObject.getUuid();
                    IContent content = mtgObject.getContent(mLanguage);
                    // Every root object must have content in the requested language; a missing one
                    // aborts the visit rather than skipping it.
                    if (content == null) {
                        throw new DownloaderException(0, "MTG object doesn't have the content with the required language " +
                                mLanguage);
                    }
                    // Media estimates are keyed by the content provider uuid, so an object without
                    // a provider throws a DownloaderException.
                    IContentProvider cp = mtgObject.getContentProvider();
                    if (cp != null) {
                        Log.d(LOG_TAG, "Visit link %s for the uuid=%s", link, uuid);
                        String cpUuid = cp.getUuid();
                        List<IMedia> media;
                        if (isImages) {
                            media = content.getImages();
                        } else if (isAudio) {
                            media = content.getAudio();
                        } else {
                            media = content.getVideo();
                        }
                        // Type chosen from the link name. For images, a media item with isMap() is
                        // estimated as IMAGE_MAP but is still counted in mEstimatedImages.
                        EstimateMediaOperation.Type type;
                        if (isImages) {
                            type = EstimateMediaOperation.Type.IMAGE;
                        } else if (isAudio) {
                            type = EstimateMediaOperation.Type.AUDIO;
                        } else {
                            type = EstimateMediaOperation.Type.VIDEO;
                        }
                        if (media != null && !media.isEmpty()) {
                            for (IMedia m : media) {
                                String id = m.getUuid();
                                // YouTube media are neither estimated nor counted nor marked as
                                // seen.
                                if (m.isYoutube()) {
                                    Log.i(LOG_TAG, "skip youtube video %s", m.getUrl());
                                    continue;
                                }
                                // Already estimated media are skipped. A uuid is marked only after
                                // a successful estimate, so a failed one can be tried again by a
                                // later visit.
                                if (mEstimatedUuids.contains(id)) {
                                    Log.d(LOG_TAG, "The media uuid=%s already estimated", id);
                                } else {
                                    EstimateMediaOperation mediaOperation = EstimateMediaOperation.estimateObjects(mDownloaderContext.getContext(),
                                            type == EstimateMediaOperation.Type.IMAGE ? m.isMap() ?
                                                    EstimateMediaOperation.Type.IMAGE_MAP :
                                                    EstimateMediaOperation.Type.IMAGE :
                                                    type, mDownloaderContext.getTimestamp(),
                                            new Pair<>(cpUuid, id),
                                            mDir, mCancellationSignal);
                                    mDownloaderContext.executeOperation(mediaOperation, true);
                                    if (mCancellationSignal.isCanceled()) {
                                        Log.d(LOG_TAG, "Canceled");
                                        return;
                                    }
                                    if (mediaOperation.isResultOk()) {
                                        mEstimatedSize += mediaOperation.getEstimatedLength();
                                        // The per-type counter follows the link name, not the
                                        // operation type, so map images count as images.
                                        if (isImages) {
                                            mEstimatedImages++;
                                        } else if (isAudio) {
                                            mEstimatedAudio++;
                                        } else {
                                            mEstimatedVideo++;
                                        }
                                        mEstimatedUuids.add(id);
                                    }
                                }
                                if (mCancellationSignal.isCanceled()) {
                                    Log.d(LOG_TAG, "Canceled");
                                    return;
                                }
                            }
                        }
                    } else {
                        throw new DownloaderException(0, "MTG object doesn't have the content provider");
                    }
                }
            }
        } else if (link.getName().equals("references")) {
            // References only carry images, so only the data flag matters. mRoot is read without
            // the null check the other branches make, which relies on the "mtgobject" visit having
            // set it.
            if (!mDownloaderContext.getData()) {
                return;
            }
            List<IMTGObject> mtgObjects = mModel.getMTGObjectList(mRoot.getData(JsonElement.class));
            if (mtgObjects != null && !mtgObjects.isEmpty()) {
                for (IMTGObject mtgObject : mtgObjects) {
                    if (mCancellationSignal.isCanceled()) {
                        Log.d(LOG_TAG, "Canceled");
                        return;
                    }
                    IContent content = mtgObject.getContent(mLanguage);
                    if (content == null) {
                        throw new DownloaderException(0, "MTG object doesn't have the content with the required language " +
                                mLanguage);
                    }
                    List<IMTGObjectReference> references = content.getReferences();
                    // Objects without references are skipped before the content provider is looked
                    // up, so a missing provider throws only when references exist.
                    if (references != null && !references.isEmpty()) {
                        IContentProvider cp = mtgObject.getContentProvider();
                        if (cp != null) {
                            Log.d(LOG_TAG, "Visit link %s for the uuid=%s", link, mtgObject.getUuid());
                            String cpUuid = cp.getUuid();
                            for (IMTGObjectReference r : references) {
                                // Each reference must have content in the requested language, or
                                // the whole visit aborts.
                                IMTGObjectReferenceContent referenceContent = r.getContent(mLanguage);
                                if (referenceContent == null) {
                                    throw new DownloaderException(0, "MTG object reference " +
                                            "doesn't have the content with the required language " +
                                            mLanguage);
                                }
                                List<IMedia> images = referenceContent.getImages();
                                if (images != null && !images.isEmpty()) {
                                    for (IMedia m : images) {
                                        String id = m.getUuid();
                                        // Unlike the other branches, a duplicate here is logged at
                                        // warning level.
                                        if (mEstimatedUuids.contains(id)) {
                                            Log.w(LOG_TAG, "The media uuid=%s already estimated", id);
                                        } else {
                                            EstimateMediaOperation mediaOperation = EstimateMediaOperation.estimateObjects(mDownloaderContext.getContext(), EstimateMediaOperation.Type.IMAGE,
                                                    mDownloaderContext.getTimestamp(), new Pair<>(cpUuid, id),
                                                    mDir, mCancellationSignal);
                                            mDownloaderContext.executeOperation(mediaOperation, true);
                                            if (mCancellationSignal.isCanceled()) {
                                                Log.d(LOG_TAG, "Canceled");
                                                return;
                                            }
                                            if (mediaOperation.isResultOk()) {
                                                mEstimatedSize += mediaOperation.getEstimatedLength();
                                                mEstimatedImages++;
                                            }
                                            // Here the uuid is marked even when the estimate
                                            // fails, so a failed reference image is not tried
                                            // again later.
                                            mEstimatedUuids.add(id);
                                        }
                                        if (mCancellationSignal.isCanceled()) {
                                            Log.d(LOG_TAG, "Canceled");
                                            return;
                                        }
                                    }
                                }
                            }
                        } else {
                            throw new DownloaderException(0, "MTG object doesn't have the content provider");
                        }
                    }
                }
            }
        } else if (link.getName().equals("publisher")) {
            // Publisher logos need the data flag. The key pair uses the publisher's own cp uuid
            // rather than the object's content provider.
            if (!mDownloaderContext.getData()) {
                return;
            }
            List<IMTGObject> mtgObjects = mModel.getMTGObjectList(mRoot.getData(JsonElement.class));
            if (mtgObjects != null && !mtgObjects.isEmpty()) {
                for (IMTGObject mtgObject : mtgObjects) {
                    if (mCancellationSignal.isCanceled()) {
                        Log.d(LOG_TAG, "Canceled");
                        return;
                    }
                    IPublisher publisher = mtgObject.getPublisher();
                    if (publisher != null) {
                        String cpUuid = publisher.getCpUuid();
                        if (cpUuid != null) {
                            // The logo string itself serves as the media uuid in both the seen-set
                            // and the operation key.
                            String image = publisher.getLogo();
                            if (image != null) {
                                if (mEstimatedUuids.contains(image)) {
                                    Log.d(LOG_TAG, "The media uuid=%s already estimated", image);
                                    // Moves on to the next root object, since each object has at
                                    // most one publisher logo.
                                    continue;
                                }
                                EstimateMediaOperation mediaOperation = EstimateMediaOperation.estimateObjects(mDownloaderContext.getContext(), EstimateMediaOperation.Type.IMAGE_PUBLISHER,
                                        mDownloaderContext.getTimestamp(), new Pair<>(cpUuid, image),
                                        mDir, mCancellationSignal);
                                mDownloaderContext.executeOperation(mediaOperation, true);
                                if (mCancellationSignal.isCanceled()) {
                                    Log.d(LOG_TAG, "Canceled");
                                    return;
                                }
                                // Bytes, the image count and the seen mark are added only for a
                                // successful estimate.
                                if (mediaOperation.isResultOk()) {
                                    mEstimatedSize += mediaOperation.getEstimatedLength();
                                    mEstimatedImages++;
                                    mEstimatedUuids.add(image);
                                }
                            }
                        }
                    }
                }
            }
        } else if (link.getName().equals("sponsors")) {
            // Sponsor logos need the data flag and are estimated as IMAGE_SPONSOR.
            if (!mDownloaderContext.getData()) {
                return;
            }
            List<IMTGObject> mtgObjects = mModel.getMTGObjectList(mRoot.getData(JsonElement.class));
            if (mtgObjects != null && !mtgObjects.isEmpty()) {
                for (IMTGObject mtgObject : mtgObjects) {
                    if (mCancellationSignal.isCanceled()) {
                        Log.d(LOG_TAG, "Canceled");
                        return;
                    }
                    List<ISponsor> sponsors = mtgObject.getSponsors();
                    if (sponsors != null && !sponsors.isEmpty()) {
                        // The content provider is looked up only when the object has sponsors, and
                        // its uuid keys every sponsor logo estimate for that object.
                        IContentProvider cp = mtgObject.getContentProvider();
                        String cpUuid = cp.getUuid();
                        if (cpUuid != null) {
                            for (ISponsor s : sponsors) {
                                IMedia logo = s.getLogo();
                                // Sponsors without a logo, or whose logo has no uuid, are skipped
                                // silently.
                                if (logo != null) {
                                    String image = logo.getUuid();
                                    if (image != null) {
                                        if (mEstimatedUuids.contains(image)) {
                                            Log.d(LOG_TAG, "The media uuid=%s already estimated", image);
                                            // Skips only this sponsor, so the object's other
                                            // sponsors are still estimated.
                                            continue;
                                        }
                                        EstimateMediaOperation mediaOperation = EstimateMediaOperation.estimateObjects(mDownloaderContext.getContext(), EstimateMediaOperation.Type.IMAGE_SPONSOR,
                                                mDownloaderContext.getTimestamp(), new Pair<>(cpUuid, image),
                                                mDir, mCancellationSignal);
                                        mDownloaderContext.executeOperation(mediaOperation, true);
                                        if (mCancellationSignal.isCanceled()) {
                                            Log.d(LOG_TAG, "Canceled");
                                            return;
                                        }
                                        // As with publisher logos, a failed estimate leaves the
                                        // uuid unmarked and adds nothing to the totals.
                                        if (mediaOperation.isResultOk()) {
                                            mEstimatedSize += mediaOperation.getEstimatedLength();
                                            mEstimatedImages++;
                                            mEstimatedUuids.add(image);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs once the "mtgobject" node and its links have been visited, and persists the base
     * operation's result to files.
     */
    @Override
    public void visitComplete(IModel.IModelObject object) {
        if ("mtgobject".equals(object.getName())) {
            if (mBaseOperation != null) {
                mBaseOperation.storeResultInFiles();
            } else {
                // Reached when visitObject never created the base operation, for example for a
                // non-downloadable node or after an early cancellation.
                Log.e(LOG_TAG, "The base estimate operation is null");
            }
        }
    }

    /**
     * Properties add nothing to the estimate.
     */
    @Override
    public void visitProperty(IModel.IModelProperty property) {

    }

    /**
     * Rels add nothing to the estimate.
     */
    @Override
    public void visitRel(IModel.IModelRel rel) {

    }

    /**
     * Totals include everything added by nested child estimators. They are partial if the run was
     * cancelled, and are meant to be read after the visit returns.
     */
    public long getEstimatedSize() {
        return mEstimatedSize;
    }

    /**
     * Root objects plus all nested child objects estimated so far.
     */
    public int getEstimatedObjectsNumber() {
        return mEstimatedObjects;
    }

    /**
     * Audio items whose estimate returned OK, including those counted by child estimators.
     */
    public int getEstimatedAudioNumber() {
        return mEstimatedAudio;
    }

    /**
     * Video items whose estimate returned OK, excluding skipped YouTube media.
     */
    public int getEstimatedVideoNumber() {
        return mEstimatedVideo;
    }

    /**
     * Incremented at most once per estimator, since only a single tour or museum root gets a map
     * estimate.
     */
    public int getEstimatedMapNumber() {
        return mEstimatedMap;
    }

    /**
     * Includes map images, reference images, publisher logos and sponsor logos.
     */
    public int getEstimatedImagesNumber() {
        return mEstimatedImages;
    }
}
