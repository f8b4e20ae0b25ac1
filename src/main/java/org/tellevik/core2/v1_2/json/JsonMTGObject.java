/*
 * Wraps one mtgobject JSON object and serves its fields through IMTGObject, looking each key up
 * again on every call through object() and get(). Nested parts such as content, city, purchase and
 * trigger zones come back as new Json* wrappers over the nested element, each sharing this
 * object's model. The setters write into the same JSON object the getters read from. addToIntent
 * and writeToParcel serialize the root with Gson so the object can travel in an Intent or Parcel
 * and be rebuilt through CREATOR.
 */
package org.tellevik.core2.v1_2.json;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.IJsonParcelableFilter;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.base.json.JsonWriterFiltered;
import org.tellevik.core2.v1_2.ICity;
import org.tellevik.core2.v1_2.IContacts;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.IContentProvider;
import org.tellevik.core2.v1_2.ICountry;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;
import org.tellevik.core2.v1_2.IMap;
import org.tellevik.core2.v1_2.IPublisher;
import org.tellevik.core2.v1_2.IPurchase;
import org.tellevik.core2.v1_2.IRating;
import org.tellevik.core2.v1_2.ISchedule;
import org.tellevik.core2.v1_2.ISponsor;
import org.tellevik.core2.v1_2.ITriggerZone;

import travel.opas.client.util.Log;

/**
 * View over one mtgobject JSON (a museum, tour, quest, exhibit, city...). Each getter reads its
 * key on every call; an absent key and a JSON null both read as "not set".
 */
public class JsonMTGObject extends JsonRoot implements IMTGObject {

    /**
     * Tag for the one log call, made when writing the filtered JSON in addToIntent throws an
     * IOException.
     */
    private static final String LOG_TAG = "JsonMTGObject";

    /**
     * The element must be a JSON object, since every accessor calls getAsJsonObject on it.
     */
    public JsonMTGObject(JsonElement data, IModel model) {
        super(data, model);
    }

    /**
     * Rebuilds an object from a parcel that writeToParcel filled; CREATOR calls this.
     */
    public JsonMTGObject(Parcel source) {
        super(source);
    }

    /**
     * Stores the URI's string form under "uri", replacing any earlier value, so getUri reads it
     * back; a null uri leaves the source unchanged.
     */
    public static void addUri(JsonObject source, Uri uri) {
        if (uri != null)
            source.add("uri", new JsonPrimitive(uri.toString()));
    }

    /**
     * Fetches the backing data on every call; if it is not a JSON object, getAsJsonObject throws
     * IllegalStateException.
     */
    private JsonObject object() {
        return getData(JsonElement.class).getAsJsonObject();
    }

    /**
     * Every getter goes through this one lookup, so all of them treat a missing key and a JSON
     * null alike; the typed readers then turn null into null, 0, false or an empty result.
     */
    private JsonElement get(String key) {
        JsonElement element = object().get(key);
        return element != null && element != JsonNull.INSTANCE ? element : null;
    }

    /**
     * getAsString also accepts number and boolean primitives, so a "uuid" stored as 42 reads as
     * "42"; an object value throws.
     */
    private String getString(String key) {
        JsonElement element = get(key);
        return element != null ? element.getAsString() : null;
    }

    @Override
    public String getUuid() {
        return getString("uuid");
    }

    @Override
    public String getUri() {
        return getString("uri");
    }

    @Override
    public String getType() {
        return getString("type");
    }

    @Override
    public String getCategory() {
        return getString("category");
    }

    @Override
    public String getHash() {
        return getString("hash");
    }

    @Override
    public String getParentUuid() {
        return getString("parent_uuid");
    }

    @Override
    public int getDistance() {
        // An absent or null value reads as 0, which cannot be told apart from a stored 0.
        JsonElement element = get("distance");
        return element != null ? element.getAsInt() : 0;
    }

    @Override
    public int getDuration() {
        JsonElement element = get("duration");
        return element != null ? element.getAsInt() : 0;
    }

    /**
     * The distance to the user that the server gives with includes[]=geo_distance, or that was set
     * on the device.
     */
    @Override
    public float getDistanceTo() {
        // 0 when absent, so 0 also stands for unknown.
        JsonElement element = get("geo_distance");
        return element != null ? element.getAsFloat() : 0;
    }

    @Override
    public void setDistanceTo(float distance) {
        // Writes under the same key the server uses, so a device value replaces the server's and
        // getDistanceTo returns it from then on.
        object().addProperty("geo_distance", distance);
    }

    @Override
    public String[] getLanguages() {
        // Absent gives an empty array, never null; entries keep their order, so ["en","fr"] gives
        // {"en","fr"}, and each entry must be a primitive.
        JsonElement element = get("languages");
        if (element == null) {
            return new String[0];
        }
        JsonArray array = element.getAsJsonArray();
        String[] languages = new String[array.size()];
        for (int i = 0; i < languages.length; i++) {
            languages[i] = array.get(i).getAsString();
        }
        return languages;
    }

    @Override
    public IContent[] getContents() {
        // New JsonContent wrappers are built on each call, in array order; both getContent lookups
        // and getFirstContent rebuild this array every time.
        JsonElement element = get("content");
        if (element == null) {
            return new IContent[0];
        }
        JsonArray array = element.getAsJsonArray();
        IContent[] contents = new IContent[array.size()];
        for (int i = 0; i < contents.length; i++) {
            contents[i] = new JsonContent(array.get(i), getModel());
        }
        return contents;
    }

    /**
     * The content in the given language, or null when the object has none in it.
     */
    @Override
    public IContent getContent(String code) {
        // Languages are compared exactly and the first match wins, so of two contents in one
        // language the earlier one is returned; a null code matches nothing.
        for (IContent content : getContents()) {
            if (code != null && code.equals(content.getLanguage())) {
                return content;
            }
        }
        return null;
    }

    /**
     * The content of the first code, in the given order, that the object has.
     */
    @Override
    public IContent getContent(String[] codes) {
        // Example: codes {"de","en"} on an object with "en" and "fr" content skip "de" and return
        // the "en" content; a null or empty codes array gives null.
        if (codes != null) {
            for (String code : codes) {
                IContent content = getContent(code);
                if (content != null) {
                    return content;
                }
            }
        }
        return null;
    }

    @Override
    public IContent getFirstContent() {
        // Picks by array position alone, whatever the language.
        IContent[] contents = getContents();
        return contents.length > 0 ? contents[0] : null;
    }

    @Override
    public ICity getCity() {
        // This and the nested getters below build a new wrapper over the nested element on every
        // call, and return null when the key is absent or null.
        JsonElement element = get("city");
        return element != null ? new JsonCity(element, getModel()) : null;
    }

    @Override
    public ICountry getCountry() {
        JsonElement element = get("country");
        return element != null ? new JsonCountry(element, getModel()) : null;
    }

    @Override
    public IContacts getContacts() {
        JsonElement element = get("contacts");
        return element != null ? new JsonContacts(element, getModel()) : null;
    }

    @Override
    public IContentProvider getContentProvider() {
        JsonElement element = get("content_provider");
        return element != null ? new JsonContentProvider(element, getModel()) : null;
    }

    @Override
    public ILocation getLocation() {
        JsonElement element = get("location");
        return element != null ? new JsonLocation(element, getModel()) : null;
    }

    @Override
    public IMap getMap() {
        JsonElement element = get("map");
        return element != null ? new JsonMap(element, getModel()) : null;
    }

    @Override
    public IPublisher getPublisher() {
        JsonElement element = get("publisher");
        return element != null ? new JsonPublisher(element, getModel()) : null;
    }

    @Override
    public IPurchase getPurchase() {
        JsonElement element = get("purchase");
        return element != null ? new JsonPurchase(element, getModel()) : null;
    }

    @Override
    public void setPurchase(IPurchase purchase) {
        if (purchase != null) {
            // Stores the purchase's own data element; a null purchase removes the key, which also
            // makes canBePurchased false.
            object().add("purchase", purchase.getData(JsonElement.class));
        } else {
            object().remove("purchase");
        }
    }

    @Override
    public IRating getRating() {
        // The rating is read from the "reviews" key.
        JsonElement element = get("reviews");
        return element != null ? new JsonRating(element, getModel()) : null;
    }

    @Override
    public ISchedule getSchedule() {
        JsonElement element = get("schedule");
        return element != null ? new JsonSchedule(element, getModel()) : null;
    }

    @Override
    public List<ISponsor> getSponsors() {
        // A fresh list on each call, empty when there are no sponsors; changing the list does not
        // change the JSON.
        List<ISponsor> sponsors = new ArrayList<>();
        JsonElement element = get("sponsors");
        if (element != null) {
            for (JsonElement e : element.getAsJsonArray()) {
                sponsors.add(new JsonSponsor(e, getModel()));
            }
        }
        return sponsors;
    }

    @Override
    public List<ITriggerZone> getTriggerZones() {
        List<ITriggerZone> zones = new ArrayList<>();
        JsonElement element = get("trigger_zones");
        if (element != null) {
            for (JsonElement e : element.getAsJsonArray()) {
                zones.add(new JsonTriggerZone(e, getModel()));
            }
        }
        return zones;
    }

    @Override
    public void addTriggerZone(ITriggerZone triggerZone) {
        JsonElement element = get("trigger_zones");
        // Appends to the stored array, or to a new one when there is none; the add below puts the
        // array under its key, which the new-array case needs in order to become part of the
        // object.
        JsonArray zones = element != null ? element.getAsJsonArray() : new JsonArray();
        zones.add(triggerZone.getData(JsonElement.class));
        object().add("trigger_zones", zones);
    }

    @Override
    public JsonObject getMyReview() {
        JsonElement element = get("my_review");
        // A stored value that is not a JSON object makes getAsJsonObject throw.
        return element != null ? element.getAsJsonObject() : null;
    }

    @Override
    public void setMyReview(JsonObject review) {
        if (review != null) {
            // A null review removes the key, so getMyReview returns null afterwards.
            object().add("my_review", review);
        } else {
            object().remove("my_review");
        }
    }

    /**
     * A paid object carries a purchase with its price.
     */
    @Override
    public boolean canBePurchased() {
        // Only the presence of "purchase" counts here; whether it has been bought is the separate
        // "purchased" flag.
        return get("purchase") != null;
    }

    @Override
    public boolean isPurchased() {
        JsonElement element = get("purchased");
        // Absent means false; setPurchased always writes an explicit true or false.
        return element != null && element.getAsBoolean();
    }

    @Override
    public void setPurchased(boolean isPurchased) {
        object().addProperty("purchased", isPurchased);
    }

    @Override
    public boolean isBeingPurchased() {
        JsonElement element = get("being_purchased");
        return element != null && element.getAsBoolean();
    }

    @Override
    public void setBeingPurchased(boolean isBeingPurchased) {
        object().addProperty("being_purchased", isBeingPurchased);
    }

    /**
     * True for an object that the server tanker rebuilt from its compact form.
     */
    @Override
    public boolean isConverted() {
        return getObjectOriginalPath(object()) != null;
    }

    @Override
    public boolean isHidden() {
        JsonElement element = get("hidden");
        return element != null && element.getAsBoolean();
    }

    @Override
    public boolean isPublished() {
        // The status is compared exactly, so an absent status makes both isPublished and isLimited
        // false.
        return "published".equals(getString("status"));
    }

    @Override
    public boolean isLimited() {
        return "limited".equals(getString("status"));
    }

    @Override
    public boolean isMuseum() {
        // Each type check compares the exact lowercase string, so a missing type makes all of them
        // false.
        return "museum".equals(getType());
    }

    @Override
    public boolean isCollection() {
        return "collection".equals(getType());
    }

    @Override
    public boolean isExhibit() {
        return "exhibit".equals(getType());
    }

    @Override
    public boolean isTA() {
        return "tourist_attraction".equals(getType());
    }

    @Override
    public boolean isStoryNavigation() {
        return "story_navigation".equals(getType());
    }

    @Override
    public boolean isCity() {
        return "city".equals(getType());
    }

    @Override
    public boolean isCountry() {
        return "country".equals(getType());
    }

    /**
     * Quests are tours whose playback type is "quest"; the other tours are not quests.
     */
    @Override
    public boolean isTour() {
        return "tour".equals(getType()) && !"quest".equals(getString("playback_type"));
    }

    @Override
    public boolean isQuest() {
        // Example: type "tour" with no playback_type is a tour and not a quest; with playback_type
        // "quest" only isQuest is true.
        return "tour".equals(getType()) && "quest".equals(getString("playback_type"));
    }

    /**
     * Puts a copy holding only the paths that the filter keeps into the intent.
     */
    @Override
    public void addToIntent(Intent intent, String key, IJsonParcelableFilter filter) {
        // Writes the root through JsonWriterFiltered under the name "mtgobject" with the filter,
        // parses the text back, and wraps the "_data" member of the result, so the extra holds a
        // separate copy reduced to the paths the filter keeps.
        try {
            StringWriter out = new StringWriter();
            JsonWriterFiltered writer = new JsonWriterFiltered(out, "mtgobject", filter);
            new Gson().toJson(getRoot(), writer);
            writer.flush();
            JsonObject root = JsonParser.parseString(out.toString()).getAsJsonObject();
            // putExtra stores the copy as a Parcelable, so writeToParcel runs on the filtered copy
            // when the intent is parceled.
            intent.putExtra(key, new JsonMTGObject(root.get("_data"), getModel()));
        } catch (IOException e) {
            // On an IOException the error is logged and no extra is added.
            Log.e(LOG_TAG, e);
        }
    }

    /**
     * Android's factory for rebuilding Parcelables; it delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<JsonMTGObject> CREATOR = new Parcelable.Creator<JsonMTGObject>() {
        public JsonMTGObject createFromParcel(Parcel in) {
            return new JsonMTGObject(in);
        }

        public JsonMTGObject[] newArray(int size) {
            return new JsonMTGObject[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The scheme goes before the JSON, the order the Parcel constructor reads them in.
        dest.writeString(getModel().getScheme());
        // The whole root is written as JSON text, not only its data part.
        dest.writeString(new Gson().toJson(getRoot()));
    }
}
