package talmelia.pro.library.map;

/**
 * One item of a city's map data: a server cluster of posts or a single listing, with its place,
 * url and, for listings, price, photo and posting details.
 */
public class MapListing {
	// 1 for a listing; the server's post count for a cluster
	public int count = 0;
	public double latitude = 0.0;
	public double longitude = 0.0;
	public String url = "";
	public String price = "";
	public String imageThumb = "";
	public String postingId = "";
	public String categoryId = "";
	public String title = "";
	// seconds since 1970, as text
	public String postedDate = "";
}
