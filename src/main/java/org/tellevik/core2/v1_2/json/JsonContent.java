/*
 * Presents one content JSON object through getters and a few setters, each of which fetches the
 * wrapped element with getData, treats it as a JsonObject and reads or writes one named key. An
 * absent key and an explicit JSON null are handled alike: strings come back null, numbers 0,
 * booleans false and lists empty. Array keys are wrapped element by element into JsonMedia,
 * JsonMTGObject or JsonMTGObjectReference objects built with the same model. The pickers for first
 * image, logo, cover, first audio and first video build on getImages, getAudio and getVideo and
 * scan them by type and order. Setters write into the same wrapped object, so later getters see
 * the change; download and update states are stored as words and mapped back to ints.
 */
package org.tellevik.core2.v1_2.json;

import android.net.Uri;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMTGObjectReference;
import org.tellevik.core2.v1_2.IMTGObjectReferenceContent;
import org.tellevik.core2.v1_2.IMedia;
import org.tellevik.core2.v1_2.IPlayback;
import org.tellevik.core2.v1_2.IQuiz;

import travel.opas.client.util.Log;

/**
 * Wrapper around a GSON {@link JsonElement} / {@link JsonObject} holding content data,
 * exposing it through the IContent interface.
 */
public class JsonContent extends JsonRoot implements IContent, IMTGObjectReferenceContent
{
    /**
     * Tag passed to Log.e when setUpdateState receives a value outside 0..2.
     */
    private static final String LOG_TAG = "JsonContent";

    /**
     * Nothing is parsed here; every getter reads the element on demand, so an element that is not
     * an object fails only when a getter calls getAsJsonObject.
     */
    public JsonContent(JsonElement element, IModel model)
    {
        super(element, model);
    }

    @Override
    public String getUri()
    {
        // An absent key and "uri": null both return null; an object value would make getAsString
        // throw instead.
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("uri");

        return element != null && element != JsonNull.INSTANCE ? element.getAsString() : null;
    }

    /**
     * Writes into a caller-supplied object rather than the wrapped one; a null uri leaves any
     * existing "uri" key untouched, while a non-null one replaces it with its toString form.
     */
    public static void addUri(JsonObject source, Uri uri)
    {
        if (uri != null)
            source.add("uri", new JsonPrimitive(uri.toString()));
    }

    @Override
    public String getLanguage()
    {
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("language");

        return element != null && element != JsonNull.INSTANCE ? element.getAsString() : null;
    }

    @Override
    public String getHash()
    {
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("hash");

        return element != null && element != JsonNull.INSTANCE ? element.getAsString() : null;
    }

    @Override
    public String getTitle()
    {
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("title");

        return element != null && element != JsonNull.INSTANCE ? element.getAsString() : null;
    }

    @Override
    public String getSummary()
    {
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("summary");

        return element != null && element != JsonNull.INSTANCE ? element.getAsString() : null;
    }

    @Override
    public String getDescription()
    {
        // Reads "desc" first and falls back to "description" only when "desc" is absent or JSON
        // null, so when both exist "desc" wins. getAsJsonPrimitive makes an object or array value
        // throw IllegalStateException instead of being coerced.
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("desc");

        String description = element != null && element != JsonNull.INSTANCE ? element.getAsJsonPrimitive().getAsString() : null;

        // An empty-string "desc" is not null, so it does not trigger the fallback.
        if (description == null)
        {
            element = getData(JsonElement.class).getAsJsonObject().get("description");

            description = element != null && element != JsonNull.INSTANCE ? element.getAsJsonPrimitive().getAsString() : null;
        }

        return description;
    }

    @Override
    public String getNews()
    {
        // Same absent-or-null rule as the other string getters; an object or array under "news"
        // throws rather than returning null.
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("news");

        return element != null && element != JsonNull.INSTANCE ? element.getAsJsonPrimitive().getAsString() : null;
    }

    @Override
    public String getClosingLine()
    {
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("closing_line");

        return element != null && element != JsonNull.INSTANCE ? element.getAsJsonPrimitive().getAsString() : null;
    }

    @Override
    public ArrayList<IMedia> getImages()
    {
        ArrayList<IMedia> rv;

        // Builds a fresh list of JsonMedia wrappers on every call, one per array element in array
        // order; adding or removing list entries does not change the JSON array. An absent key
        // gives an empty list, never null, and a non-array value makes getAsJsonArray throw.
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("images");

        if (element != null && element != JsonNull.INSTANCE)
        {
            JsonArray imgs = element.getAsJsonArray();

            rv = new ArrayList<>(imgs.size());

            for (int i = 0; i < imgs.size(); i++)
            {
                rv.add(new JsonMedia(imgs.get(i), getModel()));
            }
        }
        else
            rv = new ArrayList<>(0);

        return rv;
    }

    @Override
    public ArrayList<IMedia> getStoryImages()
    {
        ArrayList<IMedia> rv;

        // Reads the same "images" array as getImages but keeps only entries whose type is "story"
        // in any case, then sorts them by order ascending.
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("images");

        if (element != null && element != JsonNull.INSTANCE)
        {
            JsonArray imgs = element.getAsJsonArray();

            rv = new ArrayList<>(imgs.size());

            for (int i = 0; i < imgs.size(); i++)
            {
                IMedia media = new JsonMedia(imgs.get(i), getModel());

                // The literal comes first so an entry with a null type is skipped instead of
                // throwing.
                if ("story".equalsIgnoreCase(media.getType()))
                {
                    rv.add(media);
                }
            }

            if (!rv.isEmpty())
            {
                //sort images by order (ascending)
                Collections.sort(rv, new Comparator<IMedia>()
                {
                    @Override
                    public int compare(IMedia lhs, IMedia rhs)
                    {
                        // Ascending by order: orders 3, 1, 2 come out as 1, 2, 3; Collections.sort
                        // is stable, so entries with equal order keep their array order.
                        return lhs.getOrder() - rhs.getOrder();
                    }
                });
            }
        }
        else
            rv = new ArrayList<>(0);

        return rv;
    }

    @Override
    public IMedia getFirstImage()
    {
        // Returns the first image in array order whose type is "story" or "city" (any case) and
        // whose order is exactly 1, or null when none matches even if other images exist. Example:
        // [city order 2, story order 1] yields the second entry.
        List<IMedia> images = getImages();

        IMedia firstImage = null;

        if (images != null && !images.isEmpty())
        {
            for (IMedia m : images)
            {
                String type = m.getType();
                int order = m.getOrder();

                if (type != null
                        && (type.equalsIgnoreCase("story")
                        || type.equalsIgnoreCase("city"))
                        && order == 1)
                {
                    firstImage = m;
                    break;
                }
            }
        }

        return firstImage;
    }

    @Override
    public IMedia getLogo()
    {
        // First "brand_logo" image in array order regardless of its order value; null when there
        // is none.
        List<IMedia> images = getImages();

        IMedia logo = null;

        if (images != null && !images.isEmpty())
        {
            for (IMedia m : images)
            {
                String type = m.getType();

                if (type != null
                        && type.equalsIgnoreCase("brand_logo"))
                {
                    logo = m;
                    break;
                }
            }
        }

        return logo;
    }

    @Override
    public IMedia getCover()
    {
        // First "brand_cover" image in array order regardless of its order value; null when there
        // is none.
        List<IMedia> images = getImages();

        IMedia cover = null;

        if (images != null && !images.isEmpty())
        {
            for (IMedia m : images)
            {
                String type = m.getType();

                if (type != null
                        && type.equalsIgnoreCase("brand_cover"))
                {
                    cover = m;
                    break;
                }
            }
        }

        return cover;
    }

    @Override
    public List<IMedia> getAudio()
    {
        List<IMedia> rv;

        // Returns a LinkedList when the key holds an array and an empty ArrayList when it is
        // absent, so callers should rely on neither the concrete type nor fast indexed access.
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("audio");

        if (element != null && element != JsonNull.INSTANCE)
        {
            JsonArray audios = element.getAsJsonArray();

            rv = new LinkedList<>();

            for (JsonElement e : audios)
            {
                rv.add(new JsonMedia(e, getModel()));
            }
        }
        else
            rv = new ArrayList<>(0);

        return rv;
    }

    @Override
    public IMedia getFirstAudio()
    {
        // Only type "story" with order 1 qualifies here; unlike getFirstImage, "city" is not
        // accepted.
        List<IMedia> audios = getAudio();

        IMedia firstAudio = null;

        if (audios != null && !audios.isEmpty())
        {
            for (IMedia m : audios)
            {
                String type = m.getType();
                int order = m.getOrder();

                if (type != null
                        && type.equalsIgnoreCase("story")
                        && order == 1)
                {
                    firstAudio = m;
                    break;
                }
            }
        }

        return firstAudio;
    }

    @Override
    public List<IMedia> getVideo()
    {
        List<IMedia> rv;

        // Same shape as getAudio: a LinkedList of JsonMedia wrappers, or an empty ArrayList when
        // "video" is absent or null.
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("video");

        if (element != null && element != JsonNull.INSTANCE)
        {
            JsonArray videos = element.getAsJsonArray();

            rv = new LinkedList<>();

            for (JsonElement e : videos)
            {
                rv.add(new JsonMedia(e, getModel()));
            }
        }
        else
            rv = new ArrayList<>(0);

        return rv;
    }

    @Override
    public IMedia getFirstVideo()
    {
        // Accepts type "story" or "youtube" in any case with order exactly 1, taking the first
        // match in array order.
        List<IMedia> videos = getVideo();

        IMedia firstVideo = null;

        if (videos != null && !videos.isEmpty())
        {
            for (IMedia m : videos)
            {
                String type = m.getType();
                int order = m.getOrder();

                if (type != null
                        && (type.equalsIgnoreCase("story") || type.equalsIgnoreCase("youtube"))
                        && order == 1)
                {
                    firstVideo = m;
                    break;
                }
            }
        }

        return firstVideo;
    }

    @Override
    public IQuiz getQuiz()
    {
        IQuiz rv = null;

        // Returns null rather than an empty quiz when the key is absent; each call builds a new
        // JsonQuiz over the same element.
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("quiz");

        if (element != null && element != JsonNull.INSTANCE)
        {
            rv = new JsonQuiz(element, getModel());
        }

        return rv;
    }

    @Override
    public IPlayback getPlayback()
    {
        IPlayback rv = null;

        // Returns null when "playback" is absent or null; otherwise a new JsonPlayback over that
        // element on each call.
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("playback");

        if (element != null && element != JsonNull.INSTANCE)
        {
            rv = new JsonPlayback(element, getModel());
        }

        return rv;
    }

    @Override
    public List<IMTGObject> getChildren()
    {
        // Starts from an empty list so an absent "children" key yields an empty list, not null;
        // each array element becomes a JsonMTGObject in array order.
        List<IMTGObject> rv = new LinkedList<>();

        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("children");

        if (element != null && element != JsonNull.INSTANCE)
        {
            JsonArray children = element.getAsJsonArray();

            rv = new LinkedList<>();

            for (JsonElement e : children)
            {
                rv.add(new JsonMTGObject(e, getModel()));
            }
        }

        return rv;
    }

    @Override
    public List<IMTGObjectReference> getReferences()
    {
        // Empty list when "references" is absent; otherwise one JsonMTGObjectReference per element
        // in array order.
        List<IMTGObjectReference> rv = new LinkedList<>();

        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("references");

        if (element != null && element != JsonNull.INSTANCE)
        {
            JsonArray refs = element.getAsJsonArray();
            for (JsonElement e : refs)
            {
                rv.add(new JsonMTGObjectReference(e, getModel()));
            }
        }

        return rv;
    }

    @Override
    public void setChildrenCount(int count)
    {
        // Stores the number under "children_count", replacing any previous value; it is
        // independent of the length of the "children" array.
        getData(JsonElement.class).getAsJsonObject().addProperty("children_count", count);
    }

    @Override
    public int getChildrenCount()
    {
        int rv = 0;

        // 0 when absent or null; a numeric string such as "5" is parsed by getAsInt, while a
        // non-numeric string throws NumberFormatException.
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("children_count");

        if (element != null && element != JsonNull.INSTANCE)
            rv = element.getAsInt();

        return rv;
    }

    @Override
    public int getAudioDuration()
    {
        int rv = 0;

        // 0 when "audio_duration" is absent or null; otherwise the stored value read as an int.
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("audio_duration");

        if (element != null && element != JsonNull.INSTANCE)
        {
            rv = element.getAsInt();
        }

        return rv;
    }

    @Override
    public void setDownloadState(int state)
    {
        // Maps 1 to "downloading", 2 to "importing", both 3 and 4 to "downloaded", and anything
        // else to "unknown". Because 3 and 4 share a word, setDownloadState(3) reads back as 4.
        JsonObject root = getData(JsonElement.class).getAsJsonObject();
        switch (state)
        {
            case 1:
                root.addProperty("download_status", "downloading");
                break;
            case 2:
                root.addProperty("download_status", "importing");
                break;
            case 3:
            case 4:
                root.addProperty("download_status", "downloaded");
                break;
            default:
                root.addProperty("download_status", "unknown");
                break;
        }
    }

    @Override
    public int getDownloadState()
    {
        int rv = 0;

        // Inverse of setDownloadState with case-sensitive matching: "downloaded" gives 4, so a
        // stored 3 does not survive a round trip; "unknown", an absent key or any other word gives
        // 0.
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("download_status");

        if (element != null && element != JsonNull.INSTANCE)
        {
            String state = element.getAsString();
            if (state.equals("downloading"))
            {
                rv = 1;
            }
            else if (state.equals("importing"))
            {
                rv = 2;
            }
            else if (state.equals("downloaded"))
            {
                rv = 4;
            }
        }

        return rv;
    }

    @Override
    public int getUpdateState()
    {
        int rv = 0;

        // Case-sensitive: "recommended" gives 1 and "required" gives 2, while "none", an absent
        // key or any unrecognised word give 0.
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("update_status");

        if (element != null && element != JsonNull.INSTANCE)
        {
            String state = element.getAsString();

            if (state.equals("none"))
            {
                rv = 0;
            }
            else if (state.equals("recommended"))
            {
                rv = 1;
            }
            else if (state.equals("required"))
            {
                rv = 2;
            }
        }

        return rv;
    }

    @Override
    public void setUpdateState(int state)
    {
        // Values outside 0..2 leave the stored status unchanged and only log an error, unlike
        // setDownloadState, which writes "unknown".
        switch (state)
        {
            case 0:
                getData(JsonElement.class).getAsJsonObject().add("update_status", new JsonPrimitive("none"));
                break;

            case 1:
                getData(JsonElement.class).getAsJsonObject().add("update_status", new JsonPrimitive("recommended"));
                break;

            case 2:
                getData(JsonElement.class).getAsJsonObject().add("update_status", new JsonPrimitive("required"));
                break;

            default:
                Log.e(LOG_TAG, "Unexpected update state value %s", Integer.toString(state));
        }
    }

    @Override
    public boolean isDownloaded()
    {
        // True only when the stored word is "downloaded", which setDownloadState writes for both 3
        // and 4.
        return getDownloadState() == 4;
    }

    @Override
    public boolean isBookmarked() {
        // Absent or null means false; a string value is parsed by getAsBoolean, so "TRUE" counts
        // as true and any other text as false.
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("bookmarked");
        return element != null && element != JsonNull.INSTANCE ? element.getAsBoolean() : false;
    }

    @Override
    public void setBookmarked(boolean bookmarked) {
        // Stores a JSON boolean, replacing any previous value, which isBookmarked then reads back.
        getData(JsonElement.class).getAsJsonObject().addProperty("bookmarked", bookmarked);
    }

    @Override
    public List<IMTGObject> getParents()
    {
        List<IMTGObject> rv = new LinkedList<>();

        // Builds new JsonMTGObject wrappers on each call; an empty list when "parents" is absent
        // or null.
        JsonElement element = getData(JsonElement.class).getAsJsonObject().get("parents");

        if (element != null && element != JsonNull.INSTANCE)
        {
            JsonArray parents = element.getAsJsonArray();

            for (JsonElement e : parents)
            {
                rv.add(new JsonMTGObject(e, getModel()));
            }
        }

        return rv;
    }

    @Override
    public void setParents(List<IMTGObject> parents)
    {
        // Rebuilds "parents" from scratch, replacing any earlier array. Only JsonMTGObject
        // instances contribute their data element; other IMTGObject implementations are dropped
        // without notice, so the stored array can be shorter than the list. A null list throws
        // NullPointerException in the loop.
        JsonArray array = new JsonArray();
        for (IMTGObject parent : parents)
        {
            if (parent instanceof JsonMTGObject)
            {
                JsonMTGObject jsonParent = (JsonMTGObject)parent;
                array.add(jsonParent.getData(JsonElement.class));
            }
        }

        getData(JsonElement.class).getAsJsonObject().add("parents", array);
    }

    public static void addHasChildrenQuiz(JsonObject source, boolean hasChildrenQuiz)
    {
        // Writes a boolean into a caller-supplied object rather than the wrapped one, replacing
        // any previous value of the key.
        source.addProperty("has_children_quiz", hasChildrenQuiz);
    }

}
