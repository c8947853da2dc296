// Stand-in for Google Maps' MapsInitializer (not the real Maps SDK). There is no SDK to load;
// it keeps the application context that BitmapDescriptorFactory needs to decode resources.
// Every MapView calls it from its constructor too, so the factory works once a map is inflated.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private static volatile Context applicationContext;

    private MapsInitializer() {
    }

    /** Returns 0, ConnectionResult.SUCCESS in the real SDK. */
    public static synchronized int initialize(Context context) {
        Context app = context.getApplicationContext();
        applicationContext = app != null ? app : context;
        return 0;
    }

    /** Stand-in only (not in the real SDK): the context kept by initialize, or null. */
    public static Context applicationContext() {
        return applicationContext;
    }
}
