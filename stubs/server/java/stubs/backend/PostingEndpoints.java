package stubs.backend;

/** The stand-in back end's endpoints for posting an ad (content check, photo uploads, photo order, submission). */
public class PostingEndpoints {
    public static void register() {
    }
}
