package stubs.backend;

/** The stand-in back end's endpoints for the home screen (remote config, account status, dating status, favourites sync, update check). */
public class MainEndpoints {
    public static void register() {
    }
}
