/*
 * Turns a scanned QR code string into a museum object result or an error for its listeners.
 * request parses the string and picks one of three paths: a search by exhibit number through the
 * search canister, a lookup of a linked object by UUID through the object canister, or an
 * immediate update or error with no loading. Each loading path invalidates the other canister
 * first, and onAllCanistersUpdated reports whichever canister holds data or an error, checking the
 * search canister first. setDecodedString and attachContext must be called before request.
 */
package travel.opas.client.data.museum.search;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.framework.data.ICanister;
import org.tellevik.framework.data.mtg.dataroot.DataRootCanister;
import org.tellevik.framework.data.mtg.dataroot.ListDataRootCanister;
import org.tellevik.framework.data.pump.APumpGroup;
import org.tellevik.framework.model.Models;

import travel.opas.client.data.mtg.object.MTGObjectExtendedPumpGroup;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;
import travel.opas.client.util.IziLinkUriMatcher;
import travel.opas.client.util.Log;
import travel.opas.client.util.PreferencesHelper;
import travel.opas.client.util.QRCodeUtils;

public class MuseumQrResultPump extends APumpGroup<MuseumQrResultData, MuseumQrResultError> {

    private static final String LOG_TAG = MuseumQrResultPump.class.getSimpleName();
    /**
     * Set only between attachContext and detachContext; request and processInternalLink read it to
     * build the request model and the URI matcher.
     */
    private Context mContext;
    private String mDecodedString;
    private String mPlaylistParentUuid;
    private String mMuseumUuid;
    /**
     * Language of the museum being browsed; both searches and object lookups use it, and a linked
     * object in another language is not loaded.
     */
    private String mMuseumLanguage;

    private DataRootCanister mExhibitSearchCanister;
    private MuseumMtgObjectSearchPumpGroup mExhibitSearchPump;
    private DataRootCanister mMtgObjectCanister;
    private MTGObjectExtendedPumpGroup mMtgObjectPump;
    /**
     * Parsed form of the last scan, set by request and passed into every result or error so
     * listeners can see what was scanned.
     */
    private QRCodeUtils.QRCodeResult mQrCodeResult;

    public MuseumQrResultPump(String canisterTag, String parentTag, String museumUuid, String language, ListDataRootCanister collectionsCanister, ListDataRootCanister exhibitsCanister, Bundle savedState) {
        super(canisterTag, parentTag);

        mMuseumUuid = museumUuid;
        mMuseumLanguage = language;

        // This tag must be the same string given to the builder and to startLoadingTracking in
        // requestExhibit, because loading is tracked by tag.
        mExhibitSearchCanister = new DataRootCanister("qr_result_exhibit_search_canister_tag", parentTag, null);
        mExhibitSearchPump = new MuseumMtgObjectSearchPumpGroup.Builder()
                .withCanisterTag("qr_result_exhibit_search_canister_tag")
                .withParentTag(parentTag)
                .withMuseumUuid(museumUuid)
                .withLanguage(language)
                .withCollectionsCanister(collectionsCanister)
                .withExhibitsCanister(exhibitsCanister)
                .build();
        mExhibitSearchCanister.applyPump(mExhibitSearchPump);

        // The same tag must also be used in startLoadingTracking in requestMtgObject.
        mMtgObjectCanister = new DataRootCanister("qr_result_mtg_object_canister_tag", parentTag, null);
        mMtgObjectPump = new MTGObjectExtendedPumpGroup.Builder()
                .withCanisterTag("qr_result_mtg_object_canister_tag")
                .withParentTag(parentTag)
                .withDownloads()
                .withParents()
                .build();
        mMtgObjectCanister.applyPump(mMtgObjectPump);

        // Both canisters join this group so their updates reach onAllCanistersUpdated.
        List<ICanister> canisterList = new ArrayList<>(2);
        canisterList.add(mExhibitSearchCanister);
        canisterList.add(mMtgObjectCanister);
        setCanisterList(canisterList, null);
    }


    @Override
    public void attachContext(Context context) {
        super.attachContext(context);
        mContext = context;
    }

    @Override
    public void detachContext() {
        super.detachContext();
        mContext = null;
    }

    @Override
    protected void onAllCanistersRestored(List restoredCanisters) {
    }

    @Override
    protected void onSingleCanisterUpdated(ICanister canister, Bundle bundle) {
    }

    public void setDecodedString(String decodedString) {
        mDecodedString = decodedString;
    }

    public void setPlaylistParentUuid(String playlistParentUuid) {
        mPlaylistParentUuid = playlistParentUuid;
    }

    public void setMuseumUuid(String museumUuid) {
        mMuseumUuid = museumUuid;
    }

    public void setLanguage(String language) {
        mMuseumLanguage = language;
    }

    public String getParentLanguage() {
        return mMuseumLanguage;
    }

    @Override
    public void request(Bundle args) {
        super.request(args);

        // The string is kept between requests, so a later request without a new setDecodedString
        // call parses the same scan again.
        if (mDecodedString == null) {
            throw new RuntimeException("Qr code scan string was not set");
        }

        mQrCodeResult = QRCodeUtils.parse(mDecodedString, true);

        String currentAuthority = new RequestBuilderModel1_2(mContext).getCurrentAuthority();

        // Set on every request, before either path can start an object lookup.
        mMtgObjectPump.setTankerDomainsMask(15);

        if (mQrCodeResult.externalIziLink != null) {
            processInternalLink(mContext, mQrCodeResult.externalIziLink);
        }
        // Maybe it is pointed to our authority with the exhibit code, maybe there is even museum uuid. Lets pass it to requested
        else if (mQrCodeResult.museumUUID == null || mQrCodeResult.exhibitNumber == null || currentAuthority == null || !currentAuthority.equals(mQrCodeResult.hostName)) {
            // not all required fields present or not our host name.

            // Possible cases:
            // all fields present, host name not ours
            // only exhibit code or museum
            if (mQrCodeResult.exhibitNumber != null) {
                // Exhibit number without a usable museum or host: the number is searched in the
                // museum being browsed. For example, a code with number 12 but a foreign host is
                // looked up as 12 in mMuseumUuid.
                requestExhibit(mMuseumUuid, mQrCodeResult.exhibitNumber);
            } else if (mQrCodeResult.externalLink != null) {
                // No exhibit number, but a plain external link: it is reported at once without
                // loading anything.
                notifyOnUpdate(MuseumQrResultData.createExternalLinkData(mQrCodeResult), null);
            } else {
                notifyOnError(new MuseumQrResultError(1, mQrCodeResult), null);
            }
        } else {
            // We have all or at least everything that we need. Our host,museum,exhibit number
            requestExhibit(mQrCodeResult.museumUUID, mQrCodeResult.exhibitNumber);
        }

    }

    @Override
    public void invalidate(Bundle extras) {
        super.invalidate(extras);

        // Both canisters are invalidated, not only the one last requested, since either may hold
        // the current result.
        mMtgObjectCanister.invalidate(extras);
        mExhibitSearchCanister.invalidate(extras);
    }

    @Override
    protected void onAllCanistersUpdated(Bundle extras) {
        super.onAllCanistersUpdated(extras);

        notifyOnLoading(false, null);

        // The canister that was not requested was invalidated before the load started, so the
        // first one found with data or an error is the one the last path started.
        if (mExhibitSearchCanister.getData() != null) {
            IDataRoot data = mExhibitSearchCanister.getData();
            // The search uses a full location-number match, but only the first hit is reported; an
            // empty list means no exhibit has that number.
            if (data.isList() && data.getListSize() > 0) {
                notifyOnUpdate(MuseumQrResultData.createMuseumObjectData(Models.ensureModel(data.getModel(), Model1_2.class).getMTGObject(data.getDataAsList(JsonElement.class).get(0)), mQrCodeResult), extras);
            } else {
                notifyOnError(new MuseumQrResultError(7, mQrCodeResult), null);
            }
        } else if (mExhibitSearchCanister.getError() != null) {
            notifyOnError(new MuseumQrResultError(mExhibitSearchCanister.getError(), mQrCodeResult), null);
        } else if (mMtgObjectCanister.getData() != null) {
            IDataRoot data = mMtgObjectCanister.getData();
            // The object lookup yields a single element rather than a list, so it is read with
            // getData.
            notifyOnUpdate(MuseumQrResultData.createMuseumObjectData(Models.ensureModel(data.getModel(), Model1_2.class).getMTGObject(data.getData(JsonElement.class)), mQrCodeResult), extras);
        } else if (mMtgObjectCanister.getError() != null) {
            notifyOnError(new MuseumQrResultError(mMtgObjectCanister.getError(), mQrCodeResult), null);
        } else {
            // Neither canister has data or an error.
            notifyOnError(new MuseumQrResultError(0, mQrCodeResult), null);
        }
    }

    /**
     * Reads a museum object UUID, an optional language and an optional passcode from the link,
     * then either loads that object or reports the link itself as internal link data.
     */
    private void processInternalLink(Context context, String internalLink) {
        Uri uri = Uri.parse(internalLink);

        int museumUuidSegmentIndex = -1;
        int museumLanguageSegmentIndex = -1;

        IziLinkUriMatcher uriMatcher = new IziLinkUriMatcher(new RequestBuilderModel1_2(context).getCurrentAuthority());

        // The matcher's code picks which path segments hold the UUID and the language. For
        // example, code 5 means segments 2 and 3, so in a path a/b/<uuid>/en the UUID is segment 2
        // and the language is en. Any other code leaves both indexes at -1 and nothing is read.
        switch (uriMatcher.match(uri)) {
            case 0:
                museumUuidSegmentIndex = 1;
                break;
            case 2:
                museumUuidSegmentIndex = 1;
                museumLanguageSegmentIndex = 2;
                break;
            case 4:
                museumUuidSegmentIndex = 2;
                break;
            case 5:
                museumUuidSegmentIndex = 2;
                museumLanguageSegmentIndex = 3;
                break;
            default:
                Log.w(LOG_TAG, "Not museum object uri, %s", uri);
        }

        String museumLanguage = null;
        String museumUuid = null;
        String accessCode = null;

        if (museumUuidSegmentIndex >= 0) {
            List<String> pathSegments = uri.getPathSegments();

            try {
                // Parsing through UUID rejects a malformed segment and gives the canonical
                // lowercase form. On failure museumUuid stays null, and the link is reported as
                // internal link data below.
                museumUuid = UUID.fromString(pathSegments.get(museumUuidSegmentIndex)).toString();
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "UUID expected at path segment %d, found %s, uri=%s", museumUuidSegmentIndex, pathSegments.get(museumUuidSegmentIndex), uri);
            }

            // A lang query parameter takes precedence over the language path segment.
            museumLanguage = getLanguageQueryParamWithLangAnyWorkaround(uri);
            if(museumLanguage == null && museumLanguageSegmentIndex >= 0) {
                museumLanguage = pathSegments.get(museumLanguageSegmentIndex);
            }

            accessCode = uri.getQueryParameter("passcode");
        }

        // A passcode in the link must equal the stored access code before loading can go on. A
        // link with no passcode skips this check.
        if (museumUuid != null && accessCode != null) {
            String currentAccessCode = PreferencesHelper.getInstance(context).getAccessCode();
            if (!accessCode.equals(currentAccessCode)) {
                notifyOnError(new MuseumQrResultError(5, mQrCodeResult), null);
                return;
            }
        }

        // if there was no museumLanguageSegmentIndex in the uri it is possible that museum object is language-independent.
        if (museumUuid != null && (museumLanguage == null || museumLanguage.equals(mMuseumLanguage))){
            // The object is loaded when the link names no language or the same language as the
            // museum; a link in another language falls through to internal link data.
            requestMtgObject(museumUuid);
        } else {
            notifyOnUpdate(MuseumQrResultData.createInternalLinkData(mQrCodeResult), null);
        }
    }

    private void requestMtgObject(String uuid) {
        mMtgObjectPump.setUuid(uuid);
        // The museum language is always used here, because processInternalLink only gets here when
        // the link's language is absent or equal to it.
        mMtgObjectPump.setLanguages(new String[]{mMuseumLanguage});

        startLoadingTracking(new String[]{"qr_result_mtg_object_canister_tag"}, null);

        // The other canister is invalidated so that its result from an earlier scan is not what
        // onAllCanistersUpdated reports.
        mExhibitSearchCanister.invalidate(null);
        mMtgObjectCanister.request(null);

    }

    private void requestExhibit(String museumUuid, String exhibitCode) {
        mExhibitSearchPump.setMuseumUuid(museumUuid);
        mExhibitSearchPump.setLanguage(mMuseumLanguage);
        mExhibitSearchPump.setQuery(exhibitCode);

        // The playlist parent applies only to the museum being browsed; a code pointing to another
        // museum searches without it. museumUuid must not be null here.
        if (museumUuid.equals(mMuseumUuid)) {
            mExhibitSearchPump.setPlaylistParentUuid(mPlaylistParentUuid);
        } else {
            mExhibitSearchPump.setPlaylistParentUuid(null);
        }

        List<IMuseumSearchable.SearchParameter> searchParams = new LinkedList<>();
        // Only an exact location-number match counts, so code 1.2 does not also find 1.2a.
        searchParams.add(IMuseumSearchable.SearchParameter.LOCATION_NUMBER);
        mExhibitSearchPump.setSearchParameters(searchParams);
        mExhibitSearchPump.setSearchMode(IMuseumSearchable.SearchMode.MATCH_FULL);

        startLoadingTracking(new String[]{"qr_result_exhibit_search_canister_tag"}, null);

        mMtgObjectCanister.invalidate(null);
        mExhibitSearchCanister.request(null);
    }

    private String getLanguageQueryParamWithLangAnyWorkaround(Uri uri) {
        String museumLanguage = uri.getQueryParameter("lang");
        // the "any" language mode is not supported, so it is ignored here.
        if("any".equals(museumLanguage)) {
            // Handled as if no lang parameter was given, so the path segment, or no language at
            // all, is used instead.
            museumLanguage = null;
        }
        return museumLanguage;
    }

}
