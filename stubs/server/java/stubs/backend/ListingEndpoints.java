package stubs.backend;

/** The stand-in back end's endpoints for the listing screen, the poster's contact, photos and the listing's map. */
public class ListingEndpoints {
    public static void register() {
    }
}
