package app.res;

/**
 * A category of listings: its shown name and its code (e.g. "sss" for all for sale).
 */
public class Category {
	public String name = "";
	public String code = "";

	public Category(String name, String code) {
		this.name = name;
		this.code = code;
	}
}
