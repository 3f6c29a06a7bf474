/*
 * Holds the account's data in public mutable fields whose strings default to "", and clear()
 * resets all of them together. isSignedIn needs both a non-empty session token and a non-empty
 * login name.
 */
package talmelia.pro.library.account;

/**
 * The signed-in cPro account: ids, tokens and what the account may do.
 * Empty strings mean signed out.
 */
public class Account {

    public String userId = "";
    public String loginName = "";
    public String displayName = "";
    public String email = "";
    public String sessionToken = "";
    public String authToken = "";
    public String token = "";
    public int postingPermission = 0;

    public boolean isSignedIn() {
        return sessionToken != null && sessionToken.length() > 0 && loginName != null && loginName.length() > 0;
    }

    /**
     * Falls back to the login name when the display name is null or empty, and to "" when both
     * are.
     */
    public String getDisplayName() {
        if (displayName != null && displayName.length() > 0) {
            return displayName;
        }
        return loginName == null ? "" : loginName;
    }

    public void clear() {
        userId = "";
        loginName = "";
        displayName = "";
        email = "";
        sessionToken = "";
        authToken = "";
        token = "";
        postingPermission = 0;
    }
}
