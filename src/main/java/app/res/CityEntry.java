package app.res;

/**
 * A place searched around: its coordinates and its name.
 */
public class CityEntry {
	public double latitude = 0.0;
	public double longitude = 0.0;
	public String name = "";

	public CityEntry(double latitude, double longitude, String name) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.name = name;
	}
}
