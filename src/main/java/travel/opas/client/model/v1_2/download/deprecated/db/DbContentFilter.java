package travel.opas.client.model.v1_2.download.deprecated.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * This class allows to filter content objects by language.
 */
@Deprecated
class DbContentFilter {
	
	private final List<String> mLanguages;
	
	/**
	 * A null array yields an empty list, so the filter adds no clause and every language matches.
	 */
	public DbContentFilter(final String[] languages) {
		mLanguages = languages != null ? Arrays.asList(languages) : new ArrayList<String>();
	}

	/**
	 * Method takes the selection statement and appends appropriate Where clause to it
	 * in order to filter out languages
	 * 
	 * @param selection the selection statement to append the clause to
	 * @param selectionArgs receives one argument per filtered language
	 */
	public void addFilterToContentWhereClause(final StringBuilder selection, final List<String> selectionArgs) {
		// With no languages nothing is appended and no arguments are added, leaving the selection
		// unchanged.
		if (mLanguages.size() > 0) {
			// Add the correct generated clause
			List<String> languageClauses = new ArrayList<>(mLanguages.size());
			// Each language adds one placeholder and one argument in the same order, so the counts
			// always match.
			for (String lang : mLanguages) {
				languageClauses.add(" language = ? ");
				selectionArgs.add(lang);
			}
			
			// The clause starts with AND, so the selection must already hold a condition.
			selection.append(" AND (");
			selection.append(StringUtils.join(languageClauses," OR "));
			selection.append(") ");
		}
	}

	
}
