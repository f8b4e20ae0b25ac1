/*
 * Loads bookmark records as an IDataRoot. It returns the single record for a uuid and language
 * when both were given at construction, and otherwise every stored bookmark. Progress is logged
 * before and after the lookup.
 */
package travel.opas.client.data.bookmark;

import android.content.Context;

import org.tellevik.core2.IDataRoot;
import org.tellevik.framework.data.mtg.dataroot.DataRootLoader;

import travel.opas.client.record.BookmarksManager;
import travel.opas.client.util.Log;

public class BookmarksLoader extends DataRootLoader
{
	private static final String LOG_TAG = BookmarksLoader.class.getSimpleName();

	private final String mSpecificUuid;
	private final String mSpecificLanguage;

	public BookmarksLoader(final Context context, final String specificUuid, final String specificLanguage)
	{
		super(context);
		mSpecificLanguage = specificLanguage;
		mSpecificUuid = specificUuid;
	}

	@Override
	public IDataRoot loadInBackground()
	{
		Log.d(LOG_TAG, "Call background loading mSpecificUuid=%s mSpecificLanguage=%s", mSpecificUuid,
				mSpecificLanguage);

		IDataRoot bookmarks;
		// Both values are needed to select one record, so if either one is null the loader returns
		// all bookmarks instead.
		if((mSpecificUuid == null) || (mSpecificLanguage == null))
		{
			bookmarks = BookmarksManager.getInstance(getContext()).getAllRecords(getContext());
		}
		else
		{
			bookmarks = BookmarksManager.getInstance(getContext()).getRecord(getContext(), mSpecificUuid,
					mSpecificLanguage);
		}
		Log.d(LOG_TAG, "Call background loading mSpecificUuid=%s mSpecificLanguage=%s completed", mSpecificUuid,
				mSpecificLanguage);
		return bookmarks;
	}
}
