/*
 * Builds the content model from a fixed JSON schema and serves JSON data against it.
 * readRawTextFile has Gson turn the schema string into an instance, and loadFromAssetFile links
 * that instance with a new ServerAPI1_8 and then checks PredefinedPaths1_2 against it. At run time
 * the model converts JsonElement data into requested classes, filters list rows by content title,
 * and supplies an IJsonObjectUriProvider. That provider maps each object's dotted schema path to a
 * URI from UrisModel1_2, built from fields of the object itself, its parent or the root object.
 * Most of the remaining methods read one field of mtgobject, content, map or media JSON through
 * the null-tolerant helpers getString and getObject.
 */
package org.tellevik.core2.v1_2;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.tellevik.core2.IDataRoot;
import org.tellevik.core2.IJsonObjectUriProvider;
import org.tellevik.core2.base.AModel;
import org.tellevik.core2.v1_2.json.JsonLocation;
import org.tellevik.core2.v1_2.json.JsonMTGObject;

import travel.opas.client.util.Log;

/**
 * The default model: guides, museums, tours, quests and their content, media, publishers and
 * places, as the content API v1.8 serves them. Its schema is parsed from the JSON description
 * below; the paths of PredefinedPaths1_2 are checked against it on loading.
 */
public class Model1_2 extends AModel {
    /**
     * The log tag is the class's simple name, "Model1_2", and every log call in this file passes
     * it.
     */
    private static final String LOG_TAG = Model1_2.class.getSimpleName();

    /**
     * One matcher for the whole process, built when the class loads and shared through the class;
     * it holds no reference to any loaded model instance.
     */
    public static final UriMatcherModel1_2 sUriMatcher = new UriMatcherModel1_2();

    /**
     * Each call parses the description again and returns a loaded model bound to a ServerAPI1_8.
     */
    public static Model1_2 loadFromAssetFile() {
        // Each call builds a fresh instance from the schema string, so two calls return two
        // distinct models, each with its own ServerAPI1_8.
        Model1_2 model = readRawTextFile();
        // The model and the api are linked in both directions: the model is given its api first
        // through onLoadComplete, and only then does the api take the model through applyModel, so
        // the api receives a model that has already finished loading. Keep that order when adding
        // steps.
        ServerAPI1_8 api = new ServerAPI1_8();
        model.onLoadComplete(api);
        api.applyModel(model);
        // Validation runs last, on the fully linked model, so whatever it does with a path the
        // schema lacks happens here, before the model reaches the caller.
        PredefinedPaths1_2.validate(model);
        Log.d(LOG_TAG, "Model loading finished");
        return model;
    }

    /**
     * Content lists its media, children, collections and references through links, and an
     * mtgobject its provider, publisher, sponsors, city and country; a link's rel names the object
     * its members are read as. "compact_mtgobject", "featured" and "review" are only read from the
     * server, never stored.
     */
    private static Model1_2 readRawTextFile() {
        // A builder with no options gives Gson's default settings: JSON keys map to field names
        // exactly, and keys with no matching field are skipped.
        Gson gson = new GsonBuilder().create();
        // Each object has a name, typed properties (STRING, INTEGER, DOUBLE, BOOLEAN or
        // STRING_ARRAY, with primary set only on a uuid), nested objects marked array when they
        // repeat, and links whose $ref names a rels entry. Each rel gives the owning path as $ref1
        // in dotted form, such as mtgobject.content, and the target object as $ref2. These dotted
        // paths are the objectPath values that the URI provider below switches on. The location
        // and map blocks appear identically under several objects, so a change to one must be
        // copied to the others.
        String json =
                "{\n" +
                "  \"scheme\": \"mtg12\",\n" +
                "  \"version\": 5,\n" +
                "  \"objects\": [\n" +
                "    {\n" +
                "      \"name\": \"mtgobject\",\n" +
                "      \"properties\": [\n" +
                "        {\"name\": \"uuid\", \"type\": \"STRING\", \"primary\": true},\n" +
                "        {\"name\": \"type\", \"type\": \"STRING\", \"column\": true},\n" +
                "        {\"name\": \"status\", \"type\": \"STRING\", \"column\": true},\n" +
                "        {\"name\": \"hidden\", \"type\": \"BOOLEAN\", \"column\": true},\n" +
                "        {\"name\": \"parent_uuid\", \"type\": \"STRING\", \"column\": true},\n" +
                "        {\"name\": \"category\", \"type\": \"STRING\", \"column\": true},\n" +
                "        {\"name\": \"playback_type\", \"type\": \"STRING\", \"column\": true},\n" +
                "        {\"name\": \"hash\", \"type\": \"STRING\", \"column\": true},\n" +
                "        {\"name\": \"languages\", \"type\": \"STRING_ARRAY\"},\n" +
                "        {\"name\": \"duration\", \"type\": \"INTEGER\"},\n" +
                "        {\"name\": \"distance\", \"type\": \"INTEGER\"},\n" +
                "        {\"name\": \"geo_distance\", \"type\": \"DOUBLE\"},\n" +
                "        {\"name\": \"placement\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"product_id\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"uri\", \"type\": \"STRING\"}\n" +
                "      ],\n" +
                "      \"objects\": [\n" +
                "        {\n" +
                "          \"name\": \"location\",\n" +
                "          \"properties\": [\n" +
                "            {\"name\": \"altitude\", \"type\": \"DOUBLE\"},\n" +
                "            {\"name\": \"latitude\", \"type\": \"DOUBLE\"},\n" +
                "            {\"name\": \"longitude\", \"type\": \"DOUBLE\"},\n" +
                "            {\"name\": \"number\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"ip\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"country_code\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"country_uuid\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"city_uuid\", \"type\": \"STRING\"}\n" +
                "          ]\n" +
                "        },\n" +
                "        {\n" +
                "          \"name\": \"trigger_zones\",\n" +
                "          \"array\": true,\n" +
                "          \"properties\": [\n" +
                "            {\"name\": \"type\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"polygon_corners\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"circle_altitude\", \"type\": \"DOUBLE\"},\n" +
                "            {\"name\": \"circle_latitude\", \"type\": \"DOUBLE\"},\n" +
                "            {\"name\": \"circle_longitude\", \"type\": \"DOUBLE\"},\n" +
                "            {\"name\": \"circle_radius\", \"type\": \"DOUBLE\"}\n" +
                "          ]\n" +
                "        },\n" +
                "        {\n" +
                "          \"name\": \"map\",\n" +
                "          \"properties\": [\n" +
                "            {\"name\": \"bounds\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"route\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"uri\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"etag\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"fileUri\", \"type\": \"STRING\"}\n" +
                "          ]\n" +
                "        },\n" +
                "        {\n" +
                "          \"name\": \"purchase\",\n" +
                "          \"properties\": [\n" +
                "            {\"name\": \"price\", \"type\": \"DOUBLE\"},\n" +
                "            {\"name\": \"currency\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"iso4217\", \"type\": \"STRING\"}\n" +
                "          ]\n" +
                "        },\n" +
                "        {\n" +
                "          \"name\": \"reviews\",\n" +
                "          \"properties\": [\n" +
                "            {\"name\": \"rating_average\", \"type\": \"DOUBLE\"},\n" +
                "            {\"name\": \"ratings_count\", \"type\": \"INTEGER\"},\n" +
                "            {\"name\": \"reviews_count\", \"type\": \"INTEGER\"}\n" +
                "          ]\n" +
                "        },\n" +
                "        {\n" +
                "          \"name\": \"schedule\",\n" +
                "          \"properties\": [\n" +
                "            {\"name\": \"mon\", \"type\": \"STRING_ARRAY\"},\n" +
                "            {\"name\": \"tue\", \"type\": \"STRING_ARRAY\"},\n" +
                "            {\"name\": \"wed\", \"type\": \"STRING_ARRAY\"},\n" +
                "            {\"name\": \"thu\", \"type\": \"STRING_ARRAY\"},\n" +
                "            {\"name\": \"fri\", \"type\": \"STRING_ARRAY\"},\n" +
                "            {\"name\": \"sat\", \"type\": \"STRING_ARRAY\"},\n" +
                "            {\"name\": \"sun\", \"type\": \"STRING_ARRAY\"}\n" +
                "          ]\n" +
                "        },\n" +
                "        {\n" +
                "          \"name\": \"contacts\",\n" +
                "          \"properties\": [\n" +
                "            {\"name\": \"address\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"city\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"country\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"postcode\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"state\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"phone_number\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"website\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"facebook\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"googleplus\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"instagram\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"twitter\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"vk\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"youtube\", \"type\": \"STRING\"}\n" +
                "          ]\n" +
                "        },\n" +
                "        {\n" +
                "          \"name\": \"content\",\n" +
                "          \"array\": true,\n" +
                "          \"properties\": [\n" +
                "            {\"name\": \"language\", \"type\": \"STRING\", \"column\": true},\n" +
                "            {\"name\": \"hash\", \"type\": \"STRING\", \"column\": true},\n" +
                "            {\"name\": \"title\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"summary\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"desc\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"closing_line\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"news\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"audio_duration\", \"type\": \"INTEGER\"},\n" +
                "            {\"name\": \"children_count\", \"type\": \"INTEGER\"},\n" +
                "            {\"name\": \"uri\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"has_children_quiz\", \"type\": \"BOOLEAN\"}\n" +
                "          ],\n" +
                "          \"objects\": [\n" +
                "            {\n" +
                "              \"name\": \"playback\",\n" +
                "              \"properties\": [\n" +
                "                {\"name\": \"type\", \"type\": \"STRING\"},\n" +
                "                {\"name\": \"order\", \"type\": \"STRING_ARRAY\"}\n" +
                "              ],\n" +
                "              \"objects\": [\n" +
                "                {\n" +
                "                  \"name\": \"segments\",\n" +
                "                  \"array\": true,\n" +
                "                  \"properties\": [\n" +
                "                    {\"name\": \"number\", \"type\": \"INTEGER\"},\n" +
                "                    {\"name\": \"items\", \"type\": \"STRING_ARRAY\"},\n" +
                "                    {\"name\": \"route\", \"type\": \"STRING\"}\n" +
                "                  ],\n" +
                "                  \"objects\": [\n" +
                "                    {\n" +
                "                      \"name\": \"open_segment_when\",\n" +
                "                      \"objects\": [\n" +
                "                        {\n" +
                "                          \"name\": \"or\",\n" +
                "                          \"array\": true,\n" +
                "                          \"objects\": [\n" +
                "                            {\n" +
                "                              \"name\": \"quiz_condition\",\n" +
                "                              \"properties\": [\n" +
                "                                {\"name\": \"item\", \"type\": \"STRING\"},\n" +
                "                                {\"name\": \"correct_answered\", \"type\": \"BOOLEAN\"}\n" +
                "                              ]\n" +
                "                            },\n" +
                "                            {\n" +
                "                              \"name\": \"trigger_zone_condition\",\n" +
                "                              \"properties\": [\n" +
                "                                {\"name\": \"item\", \"type\": \"STRING\"}\n" +
                "                              ]\n" +
                "                            }\n" +
                "                          ]\n" +
                "                        }\n" +
                "                      ]\n" +
                "                    },\n" +
                "                    {\n" +
                "                      \"name\": \"end_quest_when\",\n" +
                "                      \"objects\": [\n" +
                "                        {\n" +
                "                          \"name\": \"or\",\n" +
                "                          \"array\": true,\n" +
                "                          \"objects\": [\n" +
                "                            {\n" +
                "                              \"name\": \"quiz_condition\",\n" +
                "                              \"properties\": [\n" +
                "                                {\"name\": \"item\", \"type\": \"STRING\"},\n" +
                "                                {\"name\": \"correct_answered\", \"type\": \"BOOLEAN\"}\n" +
                "                              ]\n" +
                "                            },\n" +
                "                            {\n" +
                "                              \"name\": \"trigger_zone_condition\",\n" +
                "                              \"properties\": [\n" +
                "                                {\"name\": \"item\", \"type\": \"STRING\"}\n" +
                "                              ]\n" +
                "                            }\n" +
                "                          ]\n" +
                "                        }\n" +
                "                      ]\n" +
                "                    }\n" +
                "                  ]\n" +
                "                }\n" +
                "              ]\n" +
                "            },\n" +
                "            {\n" +
                "              \"name\": \"quiz\",\n" +
                "              \"properties\": [\n" +
                "                {\"name\": \"uri\", \"type\": \"STRING\"},\n" +
                "                {\"name\": \"type\", \"type\": \"STRING\"},\n" +
                "                {\"name\": \"question\", \"type\": \"STRING\"},\n" +
                "                {\"name\": \"comment\", \"type\": \"STRING\"}\n" +
                "              ],\n" +
                "              \"objects\": [\n" +
                "                {\n" +
                "                  \"name\": \"answers\",\n" +
                "                  \"array\": true,\n" +
                "                  \"properties\": [\n" +
                "                    {\"name\": \"content\", \"type\": \"STRING\"},\n" +
                "                    {\"name\": \"correct\", \"type\": \"BOOLEAN\"}\n" +
                "                  ]\n" +
                "                }\n" +
                "              ]\n" +
                "            }\n" +
                "          ],\n" +
                "          \"links\": [\n" +
                "            {\"name\": \"images\", \"$ref\": \"rel_content_to_images\", \"source\": \"$ref1\", \"target\": \"$ref2\"},\n" +
                "            {\"name\": \"audio\", \"$ref\": \"rel_content_to_audio\", \"source\": \"$ref1\", \"target\": \"$ref2\"},\n" +
                "            {\"name\": \"video\", \"$ref\": \"rel_content_to_video\", \"source\": \"$ref1\", \"target\": \"$ref2\"},\n" +
                "            {\"name\": \"children\", \"$ref\": \"rel_content_to_children\", \"source\": \"$ref1\", \"target\": \"$ref2\"},\n" +
                "            {\"name\": \"collections\", \"$ref\": \"rel_content_to_collections\", \"source\": \"$ref1\", \"target\": \"$ref2\"},\n" +
                "            {\"name\": \"references\", \"$ref\": \"rel_content_to_references\", \"source\": \"$ref1\", \"target\": \"$ref2\"}\n" +
                "          ]\n" +
                "        }\n" +
                "      ],\n" +
                "      \"links\": [\n" +
                "        {\"name\": \"content_provider\", \"$ref\": \"rel_mtgobject_to_content_provider\", \"source\": \"$ref1\", \"target\": \"$ref2\"},\n" +
                "        {\"name\": \"publisher\", \"$ref\": \"rel_mtgobject_to_publisher\", \"source\": \"$ref1\", \"target\": \"$ref2\"},\n" +
                "        {\"name\": \"sponsors\", \"$ref\": \"rel_mtgobject_to_sponsors\", \"source\": \"$ref1\", \"target\": \"$ref2\"},\n" +
                "        {\"name\": \"city\", \"$ref\": \"rel_mtgobject_to_city\", \"source\": \"$ref1\", \"target\": \"$ref2\"},\n" +
                "        {\"name\": \"country\", \"$ref\": \"rel_mtgobject_to_country\", \"source\": \"$ref1\", \"target\": \"$ref2\"}\n" +
                "      ]\n" +
                "    },\n" +
                "    {\n" +
                "      \"name\": \"compact_mtgobject\",\n" +
                "      \"downloadable\": false,\n" +
                "      \"properties\": [\n" +
                "        {\"name\": \"uuid\", \"type\": \"STRING\", \"primary\": true},\n" +
                "        {\"name\": \"type\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"status\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"hidden\", \"type\": \"BOOLEAN\"},\n" +
                "        {\"name\": \"category\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"playback_type\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"hash\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"languages\", \"type\": \"STRING_ARRAY\"},\n" +
                "        {\"name\": \"language\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"title\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"summary\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"duration\", \"type\": \"INTEGER\"},\n" +
                "        {\"name\": \"distance\", \"type\": \"INTEGER\"},\n" +
                "        {\"name\": \"geo_distance\", \"type\": \"DOUBLE\"},\n" +
                "        {\"name\": \"placement\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"route\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"children_count\", \"type\": \"INTEGER\"}\n" +
                "      ]\n" +
                "    },\n" +
                "    {\n" +
                "      \"name\": \"content_provider\",\n" +
                "      \"properties\": [\n" +
                "        {\"name\": \"uuid\", \"type\": \"STRING\", \"primary\": true},\n" +
                "        {\"name\": \"name\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"copyright\", \"type\": \"STRING\"}\n" +
                "      ]\n" +
                "    },\n" +
                "    {\n" +
                "      \"name\": \"media\",\n" +
                "      \"properties\": [\n" +
                "        {\"name\": \"uuid\", \"type\": \"STRING\", \"primary\": true},\n" +
                "        {\"name\": \"type\", \"type\": \"STRING\", \"column\": true},\n" +
                "        {\"name\": \"order\", \"type\": \"INTEGER\"},\n" +
                "        {\"name\": \"title\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"url\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"duration\", \"type\": \"INTEGER\"},\n" +
                "        {\"name\": \"uri\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"etag\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"fileUri\", \"type\": \"STRING\"}\n" +
                "      ]\n" +
                "    },\n" +
                "    {\n" +
                "      \"name\": \"mtgobject_reference\",\n" +
                "      \"properties\": [\n" +
                "        {\"name\": \"uuid\", \"type\": \"STRING\", \"primary\": true},\n" +
                "        {\"name\": \"ref_type\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"type\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"category\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"playback_type\", \"type\": \"STRING\"}\n" +
                "      ],\n" +
                "      \"objects\": [\n" +
                "        {\n" +
                "          \"name\": \"content\",\n" +
                "          \"array\": true,\n" +
                "          \"properties\": [\n" +
                "            {\"name\": \"language\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"title\", \"type\": \"STRING\"}\n" +
                "          ],\n" +
                "          \"links\": [\n" +
                "            {\"name\": \"images\", \"$ref\": \"rel_reference_content_to_images\", \"source\": \"$ref1\", \"target\": \"$ref2\"}\n" +
                "          ]\n" +
                "        },\n" +
                "        {\n" +
                "          \"name\": \"location\",\n" +
                "          \"properties\": [\n" +
                "            {\"name\": \"altitude\", \"type\": \"DOUBLE\"},\n" +
                "            {\"name\": \"latitude\", \"type\": \"DOUBLE\"},\n" +
                "            {\"name\": \"longitude\", \"type\": \"DOUBLE\"},\n" +
                "            {\"name\": \"number\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"ip\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"country_code\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"country_uuid\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"city_uuid\", \"type\": \"STRING\"}\n" +
                "          ]\n" +
                "        }\n" +
                "      ],\n" +
                "      \"links\": [\n" +
                "        {\"name\": \"content_provider\", \"$ref\": \"rel_reference_to_content_provider\", \"source\": \"$ref1\", \"target\": \"$ref2\"}\n" +
                "      ]\n" +
                "    },\n" +
                "    {\n" +
                "      \"name\": \"publisher\",\n" +
                "      \"properties\": [\n" +
                "        {\"name\": \"uuid\", \"type\": \"STRING\", \"primary\": true},\n" +
                "        {\"name\": \"type\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"title\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"summary\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"uri\", \"type\": \"STRING\"}\n" +
                "      ],\n" +
                "      \"links\": [\n" +
                "        {\"name\": \"content_provider\", \"$ref\": \"rel_publisher_to_content_provider\", \"source\": \"$ref1\", \"target\": \"$ref2\"},\n" +
                "        {\"name\": \"images\", \"$ref\": \"rel_publisher_to_images\", \"source\": \"$ref1\", \"target\": \"$ref2\"}\n" +
                "      ]\n" +
                "    },\n" +
                "    {\n" +
                "      \"name\": \"sponsors\",\n" +
                "      \"properties\": [\n" +
                "        {\"name\": \"uuid\", \"type\": \"STRING\", \"primary\": true},\n" +
                "        {\"name\": \"name\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"order\", \"type\": \"INTEGER\"},\n" +
                "        {\"name\": \"website\", \"type\": \"STRING\"}\n" +
                "      ],\n" +
                "      \"links\": [\n" +
                "        {\"name\": \"images\", \"$ref\": \"rel_sponsors_to_images\", \"source\": \"$ref1\", \"target\": \"$ref2\"}\n" +
                "      ]\n" +
                "    },\n" +
                "    {\n" +
                "      \"name\": \"city\",\n" +
                "      \"properties\": [\n" +
                "        {\"name\": \"uuid\", \"type\": \"STRING\", \"primary\": true},\n" +
                "        {\"name\": \"type\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"title\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"language\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"uri\", \"type\": \"STRING\"}\n" +
                "      ],\n" +
                "      \"objects\": [\n" +
                "        {\n" +
                "          \"name\": \"location\",\n" +
                "          \"properties\": [\n" +
                "            {\"name\": \"altitude\", \"type\": \"DOUBLE\"},\n" +
                "            {\"name\": \"latitude\", \"type\": \"DOUBLE\"},\n" +
                "            {\"name\": \"longitude\", \"type\": \"DOUBLE\"},\n" +
                "            {\"name\": \"number\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"ip\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"country_code\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"country_uuid\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"city_uuid\", \"type\": \"STRING\"}\n" +
                "          ]\n" +
                "        },\n" +
                "        {\n" +
                "          \"name\": \"map\",\n" +
                "          \"properties\": [\n" +
                "            {\"name\": \"bounds\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"route\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"uri\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"etag\", \"type\": \"STRING\"},\n" +
                "            {\"name\": \"fileUri\", \"type\": \"STRING\"}\n" +
                "          ]\n" +
                "        }\n" +
                "      ]\n" +
                "    },\n" +
                "    {\n" +
                "      \"name\": \"country\",\n" +
                "      \"properties\": [\n" +
                "        {\"name\": \"uuid\", \"type\": \"STRING\", \"primary\": true},\n" +
                "        {\"name\": \"type\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"title\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"country_code\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"uri\", \"type\": \"STRING\"}\n" +
                "      ]\n" +
                "    },\n" +
                "    {\n" +
                "      \"name\": \"featured\",\n" +
                "      \"downloadable\": false,\n" +
                "      \"properties\": [\n" +
                "        {\"name\": \"uuid\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"type\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"title\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"sub_title\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"category\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"language\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"uri\", \"type\": \"STRING\"}\n" +
                "      ],\n" +
                "      \"objects\": [\n" +
                "        {\n" +
                "          \"name\": \"images\",\n" +
                "          \"array\": true,\n" +
                "          \"properties\": [\n" +
                "            {\"name\": \"uuid\", \"type\": \"STRING\"}\n" +
                "          ]\n" +
                "        }\n" +
                "      ]\n" +
                "    },\n" +
                "    {\n" +
                "      \"name\": \"review\",\n" +
                "      \"downloadable\": false,\n" +
                "      \"properties\": [\n" +
                "        {\"name\": \"rating\", \"type\": \"INTEGER\"},\n" +
                "        {\"name\": \"review\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"reviewer_name\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"date\", \"type\": \"STRING\"},\n" +
                "        {\"name\": \"uri\", \"type\": \"STRING\"}\n" +
                "      ]\n" +
                "    }\n" +
                "  ],\n" +
                "  \"rels\": [\n" +
                "    {\"name\": \"rel_content_to_images\", \"$ref1\": \"mtgobject.content\", \"$ref2\": \"media\"},\n" +
                "    {\"name\": \"rel_content_to_audio\", \"$ref1\": \"mtgobject.content\", \"$ref2\": \"media\"},\n" +
                "    {\"name\": \"rel_content_to_video\", \"$ref1\": \"mtgobject.content\", \"$ref2\": \"media\"},\n" +
                "    {\"name\": \"rel_content_to_children\", \"$ref1\": \"mtgobject.content\", \"$ref2\": \"mtgobject\"},\n" +
                "    {\"name\": \"rel_content_to_collections\", \"$ref1\": \"mtgobject.content\", \"$ref2\": \"mtgobject\"},\n" +
                "    {\"name\": \"rel_content_to_references\", \"$ref1\": \"mtgobject.content\", \"$ref2\": \"mtgobject_reference\"},\n" +
                "    {\"name\": \"rel_mtgobject_to_content_provider\", \"$ref1\": \"mtgobject\", \"$ref2\": \"content_provider\"},\n" +
                "    {\"name\": \"rel_mtgobject_to_publisher\", \"$ref1\": \"mtgobject\", \"$ref2\": \"publisher\"},\n" +
                "    {\"name\": \"rel_mtgobject_to_sponsors\", \"$ref1\": \"mtgobject\", \"$ref2\": \"sponsors\"},\n" +
                "    {\"name\": \"rel_mtgobject_to_city\", \"$ref1\": \"mtgobject\", \"$ref2\": \"city\"},\n" +
                "    {\"name\": \"rel_mtgobject_to_country\", \"$ref1\": \"mtgobject\", \"$ref2\": \"country\"},\n" +
                "    {\"name\": \"rel_reference_content_to_images\", \"$ref1\": \"mtgobject_reference.content\", \"$ref2\": \"media\"},\n" +
                "    {\"name\": \"rel_reference_to_content_provider\", \"$ref1\": \"mtgobject_reference\", \"$ref2\": \"content_provider\"},\n" +
                "    {\"name\": \"rel_publisher_to_content_provider\", \"$ref1\": \"publisher\", \"$ref2\": \"content_provider\"},\n" +
                "    {\"name\": \"rel_publisher_to_images\", \"$ref1\": \"publisher\", \"$ref2\": \"media\"},\n" +
                "    {\"name\": \"rel_sponsors_to_images\", \"$ref1\": \"sponsors\", \"$ref2\": \"media\"}\n" +
                "  ]\n" +
                "}"
;
        // Gson fills the instance reflectively from the keys above, so a key is read only if a
        // field of the same name exists in this class or its superclasses. A malformed string
        // throws JsonSyntaxException here, before any linking with the api takes place.
        return gson.fromJson(json, Model1_2.class);
    }

    /**
     * Case-insensitive substring match on the title of the object's first content.
     */
    @Override
    public boolean filter(IDataRoot root, CharSequence constraint, int position) {
        // The row at position of the list that root holds is read as a JsonElement; it must be a
        // JSON object, because getMTGObjectContentArray calls getAsJsonObject on it.
        JsonElement element = root.getListElement(JsonElement.class, position);
        JsonArray contents = getMTGObjectContentArray(element);
        // Only the first content entry is tried, whatever its language. An absent, JSON-null or
        // empty content array gives a null title.
        String title = contents != null && contents.size() > 0 ? getContentTitle(contents.get(0)) : null;
        // Both sides are lower-cased with Locale.US, so the match does not change with the device
        // locale. Example: the title "Old Town Walk" and the constraint "TOWN" become "old town
        // walk" and "town", which match. An empty constraint matches every row that has a title,
        // and a row without a title never matches.
        return title != null && title.toLowerCase(Locale.US).contains(constraint.toString().toLowerCase(Locale.US));
    }

    /**
     * Converts one JsonElement into intoClass with a fresh Gson. source must not be null, because
     * the log line calls getClass on it, and any source that is not a JsonElement is refused with
     * IllegalArgumentException.
     */
    @Override
    public <From, To> To convertData(From source, Class<To> intoClass) throws IllegalArgumentException {
        Log.d(LOG_TAG, "Converting data from %s to %s", source.getClass().getName(), intoClass.getName());
        if (!(source instanceof JsonElement)) {
            throw new IllegalArgumentException("from class is not supported");
        }
        Gson gson = new Gson();
        // For String the element is serialised back to JSON text instead of being read. A string
        // primitive abc therefore comes back as "abc" with its quotes, and an object comes back as
        // its full JSON text. Any other class is deserialised by Gson, which throws
        // JsonSyntaxException when the JSON does not fit the class.
        To result = intoClass == String.class ? (To) gson.toJson((JsonElement) source) : gson.fromJson((JsonElement) source, intoClass);
        Log.d(LOG_TAG, "Converting completed");
        return result;
    }

    /**
     * The list counterpart of convertData. The check compares the exact runtime class, so only a
     * JsonArray is accepted; a single object or a primitive throws IllegalArgumentException. As in
     * convertData, a null source fails in the log line first.
     */
    @Override
    public <From, To> List<To> convertDataList(From source, Class<To> intoClass) throws RuntimeException {
        Log.d(LOG_TAG, "Converting data from %s to %s list", source.getClass().getName(), intoClass.getName());
        if (source.getClass() != JsonArray.class) {
            throw new IllegalArgumentException("from class is not supported");
        }
        // Element conversion errors from fromJsonArray propagate as they are; they are not wrapped
        // in IllegalArgumentException.
        List<To> result = fromJsonArray((JsonArray) source, intoClass);
        Log.d(LOG_TAG, "Converting completed");
        return result;
    }

    /**
     * Deserialises each element, in array order, into its own instance. The list is pre-sized to
     * the array length, and a JsonSyntaxException on any element ends the loop, so no partial list
     * is returned.
     */
    private <To> List<To> fromJsonArray(JsonArray source, Class<To> intoClass) throws JsonSyntaxException {
        Gson gson = new Gson();
        List<To> result = new ArrayList<To>(source.size());
        for (JsonElement element : source) {
            result.add(gson.fromJson(element, intoClass));
        }
        return result;
    }

    /**
     * The model URIs that the server tanker adds to the objects it receives, built by
     * UrisModel1_2 on the request's authority.
     */
    @Override
    public IJsonObjectUriProvider getJsonObjectUriProvider() {
        // A new anonymous provider is made on every call. It keeps no state of its own and reads
        // the scheme from this model each time it builds a URI.
        return new IJsonObjectUriProvider() {
            @Override
            public Uri getObjectUri(String authority, JsonObject root, JsonObject parent, JsonObject object, String linkPath, String objectPath) {
                final String scheme = getScheme();
                // A null objectPath makes this String switch throw NullPointerException.
                switch (objectPath) {
                    case "mtgobject":
                    case "publisher":
                        // An mtgobject and a publisher share one URI form, keyed only by their own
                        // uuid.
                        return UrisModel1_2.getMtgObjectUri(scheme, authority, getString(object, "uuid"));
                    case "mtgobject.content":
                        // A content entry has no uuid in the schema, so its URI pairs the root
                        // object's uuid with the entry's language. For example, root uuid U and
                        // language "en" give the content URI for (U, "en").
                        return UrisModel1_2.getContentUri(scheme, authority, getString(root, "uuid"), getString(object, "language"));
                    case "mtgobject.content.quiz":
                        // The quiz sits inside a content entry, so the language comes from parent,
                        // which is that entry, and the uuid again comes from the root.
                        return UrisModel1_2.getQuizUri(scheme, authority, getString(root, "uuid"), getString(parent, "language"));
                    case "mtgobject.map":
                        // The schema gives an mtgobject at most one map, so the root uuid alone
                        // keys its URI.
                        return UrisModel1_2.getMapUri(scheme, authority, getString(root, "uuid"));
                    case "city":
                        return UrisModel1_2.getCityUri(scheme, authority, getString(object, "uuid"));
                    case "country":
                        return UrisModel1_2.getCountryUri(scheme, authority, getString(object, "uuid"));
                    case "featured":
                        return UrisModel1_2.getFeaturedUri(scheme, authority, getString(object, "uuid"));
                    case "media": {
                        // The content provider is read from the root object, not from the media's
                        // direct parent, so all media under one root, at any depth, use that
                        // root's provider. If the root has no content_provider, or it is not an
                        // object, cpUuid is null.
                        JsonElement cp = root.get("content_provider");
                        String cpUuid = cp != null && cp.isJsonObject() ? getString(cp.getAsJsonObject(), "uuid") : null;
                        String uuid = getString(object, "uuid");
                        // Because this check comes before the cpUuid test, a city image with a
                        // uuid still gets a URI when cpUuid is null.
                        if ("city".equals(getString(root, "type")) && uuid != null) {
                            // a city's images are served by the city (code 23), it has no content provider
                            return UrisModel1_2.getCityImageUri(scheme, authority, getString(root, "uuid"), uuid);
                        }
                        // Any other media that lacks either a provider uuid or its own uuid gets
                        // no URI.
                        if (cpUuid == null || uuid == null) {
                            return null;
                        } else if (linkPath.endsWith(".audio")) {
                            return UrisModel1_2.getAudioUri(scheme, authority, cpUuid, uuid);
                        } else if (linkPath.endsWith(".video")) {
                            return UrisModel1_2.getVideoUri(scheme, authority, cpUuid, uuid);
                        }
                        // Every other link, such as "mtgobject.content.images" or
                        // "publisher.images", falls through to an image URI.
                        return UrisModel1_2.getImageUri(scheme, authority, cpUuid, uuid);
                    }
                    // Any objectPath not named above also gets null, for example "sponsors",
                    // "content_provider", "mtgobject_reference" or "mtgobject.location".
                    default:
                        // A review from the server has no URI of its own.
                        return null;
                }
            }
        };
    }

    /**
     * A null object, an absent key and a JSON null value all give null. A number comes back in
     * string form, so 5 is returned as "5". A nested object as the value throws, since Gson's
     * getAsString does not accept a JsonObject.
     */
    private static String getString(JsonObject object, String key) {
        JsonElement element = object != null ? object.get(key) : null;
        return element != null && element != JsonNull.INSTANCE ? element.getAsString() : null;
    }

    /**
     * Unlike getString, element must be non-null and a JSON object. An absent or JSON-null key
     * gives null, and a value that is not an object makes getAsJsonObject throw
     * IllegalStateException.
     */
    private static JsonObject getObject(JsonElement element, String key) {
        JsonElement value = element.getAsJsonObject().get(key);
        return value != null && value != JsonNull.INSTANCE ? value.getAsJsonObject() : null;
    }

    /**
     * Wraps the element in a new JsonMTGObject bound to this model on every call, so repeated
     * calls give distinct wrappers over the same JSON.
     */
    public JsonMTGObject getMTGObject(JsonElement object) {
        return new JsonMTGObject(object, this);
    }

    /**
     * Each element of the array in array order; null for a null element.
     */
    public List<IMTGObject> getMTGObjectList(JsonElement array) {
        // A missing list, either a Java null or a JSON null, gives null, while an empty array
        // gives an empty list, so callers can tell the two apart. Any other value that is not an
        // array throws in getAsJsonArray.
        if (array == null || array == JsonNull.INSTANCE) {
            return null;
        }
        // Each element is passed to getMTGObject as it is, so the result has one entry per array
        // element.
        List<IMTGObject> result = new ArrayList<>();
        for (JsonElement element : array.getAsJsonArray()) {
            result.add(getMTGObject(element));
        }
        return result;
    }

    /**
     * Both overloads return the same value; this one also requires object to be a JSON object, or
     * getAsJsonObject throws.
     */
    public String getMTGObjectUuid(JsonElement object) {
        return getString(object.getAsJsonObject(), "uuid");
    }

    public String getMTGObjectUuid(JsonObject object) {
        return getString(object, "uuid");
    }

    /**
     * Like the other JsonElement readers here, this one requires a JSON object and returns null
     * when the field is absent or JSON null.
     */
    public String getMTGObjectType(JsonElement object) {
        return getString(object.getAsJsonObject(), "type");
    }

    public String getMTGObjectPlaybackType(JsonElement object) {
        return getString(object.getAsJsonObject(), "playback_type");
    }

    public String getMTGObjectHash(JsonElement object) {
        return getString(object.getAsJsonObject(), "hash");
    }

    /**
     * product_id appears in the mtgobject schema but not in compact_mtgobject, so on a compact
     * object this returns null.
     */
    public String getMTGObjectProductId(JsonElement object) {
        return getString(object.getAsJsonObject(), "product_id");
    }

    public String getMTGObjectReferenceUuid(JsonObject reference) {
        return getString(reference, "uuid");
    }

    public String getSponsorUuid(JsonObject sponsor) {
        return getString(sponsor, "uuid");
    }

    /**
     * The uuid of the review that the server answers a posted review with.
     */
    public String getMTGObjectReviewIdFromResponse(JsonElement review) {
        // The response is read like any other object with a uuid field: the result is null when
        // the response carries none.
        return getString(review.getAsJsonObject(), "uuid");
    }

    /**
     * A throwaway wrapper is built on each call; the distance comes entirely from JsonMTGObject,
     * and this method adds nothing to it.
     */
    public float getDistanceTo(JsonElement object) {
        return getMTGObject(object).getDistanceTo();
    }

    /**
     * The result is null when the object has no location or it is JSON null; otherwise each call
     * makes a new wrapper over the same nested object.
     */
    public JsonLocation getLocation(JsonElement object) {
        JsonObject location = getObject(object, "location");
        return location != null ? new JsonLocation(location, this) : null;
    }

    /**
     * content is an array in the schema. An absent or JSON-null field gives null, and a field that
     * is not an array throws IllegalStateException.
     */
    public JsonArray getMTGObjectContentArray(JsonElement object) {
        JsonElement content = object.getAsJsonObject().get("content");
        return content != null && content != JsonNull.INSTANCE ? content.getAsJsonArray() : null;
    }

    public JsonArray getMTGObjectContentArray(JsonObject object) {
        // The cast selects the JsonElement overload; without it this call would resolve to itself
        // and recurse until the stack overflows.
        return getMTGObjectContentArray((JsonElement) object);
    }

    /**
     * The JsonElement and JsonObject overloads of the content and media readers give the same
     * result, but the JsonElement ones throw when the element is not an object.
     */
    public String getContentLanguage(JsonElement content) {
        return getString(content.getAsJsonObject(), "language");
    }

    public String getContentLanguage(JsonObject content) {
        return getString(content, "language");
    }

    public String getContentTitle(JsonElement content) {
        return getString(content.getAsJsonObject(), "title");
    }

    /**
     * uri is one of the content properties in the schema, so this reads whatever value is stored
     * there and returns null when none is present.
     */
    public String getContentUri(JsonElement content) {
        return getString(content.getAsJsonObject(), "uri");
    }

    /**
     * The result is null when the object has no map or its map is JSON null, as getObject decides;
     * a map value that is not an object throws.
     */
    public JsonObject getMap(JsonObject object) {
        return getObject(object, "map");
    }

    /**
     * etag and fileUri are declared for both map and media in the schema, and both sets of readers
     * read them the same way, returning null when the field is absent.
     */
    public String getMapEtag(JsonElement map) {
        return getString(map.getAsJsonObject(), "etag");
    }

    public String getMapFileUri(JsonElement map) {
        return getString(map.getAsJsonObject(), "fileUri");
    }

    /**
     * The media readers mirror the map readers and add a uuid, which the URI provider above uses
     * as the media's key.
     */
    public String getMediaUUID(JsonElement media) {
        return getString(media.getAsJsonObject(), "uuid");
    }

    public String getMediaUUID(JsonObject media) {
        return getString(media, "uuid");
    }

    public String getMediaEtag(JsonElement media) {
        return getString(media.getAsJsonObject(), "etag");
    }

    public String getMediaFileUri(JsonElement media) {
        return getString(media.getAsJsonObject(), "fileUri");
    }
}
