package talmelia.pro.library.account;

/**
 * One saved account of the external classifieds site: its email and password.
 */
public class AccountCredentials
{
	public String email = "";
	public String password = "";

	public AccountCredentials(String email, String password)
	{
		this.email = email;
		this.password = password;
	}
}
