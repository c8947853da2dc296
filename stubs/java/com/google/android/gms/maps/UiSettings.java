// Stand-in for Google Maps' UiSettings (not the real Maps SDK): there are no map controls to
// show, so the setter only keeps the value.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
