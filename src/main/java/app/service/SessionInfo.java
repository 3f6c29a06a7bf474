package app.service;

/**
 * The signed-in user's session: ids, credentials and profile flags. Empty strings mean signed
 * out. sessionId is the server's session ("s" in requests); key is the user's key ("k").
 */
public class SessionInfo {
	public String sessionId = "";
	public long sessionIdTimestamp = 0;
	public String userId = "";
	public String username = "";
	public String password = "";
	public String fullName = "";
	public String email = "";
	public String cityState = "";
	public String location = "";
	public int emailValidated = 0;
	// the code the server sent to check the email address (CoinsRequestHandler asks whether it was confirmed)
	public String emailCode = "";
	public int hasPhoto = 0;
	public int hasSelfie = 0;
	public String key = "";

	/** The full name, or the username when no name is set. */
	public String displayName() {
		if (fullName != null && fullName.trim().length() > 0) {
			return fullName.trim();
		}
		return username == null ? "" : username;
	}

	/** The first word of displayName(). */
	public String getFirstName() {
		String name = displayName();
		int space = name.indexOf(' ');
		return space > 0 ? name.substring(0, space) : name;
	}
}
