/*
 * Wraps a quiz held in a JSON object, and both reads and changes it. The getters return the
 * question, comment, uri, the stored answer text and a list of JsonAnswer wrappers, while
 * setAnswerText and JsonAnswer.setAnswered add or remove keys in the wrapped JSON in place. A quiz
 * counts as a choice quiz when its type is missing or equals choice, ignoring case. Instances move
 * between processes as a Parcelable that holds the model scheme followed by the JSON text of
 * getRoot.
 */
package org.tellevik.core2.v1_2.json;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedList;
import java.util.List;

import org.tellevik.core2.IModel;
import org.tellevik.core2.base.json.JsonRoot;
import org.tellevik.core2.v1_2.IQuiz;

import travel.opas.client.util.Log;

public class JsonQuiz extends JsonRoot implements IQuiz {

    private static final String LOG_TAG = JsonQuiz.class.getSimpleName();

    public JsonQuiz(JsonElement data, IModel model) {
        super(data, model);
    }

    public String getType() {
        String type = null;
        final JsonElement typeElement = getData(JsonElement.class).getAsJsonObject().get("type");
        if (typeElement != null && typeElement != JsonNull.INSTANCE) {
            type = typeElement.getAsString();
        }
        return type;
    }

    @Override
    public boolean isChoiceType() {
        String type = getType();
        // A missing type counts as choice, so only a different non-null type such as "text" makes
        // this false.
        return type == null || "choice".equalsIgnoreCase(type);
    }

    @Override
    public String getQuestion() {
        String question = null;
        final JsonElement qElement = getData(JsonElement.class).getAsJsonObject().get("question");
        if (qElement != null && qElement != JsonNull.INSTANCE) {
            question = qElement.getAsString();
        }
        return question;
    }

    @Override
    public String getComment() {
        String comment = null;
        final JsonElement cElement = getData(JsonElement.class).getAsJsonObject().get("comment");
        if (cElement != null && cElement != JsonNull.INSTANCE) {
            comment = cElement.getAsString();
        }
        return comment;
    }

    @Override
    public List<IAnswer> getAnswers() {
        // Null when answers is missing or null; otherwise a new LinkedList in array order, which
        // is empty for an empty array.
        List<IAnswer> answers = null;
        final JsonElement aElement = getData(JsonElement.class).getAsJsonObject().get("answers");
        if (aElement != null && aElement != JsonNull.INSTANCE) {
            final JsonArray arr = aElement.getAsJsonArray();
            answers = new LinkedList<>();
            for (JsonElement elem : arr) {
                if (elem != null) {
                    answers.add(new JsonAnswer(elem, getModel()));
                }
            }
        }
        return answers;
    }

    @Override
    public String getUri() {
        String uri = null;
        final JsonElement uElement = getData(JsonElement.class).getAsJsonObject().get("uri");
        if (uElement != null && uElement != JsonNull.INSTANCE) {
            uri = uElement.getAsString();
        }
        return uri;
    }

    /**
     * A null Uri leaves the object unchanged; otherwise uri is set to the Uri's string form,
     * replacing any earlier value.
     */
    public static void addUri(JsonObject object, Uri value) {
        if (value != null) {
            object.add("uri", new JsonPrimitive(value.toString()));
        }
    }

    @Override
    public String getAnswerText() {
        String aText = null;
        final JsonElement aElement = getData(JsonElement.class).getAsJsonObject().get("answer");
        if (aElement != null && aElement != JsonNull.INSTANCE) {
            aText = aElement.getAsString();
        }
        return aText;
    }

    @Override
    public void setAnswerText(String aText) {
        // Non-null text is stored under answer and replaces any earlier value; null removes the
        // key, so getAnswerText returns null again.
        if (aText != null) {
            getData(JsonElement.class).getAsJsonObject().add("answer", new JsonPrimitive(aText));
        } else {
            getData(JsonElement.class).getAsJsonObject().remove("answer");
        }
    }

    public static final Parcelable.Creator<JsonQuiz> CREATOR = new Parcelable.Creator<JsonQuiz>() {
        public JsonQuiz createFromParcel(Parcel in) {
            return new JsonQuiz(in);
        }

        public JsonQuiz[] newArray(int size) {
            return new JsonQuiz[size];
        }
    };

    public JsonQuiz(Parcel source) {
        super(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A serialization error is logged and json stays null, in which case neither string is
        // written; otherwise the scheme goes first and the JSON second, and reading must keep that
        // order.
        String json = null;
        try {
            final JsonObject root = getRoot();
            json = new Gson().toJson(root);
        } catch (Exception e) {
            Log.e(LOG_TAG, e);
        }

        if (json != null) {
            dest.writeString(getModel().getScheme());
            dest.writeString(json);
        }
    }

    /**
     * One answer option: content and correct are only read, while answered is both read and
     * written.
     */
    public static class JsonAnswer extends JsonRoot implements IAnswer {

        public JsonAnswer(JsonElement data, IModel model) {
            super(data, model);
        }

        @Override
        public String getContent() {
            String content = null;
            final JsonElement cElement = getData(JsonElement.class).getAsJsonObject().get("content");
            if (cElement != null && cElement != JsonNull.INSTANCE) {
                content = cElement.getAsString();
            }
            return content;
        }

        @Override
        public boolean isCorrect() {
            // An answer counts as wrong unless correct holds true.
            boolean correct = false;
            final JsonElement cElement = getData(JsonElement.class).getAsJsonObject().get("correct");
            if (cElement != null && cElement != JsonNull.INSTANCE) {
                correct = cElement.getAsBoolean();
            }
            return correct;
        }

        @Override
        public boolean isAnswered() {
            // false until setAnswered has stored a value or the JSON already holds one.
            boolean answered = false;
            final JsonElement aElement = getData(JsonElement.class).getAsJsonObject().get("answered");
            if (aElement != null && aElement != JsonNull.INSTANCE) {
                answered = aElement.getAsBoolean();
            }
            return answered;
        }

        @Override
        public void setAnswered(boolean answered) {
            // Stores true or false under answered and replaces any earlier value, so a later
            // isAnswered returns it.
            getData(JsonElement.class).getAsJsonObject().add("answered", new JsonPrimitive(answered));
        }
    }
}
