package stubs.backend;

/** The stand-in back end's endpoints for sign-in, the profile and its photo, messages and the web pages. */
public class AccountEndpoints {
    public static void register() {
    }
}
