package talmelia.pro.library;

/**
 * A place searches look in: its position and name (and the site address of a city, where known).
 */
public class FilterState extends app.res.CityEntry {

    public String url = "";

    public FilterState(double latitude, double longitude, String name) {
        super(latitude, longitude, name == null ? "" : name);
    }
}
