// Stand-in for Google Mobile Ads' AdSize: the size an ad view asks for.
package com.google.android.gms.ads;

public final class AdSize {
    // a search ad: full width, height set by the ads it holds
    public static final AdSize SEARCH = new AdSize(-3, 0);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
