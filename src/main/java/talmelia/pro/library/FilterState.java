package talmelia.pro.library;

/**
 * A place searches look in: its position and name (and the site address of a city, where known).
 */
public class FilterState {

    public double latitude;
    public double longitude;
    public String name;
    public String url = "";

    public FilterState(double latitude, double longitude, String name) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name == null ? "" : name;
    }
}
