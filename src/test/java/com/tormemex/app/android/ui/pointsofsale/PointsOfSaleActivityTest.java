/*
 * Tests PointsOfSaleActivity: the points-of-sale markers on its map, the panel a marker opens, the
 * load button shown without location permission, and the connection error for an unusable reply.
 * Each test opens the activity, waits for the MapView's marker children and reads the camera
 * target through camera and the marker positions through markers. markers keeps the map's child
 * order, so an index in its list is also a child index of the map.
 */
package com.tormemex.app.android.ui.pointsofsale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpServer;
import com.tormemex.app.android.R;
import com.tormemex.app.android.testing.AppHost;
import com.tormemex.app.android.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The points of sale near the location or the default point, and their panel. */
@RunWith(RobolectricTestRunner.class)
public class PointsOfSaleActivityTest {

    @Test
    public void pointsAroundTheDefaultPointShowTheirPanel() {
        MainActivity main = AppHost.<MainActivity>signIn().get();
        // Granted before the activity opens, so the map loads without the button; with no last
        // known location it centres on the fixed default point.
        AppHost.grantLocation();
        main.findViewById(R.id.points_of_sale_button).performClick();
        PointsOfSaleActivity sale = AppHost.<PointsOfSaleActivity>open(AppHost.nextStarted()).get();
        MapView map = sale.findViewById(R.id.map);
        // The four points near the default point.
        assertTrue(AppHost.waitFor(() -> map.getChildCount() == 4));
        assertEquals("28.4592047,-16.2534887", camera(map));
        assertEquals(List.of("28.4597,-16.2529", "28.4586,-16.2541", "28.4578,-16.2523", "28.459,-16.2513"),
                markers(map));

        // markers follows child order, so indexOf gives the child index of the marker for this
        // point.
        View third = map.getChildAt(markers(map).indexOf("28.4578,-16.2523"));
        third.performClick();
        View panel = sale.findViewById(R.id.point_info_container);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The panel lists name, address, town and phone.
        assertEquals(List.of("Quiosco Mercado Central", "Calle del Mercado, 1", "Villanueva del Mar", "555 010 103"),
                AppHost.visibleTexts(panel));
        // The marker's bitmap must match the decoded resource pixel for pixel; see assertIcon.
        assertIcon(third, R.drawable.tenmas_marker_selected);
        sale.findViewById(R.id.close_button).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertIcon(third, R.drawable.tenmas_marker);

        sale.findViewById(R.id.back_button).performClick();
        assertTrue(sale.isFinishing());
    }

    @Test
    public void withoutPermissionTheLoadButtonShowsThenTheMapCentresOnTheLocation() {
        AppHost.signIn();
        // Opened directly with no location grant, so the activity shows the load button instead of
        // markers.
        PointsOfSaleActivity sale = AppHost.<PointsOfSaleActivity>open(
                new Intent(AppHost.app(), PointsOfSaleActivity.class)).get();
        MapView map = sale.findViewById(R.id.map);
        View load = sale.findViewById(R.id.load_map_button);
        // A fixed 500 ms pass with a condition that never holds, so the checks below see the state
        // after loading had time to run.
        AppHost.waitFor(() -> false, 500);
        assertEquals(View.VISIBLE, load.getVisibility());
        assertEquals(0, map.getChildCount());

        AppHost.grantLocation();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(28.4758);
        here.setLongitude(-16.2698);
        shadowOf(AppHost.app().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        load.performClick();
        // A single marker, for the one point at this location.
        assertTrue(AppHost.waitFor(() -> map.getChildCount() == 1));
        assertEquals(View.GONE, load.getVisibility());
        assertEquals("28.4758,-16.2698", camera(map));
        assertEquals(List.of("28.4758,-16.2698"), markers(map));
    }

    @Test
    public void aPointsReplyThatIsNotAListShowsTheConnectionError() throws Exception {
        AppHost.signIn();
        AppHost.grantLocation();
        // A 200 reply holding an object with a data array, not a top-level list, is treated as a
        // connection error.
        HttpServer broken = AppHost.replying(200, "{\"data\":[]}", null);
        PointsOfSaleActivity sale = AppHost.<PointsOfSaleActivity>open(
                new Intent(AppHost.app(), PointsOfSaleActivity.class)).get();
        assertTrue(AppHost.waitFor(() -> sale.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast())));
        // Nothing from the failed reply reaches the map.
        assertEquals(0, ((MapView) sale.findViewById(R.id.map)).getChildCount());
        broken.stop(0);
    }

    private static String camera(MapView view) {
        GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        // getMapAsync may deliver the map later; the assertion fails the test if it never comes.
        assertTrue(AppHost.waitFor(() -> map[0] != null));
        LatLng target = map[0].getCameraPosition().target;
        // Plain double concatenation, so 28.4592047 prints with all its digits.
        return target.latitude + "," + target.longitude;
    }

    /** Each marker's position, as the map stand-in describes it. */
    private static List<String> markers(MapView map) {
        List<String> positions = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            // String.valueOf gives "null" for a marker with no description, instead of throwing.
            positions.add(String.valueOf(map.getChildAt(i).getContentDescription()));
        }
        return positions;
    }

    private static void assertIcon(View marker, int drawable) {
        // Compares pixels through Bitmap.sameAs against the decoded resource, so a marker drawn
        // from any other drawable fails.
        assertTrue(((BitmapDrawable) ((ImageView) marker).getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(marker.getResources(), drawable)));
    }
}
