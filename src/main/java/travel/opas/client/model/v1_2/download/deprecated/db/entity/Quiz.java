/*
 * Holds a question, a follow-up comment and a list of nested Answer objects, each mapped by Gson
 * and carried in a Parcel. The answers list is written with writeList, which records each
 * element's class, and read back with readList using Answer's class loader, so Answer must stay
 * Parcelable with its own CREATOR. equals and hashCode compare the list element by element through
 * Answer's own equals and hashCode, so the order of the answers matters.
 */
package travel.opas.client.model.v1_2.download.deprecated.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Quiz of a content: the question, the comment shown after answering and the answers.
 * Gson-mapped and Parcelable; the parcel holds the fields in declaration order.
 */
public class Quiz implements Parcelable {
    @SerializedName("question")
    private String question;
    @SerializedName("comment")
    private String comment;
    /**
     * Answers keep the order of the JSON array, and the list is written to and read from the
     * parcel in that same order.
     */
    @SerializedName("answers")
    private List<Answer> answers;

    public Quiz() {
    }

    private Quiz(Parcel in) {
        question = in.readString();
        comment = in.readString();
        // A fresh list is filled rather than reused. If null was written, readList adds nothing,
        // so answers comes back as an empty list, not null.
        answers = new ArrayList<>();
        // Answer's class loader lets the Parcel find Answer's CREATOR by class name when it
        // rebuilds each element.
        in.readList(answers, Answer.class.getClassLoader());
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setAnswers(List<Answer> answers) {
        this.answers = answers;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(question);
        dest.writeString(comment);
        // Each Answer is written as a tagged value carrying its class name, followed by its own
        // writeToParcel output.
        dest.writeList(answers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object otherObject) {
        if (otherObject == null) return false;
        if (otherObject == this) return true;
        if (otherObject.getClass() != getClass()) return false;

        Quiz other = (Quiz) otherObject;
        // For the list, EqualsBuilder falls back to List.equals, which compares the answers
        // pairwise in order, so a reordered list makes two quizzes unequal.
        return new EqualsBuilder()
                .append(question, other.question)
                .append(comment, other.comment)
                .append(answers, other.answers)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(question)
                .append(comment)
                .append(answers)
                .hashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("question", question)
                .append("comment", comment)
                .append("answers", answers)
                .toString();
    }

    public static final Parcelable.Creator<Quiz> CREATOR = new Parcelable.Creator<Quiz>() {
        public Quiz createFromParcel(Parcel in) {
            return new Quiz(in);
        }

        public Quiz[] newArray(int size) {
            return new Quiz[size];
        }
    };

    /**
     * One answer of a quiz and whether it is the correct one.
     * Gson-mapped and Parcelable; the parcel holds the fields in declaration order.
     */
    public static class Answer implements Parcelable {
        @SerializedName("content")
        private String content;
        @SerializedName("correct")
        private boolean correct;

        public Answer() {
        }

        /**
         * The flag travels as a single byte, and any nonzero byte reads back as true.
         */
        private Answer(Parcel in) {
            content = in.readString();
            correct = in.readByte() != 0;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setCorrect(boolean correct) {
            this.correct = correct;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(content);
            // Writes 1 for true and 0 for false, the inverse of the read in the Parcel
            // constructor.
            dest.writeByte((byte) (correct ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public boolean equals(Object otherObject) {
            if (otherObject == null) return false;
            if (otherObject == this) return true;
            if (otherObject.getClass() != getClass()) return false;

            Answer other = (Answer) otherObject;
            return new EqualsBuilder()
                    .append(content, other.content)
                    .append(correct, other.correct)
                    .isEquals();
        }

        @Override
        public int hashCode() {
            // HashCodeBuilder adds 0 for true and 1 for false, so an Answer with null content and
            // correct set to true hashes to 17*37*37 = 23273.
            return new HashCodeBuilder(17, 37)
                    .append(content)
                    .append(correct)
                    .hashCode();
        }

        @Override
        public String toString() {
            return new ToStringBuilder(this)
                    .append("content", content)
                    .append("correct", correct)
                    .toString();
        }

        /**
         * Quiz's readList finds this nested CREATOR through Answer's class loader.
         */
        public static final Parcelable.Creator<Answer> CREATOR = new Parcelable.Creator<Answer>() {
            public Answer createFromParcel(Parcel in) {
                return new Answer(in);
            }

            public Answer[] newArray(int size) {
                return new Answer[size];
            }
        };
    }
}
