package stubs.backend;

/** The stand-in back end's endpoints for stories, comments, likes, follows and a user's page. */
public class StoryEndpoints {
    public static void register() {
    }
}
