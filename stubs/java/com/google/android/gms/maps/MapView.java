// Stand-in for Google Maps' MapView (not the real Maps SDK): a plain FrameLayout with no tiles
// and no rendering. It owns one GoogleMap; each marker of that map is a clickable child view.
// getMapAsync answers on the main looper once onCreate has been called, as the real view does.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    // Posts map callbacks and camera-idle events; cleared by onDestroy.
    final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;
    private boolean created;
    boolean destroyed;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MapsInitializer.initialize(context);
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        destroyed = false;
        for (OnMapReadyCallback callback : waiting) {
            deliver(callback);
        }
        waiting.clear();
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        created = false;
        waiting.clear();
        handler.removeCallbacksAndMessages(null);
    }

    /** Calls back on the main looper with this view's one GoogleMap; may be called many times. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (created) {
            deliver(callback);
        } else {
            waiting.add(callback);
        }
    }

    private void deliver(OnMapReadyCallback callback) {
        handler.post(() -> {
            if (destroyed) {
                return;
            }
            if (map == null) {
                map = new GoogleMap(this);
            }
            callback.onMapReady(map);
        });
    }
}
