package travel.opas.client.data.museum.search;

/**
 * Interface for objects which wish to expose search in special museum database
 */
public interface IMuseumSearchable {
    /**
     * Fields a query can be compared against; callers pass a list, so several may apply.
     */
    /**
     * What a search result matched on (MuseumSearchHelper.match returns the matching SearchParameter).
     */
    interface SearchedValue {
    }

    enum SearchParameter implements SearchedValue {
        TITLE,
        LOCATION_NUMBER,
    }
    enum SearchMode{
        /**
         * Return result if provided partial query
         */
        MATCH_PARTIAL,
        /**
         * Return result if provided query matched exactly
         */
        MATCH_FULL;
    }
}
