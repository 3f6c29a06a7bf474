package app.res;

/**
 * Ids of the notifications the app posts, so a screen can cancel its own.
 */
public class NotificationIds {
	public static final int savedSearches = 1001;
}
