/*
 * Tests the notices tab of MainActivity and the screens opened from a push notification through
 * LaunchActivity. The tab tests reach the list through noticesTab and check its rows, icons, line
 * filter and notice dialog, or its server-error toast when the reply fails. The push tests call
 * openPush, which starts LaunchActivity with the push's data as String extras and then opens
 * whatever activity LaunchActivity started. openPush keeps the LaunchActivity controller in launch
 * so a test can pause and resume it afterwards.
 */
package com.tormemex.app.android.ui.notifications;

import static com.tormemex.app.android.testing.AppHost.visibleTexts;
import static com.tormemex.app.android.testing.AppHost.waitFor;
import static com.tormemex.app.android.testing.AppHost.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.tormemex.app.android.R;
import com.tormemex.app.android.testing.AppHost;
import com.tormemex.app.android.ui.LaunchActivity;
import com.tormemex.app.android.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The notices tab; a push notification opening its screen through LaunchActivity. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Set on each openPush call; holds the last LaunchActivity started, which the alert test
     * resumes to act as the back step.
     */
    private ActivityController<LaunchActivity> launch;

    @Test
    public void noticesTabListsFiltersByLineAndOpensANotice() throws Exception {
        Fragment notices = noticesTab(AppHost.<MainActivity>signIn().get());
        RecyclerView list = notices.requireView().findViewById(R.id.notifications);
        // The adapter is set only when the notices reply has arrived.
        assertTrue(waitFor(() -> list.getAdapter() != null));
        // One row per notice: the file's line count minus its header line.
        assertEquals(Files.readAllLines(Path.of("stubs/server/data/notifications.tsv")).size() - 1,
                list.getAdapter().getItemCount());
        // Each row reads title, lines text, then one chip per line code.
        assertEquals(List.of(List.of("Nuevo horario de verano", "Líneas 014 y 021", "014", "021"),
                List.of("Parada trasladada en Avenida Marítima", "Línea 035", "035"),
                List.of("Sin servicio nocturno", "Línea 130", "130"),
                List.of("Fiestas del barrio", "Líneas 07 y 014", "07", "014"),
                List.of("Refuerzo de fin de semana", "Línea 130", "130")), rows(list));
        // One expected icon per row in list order; the fourth notice uses the info icon.
        int[] icons = {R.drawable.ic_icon_notification_schedule, R.drawable.ic_icon_notification_change,
                R.drawable.ic_icon_notification_noservice, R.drawable.ico_info_xdpi, R.drawable.ic_icon_notification_schedule};
        for (int i = 0; i < icons.length; i++) {
            assertEquals(icons[i], icon(list.getChildAt(i).findViewById(R.id.icon)));
        }

        ((EditText) notices.requireView().findViewById(R.id.searchBar)).setText("130");
        assertEquals(List.of(List.of("Sin servicio nocturno", "Línea 130", "130"),
                List.of("Refuerzo de fin de semana", "Línea 130", "130")), rows(list));
        // Opening a notice shows a dialog tagged "NotificationDialog" in the tab's child fragment
        // manager.
        list.getChildAt(0).performClick();
        waitFor(() -> false, 300);
        DialogFragment dialog = (DialogFragment) notices.getChildFragmentManager().findFragmentByTag("NotificationDialog");
        assertEquals(List.of("Sin servicio nocturno", "Línea 130"), visibleTexts(dialog.requireView()));
        assertEquals(R.drawable.ic_icon_notification_noservice, icon(dialog.requireView().findViewById(R.id.icon)));
        // The notice body goes into a WebView through loadDataWithBaseURL, so its HTML is read
        // from the last such call.
        assertTrue(shadowOf((WebView) dialog.requireView().findViewById(R.id.text)).getLastLoadDataWithBaseURL().data
                .endsWith("<p>La línea 130 no presta servicio entre las 23:00 y las 6:00 durante este mes.</p>"));
    }

    @Test
    public void aServerErrorShowsTheServerErrorMessageAlsoAfterTypingBeforeTheList() throws Exception {
        MainActivity main = AppHost.<MainActivity>signIn().get();
        // Passed to replying and counted down only after the search text is set and the empty list
        // checked, so the 500 reply arrives after the typing.
        CountDownLatch reply = new CountDownLatch(1);
        HttpServer failing = AppHost.replying(500, "", reply);
        Fragment notices = noticesTab(main);
        ((EditText) notices.requireView().findViewById(R.id.searchBar)).setText("130");
        // Before the reply the list already has an adapter, and it is empty.
        assertEquals(0, ((RecyclerView) notices.requireView().findViewById(R.id.notifications)).getAdapter().getItemCount());
        reply.countDown();
        // A 500 reply gives this server-error text, not the connection-error string used for
        // unreadable replies.
        assertTrue(waitFor(() -> "Error del servidor. Inténtalo más tarde.".equals(ShadowToast.getTextOfLatestToast())));
        failing.stop(0);
    }

    @Test
    public void alertPushShowsItsNoticeAndBackOrCloseGoesHome() {
        AppHost.signIn();
        // Type "1" opens AlertNotificationActivity; notification_id 1 makes it show notice 1 in
        // full, whose title is longer than the push title "Nuevo horario".
        Activity alert = openPush("type", "1", "title", "Nuevo horario", "body", "Verano", "notification_id", "1");
        assertTrue(alert instanceof AlertNotificationActivity);
        assertTrue(waitFor(() -> visibleTexts(alert.findViewById(R.id.title).getRootView())
                .containsAll(List.of("Nuevo horario de verano", "Líneas 014 y 021"))));
        assertEquals(R.drawable.ic_icon_notification_schedule, icon(alert.findViewById(R.id.icon)));
        assertTrue(shadowOf((WebView) alert.findViewById(R.id.text)).getLastLoadDataWithBaseURL().data
                .startsWith("<p>Desde el 1 de julio las líneas 014 y 021 pasan a horario de verano"));
        // Back from the notice resumes the launch screen, which signs in and opens the main screen.
        launch.pause().resume();
        assertEquals(MainActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        // The close button also starts MainActivity.
        alert.findViewById(R.id.close_button).performClick();
        assertEquals(MainActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());

        // Without a type the push goes through the sign-in to the main screen.
        assertTrue(openPush("title", "Parada trasladada", "notification_id", "2") instanceof MainActivity);
    }

    @Test
    public void alarmPushShowsTheAlarmLineFirstArrivalThenTheOtherArrivals() throws Exception {
        AppHost.signIn();
        // Keeps the clock clear of a minute change, so the minutes computed here from
        // AppHost.arrivals match the ones the screen received.
        AppHost.awayFromMinuteTurn();
        Activity alarm = openPush("type", "2", "title", "Alarma", "body", "Línea 7",
                "stop_id", "1001", "stop_name", "Plaza del Ayuntamiento", "line_id", "7");
        assertTrue(alarm instanceof AlarmNotificationActivity);
        RecyclerView others = alarm.findViewById(R.id.arrivals);
        assertTrue(waitFor(() -> others.getAdapter() != null));
        // Line 7 (every 10 min) comes twice in the reply: the main block shows its first arrival.
        List<String> main = null;
        List<String> expected = new ArrayList<>();
        for (String[] a : AppHost.arrivals(1001)) {
            if (main == null && a[0].equals("7")) {
                main = List.of("Plaza del Ayuntamiento", "7", "Línea 7", "Destino: " + a[1],
                        a[2].equals("0") ? "Llegando" : a[2] + " min");
            } else {
                // Codes shorter than three characters get one leading zero: "7" becomes "07",
                // "130" stays as it is.
                expected.add((a[0].length() < 3 ? "0" : "") + a[0]);
            }
        }
        // The first five visible texts of the screen are the main block.
        assertEquals(main, visibleTexts(alarm.findViewById(R.id.close_button).getRootView()).subList(0, 5));
        List<String> shown = new ArrayList<>();
        // Only each row's first text, the line code, is compared.
        rows(others).forEach(row -> shown.add(row.get(0)));
        assertEquals(expected, shown);
        alarm.findViewById(R.id.close_button).performClick();
        assertEquals(MainActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    /** Starts LaunchActivity as the push SDK does, with the push's data as String extras. */
    private Activity openPush(String... data) {
        Intent push = AppHost.launcherIntent();
        // data holds key and value pairs; an odd count makes data[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < data.length; i += 2) {
            push.putExtra(data[i], data[i + 1]);
        }
        // Cleared so the nextStarted below returns the activity this LaunchActivity starts, not
        // one left by sign-in.
        shadowOf(AppHost.app()).clearNextStartedActivities();
        launch = AppHost.open(push);
        // Opens the intent LaunchActivity started and returns that activity.
        return AppHost.open(AppHost.nextStarted()).get();
    }

    private static Fragment noticesTab(MainActivity main) {
        main.findViewById(R.id.nav_notifications).performClick();
        waitFor(() -> false, 300);
        Fragment host = main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static int icon(ImageView view) {
        Drawable d = view.getDrawable();
        // getCreatedFromResId is -1 when the drawable does not record its resource; then the id is
        // read from its bitmap.
        int id = shadowOf(d).getCreatedFromResId();
        return id != -1 ? id : shadowOf(((BitmapDrawable) d).getBitmap()).getCreatedFromResId();
    }
}
