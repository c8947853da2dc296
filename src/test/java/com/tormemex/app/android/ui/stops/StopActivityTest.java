/*
 * Tests StopActivity opened either with a full Stop extra or with only stop_id and stop_name,
 * checking live arrivals, refresh, the stop's lines, the walking route, the favourite star and
 * error handling. Expected rows are built from AppHost.arrivals and the server's TSV data files
 * through expectedArrivals, code and lineName, so the tests follow whatever data the server holds.
 * call talks to the server API directly with the signed-in user's token from Realm, both to check
 * and to seed favourites. field reads private fields by reflection where the map or refresh layout
 * expose no accessor.
 */
package com.tormemex.app.android.ui.stops;

import static com.tormemex.app.android.testing.AppHost.visibleTexts;
import static com.tormemex.app.android.testing.AppHost.waitFor;
import static com.tormemex.app.android.testing.AppHost.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.tormemex.app.android.R;
import com.tormemex.app.android.models.AccessToken;
import com.tormemex.app.android.models.Stop;
import com.tormemex.app.android.models.User;
import com.tormemex.app.android.models.UserStop;
import com.tormemex.app.android.testing.AppHost;
import com.tormemex.app.android.ui.lines.LineActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

/** The stop screen: live arrivals, its lines, the walk there and the favourite star. */
@RunWith(RobolectricTestRunner.class)
public class StopActivityTest {

    @Test
    public void stopFromTheMapShowsArrivalsLinesAndTheWalkThere() throws Exception {
        // The location is granted and set before the stop opens, because the walking route starts
        // from this fix.
        AppHost.grantLocation();
        AppHost.signIn();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(28.458);
        here.setLongitude(-16.256);
        shadowOf(AppHost.app().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // Keeps the clock clear of a minute change, so expectedArrivals computes the same minutes
        // the screen received.
        AppHost.awayFromMinuteTurn();
        // Gson's fromJson reads leniently, so unquoted names and single quotes parse.
        Stop plaza = new Gson().fromJson("{id:1001,name:'Plaza del Ayuntamiento',"
                + "description:'Plaza del Ayuntamiento, frente a la fuente',lat:28.46,lng:-16.253}", Stop.class);
        StopActivity stop = AppHost.<StopActivity>open(new Intent(AppHost.app(), StopActivity.class)
                .putExtra("stop", plaza)).get();
        // A Stop passed in the intent gives the description at once, with no request.
        assertEquals(plaza.getDescription(), ((TextView) stop.findViewById(R.id.description)).getText().toString());
        RecyclerView arrivals = stop.findViewById(R.id.arrivals);
        assertTrue(waitFor(() -> arrivals.getAdapter() != null));
        assertEquals(expectedArrivals(1001), rows(arrivals));
        SwipeRefreshLayout swipe = stop.findViewById(R.id.content);
        // Kept to tell the refreshed adapter from the first one.
        RecyclerView.Adapter<?> before = arrivals.getAdapter();
        ((SwipeRefreshLayout.OnRefreshListener) field(swipe, "mListener")).onRefresh();
        // Both conditions are needed: the spinner stops, and a new adapter proves the list was
        // rebuilt from a new reply.
        assertTrue(waitFor(() -> !swipe.isRefreshing() && arrivals.getAdapter() != before));
        assertEquals(expectedArrivals(1001), rows(arrivals));

        stop.findViewById(R.id.linesButton).performClick();
        RecyclerView lines = shown(stop, R.id.lines);
        // Stop 1001 has four lines.
        assertTrue(waitFor(() -> lines.getAdapter() != null && lines.getAdapter().getItemCount() == 4));
        List<List<String>> expected = new ArrayList<>();
        for (String id : new String[] {"7", "14", "21", "130"}) {
            // Each row reads padded code, "Línea" and code, then the name from lines.tsv.
            expected.add(List.of(code(id), "Línea " + code(id), lineName(id)));
        }
        assertEquals(expected, rows(lines));
        lines.getChildAt(1).performClick();
        Intent line = AppHost.nextStarted();
        assertEquals(LineActivity.class.getName(), line.getComponent().getClassName());
        assertEquals(14, line.getIntExtra("line_id", 0));

        stop.findViewById(R.id.howToGetButton).performClick();
        MapView map = shown(stop, R.id.map);
        assertTrue(waitFor(() -> map.getChildCount() == 1));
        // The only marker is the stop itself, at 28.46,-16.253.
        assertEquals("28.46,-16.253", map.getChildAt(0).getContentDescription());
        GoogleMap[] google = new GoogleMap[1];
        map.getMapAsync(m -> google[0] = m);
        waitFor(() -> google[0] != null);
        // The camera starts at the device location, the start of the walk.
        assertEquals(new LatLng(28.458, -16.256), google[0].getCameraPosition().target);
        List<String> route = new ArrayList<>();
        // The first polyline's private points list holds the route.
        for (LatLng p : (List<LatLng>) field(((List<?>) field(google[0], "polylines")).get(0), "points")) {
            // Five decimals, so small floating-point differences do not fail the comparison.
            route.add(String.format("%.5f,%.5f", p.latitude, p.longitude));
        }
        // From the fix north, then east, then north again to the stop.
        assertEquals(List.of("28.45800,-16.25600", "28.45900,-16.25600", "28.45900,-16.25300", "28.46000,-16.25300"), route);

        stop.findViewById(R.id.show_indications).performClick();
        RecyclerView steps = shown(stop, R.id.instructions);
        // 111 + 293 + 111 = 515 m, the sum of the three step distances below.
        assertEquals("6 min", ((TextView) stop.findViewById(R.id.route_time)).getText().toString());
        assertEquals("515 m", ((TextView) stop.findViewById(R.id.route_distance)).getText().toString());
        // Rows: origin coordinates to six decimals, one row per step with its distance (the last
        // step also names the stop), then the destination.
        assertEquals(List.of(List.of("28.458000, -16.256000"), List.of("Dirígete hacia el norte", "111 m"),
                List.of("Gira a la derecha hacia el este", "293 m"), List.of("Gira a la izquierda hacia el norte\n\n"
                        + "Llegada a Plaza del Ayuntamiento (parada 1001)\n\n", "111 m"),
                List.of("Plaza del Ayuntamiento (parada 1001)")), rows(steps));
        int[] icons = {R.drawable.ic_origin_icon, R.drawable.ic_straight_icon, R.drawable.ic_turn_right_icon,
                R.drawable.ic_turn_left_icon, R.drawable.ic_destination_icon};
        for (int i = 0; i < icons.length; i++) {
            ImageView icon = steps.getChildAt(i).findViewById(R.id.icon);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void stopFromAnItineraryShowsTheDueBusAsNextAndBecomesAFavourite() throws Exception {
        AppHost.signIn();
        AppHost.awayFromMinuteTurn();
        // A stop with a bus due now, so the first row must read "Llegando".
        String[] due = dueStop();
        int id = Integer.parseInt(due[0]);
        // Only id and name are passed, so the description must come from the server.
        Intent intent = new Intent(AppHost.app(), StopActivity.class).putExtra("stop_id", id).putExtra("stop_name", due[1]);
        StopActivity stop = AppHost.<StopActivity>open(intent).get();
        TextView description = stop.findViewById(R.id.description);
        // The loaded description equals the third column of stops.tsv.
        assertTrue(waitFor(() -> description.getText().toString().equals(due[2])));
        RecyclerView arrivals = stop.findViewById(R.id.arrivals);
        assertTrue(waitFor(() -> arrivals.getAdapter() != null));
        List<List<String>> rows = rows(arrivals);
        assertEquals(expectedArrivals(id), rows);
        assertEquals("Llegando", rows.get(0).get(4));

        ImageView star = stop.findViewById(R.id.favourite_button);
        // The star appears only once the favourite state is known, and starts unfilled.
        assertTrue(waitFor(() -> star.getVisibility() == View.VISIBLE));
        assertEquals(R.drawable.ic_favourite_icon_default, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        waitFor(() -> false, 300);
        // The confirmation dialog is tagged "StopFavourite" and names the stop by its description.
        DialogFragment dialog = (DialogFragment) stop.getSupportFragmentManager().findFragmentByTag("StopFavourite");
        assertTrue(visibleTexts(dialog.requireView()).contains("Stop " + due[2]));
        dialog.requireView().findViewById(R.id.confirm_button).performClick();
        Realm realm = Realm.getDefaultInstance();
        // Confirming stores the stop locally as a UserStop.
        assertTrue(waitFor(() -> realm.where(UserStop.class).equalTo("id", id).findFirst() != null));
        assertEquals(R.drawable.ic_favourite_icon_selected, shadowOf(star.getDrawable()).getCreatedFromResId());
        // The server's favourites list now holds exactly this stop with its TSV name.
        assertEquals("{\"data\":[{\"id\":" + id + ",\"name\":\"" + due[1] + "\"}]}",
                call("GET", "/api-backend.example/api/users/" + realm.where(User.class).findFirst().getUuid() + "/stops", null));

        // A fresh screen for the same stop shows the star filled and disabled, so a favourite
        // cannot be added twice.
        ImageView filled = AppHost.<StopActivity>open(intent).get().findViewById(R.id.favourite_button);
        assertTrue(waitFor(() -> filled.getVisibility() == View.VISIBLE));
        assertEquals(R.drawable.ic_favourite_icon_selected, shadowOf(filled.getDrawable()).getCreatedFromResId());
        assertFalse(filled.isEnabled());
    }

    @Test
    public void aStopTheServerDoesNotKnowOffersItsStarAndRotationClosesItsDialog() throws Exception {
        AppHost.signIn();
        String uuid = Realm.getDefaultInstance().where(User.class).findFirst().getUuid();
        // Stop 1001 becomes a favourite first, so the user has favourites yet none for stop 9999.
        call("POST", "/api-backend.example/api/users/" + uuid + "/stops", "{\"stop\":\"1001\"}");
        ActivityController<StopActivity> stop = Robolectric.buildActivity(StopActivity.class, new Intent(AppHost.app(),
                StopActivity.class).putExtra("stop_id", 9999).putExtra("stop_name", "Parada provisional")).setup();
        ImageView star = stop.get().findViewById(R.id.favourite_button);
        assertTrue(waitFor(() -> star.getVisibility() == View.VISIBLE));
        assertEquals(R.drawable.ic_favourite_icon_default, shadowOf(star.getDrawable()).getCreatedFromResId());
        // With nothing known for 9999, the description falls back to stop_name.
        assertEquals("Parada provisional", ((TextView) stop.get().findViewById(R.id.description)).getText().toString());
        star.performClick();
        waitFor(() -> false, 300);
        DialogFragment dialog = (DialogFragment) stop.get().getSupportFragmentManager().findFragmentByTag("StopFavourite");
        assertTrue(visibleTexts(dialog.requireView()).contains("Stop Parada provisional"));
        // After recreation no StopFavourite dialog is left in the fragment manager.
        stop.recreate();
        waitFor(() -> false, 300);
        assertNull(stop.get().getSupportFragmentManager().findFragmentByTag("StopFavourite"));
    }

    @Test
    public void arrivalsWithAnEmptyNumberShowNoArrivalsAndTheConnectionError() throws Exception {
        AppHost.signIn();
        // The arrival's minutes element is empty, so the reply cannot give a number.
        HttpServer arrivals = AppHost.replying(200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<llegadas><llegada>"
                + "<codigoParada>1001</codigoParada><linea>7</linea><minutosParaLlegar></minutosParaLlegar></llegada></llegadas>", null);
        Stop plaza = new Gson().fromJson("{id:1001,name:'Plaza del Ayuntamiento',lat:28.46,lng:-16.253}", Stop.class);
        StopActivity stop = AppHost.<StopActivity>open(new Intent(AppHost.app(), StopActivity.class)
                .putExtra("stop", plaza)).get();
        // no_arrivals is looked up each time because it may not exist until the reply is handled.
        assertTrue(waitFor(() -> stop.findViewById(R.id.no_arrivals) != null && stop.findViewById(R.id.no_arrivals).isShown()));
        assertEquals(stop.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        arrivals.stop(0);
    }

    /** A stop (id, name, description) where a bus is due now; the data has one at every minute. */
    private static String[] dueStop() throws Exception {
        // Skips the header and checks data rows 1 to 28; a file with fewer than 29 lines throws,
        // and null is returned when no row has a due bus.
        for (String row : Files.readAllLines(Path.of("stubs/server/data/stops.tsv")).subList(1, 29)) {
            // A due bus is an arrival whose minutes field is "0".
            if (AppHost.arrivals(Integer.parseInt(row.split("\t")[0])).stream().anyMatch(a -> a[2].equals("0"))) {
                return row.split("\t");
            }
        }
        return null;
    }

    /** The arrivals the server gives now, as the list shows them. */
    private static List<List<String>> expectedArrivals(int stopId) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        for (String[] a : AppHost.arrivals(stopId)) {
            // Cells in the order the list shows them: code, "Línea" and code, line name,
            // destination, time.
            rows.add(List.of(code(a[0]), "Línea " + code(a[0]), lineName(a[0]),
                    "Destino: " + a[1], a[2].equals("0") ? "Llegando" : a[2] + " min"));
        }
        return rows;
    }

    private static String code(String lineId) {
        // Adds one zero below three characters: "7" becomes "07", "14" becomes "014", "130" is
        // unchanged.
        return lineId.length() < 3 ? "0" + lineId : lineId;
    }

    private static String lineName(String lineId) throws Exception {
        for (String row : Files.readAllLines(Path.of("stubs/server/data/lines.tsv"))) {
            // Matching id plus tab keeps "7" from matching a row for "71"; the name is the second
            // column, or null if no row matches.
            if (row.startsWith(lineId + "\t")) {
                return row.split("\t")[1];
            }
        }
        return null;
    }

    private static String call(String method, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppHost.server().baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        // Authenticates as the signed-in user with the first AccessToken stored in Realm.
        c.setRequestProperty("Authorization", "Bearer "
                + Realm.getDefaultInstance().where(AccessToken.class).findFirst().getToken());
        // A body is sent only when given, as JSON; the GET call passes null.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        // The whole reply is read as UTF-8; HttpURLConnection throws an IOException here for an
        // error status.
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    private static <T extends View> T shown(StopActivity stop, int id) {
        // Waits until the view has been inflated; the timed-out case is left to the caller's own
        // asserts.
        waitFor(() -> stop.findViewById(id) != null);
        return stop.findViewById(id);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, not its superclasses, so the named
        // field must be declared there.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
