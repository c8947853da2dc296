/*
 * Robolectric tests drive the signed-in main screen's favourites section through its lines, stops,
 * alerts and alarms tabs, plus the alarm creation screen, checking both what is shown and what the
 * stub server stores. Each test signs in through AppHost and moves only by real clicks. Requests
 * and Realm writes finish asynchronously, so every check polls with AppHost.waitFor. The helpers
 * find the current tab through the nav host's primary fragment, force RecyclerView layout so rows
 * exist, and read the server's copy over HTTP with the stored token and user uuid. started()
 * drains the queue of started intents, so each navigation check uses up the intents queued before
 * it.
 */
package com.tormemex.app.android.ui.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;
import com.tormemex.app.android.R;
import com.tormemex.app.android.apirequests.AddUserLineRequestTask;
import com.tormemex.app.android.apirequests.AddUserStopRequestTask;
import com.tormemex.app.android.apirequests.OnApiRequestTaskCompleted;
import com.tormemex.app.android.apirequests.RequestResponse;
import com.tormemex.app.android.models.AccessToken;
import com.tormemex.app.android.models.User;
import com.tormemex.app.android.models.UserLine;
import com.tormemex.app.android.models.UserStop;
import com.tormemex.app.android.testing.AppHost;
import com.tormemex.app.android.ui.MainActivity;
import com.tormemex.app.android.ui.dialogs.NotificationDialogFragment;
import com.tormemex.app.android.ui.dialogs.SelectLineDialogDarkFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import io.realm.Realm;

/** Favourite lines and stops and their first-run restore, alerts of favourite lines, alarms. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * The main activity under test. It is null until a test or favourites() signs in, and it is
     * replaced when a test rebuilds or reopens the activity. view(), tab() and navFragment()
     * always read from the latest one.
     */
    private ActivityController<MainActivity> main;
    /**
     * The request callbacks increase this count in the first-run test, and waitFor polls it until
     * both direct add requests have succeeded.
     */
    private int answers;

    @Test
    public void linesTabAddsOpensAndDeletesFavouriteLines() throws Exception {
        // With no favourites yet, the lines tab shows its empty text together with the add
        // button's label.
        assertTrue(AppHost.visibleTexts(favourites()).containsAll(Arrays.asList("Aún no tienes líneas favoritas", "Añadir a favoritos")));
        favourite(1);
        assertEquals(View.GONE, view(R.id.no_favorites).getVisibility());
        // The server's copy must hold the new line, which shows that adding also posts it.
        assertEquals("{\"data\":[{\"id\":14,\"name\":\"Centro - Las Mercedes\"}]}", server("lines"));
        RecyclerView list = view(R.id.lines);
        // The row shows the code padded to three digits, "014", beside "Línea 014".
        assertEquals(Arrays.asList("014", "Línea 014", "Centro - Las Mercedes"), AppHost.visibleTexts(row(list, 0)));

        row(list, 0).performClick();
        assertEquals(14, started("LineActivity").getIntExtra("line_id", 0));
        confirmDelete(list, tab(FavoritesLinesFragment.TAG), "¿Quieres quitar esta línea de tus favoritos?");
        // Removal is asynchronous, so the test waits for the adapter to empty before it expects
        // the empty view back.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == 0));
        assertEquals(View.VISIBLE, view(R.id.no_favorites).getVisibility());
        assertEquals("{\"data\":[]}", server("lines"));
    }

    @Test
    public void aLineDownloadThatFailsAfterLeavingTheTabIsDropped() throws Exception {
        favourites();
        // A stored update time at the epoch makes the add button fetch the lines again, so a
        // download is in flight when the tab is left.
        main.get().getAppData().putDate("lines_last_update", new Date(0));
        CountDownLatch reply = new CountDownLatch(1);
        // The stub's 500 reply is held back by the latch until the test releases it, after the tab
        // is gone.
        HttpServer failing = AppHost.replying(500, "", reply);
        view(R.id.add_favorites_button).performClick();
        view(R.id.bottom_navigation).findViewById(R.id.nav_home).performClick();
        assertTrue(AppHost.waitFor(() -> tab(FavoritesLinesFragment.TAG) == null));
        // Resetting toasts only after leaving means any toast counted below can come only from the
        // late failure.
        ShadowToast.reset();
        reply.countDown();
        // The condition never holds, so this simply sleeps 500 ms to let the failed reply arrive.
        AppHost.waitFor(() -> false, 500);
        assertEquals(0, ShadowToast.shownToastCount());
        failing.stop(0);
    }

    @Test
    public void firstRunRestoresServerFavouritesAndStopsTabOpensAndDeletesThem() throws Exception {
        main = AppHost.signIn();
        OnApiRequestTaskCompleted answered = new OnApiRequestTaskCompleted() {
            @Override public void onApiRequestTaskSucceed(Object data) { answers++; }
            @Override public void onApiRequestTaskFailed(RequestResponse response) { }
        };
        // Both favourites are added straight through the request tasks, so they exist on the
        // server before the local copies are wiped.
        AddUserLineRequestTask line = new AddUserLineRequestTask(token(), uuid(), 130);
        line.setListener(answered);
        line.execute();
        AddUserStopRequestTask stop = new AddUserStopRequestTask(token(), uuid(), 1001);
        stop.setListener(answered);
        stop.execute();
        assertTrue(AppHost.waitFor(() -> answers == 2));
        // Emptying the local tables and removing the "initialized" flag makes the next main
        // activity act as a first run.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.delete(UserLine.class);
        realm.delete(UserStop.class);
        realm.commitTransaction();
        AppHost.app().getSharedPreferences(AppHost.app().getString(R.string.app_data_key), 0).edit().remove("initialized").apply();

        // A fresh main activity runs the first-run restore, which must bring back exactly one line
        // and one stop.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(AppHost.waitFor(() -> realm.where(UserLine.class).count() == 1 && realm.where(UserStop.class).count() == 1));
        assertEquals("Exprés Aeropuerto - Centro", realm.where(UserLine.class).findFirst().getName());

        favourites();
        main.get().findViewById(R.id.stopsButton).performClick();
        // The stops tab commits asynchronously, so the test waits for its list before reading it.
        assertTrue(AppHost.waitFor(() -> view(R.id.stops) != null));
        RecyclerView list = view(R.id.stops);
        assertEquals(Arrays.asList("1001", "Parada Plaza del Ayuntamiento", "Plaza del Ayuntamiento"), AppHost.visibleTexts(row(list, 0)));
        row(list, 0).performClick();
        assertEquals(1001, started("StopActivity").getIntExtra("stop_id", 0));
        confirmDelete(list, tab(FavoritesStopsFragment.TAG), "¿Quieres quitar esta parada de tus favoritos?");
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getItemCount() == 0));
        assertTrue(AppHost.visibleTexts(view(R.id.no_favorites)).contains("Aún no tienes paradas favoritas"));
        assertEquals("{\"data\":[]}", server("stops"));

        // The server no longer knows the device: the launcher signs up again and flags a reset.
        AppHost.device("dev" + System.nanoTime());
        AppHost.open(AppHost.launcherIntent());
        main = AppHost.open(started("MainActivity"));
        // After the forced reset, neither local table holds a favourite any more.
        assertEquals(0, realm.where(UserLine.class).count() + realm.where(UserStop.class).count());
    }

    @Test
    public void alertsTabListsNoticesOfFavouriteLinesAlsoFromTheDrawer() {
        favourites();
        // Line index 4 has no notices, so the alerts tab shows its empty text.
        favourite(4);
        View alertsTab = main.get().findViewById(R.id.alertsButton);
        alertsTab.performClick();
        assertTrue(AppHost.waitFor(() -> view(R.id.no_alerts) != null && view(R.id.no_alerts).isShown()));
        assertEquals("No hay alertas para tus líneas", ((TextView) view(R.id.no_alerts)).getText().toString());

        main.get().findViewById(R.id.linesButton).performClick();
        favourite(5);
        alertsTab.performClick();
        // notices() returns -1 until the tab's list and adapter exist, so the wait holds only once
        // exactly two rows are bound.
        assertTrue(AppHost.waitFor(() -> notices(tab(FavoritesAlertsFragment.TAG)) == 2));
        assertFalse(view(R.id.no_alerts).isShown());
        RecyclerView list = view(R.id.notifications);
        assertEquals(Arrays.asList("Sin servicio nocturno", "Línea 130"), AppHost.visibleTexts(row(list, 0)).subList(0, 2));
        row(list, 1).performClick();
        // The notice detail opens in the alerts tab's child fragment manager under the tag
        // "NotificationDialog".
        DialogFragment notice = dialog(tab(FavoritesAlertsFragment.TAG).getChildFragmentManager(), "NotificationDialog");
        assertTrue(notice instanceof NotificationDialogFragment);
        assertEquals("Refuerzo de fin de semana", ((TextView) notice.requireView().findViewById(R.id.title)).getText().toString());

        ((NavigationView) view(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_favorites_notifications, 0);
        // The drawer item makes the alerts fragment the nav host's own destination rather than a
        // tab, and it must list the same two notices.
        assertTrue(AppHost.waitFor(() -> navFragment() instanceof FavoritesAlertsFragment && notices(navFragment()) == 2));
    }

    @Test
    public void alarmsTabCreatesListsAndDeletesAlarms() throws Exception {
        favourites();
        favourite(5);
        main.get().findViewById(R.id.alarmsButton).performClick();
        assertTrue(AppHost.waitFor(() -> view(R.id.no_alarms) != null && view(R.id.no_alarms).isShown()));
        view(R.id.add_alarm_button).performClick();
        // The create screen is opened by hand from the captured intent, after main is paused and
        // stopped as it would be behind another screen.
        Intent create = started("CreateAlarmActivity");
        main.pause().stop();
        CreateAlarmActivity alarm = AppHost.<CreateAlarmActivity>open(create).get();

        chooseLine(alarm, 0);
        assertEquals("Línea 130 - Exprés Aeropuerto - Centro", text(alarm, R.id.line));
        // The direction text is filled in asynchronously once the line is chosen.
        assertTrue(AppHost.waitFor(() -> "Desde: Terminal Aeropuerto".equals(text(alarm, R.id.line_from))));
        alarm.findViewById(R.id.select_line_container).performClick();
        View picker = dialog(alarm.getSupportFragmentManager(), "SelectUserLineDialog").requireView();
        // Reopening the picker shows the chosen line checked, and cancel keeps that choice.
        assertTrue(((RadioButton) row(picker.findViewById(R.id.lines), 0).findViewById(R.id.radio)).isChecked());
        picker.findViewById(R.id.cancel_button).performClick();
        alarm.findViewById(R.id.change_direction_button).performClick();
        assertEquals("Desde: Plaza del Ayuntamiento", text(alarm, R.id.line_from));
        // The second stop of the current direction is stop 1004.
        chooseStop(alarm, 1);
        assertEquals("Parada 1004 - Avenida de la Paz", text(alarm, R.id.stop));
        int hour = Integer.parseInt(text(alarm, R.id.hours));
        int minute = Integer.parseInt(text(alarm, R.id.minutes));
        // The clicks mark Monday and Wednesday, add two hours, remove one hour and remove one
        // minute: a net of one hour up and one minute down.
        for (int id : new int[] {R.id.monday_field, R.id.wednesday_field, R.id.add_hour, R.id.add_hour, R.id.sub_hour, R.id.sub_minute}) {
            alarm.findViewById(id).performClick();
        }
        // Minutes wrap without borrowing an hour. For example, 23:00 gives (23+1)%24 = 0 and
        // (0+59)%60 = 59, so "00:59".
        String time = String.format("%02d:%02d", (hour + 1) % 24, (minute + 59) % 60);
        assertEquals(time, text(alarm, R.id.hours) + ":" + text(alarm, R.id.minutes));

        alarm.findViewById(R.id.save_button).performClick();
        assertTrue(AppHost.waitFor(alarm::isFinishing));
        assertEquals("Alarma creada", ShadowToast.getTextOfLatestToast());
        // The server stores a 36-character id, line and stop as strings, "L X" for Monday and
        // Wednesday, and the same time.
        assertTrue(server("alarms").matches("\\[\\{\"alarm_id\":\"[-0-9a-f]{36}\",\"line_id\":\"130\",\"stop_id\":\"1004\","
                + "\"stop_description\":\"Avenida de la Paz\",\"dias\":\"L X\",\"hora\":\"" + time + "\"}]"));

        // Restarting and resuming main makes the alarms tab load the new alarm.
        main.restart().resume();
        RecyclerView list = view(R.id.alarms);
        assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1));
        assertEquals(Arrays.asList("130", "Avenida de la Paz", "L X a las " + time), AppHost.visibleTexts(row(list, 0)));
        confirmDelete(list, tab(FavoritesAlarmsFragment.TAG), "¿Quieres borrar esta alarma?");
        assertTrue(AppHost.waitFor(() -> view(R.id.no_alarms).isShown()));
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("[]", server("alarms"));
    }

    @Test
    public void savingAnAlarmWithoutLineStopOrDaySaysWhatIsMissingAndPostsNothing() throws Exception {
        favourites();
        // Two favourite lines let the test switch lines later.
        favourite(0);
        favourite(1);
        ActivityController<CreateAlarmActivity> screen = AppHost.open(new Intent(main.get(), CreateAlarmActivity.class));
        CreateAlarmActivity alarm = screen.get();
        View save = alarm.findViewById(R.id.save_button);
        // Each save names the first missing item, in the order line, stop, day.
        save.performClick();
        assertEquals("Elige una línea", ShadowToast.getTextOfLatestToast());
        chooseLine(alarm, 0);
        save.performClick();
        assertEquals("Elige una parada", ShadowToast.getTextOfLatestToast());
        chooseStop(alarm, 0);
        save.performClick();
        assertEquals("Elige al menos un día", ShadowToast.getTextOfLatestToast());

        // The stop belongs to the line's direction: another direction or line drops it.
        alarm.findViewById(R.id.monday_field).performClick();
        // Changing direction drops the stop, so the save is refused again.
        alarm.findViewById(R.id.change_direction_button).performClick();
        save.performClick();
        assertEquals("Elige una parada", ShadowToast.getTextOfLatestToast());
        alarm.findViewById(R.id.change_direction_button).performClick();
        chooseStop(alarm, 0);
        chooseLine(alarm, 1);
        // After switching line, the stop field falls back to its prompt text.
        assertEquals("Elige una parada", text(alarm, R.id.stop));
        save.performClick();
        assertEquals("Elige una parada", ShadowToast.getTextOfLatestToast());
        // The 300 ms pause lets any stray post reach the server before the test checks that it
        // holds none.
        AppHost.waitFor(() -> false, 300);
        assertEquals("[]", server("alarms"));

        // The system makes an open picker again without its stops on rotation: it closes.
        alarm.findViewById(R.id.select_stop_container).performClick();
        // The stop picker uses the tag "SelectLineDialog", and the test waits until it is shown
        // before recreating.
        dialog(alarm.getSupportFragmentManager(), "SelectLineDialog");
        screen.recreate();
        AppHost.waitFor(() -> false, 300);
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("SelectLineDialog"));
    }

    /** Signs in if needed and opens favourites from the bottom bar; returns the lines tab's view. */
    private View favourites() {
        // The existing session is reused when a test has already signed in.
        if (main == null) {
            main = AppHost.signIn();
        }
        view(R.id.bottom_navigation).findViewById(R.id.nav_favorites).performClick();
        // The tab switch commits asynchronously, so the test waits for both the fragment and its
        // view.
        assertTrue(AppHost.waitFor(() -> tab(FavoritesLinesFragment.TAG) != null && tab(FavoritesLinesFragment.TAG).getView() != null));
        return tab(FavoritesLinesFragment.TAG).getView();
    }

    /** Adds the cached line at the index with the lines tab's add button and its picker. */
    private void favourite(int index) {
        // Counting first lets the wait check for exactly one new line, whatever favourites already
        // exist.
        long before = Realm.getDefaultInstance().where(UserLine.class).count();
        assertTrue(AppHost.waitFor(() -> view(R.id.add_favorites_button) != null));
        view(R.id.add_favorites_button).performClick();
        DialogFragment picker = dialog(tab(FavoritesLinesFragment.TAG).getChildFragmentManager(), "SelectLineDialog");
        assertTrue(picker instanceof SelectLineDialogDarkFragment);
        RecyclerView lines = picker.requireView().findViewById(R.id.lines);
        // The picker lists all six cached lines.
        assertEquals(6, lines.getAdapter().getItemCount());
        row(lines, index).performClick();
        assertTrue(AppHost.waitFor(() -> Realm.getDefaultInstance().where(UserLine.class).count() == before + 1));
    }

    /**
     * Opens the user-lines picker and taps the row at the index.
     */
    private static void chooseLine(CreateAlarmActivity alarm, int index) {
        alarm.findViewById(R.id.select_line_container).performClick();
        row(dialog(alarm.getSupportFragmentManager(), "SelectUserLineDialog").requireView().findViewById(R.id.lines), index).performClick();
    }

    /**
     * Opens the stop picker and taps the row at the index in its stops list.
     */
    private static void chooseStop(CreateAlarmActivity alarm, int index) {
        alarm.findViewById(R.id.select_stop_container).performClick();
        row(dialog(alarm.getSupportFragmentManager(), "SelectLineDialog").requireView().findViewById(R.id.stops), index).performClick();
    }

    /**
     * Always removes the first row: it checks the confirm dialog's question and then accepts.
     */
    private static void confirmDelete(RecyclerView list, Fragment host, String question) {
        row(list, 0).findViewById(R.id.delete_button).performClick();
        View confirm = dialog(host.getChildFragmentManager(), "ConfirmDialog").requireView();
        assertEquals(question, ((TextView) confirm.findViewById(R.id.message)).getText().toString());
        confirm.findViewById(R.id.accept_button).performClick();
    }

    /**
     * Returns the nav host's current destination fragment.
     */
    private Fragment navFragment() {
        return main.get().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * Returns null whenever favourites is not the current destination, which lets a test wait for
     * the tab to disappear.
     */
    private Fragment tab(String tag) {
        Fragment favourites = navFragment();
        return favourites instanceof FavoritesMainFragment ? favourites.getChildFragmentManager().findFragmentByTag(tag) : null;
    }

    /**
     * Returns -1 as long as the fragment, its view, the list or the adapter is missing.
     */
    private static int notices(Fragment alerts) {
        RecyclerView list = alerts == null || alerts.getView() == null ? null : alerts.getView().findViewById(R.id.notifications);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /**
     * Generic so callers need no cast. It returns null for ids outside the current hierarchy.
     */
    private <T extends View> T view(int id) {
        return main.get().findViewById(id);
    }

    private static String text(CreateAlarmActivity alarm, int id) {
        return ((TextView) alarm.findViewById(id)).getText().toString();
    }

    private static DialogFragment dialog(FragmentManager manager, String tag) {
        // The tag doubles as the failure message. The wait needs both the fragment and its view,
        // because dialogs attach asynchronously.
        assertTrue(tag, AppHost.waitFor(() -> manager.findFragmentByTag(tag) != null && manager.findFragmentByTag(tag).getView() != null));
        return (DialogFragment) manager.findFragmentByTag(tag);
    }

    /** A row of the list, laid out tall enough to hold every row (a dialog's window may be short). */
    private static View row(RecyclerView list, int index) {
        assertTrue(AppHost.waitFor(() -> {
            // A height spec of 0 is UNSPECIFIED, so the list measures to its full content height.
            // Laying it out at that height binds every row. This repeats until the index is bound.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0);
            list.layout(0, 0, 1080, list.getMeasuredHeight());
            return list.findViewHolderForAdapterPosition(index) != null;
        }));
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** The next activity of that class the app starts (other intents, e.g. permission requests, are skipped). */
    private static Intent started(String activity) {
        Intent next;
        do {
            next = AppHost.nextStarted();
        } while (next != null && (next.getComponent() == null || !next.getComponent().getClassName().endsWith("." + activity)));
        return next;
    }

    private static AccessToken token() {
        // The first stored access token, used for both request tasks and direct server reads.
        return Realm.getDefaultInstance().where(AccessToken.class).findFirst();
    }

    private static String uuid() {
        // The signed-in user's uuid, which scopes the server paths.
        return Realm.getDefaultInstance().where(User.class).findFirst().getUuid();
    }

    /** The user's favourites or alarms as the server holds them. */
    private static String server(String kind) throws Exception {
        // The path is scoped to the user under the stub server's base URL, with kind choosing
        // lines, stops or alarms.
        URL url = new URL(AppHost.server().baseUrl() + "/api-backend.example/api/users/" + uuid() + "/" + kind);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token().getToken());
        // The whole body is read as UTF-8. HttpURLConnection throws here on an error status.
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
