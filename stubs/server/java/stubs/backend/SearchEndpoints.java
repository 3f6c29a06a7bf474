package stubs.backend;

/** The stand-in back end's endpoints for search results, saved searches, notifiers, favourites and bookmarks. */
public class SearchEndpoints {
    public static void register() {
    }
}
