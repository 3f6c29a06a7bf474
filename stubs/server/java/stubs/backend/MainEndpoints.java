package stubs.backend;

/**
 * The stand-in back end's endpoints for the home screen: the remote config file (/dx/Z.txt on the
 * config host). Sign-in and sign-up are AccountEndpoints' (/login, /signup on the account host).
 */
public class MainEndpoints {
    /** The config file the config host serves: a header line, then one entry a line. */
    static String config;

    public static void register() {
        config = "cPro config 2\nminimumVersion::1\nshareStatement:***:Get cPro\n";
        BackEnd.route("/dx/Z.txt", r -> config);
    }
}
