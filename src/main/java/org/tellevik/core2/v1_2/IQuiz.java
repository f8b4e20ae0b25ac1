/*
 * Describes a Parcelable quiz question with answers, comment and URI. Each answer's answered flag
 * and the free-text answer have setters, so a quiz instance holds answering progress.
 */
package org.tellevik.core2.v1_2;

import android.os.Parcelable;

import java.util.List;

import org.tellevik.core2.IDataRoot;

public interface IQuiz extends IDataRoot, Parcelable {
	
	public interface IAnswer {
		
		public String getContent();

		public boolean isAnswered();

		public boolean isCorrect();

		public void setAnswered(boolean isAnswered);
	}

	public String getAnswerText();

	public List<IAnswer> getAnswers();
	
	public String getComment();
	
	public String getQuestion();

	public String getUri();

	public boolean isChoiceType();

	public void setAnswerText(String answerText);
	
}
