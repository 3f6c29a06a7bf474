package app.res;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The current search's settings: category, filters, sort order, and per-setting maps of
 * "key" to "value:domain" entries for each name in settingNames.
 */
public class SearchParams {
	public Category category = new Category("All For Sale", "sss");
	public Category subcategory = new Category("", "");
	public boolean withPhotos = false;
	public boolean titlesOnly = false;
	public boolean excludeNearby = true;
	public int sortBy = 0;
	/** Setting name to its label; settings holds one map for each name. */
	public LinkedHashMap settingNames = new LinkedHashMap();
	public HashMap settings = new HashMap();

	/** Gives every setting name an empty map of entries. */
	public void initSettings() {
		settings = new HashMap();
		for (Object name : settingNames.keySet()) {
			settings.put(name, new HashMap());
		}
	}
}
