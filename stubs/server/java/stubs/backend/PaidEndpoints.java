package stubs.backend;

/** The stand-in back end's endpoints for the pro upgrade, posting credits, coins and events. */
public class PaidEndpoints {
    public static void register() {
    }
}
