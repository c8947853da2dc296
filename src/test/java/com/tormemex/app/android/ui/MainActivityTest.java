/*
 * Robolectric tests for MainActivity after AppHost.signIn(). They cover navigation from the home
 * tiles, bottom bar and drawer, each checked by nav-controller destination, toolbar title and logo
 * visibility. They also check the intents sent to other activities, maps, the store and the
 * dialer, and the refresh of cached Line records driven by the LINES_LAST_UPDATE date in AppData.
 * The click and back helpers idle the main looper so navigation has settled before any check.
 * started() drains intents left by earlier steps, so it returns only what one action started.
 */
package com.tormemex.app.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.navigation.Navigation;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.tormemex.app.android.R;
import com.tormemex.app.android.models.Line;
import com.tormemex.app.android.testing.AppHost;
import com.tormemex.app.android.ui.fares.FaresActivity;
import com.tormemex.app.android.ui.pointsofsale.PointsOfSaleActivity;
import com.tormemex.app.android.utils.AppData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Date;

import io.realm.Realm;

/** Home tiles, bottom bar, drawer and Back on the main screen; the cached lines refresh. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Activity under test, set at the start of each UI test and read by the expect, back and
     * mapsOrToast helpers.
     */
    private MainActivity main;

    @Test
    public void homeTilesBottomBarAndBack() {
        main = AppHost.<MainActivity>signIn().get();
        // Each row holds a tile's text button, image button and wrapper; all three views of a tile
        // must lead to the same place.
        int[][] tiles = {
                {R.id.next_bus_button, R.id.next_bus_image_button, R.id.next_bus_button_wrapper},
                {R.id.lines_button, R.id.lines_image_button, R.id.lines_button_wrapper},
                {R.id.notifications_button, R.id.notifications_image_button, R.id.notifications_button_wrapper},
                {R.id.points_of_sale_button, R.id.points_of_sale_image_button, R.id.points_of_sale_button_wrapper},
                {R.id.fares_button, R.id.fares_image_button, R.id.fares_button_wrapper},
                {R.id.how_to_get_button, R.id.how_to_get_image_button, R.id.how_to_get_button_wrapper}};
        int[] places = {R.id.nextBusFragment, R.id.linesFragment, R.id.notificationsFragment};
        int[] titles = {R.string.next_bus, R.string.lines, R.string.notifications};
        Class<?>[] activities = {PointsOfSaleActivity.class, FaresActivity.class};
        for (int t = 0; t < tiles.length; t++) {
            for (int id : tiles[t]) {
                Runnable tap = () -> click(main.findViewById(id));
                // Tiles 0–2 navigate inside the activity and Back must return home; tiles 3–4
                // start the activity at index t − 3 (3 → PointsOfSale, 4 → Fares); tile 5 goes to
                // maps.
                if (t < 3) {
                    tap.run();
                    expect(places[t], main.getString(titles[t]));
                    back();
                    expect(R.id.homeFragment, "");
                } else if (t < 5) {
                    assertEquals(activities[t - 3].getName(), started(tap).getComponent().getClassName());
                } else {
                    mapsOrToast(tap, "geo:28.4592047,-16.2534887");
                }
            }
        }

        View bar = main.findViewById(R.id.bottom_navigation);
        int[] items = {R.id.nav_favorites, R.id.nav_lines, R.id.nav_next_bus, R.id.nav_notifications, R.id.nav_home};
        int[] tabs = {R.id.favoritesFragment, R.id.linesFragment, R.id.nextBusFragment, R.id.notificationsFragment, R.id.homeFragment};
        // A 0 marks the home tab, whose expected title is the empty string.
        int[] tabTitles = {R.string.favorites, R.string.lines, R.string.next_bus, R.string.notifications, 0};
        for (int i = 0; i < items.length; i++) {
            click(bar.findViewById(items[i]));
            expect(tabs[i], tabTitles[i] == 0 ? "" : main.getString(tabTitles[i]));
        }
        // The last bar item selected is home, so Back from there must finish the activity.
        back();
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerItems() {
        main = AppHost.<MainActivity>signIn().get();
        Menu drawer = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation);
        int[] items = {R.id.nav_favorites, R.id.nav_favorites_notifications, R.id.nav_lines, R.id.nav_next_bus, R.id.nav_notifications};
        int[] places = {R.id.favoritesFragment, R.id.favoritesNotificationsFragment, R.id.linesFragment, R.id.nextBusFragment, R.id.notificationsFragment};
        int[] titles = {R.string.favorites, R.string.favorites, R.string.lines, R.string.next_bus, R.string.notifications};
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction runs the item's handler as a tap would; idling lets the
            // resulting navigation complete.
            drawer.performIdentifierAction(items[i], 0);
            shadowOf(Looper.getMainLooper()).idle();
            expect(places[i], main.getString(titles[i]));
            // favoritesNotificationsFragment has no bar item of its own, so at i == 1 the bar must
            // show the favorites item selected.
            assertEquals(i == 1 ? R.id.nav_favorites : items[i], bar.getSelectedItemId());
        }
        // A single Back from the last drawer destination must land on home, not on an earlier
        // drawer destination.
        back();
        expect(R.id.homeFragment, "");
        assertEquals(PointsOfSaleActivity.class.getName(), drawerStarts(drawer, R.id.nav_points_of_sale).getComponent().getClassName());
        assertEquals(FaresActivity.class.getName(), drawerStarts(drawer, R.id.nav_fares).getComponent().getClassName());
        // Reached from the drawer, how-to-get must carry a different geo string from the home
        // tile's.
        mapsOrToast(() -> drawer.performIdentifierAction(R.id.nav_how_to_get, 0), "geo:0.0,0.0");

        // Without the ticket app its store page opens; with it installed, the app itself.
        Uri store = drawerStarts(drawer, R.id.nav_ticket).getData();
        // Host and path are joined so that one assertion checks the store details page.
        assertEquals("play.google.com/store/apps/details", store.getHost() + store.getPath());
        // The package named by the store link's id parameter gets a fake launcher activity, id +
        // ".Start", in the shadow package manager.
        String ticket = store.getQueryParameter("id");
        ComponentName app = new ComponentName(ticket, ticket + ".Start");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Once a MAIN/LAUNCHER filter resolves for the package, the app counts as installed and
        // the same item must target that component.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(app, launcher);
        assertEquals(app, drawerStarts(drawer, R.id.nav_ticket).getComponent());

        Intent dial = drawerStarts(drawer, R.id.nav_support);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The support number is the scheme-specific part of the dial intent's URI.
        assertEquals("+34900000000", dial.getData().getSchemeSpecificPart());
    }

    /**
     * One sign-in, then a new MainActivity for each case: lines fresh at 23 h are kept, lines
     * stale at 25 h with the server down are kept and a failure is logged, and lines stale with
     * the server back are fetched again.
     */
    @Test
    public void linesAreRefetchedWhenMissingOrStaleAndKeptWhenFreshOrUnreachable() throws Exception {
        AppHost.signIn();
        Realm realm = Realm.getDefaultInstance();
        // Sign-in leaves a fresh MainActivity that fetches all six stub lines and records the
        // fetch time.
        assertTrue(AppHost.waitFor(() -> realm.where(Line.class).count() == 6));
        assertEquals("Circular Centro", realm.where(Line.class).equalTo("id", 7).findFirst().getDescription());
        AppData data = new AppData(AppHost.app().getSharedPreferences(AppHost.app().getString(R.string.app_data_key), Context.MODE_PRIVATE));
        assertTrue(System.currentTimeMillis() - data.getDate(AppData.LINES_LAST_UPDATE).getTime() < 60_000);

        // Replacing the six lines with one record, id 99 "Old", makes any refetch visible as a
        // count of 6.
        realm.beginTransaction();
        realm.delete(Line.class);
        realm.copyToRealm(new Gson().fromJson("{\"iIdLinea\":99,\"descripcion\":\"Old\"}", Line.class));
        realm.commitTransaction();
        data.putDate(AppData.LINES_LAST_UPDATE, hoursAgo(23));
        Robolectric.buildActivity(MainActivity.class).setup();
        // A one-second pause, after which the single record must remain: a 23-hour-old update
        // still counts as fresh.
        AppHost.waitFor(() -> false, 1000);
        assertEquals(1, realm.where(Line.class).count());

        data.putDate(AppData.LINES_LAST_UPDATE, hoursAgo(25));
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("tormemex.api.base", "http://127.0.0.1:" + socket.getLocalPort());
        }
        ShadowLog.clear();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The refused fetch must be logged under tag "Failed" while the cached "Old" line stays.
        assertTrue(AppHost.waitFor(() -> !ShadowLog.getLogsForTag("Failed").isEmpty()));
        assertEquals("Old", realm.where(Line.class).findFirst().getDescription());
        assertEquals(1, realm.where(Line.class).count());

        AppHost.server();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AppHost.waitFor(() -> realm.where(Line.class).count() == 6));
        // A successful refetch moves the update date to within the last hour.
        assertTrue(data.getDate(AppData.LINES_LAST_UPDATE).after(hoursAgo(1)));
    }

    /** The maps intent; where no maps app can take it, the toast. */
    private void mapsOrToast(Runnable tap, String geo) {
        // The first tap runs with activity checks off, so the maps intent is recorded even though
        // nothing resolves it.
        Intent maps = started(tap);
        assertEquals(geo, maps.getDataString());
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        ShadowToast.reset();
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an
        // unresolvable intent, so the second tap must reach the activity's error toast; the checks
        // are switched off again for later steps.
        shadowOf(AppHost.app()).checkActivities(true);
        tap.run();
        shadowOf(AppHost.app()).checkActivities(false);
        assertEquals(main.getString(R.string.error_google_maps), ShadowToast.getTextOfLatestToast());
    }

    private static Date hoursAgo(int hours) {
        // 3,600,000 ms per hour, taken as a long; e.g. 25 h gives 90,000,000 ms before now.
        return new Date(System.currentTimeMillis() - hours * 3_600_000L);
    }

    private void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void back() {
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The logo shows only on an empty title, and the home destination is expected with an empty
     * title.
     */
    private void expect(int destination, String title) {
        assertEquals(destination, Navigation.findNavController(main, R.id.nav_host_fragment).getCurrentDestination().getId());
        // String.valueOf turns a null title into "null", so home must set an empty title rather
        // than leave it null.
        assertEquals(title, String.valueOf(((Toolbar) main.findViewById(R.id.action_bar)).getTitle()));
        assertEquals(title.isEmpty() ? View.VISIBLE : View.GONE, main.findViewById(R.id.logo).getVisibility());
    }

    private static Intent started(Runnable action) {
        // Pops started intents until the queue is empty, so the next read sees only what the
        // action starts.
        while (shadowOf(AppHost.app()).getNextStartedActivity() != null) {
            // drop what earlier steps started
        }
        action.run();
        // Null here means the action started nothing.
        return shadowOf(AppHost.app()).getNextStartedActivity();
    }

    private static Intent drawerStarts(Menu drawer, int item) {
        return started(() -> drawer.performIdentifierAction(item, 0));
    }
}
