package app.core;

/**
 * The screen that hosts a list adapter of stories or conversations; the adapter keeps it as
 * its owner.
 */
public interface StoryHost {
}
