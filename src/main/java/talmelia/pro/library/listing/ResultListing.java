package talmelia.pro.library.listing;

import app.listing.Listing;

/**
 * A listing of the search results grid: the listing parsed from its record, plus the state of its
 * cell (photo loading, the "new" tag, a geocode already asked for).
 */
public class ResultListing extends Listing {

    public boolean isNew = false;
    public boolean imageLoaded = false;
    public boolean imageLoading = false;
    public boolean geocodeRequested = false;

    public ResultListing(String record) {
        super(record);
    }
}
