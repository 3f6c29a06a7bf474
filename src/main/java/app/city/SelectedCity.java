package app.city;

import app.res.CityEntry;

/**
 * A city chosen for searching: a CityEntry with the city's code, site address and region.
 */
public class SelectedCity extends CityEntry {
	public String code = "";
	public String url = "";
	public String region = "";

	public SelectedCity(String name) {
		super(0.0, 0.0, name);
	}

	public void setDetails(double latitude, double longitude, String code, String url, String region) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.code = code;
		this.url = url;
		this.region = region;
	}
}
