// Stand-in for Google Mobile Ads' DynamicHeightSearchAdRequest: the query and style options of a
// search ad request, kept as named values.
package com.google.android.gms.ads.search;

import java.util.HashMap;
import java.util.Map;

public final class DynamicHeightSearchAdRequest {
    private final Map<String, String> values;

    private DynamicHeightSearchAdRequest(Map<String, String> values) {
        this.values = new HashMap<String, String>(values);
    }

    public String getQuery() {
        return values.containsKey("query") ? values.get("query") : "";
    }

    public String getValue(String name) {
        return values.get(name);
    }

    public static final class Builder {
        private final Map<String, String> values = new HashMap<String, String>();

        private Builder set(String name, Object value) {
            values.put(name, String.valueOf(value));
            return this;
        }

        public Builder setQuery(String query) { return set("query", query); }
        public Builder setNumber(int number) { return set("number", number); }
        public Builder setCssWidth(int width) { return set("width", width); }
        public Builder setAdTest(boolean adTest) { return set("adtest", adTest); }
        public Builder setIsTitleBold(boolean bold) { return set("titleBold", bold); }
        public Builder setIsTitleUnderlined(boolean underlined) { return set("noTitleUnderline", !underlined); }
        public Builder setIsPlusOnesEnabled(boolean enabled) { return set("plusOnes", enabled); }
        public Builder setDetailedAttribution(boolean detailed) { return set("detailedAttribution", detailed); }
        public Builder setFontSizeTitle(int size) { return set("fontSizeTitle", size); }
        public Builder setFontSizeDomainLink(int size) { return set("fontSizeDomainLink", size); }
        public Builder setColorTitleLink(String color) { return set("colorTitleLink", color); }
        public Builder setColorText(String color) { return set("colorText", color); }
        public Builder setColorDomainLink(String color) { return set("colorDomainLink", color); }
        public Builder setFontFamily(String family) { return set("fontFamily", family); }
        public Builder setAdvancedOptionValue(String name, String value) { return set(name, value); }

        public DynamicHeightSearchAdRequest build() {
            return new DynamicHeightSearchAdRequest(values);
        }
    }
}
