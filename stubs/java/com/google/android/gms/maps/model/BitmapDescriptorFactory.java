// Stand-in for Google Maps' BitmapDescriptorFactory (not the real Maps SDK). fromResource
// decodes the resource with BitmapFactory, using the context kept by MapsInitializer (set by
// every MapView); a resource that isn't a bitmap (an XML drawable) fails as in the real SDK.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;

import com.google.android.gms.maps.MapsInitializer;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        Resources resources = MapsInitializer.applicationContext().getResources();
        // An XML drawable (vector, selector...) is no bitmap: BitmapFactory answers null for it on
        // a device, though Robolectric's legacy graphics make up a bitmap, so check the file too.
        TypedValue value = new TypedValue();
        resources.getValue(resourceId, value, true);
        boolean xml = value.string != null && value.string.toString().endsWith(".xml");
        Bitmap bitmap = xml ? null : BitmapFactory.decodeResource(resources, resourceId);
        if (bitmap == null) {
            throw new IllegalArgumentException("Failed to decode image. The provided image must be a Bitmap.");
        }
        return new BitmapDescriptor(bitmap);
    }
}
