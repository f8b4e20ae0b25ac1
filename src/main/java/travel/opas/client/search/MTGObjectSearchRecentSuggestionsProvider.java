/*
 * Serves past search queries as suggestions to the system search UI, under an authority read from
 * a string resource when the provider is created.
 */
package travel.opas.client.search;

import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;

import travel.opas.client.R;

public class MTGObjectSearchRecentSuggestionsProvider extends SearchRecentSuggestionsProvider {
	@Override
	public boolean onCreate() {
		final Context context = getContext();
		// Query-only mode stores one line of text per entry; queries must be saved elsewhere with
		// the same authority and mode to show up here.
		setupSuggestions(context.getString(R.string.suggestion_provider_authority), SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
		return super.onCreate();
	}
}
