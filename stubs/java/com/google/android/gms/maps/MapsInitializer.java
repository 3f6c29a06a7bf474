// Stand-in for Google Maps' MapsInitializer: there is nothing to set up, so it always succeeds.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Returns 0, the SUCCESS code of the Play services ConnectionResult. */
    public static synchronized int initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        return 0;
    }
}
