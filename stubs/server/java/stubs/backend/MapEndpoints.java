package stubs.backend;

/** The stand-in back end's endpoints for the map browsers (result pages and the geocoder). */
public class MapEndpoints {
    public static void register() {
    }
}
