package stubs.backend;

/** The stand-in back end's endpoints for the other screens (info, other apps, notification settings). */
public class OtherEndpoints {
    public static void register() {
    }
}
