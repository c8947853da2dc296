// Stand-in for Google Maps' UiSettings (not the real Maps SDK): there are no map controls to
// show, so the setter does nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
