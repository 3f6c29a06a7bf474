package app.city;

import talmelia.pro.library.FilterState;

/**
 * A city chosen for searching: a place searched (FilterState) with the city's code and region.
 */
public class SelectedCity extends FilterState {
	public String code = "";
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
