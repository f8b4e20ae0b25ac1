/*
 * Fills in per-user state on the MTG objects of a data root, changing them in place, using
 * optional side data roots. The state covers purchase flags, per-content download and update
 * states, bookmarks, the user's own review, distance from a given location, quiz answer marks,
 * parent objects and price info. All roots are passed to the constructor, and setLocation must be
 * called before run for distances to be computed. run hands each object, or the single object, to
 * processObject, which applies each step only when its side root is non-null. getResult returns
 * the same, now mutated, data root.
 */
package travel.opas.client.data.mtg.object;

import android.location.Location;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IQuiz;
import org.tellevik.core2.v1_2.Model1_2;
import org.tellevik.core2.v1_2.UrisModel1_2;
import org.tellevik.core2.v1_2.json.JsonContent;
import org.tellevik.framework.model.Models;
import org.tellevik.framework.model.bookmark.ModelBookmark;
import org.tellevik.framework.model.purchase.ModelPurchase;
import org.tellevik.framework.model.quizresults.ModelQuizResults;
import org.tellevik.framework.model.review.ModelReview;

import travel.opas.client.app.OpasApplication;
import travel.opas.client.util.Log;

public class DataRootProcessing implements Runnable {

    private static String LOG_TAG = DataRootProcessing.class.getSimpleName();

    /**
     * Required root whose objects are updated; the constructor throws if it is null.
     */
    private final IDataRoot mData;
    /**
     * Each optional root below controls one step of processObject, and a null root skips that
     * step, leaving the object's existing values untouched.
     */
    private final IDataRoot mDownloads;

    private final IDataRoot mPurchases;
    private final IDataRoot mBookmarks;
    private final IDataRoot mReviews;
    private final IDataRoot mQuizResults;
    private final IDataRoot mParents;
    private final IDataRoot mPrices;

    /**
     * Not read here; it is only kept so callers can get it back through getBundle.
     */
    private final Bundle mBundle;

    /**
     * Stays null unless setLocation is called, and while null no distance is computed.
     */
    private Location mLocation;

    public DataRootProcessing(IDataRoot data, IDataRoot downloads, IDataRoot purchases, IDataRoot bookmarks, IDataRoot reviews, IDataRoot quizResults, IDataRoot parents, IDataRoot prices, Bundle bundle) {
        mData = data;
        mDownloads = downloads;
        mPurchases = purchases;
        mBookmarks = bookmarks;
        mReviews = reviews;
        mQuizResults = quizResults;
        mParents = parents;
        mPrices = prices;
        mBundle = bundle;

        // Checked early because run dereferences mData with no further null checks.
        if (mData == null) {
            throw new RuntimeException(LOG_TAG + ": the data is null");
        }
    }

    public void setLocation(Location location) {
        mLocation = location;
    }

    public IDataRoot getResult() {
        return mData;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    @Override
    public void run() {
        // The data root's model is resolved as Model1_2, which turns each JSON element into an
        // IMTGObject.
        Model1_2 model = Models.ensureModel(mData.getModel(), Model1_2.class);
        // A list root holds many objects; any other root holds exactly one.
        if (mData.isList()) {
            Iterator<JsonElement> iterator = mData.getIterator(JsonElement.class);
            while (iterator.hasNext()) {
                IMTGObject mtgObject = model.getMTGObject(iterator.next());
                processObject(mtgObject);
            }
        } else {
            processObject(model.getMTGObject(mData.getData(JsonElement.class)));
        }
    }

    private void processObject(IMTGObject mtgObject) {
        // Elements the model cannot turn into an object are skipped without error.
        if (mtgObject == null)
            return;

        String objectUuid = mtgObject.getUuid();
        IContent[] contents = mtgObject.getContents();

        if (mPurchases != null && mPurchases.getListSize() >= 0) {
            ModelPurchase model = Models.ensureModel(mPurchases.getModel(), ModelPurchase.class);

            boolean isPurchased = false;
            boolean isBeingPurchased = false;
            // Scans purchase entries for one whose URI carries this object's UUID, compared
            // ignoring case.
            Iterator<JsonElement> iterator = mPurchases.getIterator(JsonElement.class);
            while (iterator.hasNext()) {
                JsonElement jsonElement = iterator.next();
                String uri = model.getUri(jsonElement);
                boolean isPending = model.isPending(jsonElement);
                if (uri != null) {
                    Uri uriT = Uri.parse(uri);
                    Models.ensureModel(Models.mInstance.findModel(uriT.getScheme()), Model1_2.class);
                    String id = UrisModel1_2.extractMtgObjectUuid(uriT);
                    if (objectUuid.equalsIgnoreCase(id)) {
                        if (isPending) {
                            isBeingPurchased = true;
                        } else {
                            isPurchased = true;
                        }
                        // Only the first matching entry counts, so its pending flag alone decides
                        // between purchased and being purchased.
                        break;
                    }
                } else {
                    Log.e(LOG_TAG, "Purchase URI not found, element=%s", jsonElement);
                }
            }

            // free content feature: the object counts as purchased
            if (OpasApplication.externalServicesHelper.getTotalFreeContentFeature()
                    || OpasApplication.externalServicesHelper.getFreeTourIds().contains(mtgObject.getUuid())) {
                isPurchased = true;
            }

            mtgObject.setPurchased(isPurchased);
            mtgObject.setBeingPurchased(isBeingPurchased);
        }

        if (mDownloads != null && contents != null && contents.length > 0) {
            Model1_2 model = Models.ensureModel(mDownloads.getModel(), Model1_2.class);

            // Each content (one per language) is matched on its own against the downloads.
            for (IContent content : contents) {

                // -1 means no downloaded copy matches this object and language.
                int updateState = -1;
                if (mDownloads.isList()) {
                    Iterator<JsonElement> iterator = mDownloads.getIterator(JsonElement.class);
                    while (iterator.hasNext()) {
                        JsonElement jsonElement = iterator.next();
                        if (jsonElement.isJsonObject()) {
                            JsonObject jsonObject = jsonElement.getAsJsonObject();
                            updateState = checkDownload(model, jsonObject, objectUuid, content);
                            // The first download entry that yields a state wins.
                            if (updateState >= 0)
                                break;
                        } else {
                            Log.e(LOG_TAG, "Download JSON element is not an object!");
                        }
                    }
                } else {
                    // A non-list downloads root holds a single download object.
                    JsonElement jsonElement = mDownloads.getData(JsonElement.class);
                    if (jsonElement.isJsonObject()) {
                        JsonObject jsonObject = jsonElement.getAsJsonObject();
                        updateState = checkDownload(model, jsonObject, objectUuid, content);
                    } else {
                        Log.e(LOG_TAG, "Download JSON element is not an object!");
                    }
                }

                // A match sets download state 4 and copies the downloaded copy's update state; no
                // match resets both states to 0.
                if (updateState >= 0) {
                    content.setDownloadState(4);
                    content.setUpdateState(updateState);
                } else {
                    content.setDownloadState(0);
                    content.setUpdateState(0);
                }
            }
        }

        if (mBookmarks != null && contents != null && contents.length > 0) {

            ModelBookmark bookmarkModel = Models.ensureModel(mBookmarks.getModel(), ModelBookmark.class);

            for (IContent content : contents) {

                boolean bookmarked = false;

                // The loop stops at the first matching bookmark.
                for (Iterator<JsonElement> iterator = mBookmarks.getIterator(JsonElement.class); iterator.hasNext() && !bookmarked; ) {
                    JsonElement bookmarkJsonElement = iterator.next();
                    String bookmarkId = bookmarkModel.getUri(bookmarkJsonElement);
                    Uri bookmarkUri = Uri.parse(bookmarkId);
                    Models.ensureModel(Models.mInstance.findModel(bookmarkUri.getScheme()), Model1_2.class);
                    // Only the UUID half of the pair is compared and the language is ignored, so
                    // every content of a bookmarked object is marked bookmarked.
                    String bookmarkUuid = UrisModel1_2.extractMtgObjectUuidAndContentLanguage(bookmarkUri).first;
                    if (objectUuid.equalsIgnoreCase(bookmarkUuid)) {
                        bookmarked = true;
                    }
                }
                content.setBookmarked(bookmarked);
            }
        }

        if (mReviews != null && mReviews.getListSize() >= 0) {

            ModelReview model = Models.ensureModel(mReviews.getModel(), ModelReview.class);

            String objectUri = mtgObject.getUri();
            if (objectUri == null) {
                Log.e(LOG_TAG, "A content instance doesn't have a URI " + mtgObject);
            } else {
                Iterator<JsonElement> iterator = mReviews.getIterator(JsonElement.class);
                while (iterator.hasNext()) {
                    JsonElement jsonElement = iterator.next();
                    String reviewUri = model.getUri(jsonElement);
                    // Matching is by prefix: a review URI that starts with the object's URI counts
                    // as its review, and the first such review wins. If nothing matches,
                    // setMyReview is not called.
                    if (reviewUri.startsWith(objectUri)) {
                        mtgObject.setMyReview(jsonElement.getAsJsonObject());
                        break;
                    }
                }
            }
        }

        // Runs only while the stored distance is exactly 0, so an already set distance is kept.
        if (mLocation != null && mtgObject.getLocation() != null && mtgObject.getDistanceTo() == 0) {

            final float dist[] = new float[1];

            // Location.distanceBetween writes the distance in meters into dist[0].
            Location.distanceBetween(mLocation.getLatitude(), mLocation.getLongitude(),
                    mtgObject.getLocation().getLatitude(), mtgObject.getLocation().getLongitude(),
                    dist);

            mtgObject.setDistanceTo(dist[0]);
        }

        if (mQuizResults != null && contents != null && contents.length > 0) {
            ModelQuizResults quizResultsModel = Models.ensureModel(mQuizResults.getModel(), ModelQuizResults.class);

            for (IContent content : contents) {

                IQuiz quiz = content.getQuiz();
                if (quiz != null) {
                    // Cleared first so that answer text from an earlier run does not survive when
                    // no result matches now.
                    quiz.setAnswerText(null);
                    String quizUri = quiz.getUri();
                    if (quizUri != null) {
                        List<IQuiz.IAnswer> answers = quiz.getAnswers();
                        // For each answer, all results are scanned. Only the first context of each
                        // result is read. Example: a quiz with answers "A" and "B" and one result
                        // for the quiz with context answer "B". Scanning for "A" sets the quiz
                        // answer text to "B" but leaves "A" unanswered; scanning for "B" marks it
                        // answered.
                        for (IQuiz.IAnswer answer : answers) {
                            boolean answered = false;
                            for (Iterator<JsonElement> iterator = mQuizResults.getIterator(JsonElement.class); iterator.hasNext() && !answered; ) {
                                JsonElement resultElement = iterator.next();
                                String uri = quizResultsModel.getUri(resultElement);
                                if (uri != null) {
                                    JsonArray contexts = quizResultsModel.getContexts(resultElement);
                                    if (contexts != null) {
                                        if (contexts.size() > 0) {
                                            JsonElement contextElement = contexts.get(0);
                                            String contextAnswerText = quizResultsModel.getContextAnswer(contextElement);
                                            if (uri.equalsIgnoreCase(quizUri)) {
                                                quiz.setAnswerText(contextAnswerText);
                                            }
                                            // An answer counts only when both the URI and the
                                            // answer text match, each compared ignoring case.
                                            if (uri.equalsIgnoreCase(quizUri) && answer.getContent().equalsIgnoreCase(contextAnswerText)) {
                                                answered = true;
                                            }
                                        } else {
                                            Log.w(LOG_TAG, "A quiz result contexts array is empty, element=%s", resultElement.toString());
                                        }
                                    } else {
                                        Log.e(LOG_TAG, "A quiz result doesn't have contexts, element=%s", resultElement.toString());
                                    }
                                } else {
                                    Log.e(LOG_TAG, "A quiz result doesn't have the URI, element=%s", resultElement.toString());
                                }
                            }

                            answer.setAnswered(answered);
                        }

                    } else {
                        Log.e(LOG_TAG, "A quiz doens't have the URI, title=%s", content.getTitle());
                    }
                }
            }
        }

        // Parents are attached only when the object has exactly one content, and they go to that
        // content.
        if (mParents != null && contents != null && contents.length == 1) {

            Model1_2 model = Models.ensureModel(mParents.getModel(), Model1_2.class);

            List<JsonElement> parentJsonElements = mParents.getDataAsList(JsonElement.class);
            List<IMTGObject> parents = new ArrayList<>(mParents.getListSize());
            for (JsonElement element : parentJsonElements) {
                parents.add(model.getMTGObject(element));
            }

            contents[0].setParents(parents);
        }

        // The prices root is parsed as a list of objects. The first object with an equal UUID,
        // compared case-sensitively here, gives its purchase info, and a null purchase leaves the
        // current one in place.
        if (mPrices != null) {
            Model1_2 model = Models.ensureModel(mPrices.getModel(), Model1_2.class);
            List<IMTGObject> result = model.getMTGObjectList(mPrices.getData(JsonElement.class));
            for (IMTGObject o : result) {
                if (mtgObject.getUuid().equals(o.getUuid())) {
                    if (o.getPurchase() != null) {
                        mtgObject.setPurchase(o.getPurchase());
                    }
                    break;
                }
            }
        }

    }

    ////     Util methods

    private int checkDownload(Model1_2 model, JsonObject download, String objectUuid, IContent content) {
        // Returns the update state of the downloaded content whose language matches content's
        // language, provided the download belongs to objectUuid. Otherwise it returns -1, which is
        // also the result whenever the content has no language.
        int updateState = -1;
        String downloadUuid = model.getMTGObjectUuid(download);
        String contentLang = content.getLanguage();
        if (contentLang != null && objectUuid.equalsIgnoreCase(downloadUuid)) {
            JsonArray contentArray = model.getMTGObjectContentArray(download);
            if (contentArray != null && contentArray.size() > 0) {
                for (JsonElement contentElement : contentArray) {
                    IContent downloadedContent = new JsonContent(contentElement, model);
                    if (contentLang.equalsIgnoreCase(downloadedContent.getLanguage())) {
                        updateState = downloadedContent.getUpdateState();
                        break;
                    }
                }
            }
        }
        return updateState;
    }

}
