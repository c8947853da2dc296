/*
 * Drives the next-bus tab of a signed-in MainActivity and checks the map, the stop panel and the
 * stop search against the server's data. Each test reaches the tab through nextBusTab, then reads
 * the map through pins (markers keyed by their "lat,lng" description), google (the GoogleMap
 * behind the MapView) and circles (the map's private circle list, read by reflection). The first
 * test grants location before opening the tab so the map loads at once. The second leaves it
 * ungranted to reach the load button. The third swaps in a broken HTTP reply to reach the error
 * toast.
 */
package com.tormemex.app.android.ui.nextbus;

import static com.tormemex.app.android.testing.AppHost.nextStarted;
import static com.tormemex.app.android.testing.AppHost.visibleTexts;
import static com.tormemex.app.android.testing.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.sun.net.httpserver.HttpServer;
import com.tormemex.app.android.R;
import com.tormemex.app.android.models.Stop;
import com.tormemex.app.android.testing.AppHost;
import com.tormemex.app.android.ui.MainActivity;
import com.tormemex.app.android.ui.lines.LineActivity;
import com.tormemex.app.android.ui.stops.StopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The next-bus map of near stops, the stop panel and the stop search. */
@RunWith(RobolectricTestRunner.class)
public class NextBusFragmentTest {

    @Test
    public void mapShowsNearStopsThePanelOpensLineAndStopAndSearchFindsStops() throws Exception {
        // Granted before sign-in, so the tab can load the map straight away instead of showing the
        // load button.
        AppHost.grantLocation();
        View root = nextBusTab(AppHost.<MainActivity>signIn().get());
        MapView map = root.findViewById(R.id.map);
        View panel = root.findViewById(R.id.stop_info);
        // Five children means five stop pins; the search-radius circle is not a child view and is
        // checked apart through circles.
        assertTrue(waitFor(() -> map.getChildCount() == 5));
        // No device location is set in this test, so the camera starts at this fixed point, which
        // is also the centre of the 300 m circle.
        assertEquals(new LatLng(28.4592047, -16.2534887), google(map).getCameraPosition().target);
        assertEquals("[Circle{c0, center=lat/lng: (28.4592047,-16.2534887), radius=300.0}]", circles(map));
        // pins returns a TreeMap, so its keys come sorted as strings, not in the order the map
        // added them.
        assertEquals("[28.4575,-16.252, 28.4585,-16.2545, 28.4592,-16.251, 28.46,-16.253, 28.4605,-16.2555]",
                pins(map).keySet().toString());

        // This pin is stop 1001, whose name and lines the panel shows below.
        View pin = pins(map).get("28.46,-16.253");
        pin.performClick();
        // icon gives the resource the pin's bitmap was made from, so selection is seen as a change
        // of drawable.
        assertEquals(R.drawable.stop_pin_middle_selected, icon(pin));
        RecyclerView lines = root.findViewById(R.id.stop_lines);
        assertTrue(waitFor(() -> lines.getChildCount() == 4));
        // The panel lists the stop title, one code per line (padded to at least two digits, e.g. 7
        // as "07") and the button label.
        assertEquals(List.of("Plaza del Ayuntamiento (parada 1001)", "07", "014", "021", "130", "Ver parada"),
                visibleTexts(panel));
        // Row 1 is line "014", so the started LineActivity gets line_id 14.
        lines.getChildAt(1).performClick();
        Intent line = nextStarted();
        assertEquals(LineActivity.class.getName(), line.getComponent().getClassName());
        assertEquals(14, line.getIntExtra("line_id", 0));
        root.findViewById(R.id.view_stop_button).performClick();
        Intent stop = nextStarted();
        assertEquals(StopActivity.class.getName(), stop.getComponent().getClassName());
        assertEquals(1001, (int) ((Stop) stop.getSerializableExtra("stop")).getId());
        // Closing hides the panel and puts the pin back to its unselected drawable.
        root.findViewById(R.id.close_button).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(R.drawable.stop_pin_middle, icon(pin));

        EditText search = root.findViewById(R.id.search_stop);
        // A stop number found by the search opens its panel, moves the camera to the stop and
        // selects its pin, even though that stop was not among the five near ones.
        search(search, "1030");
        assertTrue(waitFor(() -> visibleTexts(panel).contains("Estación Central (parada 1030)")));
        assertEquals(new LatLng(28.462, -16.25), google(map).getCameraPosition().target);
        assertEquals(R.drawable.stop_pin_middle_selected, icon(pins(map).get("28.462,-16.25")));
        // An empty search changes nothing: the panel stays open.
        search(search, "");
        assertEquals(View.VISIBLE, panel.getVisibility());
        search(search, "9999");
        assertTrue(waitFor(() -> "No se encontró la parada 9999".equals(ShadowToast.getTextOfLatestToast())));
        // The count of 1 shows the empty search before this raised no toast of its own.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void withoutPermissionTheButtonLoadsTheMapAtTheDeviceLocation() {
        // No location grant here, so opening the tab asks for permission and shows the load
        // button.
        MainActivity main = AppHost.<MainActivity>signIn().get();
        View root = nextBusTab(main);
        MapView map = root.findViewById(R.id.map);
        View button = root.findViewById(R.id.load_map_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        // Fine location is requested first, then coarse, in one request.
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));

        AppHost.grantLocation();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(28.462);
        here.setLongitude(-16.25);
        // The last known GPS fix must be set before the click, since the button centres the map on
        // it.
        shadowOf(AppHost.app().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        button.performClick();
        // One pin only: the one stop near this fix, at the fix itself.
        assertTrue(waitFor(() -> map.getChildCount() == 1));
        assertEquals(View.GONE, button.getVisibility());
        assertEquals(new LatLng(28.462, -16.25), google(map).getCameraPosition().target);
        assertEquals("[28.462,-16.25]", pins(map).keySet().toString());
    }

    @Test
    public void stopsRepliesThatAreNotJsonShowTheConnectionError() throws Exception {
        AppHost.grantLocation();
        MainActivity main = AppHost.<MainActivity>signIn().get();
        String error = main.getString(R.string.connection_error);
        // Every request now gets a 200 reply with an HTML body, so the stops reply cannot be
        // parsed as JSON.
        HttpServer broken = AppHost.replying(200, "<html><body>En mantenimiento</body></html>", null);
        MapView map = nextBusTab(main).findViewById(R.id.map);
        assertTrue(waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast())));
        // stop(0) shuts the server down with no delay.
        broken.stop(0);

        // Without the reset, the wait below would pass at once on the toast from the first reply.
        ShadowToast.reset();
        broken = AppHost.replying(404, "Not Found", null);
        // Moving the camera makes the map ask for stops again, now answered with 404.
        google(map).animateCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(28.462, -16.25)).zoom(16).build()));
        assertTrue(waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast())));
        // Neither failed reply added any pins.
        assertEquals(0, map.getChildCount());
        broken.stop(0);
    }

    /**
     * Clicks the bottom-navigation item, then gives the navigation time to finish before asking
     * the nav host for its current fragment's view.
     */
    private static View nextBusTab(MainActivity main) {
        main.findViewById(R.id.nav_next_bus).performClick();
        // The condition never holds, so the call ends only by its time limit.
        waitFor(() -> false, 300);
        Fragment host = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment().requireView();
    }

    private static void search(EditText search, String text) {
        search.setText(text);
        // The search runs on the keyboard's search action, not on typing, so the text is set
        // first.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> false, 300);
    }

    /** The map's markers by their "lat,lng". */
    private static Map<String, View> pins(MapView map) {
        // Two markers with the same description would leave only the later one in the map.
        Map<String, View> pins = new TreeMap<>();
        for (int i = 0; i < map.getChildCount(); i++) {
            pins.put(map.getChildAt(i).getContentDescription().toString(), map.getChildAt(i));
        }
        return pins;
    }

    private static int icon(View pin) {
        // Assumes each marker is an ImageView holding a BitmapDrawable; any other view or drawable
        // fails the cast.
        return shadowOf(((BitmapDrawable) ((ImageView) pin).getDrawable()).getBitmap()).getCreatedFromResId();
    }

    private static GoogleMap google(MapView view) {
        // A one-slot array lets the callback store the map, since a lambda cannot assign a local
        // variable.
        GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        // getMapAsync may deliver the map later, so this waits until the callback has run.
        waitFor(() -> map[0] != null);
        return map[0];
    }

    private static String circles(MapView view) throws Exception {
        // circles is a private field of GoogleMap and is read by reflection; its toString gives
        // the list checked above.
        Field circles = GoogleMap.class.getDeclaredField("circles");
        circles.setAccessible(true);
        return circles.get(google(view)).toString();
    }
}
