/*
 * Describes an object's content: text fields, media lists, an optional quiz and playback plan, and
 * links to parent and child objects. Media comes both as full lists and as first-item shortcuts
 * such as getFirstImage. The bookmark flag, download and update state, children count and parents
 * have setters, so implementations hold them as mutable state alongside the loaded data.
 */
package org.tellevik.core2.v1_2;

import java.util.ArrayList;
import java.util.List;

import org.tellevik.core2.IDataRoot;

public interface IContent extends IDataRoot {

	public List<IMedia> getAudio();
	
	public int getAudioDuration();

	public List<IMTGObject> getChildren();
	
	public int getChildrenCount();

	public String getClosingLine();

	public IMedia getCover();

	public String getDescription();
	
	public int getDownloadState();

	public IMedia getFirstAudio();
	
	public IMedia getFirstImage();
	
	public IMedia getFirstVideo();

	public String getHash();

	public ArrayList<IMedia> getImages();

	public String getLanguage();

	public IMedia getLogo();

	public String getNews();

	public List<IMTGObject> getParents();

	public IPlayback getPlayback();

	public IQuiz getQuiz();

	public List<IMTGObjectReference> getReferences();

	public ArrayList<IMedia> getStoryImages();

	public String getSummary();

	public String getTitle();

	public int getUpdateState();

	public String getUri();

	public List<IMedia> getVideo();

	public boolean isBookmarked();
	
	public boolean isDownloaded();

	public void setBookmarked(boolean isBookmarked);

	public void setChildrenCount(int count);
	
	public void setDownloadState(int state);

	public void setParents(List<IMTGObject> parents);

	public void setUpdateState(int state);

}
