package app.res;

/**
 * A search the user saved. query holds the search (a serialized LocationQuery); the times are
 * epoch values; resultCount counts new results since lastCheckedAt.
 */
public class SavedSearch {
	public String name = "";
	public String query = "";
	public long createdAt = 0;
	public long updatedAt = 0;
	public long lastCheckedAt = 0;
	public int resultCount = 0;
	public String lastResultId = "";
	// a notifier: the user is told of new results
	public boolean isNotifier = false;
}
