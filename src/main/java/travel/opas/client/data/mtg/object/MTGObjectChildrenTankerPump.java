/*
 * Builds the server request for the children of one object from query fields that callers set or
 * that are restored from a saved bundle. paramsToRequest picks one of two request shapes by mType
 * and passes the limit and offset for paging. invalidate resets the offset so the next request
 * starts from the beginning.
 */
package travel.opas.client.data.mtg.object;

import android.os.Bundle;
import android.util.Pair;

import java.util.Set;

import org.tellevik.core2.v1_2.PredefinedPaths1_2;
import org.tellevik.framework.data.IPageable;
import org.tellevik.framework.data.mtg.dataroot.ATankerPump;
import org.tellevik.framework.tanker.Action;
import org.tellevik.framework.tanker.Request;

import travel.opas.client.model.v1_2.RequestBuilderModel1_2;

public class MTGObjectChildrenTankerPump extends ATankerPump implements IPageable{

    public static final Set<String> INCLUDE_PATHS_MINIMAL = PredefinedPaths1_2.SET_MTGOBJECT_UUID_CONTENT_LANGUAGE;
    public static final Set<String> INCLUDE_PATHS_LIST_UI  = PredefinedPaths1_2.SET_MTGOBJECT_LIST_UI;
    public static final Set<String> INCLUDE_PATHS_FULL_UI  = PredefinedPaths1_2.SET_MTGOBJECT_FULL_UI;
    public static final Pair<String, String> SORT_EXHIBITS_NUMBER = new Pair<>("sort_exhibits", "number");

    /**
     * Defaults to the list-UI path set until setIncludePaths replaces it.
     */
    protected Set<String> mPathsToInclude = INCLUDE_PATHS_LIST_UI;

    private String mUuid;
    private String[] mLanguages;
    private boolean mPublisher;
    private int mType = 0;
    /**
     * Default page size, used only when no extras bundle is given.
     */
    private int mLimit = 20;
    private int mOffset = 0;
    private boolean mFull = false;
    private Pair<String, String> mSort;
    private String[] mPlaybackOrder;

    public MTGObjectChildrenTankerPump(String name, String tag, Bundle extras) {
        super(name, tag);
        // With a non-null bundle, mType and mLimit are read without defaults, so a missing key
        // yields 0 and replaces the initial page size of 20. Sort, playback order, form and
        // include paths are not restored.
        if(extras != null) { // restore the saved attributes
            mUuid = extras.getString("org.tellevik.framework.data.mtg.object.MTGObjectChildrenTankerPump.EXTRA_UUID");
            mLanguages = extras.getStringArray("org.tellevik.framework.data.mtg.object.MTGObjectChildrenTankerPump.EXTRA_LANGUAGE");
            mPublisher = extras.getBoolean("org.tellevik.framework.data.mtg.object.MTGObjectChildrenTankerPump.EXTRA_PUBLISHER");
            mType = extras.getInt("org.tellevik.framework.data.mtg.object.MTGObjectChildrenTankerPump.EXTRA_TYPE");
            mLimit = extras.getInt("org.tellevik.framework.data.mtg.object.MTGObjectChildrenTankerPump.EXTRA_LIMIT");
            mOffset = extras.getInt("org.tellevik.framework.data.mtg.object.MTGObjectChildrenTankerPump.EXTRA_OFFSET", 0);
        }
    }

    public void setSort(Pair<String, String> sort) {
        mSort = sort;
    }

    public void setPlaybackOrder(String[] playbackOrder) {
        mPlaybackOrder = playbackOrder;
    }

    @Override
    protected String getResultEntityName() {
        return null;
    }

    @Override
    protected Request paramsToRequest(String[] tankerDomains) {
        Request r;
        // Type 0 sends mSort and one set of flags; type 1 sends the opposite flags and no sort, so
        // a sort set through setSort has no effect there.
        switch (mType) {
            case 0:
                r = new RequestBuilderModel1_2(getContext())
                        .tankerDomains(tankerDomains, RequestBuilderModel1_2.class)
                        .appendGetMtgObjectChildren(Action.GET, mUuid, mLanguages, mPublisher, true, false, true, true, mLimit, mOffset, mPlaybackOrder, mFull, mSort, null, null, mPathsToInclude, null)
                        .build(getContext());
                break;
            case 1:
                r = new RequestBuilderModel1_2(getContext())
                        .tankerDomains(tankerDomains, RequestBuilderModel1_2.class)
                        .appendGetMtgObjectChildren(Action.GET, mUuid, mLanguages, mPublisher, false, true, false, false, mLimit, mOffset, mPlaybackOrder, mFull, null, null, null, mPathsToInclude, null)
                        .build(getContext());
                break;
            default:
                // Any other type fails only when a request is built, not when setType is called.
                throw new RuntimeException("Unknown type="+mType);
        }
        return r;
    }

    public void setIncludePaths(Set<String> includePaths) {
        mPathsToInclude = includePaths;
    }

    @Override
    public void invalidate(Bundle extras) {
        // The offset is reset after the base invalidation so a reload starts again from the first
        // page.
        super.invalidate(extras);
        mOffset = 0;
    }

    @Override
    public int getLimit() {
        return mLimit;
    }

    @Override
    public void setOffset(int offset) {
        mOffset = offset;
    }

    @Override
    public int getFirstPageOffset(){
        // The first page starts at the current offset, whether restored from the bundle or set
        // through setOffset.
        return mOffset;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setUuid(String uuid) {
        this.mUuid = uuid;
    }

    public String[] getLanguages() {
        return mLanguages;
    }

    public void setLanguages(String[] languages) {
        this.mLanguages = languages;
    }


    /**
     * Only 0 and 1 are accepted by paramsToRequest.
     */
    public void setType(int type) {
        mType = type;
    }

    public void setPublisher(boolean publisher) {
        mPublisher = publisher;
    }

    public void setForm(boolean full) {
        mFull = full;
    }

}
