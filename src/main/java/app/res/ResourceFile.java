package app.res;

/**
 * Names of the data files bundled in the app's assets, read with AppUtils.readResource.
 */
public class ResourceFile {
	/** Posting rules, in sections by category ("version:" line, ":type:key:" headers). */
	public static final String rules = "rules.txt";
	/** The full category list, one parent category and its variants per line. */
	public static final String categoriesAll = "categories_all.txt";
	/** The app's own category list, in the same format. */
	public static final String categoriesApp = "categories_app.txt";
	/** The category index: key, then three tab-separated fields per line. */
	public static final String categoryIndex = "category_index.txt";
}
