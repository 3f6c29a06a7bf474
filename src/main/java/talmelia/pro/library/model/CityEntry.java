package talmelia.pro.library.model;

/**
 * One city the map screens page through: its name, its site url and the url of its next results
 * page ("" when there is none).
 */
public class CityEntry {
	public String name = "";
	public String url = "";
	public String nextUrl = "";
	// listings on the last page read, and the paging text that came with it
	public int pageCount = 0;
	public String pageText = "";

	public CityEntry(String name, String url) {
		this.name = name == null ? "" : name;
		this.url = url == null ? "" : url;
	}

	/** Keeps what the last results page said about paging; nextUrl "" means it was the last page. */
	public void updatePaging(int count, String text, String nextUrl) {
		this.pageCount = count;
		this.pageText = text == null ? "" : text;
		this.nextUrl = nextUrl == null ? "" : nextUrl;
	}
}
