/*
 * Decides whether a museum object matches a search query. It tries the given search parameters in
 * list order and returns the first that matches, or null if none does. Each field is compared by
 * the two-string match according to the search mode.
 */
package travel.opas.client.data.museum.search;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.tellevik.core2.v1_2.IContent;
import org.tellevik.core2.v1_2.ILocation;
import org.tellevik.core2.v1_2.IMTGObject;

public class MuseumSearchHelper {

    /**
     * The title is read from the content for the given language, and a missing content or location
     * counts as no match. Location numbers are tried only for queries made of digits and dots: for
     * example, 3.1 is tried against numbers, but 3a only against titles.
     */
    public static IMuseumSearchable.SearchParameter match(IMTGObject item, String language, String query, List<IMuseumSearchable.SearchParameter> searchParameters, IMuseumSearchable.SearchMode searchMode) {
        boolean matchTitle = shouldMatchTitle(query);
        boolean matchNumber = shouldMatchNumber(query);

        // match by, first parameter to match is the matching one
        for (IMuseumSearchable.SearchParameter searchParam : searchParameters) {

            switch (searchParam) {

                case TITLE:
                    if (matchTitle) {
                        IContent content = item.getContent(language);
                        String title = content != null ? content.getTitle() : null;
                        if (match(query, title, searchMode, searchParam)) {
                            return searchParam;
                        }
                    }
                    break;
                case LOCATION_NUMBER:
                    if (matchNumber) {
                        ILocation location = item.getLocation();
                        if (location != null) {
                            String number = location.getNumber();
                            if (match(query, number, searchMode, searchParam)) {
                                return searchParam;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        return null;
    }

    /**
     * Null text never matches, since StringUtils returns false for null and equals returns false.
     * Modes other than partial and full never match.
     */
    public static boolean match(String query, String text, IMuseumSearchable.SearchMode searchMode, IMuseumSearchable.SearchParameter searchParameter) {
        boolean matched = false;
        switch (searchMode) {
            case MATCH_PARTIAL:
                switch (searchParameter) {
                    case LOCATION_NUMBER:
                        // only search starting on numbers. I.e 1.2 will not match second number:
                        // !!YES = 1.2, 1.2.4, 1.2a, 1.2b
                        // !!NO = 1.12, 2.1.2, 3/1.2 or .1.2.
                        matched = StringUtils.startsWith(text, query);
                        break;
                    default:
                        matched = StringUtils.containsIgnoreCase(text, query);
                }
                break;
            case MATCH_FULL:
                // This comparison is exact and case-sensitive.
                matched=query.equals(text);
                break;
            default:
                break;
        }

        return matched;
    }

    private static boolean shouldMatchNumber(String query) {
        // The whole query must be one or more digits or dots, so an empty query fails.
        return query.matches("^([\\d\\.]+)$");
    }

    private static boolean shouldMatchTitle(String query) {
        return true;
    }
}
