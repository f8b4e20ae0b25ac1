/*
 * Reads mtgobject records and their linked data from the local content-provider database and
 * assembles them into JSON trees shaped by the model. Static factories build a base
 * SelectOperation (by uuid, by type, the children of one object, or the parents of one object) and
 * a configured reader. Visiting the model's mtgobject node calls visitObject for each included
 * node, which registers the base query, joins content rows onto it and adds one-to-one or
 * one-to-many selections. A getResult method then runs the base query, reads each row into nested
 * JSON, runs the queued link selections and shapes the output. Link targets such as children,
 * media, publishers or cities are filled by building further readers, so reading recurses down the
 * object graph.
 */
package travel.opas.client.model.v1_2.download.db;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.tellevik.core2.IModel;
import org.tellevik.core2.IModel.IModelLink;
import org.tellevik.core2.IModel.IModelNode;
import org.tellevik.core2.IModel.IModelObject;
import org.tellevik.core2.IModel.IModelRel;
import org.tellevik.core2.v1_2.Model1_2;

import travel.opas.client.download.cp.ContentProviderContext;
import travel.opas.client.download.cp.operations.FutureResultStringArray;
import travel.opas.client.download.cp.operations.select.SelectOperation;
import travel.opas.client.download.db.AModelDbHelper;
import travel.opas.client.util.Log;

/**
 * A reader holds the results of one query, and its ensure steps run at most once because their
 * flags stay set, so every nested select below builds a fresh reader.
 */
public class MtgObjectReader1_2 extends AModelReader1_2 {

    /**
     * Tag for the warning and debug messages logged below.
     */
    private final static String LOG_TAG = "MtgObjectReader1_2";

    /**
     * Base query over the mtgobject table that visitObject registers for the mtgobject path;
     * visitObject throws if it is null.
     */
    private SelectOperation mBaseSelect;
    /**
     * Alias under which the mtgobject table appears in mBaseSelect: the plain table name for
     * direct selects, or the join alias made in selectContentChildren.
     */
    private String mBaseAlias;

    /**
     * When true, content joins keep only rows with an anchor_uri and a status in mStatusSelection
     * or the default set; only createRootOkItemsReader sets it.
     */
    private final boolean mRootOnly;
    /**
     * Status values accepted when mRootOnly is set; null means the default set used in
     * appendContentToMtgSelection.
     */
    private final String[] mStatusSelection;

    /**
     * LIMIT and OFFSET for the base query; a limit of 0 or less means no paging, and the offset is
     * then ignored.
     */
    private int mBaseLimit;
    private int mBaseOffset;
    /**
     * Model path of a property to order the base query by, checked to be a property when the
     * reader is built.
     */
    private String mBaseSortBy;

    /**
     * Include and exclude paths handed to nested readers for children and linked mtgobjects, which
     * may differ from this reader's own sets.
     */
    private Set<String> mNestedIncludePaths;
    private Set<String> mNestedExcludePaths;

    /**
     * Content languages to join; null or empty joins every language, and the single value any
     * requires only a non-null language.
     */
    private final String[] mLanguages;

    /**
     * When set, only nodes on this path are visited, and the result is the element found at this
     * path in the single base object.
     */
    private String mResultsPath;

    /**
     * Limit, offset and sort path handed to the nested reader that selects content children.
     */
    private int mChildrenLimit;
    private int mChildrenOffset;
    private String mChildrenSortBy;

    /**
     * Type values the children must have; null applies no type filter.
     */
    private String[] mChildrenTypes;

    /**
     * Empty-video mode: media selects keep only rows without a fileUri, and the boolean and media
     * results look for video entries lacking one.
     */
    private boolean mSelectEmptyVideo;

    /**
     * Quiz mode: getResultAsBoolean reports whether any child has quiz content.
     */
    private boolean mSelectHasChildrenQuiz;


    /**
     * Constructor
     */
    private MtgObjectReader1_2(ContentProviderContext providerContext, IModel model, Set<String> includePaths, Set<String> excludePaths, Set<String> nestedIncludePaths, Set<String> nestedExcludePaths, SelectOperation baseSelect, String baseAlias, String[] languages, boolean publicMtgobjects, String[] statusSelection) {
        // The reader's own include and exclude paths go to the base class; the nested sets are
        // kept apart for readers built while reading links.
        super(providerContext, model, includePaths, excludePaths);

        this.mLanguages = languages;
        this.mBaseSelect = baseSelect;
        this.mBaseAlias = baseAlias;
        this.mRootOnly = publicMtgobjects;
        this.mStatusSelection = statusSelection;
        this.mNestedIncludePaths = nestedIncludePaths;
        this.mNestedExcludePaths = nestedExcludePaths;
    }

    /**
     * Creates objects reader for selected uuids
     */
    public static MtgObjectReader1_2 createMtgObjectsReader(ContentProviderContext providerContext, Model1_2 model, Set<String> includePaths, Set<String> excludePaths, String[] uuids, String[] languages) {
        // Base query: mtgobject rows whose primary key is among the given uuids, with no paging,
        // sort or status filter.
        final IModelObject mtgObjectNode = model.findObject("mtgobject");
        SelectOperation baseSelect = createMtgObjectsByUuidSelectOp(providerContext, mtgObjectNode, uuids);
        return createMtgObjectsReaderWithOperation(providerContext, model, baseSelect, AModelDbHelper.getTableName(model.findNodeByPath("mtgobject")), languages, includePaths, excludePaths, 0, 0, null, false, null);
    }

    /**
     * Creates objects reader for the root objects with matching types
     */
    public static MtgObjectReader1_2 createRootOkItemsReader(ContentProviderContext providerContext, Model1_2 model, boolean tours, boolean museums, boolean collections, Set<String> includePaths, Set<String> excludePaths, String statusColumn, String[] statusSelection) {
        final IModelObject mtgObjectNode = model.findObject("mtgobject");
        // A single filter column, type, whose allowed values follow the three flags; only tours
        // gives type = tour, while tours and museums give type IN (tour, museum).
        final Map<String, List<String>> columns = new HashMap<>(1);
        final List<String> types = new LinkedList<>();
        if (tours)
            types.add("tour");
        if (museums)
            types.add("museum");
        if (collections)
            types.add("collection");

        columns.put("type", types);
        SelectOperation baseSelect = createMtgObjectsByColumnSelectOp(providerContext, mtgObjectNode, columns);

        // The status filter is used only when the column name starts with status and values are
        // given; otherwise statuses stays null and the defaults apply.
        String[] statuses = null;
        if (statusColumn != null && statusSelection != null) {
            if (statusColumn.startsWith("status")) statuses = statusSelection;
        }

        // Languages are null, so content in every language is joined, and publicMtgObjects is
        // true, which turns on the anchor_uri and status filters.
        return createMtgObjectsReaderWithOperation(providerContext, model, baseSelect, AModelDbHelper.getTableName(model.findNodeByPath("mtgobject")), null, includePaths, excludePaths, 0, 0, null, true, statuses);
    }

    /**
     * Creates children select for collections or tour objects or media objects
     * Selects equals to selecting for two consecutive views
     */
    public static MtgObjectReader1_2 createChildrenReader(ContentProviderContext providerContext, Model1_2 model, String[] childrenTypes, String uuid, String language, Set<String> includePaths, Set<String> excludePaths, int childrenLimit, int childrenOffset, String childrenSortBy) {
        final IModelObject mtgObjectNode = model.findObject("mtgobject");
        // The base query is the single parent object; its children come from the link read under
        // mResultsPath.
        SelectOperation baseSelect = createMtgObjectsByUuidSelectOp(providerContext, mtgObjectNode, new String[]{uuid});
        // Built directly, not through createMtgObjectsReaderWithOperation, because limit, offset
        // and sort belong to the children rather than to the single base row.
        MtgObjectReader1_2 reader = new MtgObjectReader1_2(providerContext, model, includePaths, excludePaths, includePaths, excludePaths, baseSelect, AModelDbHelper.getTableName(model.findNodeByPath("mtgobject")), new String[]{language}, false, null);
        final List<String> typesList = Arrays.asList(childrenTypes);
        // Only a request for exactly the collection type reads the collections link; any other
        // list reads children. Example: {collection} gives mtgobject.content.collections, while
        // {tour, collection} gives mtgobject.content.children.
        reader.mResultsPath = (typesList.contains("collection") && typesList.size() == 1) ? "mtgobject.content.collections" : "mtgobject.content.children";
        reader.mChildrenLimit = childrenLimit;
        reader.mChildrenOffset = childrenOffset;
        reader.mChildrenSortBy = childrenSortBy;
        reader.mChildrenTypes = childrenTypes;
        return reader;
    }

    /**
     * Create parents select for collections or tour objects for media objects
     * Selects equals to selecting for two consecutive views
     */
    public static MtgObjectReader1_2 createParentsReader(final ContentProviderContext providerContext, final Model1_2 model, final String uuid, final String language, Set<String> includePaths, Set<String> excludePaths, int limit, int offset) {
        final IModelObject mtgObjectNode = model.findObject("mtgobject");
        // The parent rows are selected with only their primary key and json columns.
        List<String> columns = new ArrayList<>(2);
        columns.add(ADbModelVisitor.getPrimaryKeyColumn(mtgObjectNode));
        columns.add("json");
        // The uuid list is a FutureResultStringArray, so the two lookups below run when the base
        // query asks for its values, not while the reader is built.
        SelectOperation baseSelect = SelectOperation.createPendingWhereInOperation(providerContext.getReadableDatabase(), mtgObjectNode, mtgObjectNode.getPrimaryKey().getName(), new FutureResultStringArray() {
            @Override
            public String[] get() {

                // Middle lookup: content rows whose id is in the innermost result, reading their
                // mtgobject reference column, which yields the parent object uuids.
                IModelObject contentNode = (IModelObject) model.findNodeByPath("mtgobject.content");
                final String mtgObjectUuidColumn = ADbModelVisitor.getRefColumn(mtgObjectNode);
                //Select mtg objects uuids
                SelectOperation contentSelectParentsOp = SelectOperation.createPendingWhereInOperation(providerContext.getReadableDatabase(), contentNode, "id", new FutureResultStringArray() {
                    @Override
                    public String[] get() {
                        //For locale version of the object we gather childrenUuids
                        //Here we need to look in parent's objects or media objects for content with this uuid
                        IModelLink contentChildrenLink = (IModelLink) model.findNodeByPath("mtgobject.content.children");
                        IModelRel childrenRel = model.findRel("rel_content_to_children");
                        final String sourceColumnName = ADbModelVisitor.getRefColumn((IModelObject) model.findNodeByPath(childrenRel.getRef(contentChildrenLink.getTargetField())));
                        final String targetColumnName = ADbModelVisitor.getRefColumn((IModelObject) model.findNodeByPath(childrenRel.getRef(contentChildrenLink.getSourceField())));
                        SelectOperation childrenSelectChildrenUuids = SelectOperation.createWhereEqualsOperation(providerContext.getReadableDatabase(), childrenRel, sourceColumnName, uuid, Collections.singletonList(targetColumnName));
                        // If the lookup is not executed it logs a warning and returns null instead
                        // of values.
                        if (providerContext.execute(childrenSelectChildrenUuids, false)) {
                            List<Map<String, ContentValues>> dataList = childrenSelectChildrenUuids.get();
                            // One value per relation row, read from the row map entry keyed by the
                            // relation's table name.
                            String[] values = new String[dataList.size()];
                            for (int i = 0; i < dataList.size(); i++) {
                                Map<String, ContentValues> data = dataList.get(i);
                                ContentValues cv = data.get(AModelDbHelper.getTableName(childrenRel));
                                values[i] = cv.getAsString(targetColumnName);
                            }
                            return values;
                        } else
                            Log.w(LOG_TAG, "Select parents peration was not executed");
                        return null;
                    }
                }, Collections.singletonList(mtgObjectUuidColumn));
                // Only parent content in the requested language counts, so a parent that lists the
                // child only under another language is not returned.
                contentSelectParentsOp.extendSelectionWithColumnEquals(AModelDbHelper.getTableName(contentNode), "language", language);
                if (providerContext.execute(contentSelectParentsOp, false)) {
                    List<Map<String, ContentValues>> dataList = contentSelectParentsOp.get();
                    // One parent uuid per content row, so a parent appears once for each matching
                    // content row.
                    String[] values = new String[dataList.size()];
                    for (int i = 0; i < dataList.size(); i++) {
                        Map<String, ContentValues> data = dataList.get(i);
                        ContentValues cv = data.get(AModelDbHelper.getTableName(contentNode));
                        values[i] = cv.getAsString(mtgObjectUuidColumn);
                    }
                    return values;
                } else
                    Log.w(LOG_TAG, "Select content peration was not executed");
                return null;
            }
        }, columns);
        // The base reader applies limit and offset to the parents and joins their content in the
        // same language.
        return createMtgObjectsReaderWithOperation(providerContext, model, baseSelect, AModelDbHelper.getTableName(model.findNodeByPath("mtgobject")), new String[]{language}, includePaths, excludePaths, limit, offset, null, false, null);
    }

    private static MtgObjectReader1_2 createMtgObjectsReaderWithOperation(ContentProviderContext providerContext, IModel model, SelectOperation baseSelect, String baseAlias, String[] language, Set<String> includePaths, Set<String> excludePaths, int limit, int offset, String sortBy, boolean publicMtgObjects, String[] statusSelection) {
        // A sort path must name a property node; otherwise a RuntimeException is thrown before any
        // reader is built.
        if (sortBy != null) {
            if (!model.findNodeByPath(sortBy).isProperty()) {
                throw new RuntimeException(String.format("The sorting node is not a property %s", sortBy));
            }
        }
        // Nested include and exclude paths start equal to the reader's own; the empty-video and
        // quiz factories replace them afterward.
        MtgObjectReader1_2 result = new MtgObjectReader1_2(providerContext, model, includePaths, excludePaths, includePaths, excludePaths, baseSelect, baseAlias, language, publicMtgObjects, statusSelection);
        result.mBaseLimit = limit;
        result.mBaseOffset = offset;
        result.mBaseSortBy = sortBy;
        return result;
    }

    public static MtgObjectReader1_2 createEmptyVideoReader(ContentProviderContext providerContext, Model1_2 model, String uuid, String language) {
        // Own paths cover the object, its content, video, children and media, and the same set is
        // used for nested children, so their video media are read too.
        Set<String> includePaths = new HashSet<>();
        includePaths.add("mtgobject");
        includePaths.add("mtgobject.content");
        includePaths.add("mtgobject.content.video");
        includePaths.add("mtgobject.content.children");
        includePaths.add("media");
        // Reuses the uuid reader, then adjusts nested paths and the mode flag on the returned
        // instance before any visit.
        MtgObjectReader1_2 reader = createMtgObjectsReader(providerContext, model, includePaths, null, new String[]{uuid}, new String[]{language});
        reader.mNestedIncludePaths = includePaths;
        reader.mNestedExcludePaths = null;
        reader.mSelectEmptyVideo = true;

        return reader;
    }

    public static MtgObjectReader1_2 createHasChildrenQuizReader(ContentProviderContext providerContext, Model1_2 model, String uuid, String language) {
        // The base object reads only its content and children link.
        Set<String> includePaths = new HashSet<>();
        includePaths.add("mtgobject");
        includePaths.add("mtgobject.content");
        includePaths.add("mtgobject.content.children");
        MtgObjectReader1_2 reader = createMtgObjectsReader(providerContext, model, includePaths, null, new String[]{uuid}, new String[]{language});
        // Children are read with only their content and quiz, which is all hasQuiz looks at.
        Set<String> nestedIncludePaths = new HashSet<>();
        nestedIncludePaths.add("mtgobject");
        nestedIncludePaths.add("mtgobject.content");
        nestedIncludePaths.add("mtgobject.content.quiz");
        reader.mNestedIncludePaths = nestedIncludePaths;
        reader.mNestedExcludePaths = null;
        reader.mSelectHasChildrenQuiz = true;

        return reader;
    }

    @Override
    public void visitObject(IModelObject object) {
        // Checks for cancellation before any work on this node.
        mProviderContext.throwIfCancelled();
        // A node rejected by shouldInclude adds no selection.
        if (!shouldInclude(object))
            return;

        if ("mtgobject".equals(object.getName())) {
            if (mBaseSelect == null)
                throw new RuntimeException("Can's select root objects");
            else {
                // The base query becomes the selection for the mtgobject path; later nodes are
                // joined into it or get selections of their own.
                putSelection(object.getPath(), mBaseAlias, mBaseSelect);
                // Limit and offset are appended only for a positive limit; the factories pass 0
                // when no paging is wanted.
                if (mBaseLimit > 0) {
                    mBaseSelect.appendLimit(mBaseLimit, mBaseOffset);
                }

            }
        } else if ("content".equals(object.getName())) {
            // Content is left-joined into the mtgobject query itself, so each result row carries
            // one content row.
            appendContentToMtgSelection(object);
        } else {
            // The parent node decides the relation kind: one-to-one nodes join into the parent's
            // selection, others get a separate selection that readObjects runs once per parent
            // row.
            IModelObject parentNode = (IModelObject) mModel.findNodeByPath(ADbModelVisitor.getNodeParentPath(object));
            if (isOneToOneRel(parentNode, object))
                appendObjectToSelection(object);
            else
                createOneToManySelection(object);
        }
        //Append sorting
        if (mBaseSortBy != null && ADbModelVisitor.isChildOf(mBaseSortBy, object.getPath())) {
            Selection currentSelection = findSelection(object.getPath());
            SelectOperation selection = currentSelection.getOperation();
            selection.appendOrderBy(currentSelection.getPathAliasMap().get(object.getPath()), ADbModelVisitor.getNodeName(mBaseSortBy), false);
        }
    }

    @Override
    protected boolean isOneToOneRel(IModelObject parent, IModelObject object) {
        String objectName = object.getName();
        if ("mtgobject".equals(parent.getName())) {
            switch (objectName) {
                case "schedule":
                case "city":
                case "country":
                case "map":
                case "location":
                case "reviews":
                case "purchase":
                case "content_provider":
                case "publisher":
                case "contacts":
                case "end_quest_when":
                    return true;
                default:
                    return false;
            }
        } else if ("content".equals(parent.getName())) {
            if ("quiz".equals(objectName))
                return true;
            else if ("playback".equals(objectName))
                return true;
            else
                return false;
        } else if ("segments".equals(parent.getName())) {
            if ("open_segment_when".equals(objectName))
                return true;
            else if ("end_quest_when".equals(objectName))
                return true;
            else
                return false;
        } else return false;
    }

    @Override
    public JsonArray getResultAsJsonArray() {
        // Order matters: objects are read before links run and before content is wrapped, and the
        // results path is applied last to the finished tree.
        ensureObjectsSelected();
        ensureLinksSelected();
        ensureContent();
        return applyResultsPath();
    }

    @Override
    public List<Uri> getResultAsUriList() {
        // Only the base query is run; links are not needed because the URIs come from the joined
        // content rows.
        ensureObjectsSelected();

        List<Uri> result = new LinkedList<>();
        Selection rootSelection = findSelection("mtgobject");

        //Hardcoded here
        String contentAlias = rootSelection.getPathAliasMap().get("mtgobject.content");
        List<Map<String, ContentValues>> dataList = rootSelection.getOperation().get();

        for (Map<String, ContentValues> data : dataList) {
            ContentValues cv = data.get(contentAlias);
            String uri = cv.getAsString("anchor_uri");
            // Rows without an anchor_uri are skipped; a root-only reader returns none of those
            // because its join requires the column.
            if (uri != null)
                result.add(Uri.parse(uri));
        }

        return result;
    }

    public boolean getResultAsBoolean() {
        // In empty-video mode the answer is true as soon as the object itself or one of its direct
        // children has a video entry lacking fileUri.
        if (mSelectEmptyVideo) {
            ensureObjectsSelected();
            ensureLinksSelected();
            for (JsonElement obj : mResultsArray) {
                JsonObject resultObject = obj.getAsJsonObject();
                if (hasEmptyVideo(resultObject)) {
                    return true;
                }

                JsonElement childrenElement = ADbModelVisitor.findElementByPath("mtgobject.content.children", resultObject);
                if (childrenElement != null && childrenElement.isJsonArray()) {
                    JsonArray childrenArray = childrenElement.getAsJsonArray();
                    for (JsonElement childObj : childrenArray) {
                        JsonObject childResultObject = childObj.getAsJsonObject();
                        if (hasEmptyVideo(childResultObject)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } else if (mSelectHasChildrenQuiz) {
            ensureObjectsSelected();
            ensureLinksSelected();
            for (JsonElement obj : mResultsArray) {
                JsonObject resultObject = obj.getAsJsonObject();

                JsonElement childrenElement = ADbModelVisitor.findElementByPath("mtgobject.content.children", resultObject);
                if (childrenElement != null && childrenElement.isJsonArray()) {
                    JsonArray childrenArray = childrenElement.getAsJsonArray();
                    for (JsonElement childObj : childrenArray) {
                        JsonObject childResultObject = childObj.getAsJsonObject();
                        if (hasQuiz(childResultObject)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } else {
            // A reader from any other factory has no boolean answer.
            throw new RuntimeException("Can't return boolean value for this request");
        }
    }

    /**
     * Collects video entries with no fileUri from each object and then from its direct children;
     * entries that have a fileUri are skipped.
     */
    public JsonArray getResultEmptyVideoMedia() {
        if (mSelectEmptyVideo) {
            JsonArray result = new JsonArray();

            ensureObjectsSelected();
            ensureLinksSelected();
            for (JsonElement obj : mResultsArray) {
                JsonObject resultObject = obj.getAsJsonObject();
                if (hasEmptyVideo(resultObject)) {
                    // hasEmptyVideo returned true, which means an array exists at this path.
                    JsonArray videos = ADbModelVisitor.findElementByPath("mtgobject.content.video", resultObject).getAsJsonArray();
                    for (JsonElement videoElem : videos) {
                        JsonElement videoUrl = videoElem.getAsJsonObject().get("fileUri");
                        if (videoUrl == null) {
                            result.add(videoElem);
                        }
                    }
                }

                JsonElement childrenElement = ADbModelVisitor.findElementByPath("mtgobject.content.children", resultObject);
                if (childrenElement != null && childrenElement.isJsonArray()) {
                    JsonArray childrenArray = childrenElement.getAsJsonArray();
                    for (JsonElement childObj : childrenArray) {
                        JsonObject childResultObject = childObj.getAsJsonObject();
                        if (hasEmptyVideo(childResultObject)) {
                            JsonArray videos = ADbModelVisitor.findElementByPath("mtgobject.content.video", childResultObject).getAsJsonArray();
                            for (JsonElement videoElem : videos) {
                                JsonElement videoUrl = videoElem.getAsJsonObject().get("fileUri");
                                if (videoUrl == null) {
                                    result.add(videoElem);
                                }
                            }
                        }
                    }
                }
            }
            return result;
        } else {
            throw new RuntimeException("Can't return boolean value for this request");
        }
    }

    @Override
    protected boolean shouldInclude(IModelNode node) {
        // Without a results path the inherited include and exclude rules apply; with one, a node
        // passes only if its path is a prefix of the results path. Example: for
        // mtgobject.content.children, the nodes mtgobject, mtgobject.content and the children link
        // pass, while mtgobject.content.quiz does not.
        if (mResultsPath == null)
            return super.shouldInclude(node);
        else {
            //Return true only if the searched node lies on the path to the results
            return mResultsPath.startsWith(node.getPath());
        }
    }

    /**
     * Children and collections links are read by a nested mtgobject reader joined onto the link
     * query, which keeps child type, limit, offset and sort; other links read the linked uuids and
     * dispatch on the linked object's path.
     */
    @Override
    protected JsonArray selectLinkTarget(IModelLink link, IModelRel rel, IModelObject linkedObject, JsonObject linkJson, Pair<String, String> refColumns, SelectOperation selectLinkdOp) {
        //Here we select objects but we need to know some information on the parent element
        if ("mtgobject.content.children".equals(link.getPath()))
            return selectContentChildren(selectLinkdOp, rel, refColumns);
        else if ("mtgobject.content.collections".equals(link.getPath()))
            return selectContentChildren(selectLinkdOp, rel, refColumns);
        else {
            //Now execute and extract the linked uuids
            mProviderContext.execute(selectLinkdOp, false);
            // Each link-table row gives one linked uuid, taken from the second reference column.
            List<Map<String, ContentValues>> dataList = selectLinkdOp.get();
            List<String> childrenUuids = new ArrayList<>(dataList.size());
            for (Map<String, ContentValues> data : dataList) {
                ContentValues cv = data.get(AModelDbHelper.getTableName(rel));
                String linkedUuid = cv.getAsString(refColumns.second);
                childrenUuids.add(linkedUuid);
            }
            // No linked uuids, or a linked object path not listed below, yields null.
            if (!childrenUuids.isEmpty()) {
                //Now select the content of the linked object
                switch (linkedObject.getPath()) {
                    case "mtgobject":
                        // Linked mtgobjects and references are read in the language recorded in
                        // the link JSON.
                        return selectMtgObjects(childrenUuids, linkJson.getAsJsonPrimitive("language").getAsString());
                    case "mtgobject_reference":
                        return selectReferences(linkedObject, childrenUuids, linkJson.getAsJsonPrimitive("language").getAsString());
                    case "media":
                        return selectMedia(linkedObject, childrenUuids);
                    case "content_provider":
                        return selectContentProvider(linkedObject, childrenUuids);
                    case "publisher":
                        return selectPublisher(linkedObject, childrenUuids);
                    case "sponsors":
                        return selectSponsors(linkedObject, childrenUuids);
                    case "city":
                        return selectCity(linkedObject, childrenUuids);
                    case "country":
                        return selectCountry(linkedObject, childrenUuids);
                }
            }
        }
        return null;
    }

    /**
     * Joins the mtgobject table onto the link query so each linked row brings its object, then
     * reads them with a nested reader that uses this query as its base.
     */
    private JsonArray selectContentChildren(SelectOperation selectRefOp, IModelNode modelNode, Pair<String, String> refColumns) {
        //Need to respect the limit and offset
        String alias = selectRefOp.appendLeftOuterJoin(AModelDbHelper.getTableName(mModel.findNodeByPath("mtgobject")), refColumns.first, AModelDbHelper.getTableName(modelNode), refColumns.second, null);
        if (mChildrenTypes != null) {
            // The type filter is placed on the joined mtgobject alias, so children of other types
            // drop out of the query.
            selectRefOp.extendSelectionWithColumnIn(alias, "type", mChildrenTypes);
        }
        // Child limit, offset and sort become the nested reader's base paging and ordering on the
        // joined query.
        AModelReader1_2 childReader = createMtgObjectsReaderWithOperation(mProviderContext, mModel, selectRefOp, alias, mLanguages, mNestedIncludePaths, mNestedExcludePaths, mChildrenLimit, mChildrenOffset, mChildrenSortBy, false, null);
        // Visiting builds the nested selections; getResultAsJsonArray then runs them.
        mModel.findNodeByPath("mtgobject").visit(childReader);
        return childReader.getResultAsJsonArray();
    }

    private JsonArray applyResultsPath() {
        if (mResultsPath != null) {
            // The path is resolved only when there is exactly one base object; with none or
            // several the result is null.
            if (mResultsArray.size() == 1) {
                JsonArray result = new JsonArray();
                JsonObject objResult = mResultsArray.get(0).getAsJsonObject();
                JsonElement tempResult = ADbModelVisitor.findElementByPath(mResultsPath, objResult);
                // An array is returned as it is, a single object is wrapped in a new array, and a
                // missing element gives an empty array.
                if (tempResult != null && tempResult.isJsonArray()) {
                    result = tempResult.getAsJsonArray();
                } else if (tempResult != null && tempResult.isJsonObject()) {
                    result.add(tempResult);
                }
                return result;
            } else {
                //Result should be NULL
                return null;
            }
        } else {
            return mResultsArray;
        }
    }

    private JsonArray selectMtgObjects(List<String> uuids, String language) {
        // Nested mtgobjects use the nested include and exclude paths and a single language.
        AModelReader1_2 childReader = createMtgObjectsReader(mProviderContext, (Model1_2) mModel, mNestedIncludePaths, mNestedExcludePaths, uuids.toArray(new String[uuids.size()]), new String[]{language});
        mModel.findNodeByPath("mtgobject").visit(childReader);
        return childReader.getResultAsJsonArray();
    }

    private void ensureObjectsSelected() {
        // Runs once per reader; the flag is set even when there is nothing to run.
        if (!mObjectsSelected) {
            if (!mObjectsSelections.isEmpty()) {
                //We don't support multiple queries now
                Selection baseObject = mObjectsSelections.get("mtgobject");
                if (baseObject != null) {
                    SelectOperation selection = baseObject.getOperation();
                    mProviderContext.execute(selection, false);
                    // readObjects fills mResultsArray, which the later ensure steps and getResult
                    // methods read.
                    mResultsArray = readObjects(baseObject, new Gson());
                }
            }
            mObjectsSelected = true;
        }
    }

    /**
     * Turns each row of a selection into one JSON tree, recursing into child selections, and
     * merges rows that share an mtgobject uuid.
     */
    private JsonArray readObjects(Selection baseObject, Gson gson) {
        JsonArray result = new JsonArray();
        Map<String, String> pathAliasMap = baseObject.getPathAliasMap();
        List<Map<String, ContentValues>> dataList = baseObject.getOperation().get();
        List<String> paths = baseObject.getPaths();
        // The path list is reversed for reading and reversed again at the end, so callers keep the
        // original order.
        Collections.reverse(paths);
        //Place the nodes in the correct order
        for (Map<String, ContentValues> data : dataList) {
            // Holds the objects read so far for this row with their paths, until a parent path
            // collects them.
            Stack<Pair<String, JsonElement>> parts = new Stack<>();
            for (String path : baseObject.getPaths()) {
                String alias = pathAliasMap.get(path);
                ContentValues cv = data.get(alias);
                // Each path's alias names its table in the row; a null json there, as from an
                // unmatched left join, adds nothing for that path.
                String objectString = cv.getAsString("json");

                if (objectString != null) {
                    JsonElement objectNode = gson.fromJson(objectString, JsonElement.class);
                    if (objectNode.isJsonObject()) {
                        JsonObject object = objectNode.getAsJsonObject();
                        if (object.get("json") == null) {
                            if (cv.get("json") != null)
                                object.addProperty("json", cv.getAsString("json"));
                        }

                        //For all content object object we add download flag
                        //and id if content
                        if ("content".equals(ADbModelVisitor.getNodeName(object.getAsJsonPrimitive("_path").getAsString()))) {
                            object.addProperty("download_status", "downloaded");
                            object.addProperty("id", cv.getAsInteger("id").intValue());
                            if (cv.get("status") != null) {
                                int status = cv.getAsInteger("status");
                                if (status == 4)
                                    object.addProperty("update_status", "required");
                                else if (status == 3)
                                    object.addProperty("update_status", "recommended");
                                else
                                    object.addProperty("update_status", "none");
                            }
                        }

                        // Selections whose path lies below this one are run now with values taken
                        // from this row, and each non-empty result is added under the child's node
                        // name.
                        Map<String, Selection> tempSelections = findChildrenSelection(path);
                        Iterator<String> linkedPaths = tempSelections.keySet().iterator();
                        while (linkedPaths.hasNext()) {
                            String linkedName = linkedPaths.next();
                            Selection node = tempSelections.get(linkedName);

                            //Generate the where selection
                            IModelObject parentObject = (IModelObject) mModel.findNodeByPath(path);
                            SelectOperation linkedOp = node.getOperation();
                            // getFutureVal builds the filter value from the parent object and this
                            // row's columns before the child query is executed.
                            linkedOp.setFutureVal(getFutureVal(parentObject, cv));
                            mProviderContext.execute(linkedOp, false);
                            JsonArray jsonArray = readObjects(node, gson);
                            if (jsonArray != null && jsonArray.size() > 0) {
                                object.add(linkedName, ADbModelVisitor.flattenArray(jsonArray));
                            }
                        }
                    }
                    // The child object is the child of the last inserted in the stack
                    // Assign objects to their parents and to their linked neighbors
                    //As the paths are preorder traversed

                    while (objectNode.isJsonObject() && !parts.isEmpty()) {
                        Pair<String, JsonElement> childNode = parts.peek();
                        if (ADbModelVisitor.isChildOf(childNode.first, path)) {
                            parts.pop();
                            String childName = ADbModelVisitor.getNodeName(childNode.first);
                            objectNode.getAsJsonObject().add(childName, childNode.second);
                        } else break;
                    }
                    // Non-object elements are pushed as well, but they never collect children.
                    parts.push(new Pair<>(path, objectNode));
                }
            }
            //Now assign the last object to the result array
            if (!parts.isEmpty()) {
                Pair<String, JsonElement> topPair = parts.pop();
                JsonElement topElement = topPair.second;
                // A row whose mtgobject uuid is already in the result is merged into that entry.
                // Example: uuid A read twice, with English and then German content, becomes one
                // object whose content is the array [English, German].
                if (topElement.isJsonObject() && "mtgobject".equals(topElement.getAsJsonObject().getAsJsonPrimitive("_path").getAsString())) {
                    String topUuid = topElement.getAsJsonObject().getAsJsonPrimitive("uuid").getAsString();
                    boolean exist = false;
                    for (JsonElement existingElem : result) {
                        JsonObject existingObj = existingElem.getAsJsonObject();
                        if (topUuid.equals(existingObj.getAsJsonPrimitive("uuid").getAsString())) {
                            JsonElement existingContentElem = existingObj.get("content");
                            JsonElement topContentElem = topElement.getAsJsonObject().get("content");
                            JsonArray contentArray;
                            // The first content seen is a single object, so it is replaced by a
                            // one-element array before the new content is appended.
                            if (!existingContentElem.isJsonArray()) {
                                contentArray = new JsonArray();
                                contentArray.add(existingContentElem);
                                existingObj.remove("content");
                                existingObj.add("content", contentArray);
                            } else {
                                contentArray = existingContentElem.getAsJsonArray();
                            }
                            if (topContentElem.isJsonArray()) {
                                contentArray.addAll(topContentElem.getAsJsonArray());
                            } else {
                                contentArray.add(topContentElem);
                            }
                            exist = true;
                            break;
                        }
                    }

                    // A new uuid, or a top element that is not an mtgobject, is appended as its
                    // own result entry.
                    if (!exist)
                        result.add(topElement);
                } else {
                    result.add(topElement);
                }
            } else {
                Log.d(LOG_TAG, "No objects ready");
            }
        }

        //Restore the order of the paths after the result has been read
        Collections.reverse(paths);
        return result;
    }

    /**
     * Maps node name to selection for each registered selection whose path isChildOf the given
     * path; two such paths with the same last name share one map entry.
     */
    private Map<String, Selection> findChildrenSelection(String path) {
        Map<String, Selection> result = new HashMap<>();

        Iterator<String> paths = mObjectsSelections.keySet().iterator();
        while (paths.hasNext()) {
            String selectedPath = paths.next();
            if (ADbModelVisitor.isChildOf(selectedPath, path)) {
                String childName = ADbModelVisitor.getNodeName(selectedPath);
                result.put(childName, mObjectsSelections.get(selectedPath));
            }
        }
        return result;
    }

    /**
     * Runs the queued link selections once, in queue order; the getResult methods call it after
     * the objects are read.
     */
    private void ensureLinksSelected() {
        if (!mLinksSelected) {
            for (Runnable runnable : mLinksSelections) {
                runnable.run();
            }
            mLinksSelected = true;
        }

    }

    /**
     * Wraps each result object's single content object in a one-element array, so callers of
     * getResultAsJsonArray see content as an array; content already merged into an array is left
     * as it is.
     */
    private void ensureContent() {
        if (mObjectsSelected) {
            //Make content as array
            JsonArray contentArray = new JsonArray();
            for (JsonElement obj : mResultsArray) {
                JsonObject resultObject = obj.getAsJsonObject();
                JsonElement contentElement = ADbModelVisitor.findElementByPath("mtgobject.content", resultObject);
                if (contentElement != null && contentElement.isJsonObject()) {
                    JsonArray array = new JsonArray();
                    array.add(contentElement);
                    resultObject.remove("content");
                    resultObject.add("content", array);
                }
            }
            for (JsonElement arrayElement : contentArray) {
                mResultsArray.remove(arrayElement);
            }
        }
    }

    /**
     * Selects the primary key and json columns of mtgobject rows whose primary key is in uuids.
     */
    private static SelectOperation createMtgObjectsByUuidSelectOp(ContentProviderContext providerContext, IModelObject mtgObjectNode, String[] uuids) {
        //Note this query works for mtg object only as it has only one select data column
        String uuidColumn = mtgObjectNode.getPrimaryKey().getName();
        List<String> columnsToSelect = new ArrayList<>(3);
        columnsToSelect.add(uuidColumn);
        columnsToSelect.add("json");
        return SelectOperation.createWhereInOperation(providerContext.getReadableDatabase(), mtgObjectNode, uuidColumn, uuids, columnsToSelect);
    }

    /**
     * Builds one mtgobject query from column filters: the first column creates the operation, with
     * a null value list meaning NOT NULL, one value meaning equality and more meaning IN; later
     * columns extend it with NOT NULL or IN. Example: {type: [tour, museum]} selects type, json
     * and the primary key where type IN (tour, museum).
     */
    private static SelectOperation createMtgObjectsByColumnSelectOp(ContentProviderContext providerContext, IModelObject mtgObjectNode, Map<String, List<String>> columns) {
        SelectOperation result = null;
        List<String> columnsToSelect = new ArrayList<>(4);
        for (String column : columns.keySet()) {
            columnsToSelect.add(column);
        }
        // json and the primary key are always selected, added only when no filter column already
        // names them.
        if (!columnsToSelect.contains("json"))
            columnsToSelect.add("json");
        String idColumn = mtgObjectNode.getPrimaryKey().getName();
        if (!columnsToSelect.contains(idColumn))
            columnsToSelect.add(idColumn);

        //Now do select and operation
        Iterator<String> columnNames = columns.keySet().iterator();
        while (columnNames.hasNext()) {
            String column = columnNames.next();
            List<String> values = columns.get(column);
            if (result == null) {
                if (values == null)
                    result = SelectOperation.createWhereNotNullOperation(providerContext.getReadableDatabase(), mtgObjectNode, column, columnsToSelect);
                else if (values.size() == 1)
                    result = SelectOperation.createWhereEqualsOperation(providerContext.getReadableDatabase(), mtgObjectNode, column, values.get(0), columnsToSelect);
                else
                    result = SelectOperation.createWhereInOperation(providerContext.getReadableDatabase(), mtgObjectNode, column, values.toArray(new String[values.size()]), columnsToSelect);
            } else {
                if (values == null)
                    result.extendSelectionWithColumnNotNull(AModelDbHelper.getTableName(mtgObjectNode), column);
                else
                    result.extendSelectionWithColumnIn(AModelDbHelper.getTableName(mtgObjectNode), column, values.toArray(new String[values.size()]));
            }
        }
        // An empty column map leaves result null.
        return result;
    }

    /**
     * Left-joins content rows into the mtgobject query through the mtgobject node's reference
     * columns, then applies language and root-only filters to the joined alias.
     */
    private void appendContentToMtgSelection(IModelObject object) {
        IModelObject parent = mModel.findObject("mtgobject");
        Selection parentSelection = findSelection(ADbModelVisitor.getNodeParentPath(object));
        SelectOperation parentSelectionOp = parentSelection.getOperation();
        Pair<String, String> refColumns = ADbModelVisitor.getColumnsForRef(parent);
        //Here return uri from content id
        List<String> addedColumns = new LinkedList<>();
        addedColumns.add("id");
        addedColumns.add("json");
        addedColumns.add("anchor_uri");
        addedColumns.add("status");
        String parentAlias = parentSelection.getPathAliasMap().get(parent.getPath());
        String alias = parentSelectionOp.appendLeftOuterJoin(AModelDbHelper.getTableName(object), refColumns.second, parentAlias, refColumns.first, addedColumns);
        // Null or empty languages add no language filter. Example: {any} keeps content with any
        // non-null language, while {en, de} keeps only those two.
        if (mLanguages != null && mLanguages.length > 0) {
            if (mLanguages.length == 1 && mLanguages[0].equals("any"))
                parentSelectionOp.extendSelectionWithColumnNotNull(alias, "language");
            else
                parentSelectionOp.extendSelectionWithColumnIn(alias, "language", mLanguages);
        }

        if (mRootOnly) {
            //Only contents having uri are selected
            parentSelectionOp.extendSelectionWithColumnNotNull(alias, "anchor_uri");
            // Without explicit statuses, content with status 0, 3 or 4 is kept; 3 and 4 are the
            // values readObjects reports as recommended and required updates.
            if (mStatusSelection == null) {
                String[] defaultStatuses = {String.valueOf(0),
                        String.valueOf(3),
                        String.valueOf(4)};
                parentSelectionOp.extendSelectionWithColumnIn(alias, "status", defaultStatuses);
            } else {
                parentSelectionOp.extendSelectionWithColumnIn(alias, "status", mStatusSelection);
            }
        }

        // Registering the path with its alias lets readObjects find the content columns in each
        // row.
        parentSelection.addPath(object.getPath(), alias);
    }

    /**
     * Reads media rows by primary key and returns their stored JSON; rows with no json, or whose
     * JSON parses to null, are skipped.
     */
    private JsonArray selectMedia(IModelObject linkedObject, List<String> linkedUuids) {
        SelectOperation where = SelectOperation.createWhereInOperation(mProviderContext.getReadableDatabase(), linkedObject, linkedObject.getPrimaryKey().getName(), linkedUuids.toArray(new String[linkedUuids.size()]), null);
        // In empty-video mode only media without a fileUri are returned.
        if (mSelectEmptyVideo) {
            where.extendSelectionWithColumnIsNull(AModelDbHelper.getTableName(linkedObject), "fileUri");
        }
        mProviderContext.execute(where, false);

        List<Map<String, ContentValues>> dataList = where.get();
        JsonArray result = new JsonArray();
        Gson gson = new Gson();
        for (Map<String, ContentValues> data : dataList) {
            ContentValues cv = data.get(AModelDbHelper.getTableName(linkedObject));
            String objectString = cv.getAsString("json");
            if (objectString != null) {
                JsonObject jo = gson.fromJson(objectString, JsonObject.class);
                if (jo != null)
                    result.add(jo);
            }

        }
        return result;
    }

    /**
     * True when the video element at this path is an array holding an entry with no fileUri field;
     * a missing or non-array video gives false.
     */
    private boolean hasEmptyVideo(JsonObject resultObject) {
        JsonElement videoElement = ADbModelVisitor.findElementByPath("mtgobject.content.video", resultObject);
        if (videoElement != null && videoElement.isJsonArray()) {
            JsonArray videoArray = videoElement.getAsJsonArray();
            for (JsonElement videoElem : videoArray) {
                JsonElement videoUrl = videoElem.getAsJsonObject().get("fileUri");
                if (videoUrl == null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A quiz counts when the element exists and is not JSON null.
     */
    private boolean hasQuiz(JsonObject resultObject) {
        JsonElement quizElement = ADbModelVisitor.findElementByPath("mtgobject.content.quiz", resultObject);
        return quizElement != null && !quizElement.isJsonNull();
    }

    /**
     * Same reading as selectMedia, without the fileUri filter.
     */
    private JsonArray selectContentProvider(IModelObject linkedObject, List<String> linkedUuids) {
        SelectOperation where = SelectOperation.createWhereInOperation(mProviderContext.getReadableDatabase(), linkedObject, linkedObject.getPrimaryKey().getName(), linkedUuids.toArray(new String[linkedUuids.size()]), null);
        mProviderContext.execute(where, false);

        List<Map<String, ContentValues>> dataList = where.get();
        JsonArray result = new JsonArray();
        Gson gson = new Gson();
        for (Map<String, ContentValues> data : dataList) {
            ContentValues cv = data.get(AModelDbHelper.getTableName(linkedObject));
            String objectString = cv.getAsString("json");
            if (objectString != null) {
                JsonObject jo = gson.fromJson(objectString, JsonObject.class);
                if (jo != null)
                    result.add(jo);
            }
        }
        return result;
    }

    /**
     * Publishers, sponsors, references, cities and countries are read by their own readers over a
     * primary-key IN query, using this reader's own include and exclude paths rather than the
     * nested ones.
     */
    private JsonArray selectPublisher(IModelObject linkedObject, List<String> linkedUuids) {
        SelectOperation selectChildOp = SelectOperation.createWhereInOperation(mProviderContext.getReadableDatabase(), linkedObject, linkedObject.getPrimaryKey().getName(), linkedUuids.toArray(new String[linkedUuids.size()]), null);
        IModelNode linkedNode = mModel.findNodeByPath("publisher");
        AModelReader1_2 reader = new PublisherReader1_2(mProviderContext, mModel, mIncludePaths, mExcludePaths, selectChildOp, AModelDbHelper.getTableName(linkedNode));
        linkedNode.visit(reader);
        return reader.getResultAsJsonArray();
    }

    private JsonArray selectSponsors(IModelObject linkedObject, List<String> linkedUuids) {
        SelectOperation selectChildOp = SelectOperation.createWhereInOperation(mProviderContext.getReadableDatabase(), linkedObject, linkedObject.getPrimaryKey().getName(), linkedUuids.toArray(new String[linkedUuids.size()]), null);
        IModelNode linkedNode = mModel.findNodeByPath("sponsors");
        AModelReader1_2 reader = new SponsorsReader1_2(mProviderContext, mModel, mIncludePaths, mExcludePaths, selectChildOp, AModelDbHelper.getTableName(linkedNode));
        linkedNode.visit(reader);
        return reader.getResultAsJsonArray();
    }

    /**
     * References also receive the link's language, passed as a one-element language array.
     */
    private JsonArray selectReferences(IModelObject linkedObject, List<String> linkedUuids, String language) {
        SelectOperation selectChildOp = SelectOperation.createWhereInOperation(mProviderContext.getReadableDatabase(), linkedObject, linkedObject.getPrimaryKey().getName(), linkedUuids.toArray(new String[linkedUuids.size()]), null);
        IModelNode linkedNode = mModel.findNodeByPath("mtgobject_reference");
        AModelReader1_2 reader = new MtgObjectReferenceReader1_2(mProviderContext, mModel, mIncludePaths, mExcludePaths, selectChildOp, AModelDbHelper.getTableName(linkedNode), new String[]{language});
        linkedNode.visit(reader);
        return reader.getResultAsJsonArray();
    }

    private JsonArray selectCity(IModelObject linkedObject, List<String> linkedUuids) {
        SelectOperation selectChildOp = SelectOperation.createWhereInOperation(mProviderContext.getReadableDatabase(), linkedObject, linkedObject.getPrimaryKey().getName(), linkedUuids.toArray(new String[linkedUuids.size()]), null);
        IModelNode linkedNode = mModel.findNodeByPath("city");
        AModelReader1_2 reader = new CityReader1_2(mProviderContext, mModel, mIncludePaths, mExcludePaths, selectChildOp, AModelDbHelper.getTableName(linkedNode));
        linkedNode.visit(reader);
        return reader.getResultAsJsonArray();
    }

    private JsonArray selectCountry(IModelObject linkedObject, List<String> linkedUuids) {
        SelectOperation selectChildOp = SelectOperation.createWhereInOperation(mProviderContext.getReadableDatabase(), linkedObject, linkedObject.getPrimaryKey().getName(), linkedUuids.toArray(new String[linkedUuids.size()]), null);
        IModelNode linkedNode = mModel.findNodeByPath("country");
        AModelReader1_2 reader = new CountryReader1_2(mProviderContext, mModel, mIncludePaths, mExcludePaths, selectChildOp, AModelDbHelper.getTableName(linkedNode));
        linkedNode.visit(reader);
        return reader.getResultAsJsonArray();
    }

}
