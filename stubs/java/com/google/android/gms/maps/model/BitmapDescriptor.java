// Stand-in for Google Maps' BitmapDescriptor (not the real Maps SDK): holds the decoded bitmap
// of a marker icon.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
