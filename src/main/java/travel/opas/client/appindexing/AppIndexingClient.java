/*
 * Reports to Google App Indexing when the user starts and stops watching a piece of content. Each
 * piece is described as a Thing whose URL is BASE_URI plus the content's uuid and language path
 * segments. The constructor builds BASE_URI, and builds a GoogleApiClient only outside beta and
 * test builds. With no client, connect, disconnect and every watch method do nothing, and the
 * start overloads return null. A start call returns an IndexedObject holding the same four values,
 * which the IndexedObject overloads rebuild into an identical Thing.
 */
package travel.opas.client.appindexing;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;

import travel.opas.client.app.OpasApplication;
import travel.opas.client.model.v1_2.RequestBuilderModel1_2;

public class AppIndexingClient
{
    /**
     * Ends in a slash, so appended segments land under browse: for uuid abc and language en, the
     * Thing URL ends in /browse/abc/en.
     */
    private final Uri BASE_URI;

    /**
     * Stays null in beta and test builds; each public method checks it before any App Indexing
     * call.
     */
    private GoogleApiClient mClient;

    public AppIndexingClient(Context context)
    {
        // the host of the app's links, which the router's filter and link matcher read
        BASE_URI = Uri.parse("android-app://" + "travel.opas.client" + "/http/" + new RequestBuilderModel1_2(context).getCurrentAuthority() + "/browse/");
        // Activate App Indexing only for production release!
        if (!OpasApplication.isBeta() && !OpasApplication.isTest()){
            mClient = new GoogleApiClient.Builder(context).addApi(AppIndex.API).build();
        }
    }

    public void connect()
    {
        if (mClient != null){
            // The start and end calls below go through this client, so it is connected here before
            // them and disconnected in disconnect().
            mClient.connect();
        }
    }

    public void disconnect()
    {
        if (mClient != null){
            mClient.disconnect();
        }
    }

    public IndexedObject onStartWatching(IMTGObject item)
    {
        if (mClient != null){
            //TODO: may be it will be necessary to get current IContent version
            final IContent currentContent = item.getFirstContent();
            final Thing object = new Thing.Builder().setName(currentContent.getTitle())
                    .setDescription(currentContent.getDescription())
                    .setUrl(BASE_URI.buildUpon().appendPath(item.getUuid()).appendPath(currentContent.getLanguage()).build()).build();

            AppIndex.AppIndexApi.start(mClient, new Action.Builder(Action.TYPE_WATCH).setObject(object).build());
            // Returned so the caller can later end the same action with
            // onStopWatching(IndexedObject) without keeping the IMTGObject.
            return new IndexedObject(item.getUuid(), currentContent.getLanguage(), currentContent.getTitle(), currentContent.getDescription());
        }
        return null;
    }

    public IndexedObject onStartWatching(String uuid, String title, String description, String language)
    {
        if (mClient != null){
            final Thing object = new Thing.Builder().setName(title)
                    .setDescription(description)
                    .setUrl(BASE_URI.buildUpon().appendPath(uuid).appendPath(language).build()).build();

            AppIndex.AppIndexApi.start(mClient, new Action.Builder(Action.TYPE_WATCH).setObject(object).build());
            return new IndexedObject(uuid, language, title, description);
        }
        return null;
    }


    public void onStartWatching(IndexedObject object)
    {
        if (mClient != null){
            final Thing thing = new Thing.Builder().setName(object.mTitle)
                    .setDescription(object.mDescription)
                    .setUrl(BASE_URI.buildUpon().appendPath(object.mUUid).appendPath(object.mLanguage).build()).build();

            AppIndex.AppIndexApi.start(mClient, new Action.Builder(Action.TYPE_WATCH).setObject(thing).build());
        }
    }

    public void onStopWatching(IndexedObject object)
    {
        if (mClient != null){
            final Thing thing = new Thing.Builder().setName(object.mTitle)
                    .setDescription(object.mDescription)
                    .setUrl(BASE_URI.buildUpon().appendPath(object.mUUid).appendPath(object.mLanguage).build()).build();

            // Ends the action with a Thing built from the same fields as the start call, so it
            // names the same URL.
            AppIndex.AppIndexApi.end(mClient, new Action.Builder(Action.TYPE_WATCH).setObject(thing).build());
        }
    }

    public void onStopWatching(IMTGObject item)
    {
        if (mClient != null){
            //TODO: may be it will be necessary to get current IContent version
            final IContent currentContent = item.getFirstContent();
            final Thing object = new Thing.Builder().setName(currentContent.getTitle())
                    .setDescription(currentContent.getDescription())
                    .setUrl(BASE_URI.buildUpon().appendPath(item.getUuid()).appendPath(currentContent.getLanguage()).build()).build();

            AppIndex.AppIndexApi.end(mClient, new Action.Builder(Action.TYPE_WATCH).setObject(object).build());
        }
    }


    /**
     * Has a private constructor, so only the start methods of AppIndexingClient create it; the
     * stop and restart overloads read its fields directly.
     */
    public class IndexedObject
    {
        private String mUUid;
        private String mLanguage;
        private String mTitle;
        private String mDescription;

        private IndexedObject(String uUid, String language, String title, String description)
        {
            mUUid = uUid;
            mLanguage = language;
            mTitle = title;
            mDescription = description;
        }
    }
}
