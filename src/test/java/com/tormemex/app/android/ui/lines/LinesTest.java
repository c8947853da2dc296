/*
 * Robolectric tests cover the lines list and the line screen against the stub server. They check
 * search filtering, the itinerary in both directions, map pins and the stop panel, the schedule
 * web view, the favourite star, the notices bell, and an unknown id and rotation. Each test signs
 * in via AppHost, opens LineActivity with a "line_id" extra, and polls with AppHost.waitFor, since
 * data arrives asynchronously. row() scrolls and forces a fixed 1080×1920 layout so any position
 * gets a bound view holder, and texts() reads one view from every row through it. started() checks
 * only the very next started intent.
 */
package com.tormemex.app.android.ui.lines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.MapView;
import com.tormemex.app.android.R;
import com.tormemex.app.android.models.UserLine;
import com.tormemex.app.android.testing.AppHost;
import com.tormemex.app.android.ui.MainActivity;
import com.tormemex.app.android.ui.stops.StopActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import io.realm.Realm;

/** The lines tab and the line screen, against the stub server's network. */
@RunWith(RobolectricTestRunner.class)
public class LinesTest {

    @Test
    public void linesTabListsFiltersAndOpensALine() {
        MainActivity main = AppHost.<MainActivity>signIn().get();
        main.findViewById(R.id.lines_button).performClick();
        // The list is ready once all six lines are bound.
        assertTrue(AppHost.waitFor(() -> main.findViewById(R.id.lines) != null
                && texts(main.findViewById(R.id.lines), R.id.code).size() == 6));
        RecyclerView lines = main.findViewById(R.id.lines);
        EditText search = main.findViewById(R.id.searchBar);

        // Search ignores case and matches names: "cENTRO" keeps four lines.
        search.setText("cENTRO");
        assertEquals(List.of("07", "014", "021", "130"), texts(lines, R.id.code));
        // "13" matches only the code 130.
        search.setText("13");
        assertEquals(List.of("130"), texts(lines, R.id.code));
        search.setText("");
        assertEquals(List.of("07", "014", "021", "035", "052", "130"), texts(lines, R.id.code));
        search.setText("universitario");
        click(lines, 0);
        assertEquals(52, started(LineActivity.class).getIntExtra("line_id", 0));
    }

    @Test
    public void lineScreenShowsItineraryMapScheduleFavouriteAndNotices() {
        AppHost.signIn();
        AppHost.grantLocation();
        LineActivity line = openLine(14);
        RecyclerView stops = line.findViewById(R.id.itinerary_stops);
        assertTrue(AppHost.waitFor(() -> texts(stops, R.id.name).size() == 7));
        assertEquals("(1002) Calle Mayor", texts(stops, R.id.name).get(0));
        // Reversing direction reverses the itinerary: Las Mercedes comes first and the old first
        // stop ends up at index 6.
        line.findViewById(R.id.change_direction_button).performClick();
        assertTrue(AppHost.waitFor(() -> stops.isShown()
                && texts(stops, R.id.name).get(0).equals("(1014) Las Mercedes")));
        assertEquals("(1002) Calle Mayor", texts(stops, R.id.name).get(6));
        // Row 3 of the return way is stop 1011, and the intent carries both its id and its name.
        click(stops, 3);
        Intent stop = started(StopActivity.class);
        assertEquals(1011, stop.getIntExtra("stop_id", 0));
        assertEquals("Plaza de la Iglesia", stop.getStringExtra("stop_name"));

        // Map tab: the return way's stops, end pins at both ends; a tap shows the stop's panel.
        line.findViewById(R.id.mapButton).performClick();
        // The map has one child view per stop marker, so seven children means all pins are placed.
        assertTrue(AppHost.waitFor(() -> line.findViewById(R.id.map) != null
                && ((MapView) line.findViewById(R.id.map)).getChildCount() == 7));
        MapView map = line.findViewById(R.id.map);
        for (int i = 0; i < 7; i++) {
            // The first and last stops use the end pin, and the rest use the middle pin.
            assertPin(map.getChildAt(i), i == 0 || i == 6 ? R.drawable.stop_pin_last : R.drawable.stop_pin_middle);
        }
        // Tapping the sixth marker swaps it to the selected pin and fills the stop panel.
        map.getChildAt(5).performClick();
        assertPin(map.getChildAt(5), R.drawable.stop_pin_middle_selected);
        assertEquals("Plaza del Ayuntamiento (parada 1001)",
                ((TextView) line.findViewById(R.id.stop_name)).getText().toString());
        RecyclerView stopLines = line.findViewById(R.id.stop_lines);
        assertTrue(AppHost.waitFor(() -> texts(stopLines, R.id.code).size() == 4));
        assertEquals(List.of("07", "014", "021", "130"), texts(stopLines, R.id.code));
        line.findViewById(R.id.view_stop_button).performClick();
        assertEquals(1001, started(StopActivity.class).getIntExtra("stop_id", 0));
        click(stopLines, 2);
        assertEquals(21, started(LineActivity.class).getIntExtra("line_id", 0));

        line.findViewById(R.id.scheduleButton).performClick();
        assertTrue(AppHost.waitFor(() -> line.findViewById(R.id.webview) != null));
        // The schedule page is loaded with the line number as its query.
        assertEquals("https://apps.tormemex.com/horarios/linea.asp?linea=14",
                shadowOf((android.webkit.WebView) line.findViewById(R.id.webview)).getLastLoadedUrl());

        // Favourite star: the dialog posts the line; a later visit shows it taken.
        View star = line.findViewById(R.id.favourite_button);
        assertTrue(AppHost.waitFor(() -> star.getVisibility() == View.VISIBLE));
        star.performClick();
        dialog(line, LineFavouriteDialogFragment.TAG).requireView().findViewById(R.id.confirm_button).performClick();
        Realm realm = Realm.getDefaultInstance();
        assertTrue(AppHost.waitFor(() -> realm.where(UserLine.class).equalTo("id", 14).count() == 1));
        View starAgain = openLine(14).findViewById(R.id.favourite_button);
        // A new screen for the same line shows the star disabled and filled.
        assertTrue(AppHost.waitFor(() -> starAgain.getVisibility() == View.VISIBLE && !starAgain.isEnabled()));
        // Comparing constant states checks that the star shows the selected drawable resource.
        assertEquals(starAgain.getResources().getDrawable(R.drawable.ic_favourite_icon_selected).getConstantState(),
                ((ImageView) starAgain).getDrawable().getConstantState());

        // Notices bell: the line's two notices; a tap opens the detail.
        View bell = line.findViewById(R.id.notices_button);
        // The bell appears only after the line's notices have loaded.
        assertTrue(AppHost.waitFor(() -> bell.getVisibility() == View.VISIBLE));
        bell.performClick();
        RecyclerView notices = dialog(line, LineNotificationsDialogFragment.TAG).requireView()
                .findViewById(R.id.line_notifications);
        assertTrue(AppHost.waitFor(() -> texts(notices, R.id.title).size() == 2));
        assertEquals(List.of("Nuevo horario de verano", "Fiestas del barrio"), texts(notices, R.id.title));
        click(notices, 1);
        TextView title = dialog(line, "NotificationDialog").requireView().findViewById(R.id.title);
        assertEquals("Fiestas del barrio", title.getText().toString());
    }

    @Test
    public void circularLineKeepsItsWayAndTheBellNeedsNotices() {
        AppHost.signIn();
        LineActivity circular = openLine(7);
        RecyclerView stops = circular.findViewById(R.id.itinerary_stops);
        assertTrue(AppHost.waitFor(() -> texts(stops, R.id.name).size() == 7));
        circular.findViewById(R.id.change_direction_button).performClick();
        // Nothing visible changes here, so the test simply waits 300 ms before reading.
        AppHost.waitFor(() -> false, 300);
        List<String> names = texts(stops, R.id.name);
        assertEquals(7, names.size());
        assertEquals("(1001) Plaza del Ayuntamiento", names.get(0));

        LineActivity quiet = openLine(52);
        View star = quiet.findViewById(R.id.favourite_button);
        assertTrue(AppHost.waitFor(() -> star.getVisibility() == View.VISIBLE));
        // Waiting first for the star and then a further 300 ms gives the notices time to load
        // before the test checks that the bell is hidden.
        AppHost.waitFor(() -> false, 300);
        assertFalse(quiet.findViewById(R.id.notices_button).isShown());
    }

    @Test
    public void anUnknownLineClosesTheScreenAndRotationClosesItsDialogs() {
        AppHost.signIn();
        LineActivity unknown = Robolectric.buildActivity(LineActivity.class,
                new Intent(AppHost.app(), LineActivity.class).putExtra("line_id", 99)).create().get();
        assertTrue(unknown.isFinishing());
        assertEquals(unknown.getString(R.string.unexpected_error), ShadowToast.getTextOfLatestToast());

        ActivityController<LineActivity> line = Robolectric.buildActivity(LineActivity.class,
                new Intent(AppHost.app(), LineActivity.class).putExtra("line_id", 14)).setup();
        int[] buttons = {R.id.favourite_button, R.id.notices_button};
        String[] dialogs = {LineFavouriteDialogFragment.TAG, LineNotificationsDialogFragment.TAG};
        for (int i = 0; i < buttons.length; i++) {
            View button = line.get().findViewById(buttons[i]);
            assertTrue(AppHost.waitFor(() -> button.getVisibility() == View.VISIBLE));
            button.performClick();
            dialog(line.get(), dialogs[i]);
            // recreate() stands for a rotation, and neither dialog may survive it.
            line.recreate();
            AppHost.waitFor(() -> false, 300);
            assertNull(line.get().getSupportFragmentManager().findFragmentByTag(dialogs[i]));
        }
    }

    /** The line screen as the lines list starts it. */
    private static LineActivity openLine(int id) {
        Intent intent = new Intent(AppHost.app(), LineActivity.class).putExtra("line_id", id);
        return AppHost.<LineActivity>open(intent).get();
    }

    /**
     * Strict: the very next started intent must be for the given class.
     */
    private static Intent started(Class<?> type) {
        Intent intent = AppHost.nextStarted();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static DialogFragment dialog(FragmentActivity activity, String tag) {
        DialogFragment[] found = new DialogFragment[1];
        // The one-slot array lets the lambda keep the fragment it found.
        assertTrue(AppHost.waitFor(() -> (found[0] = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(tag)) != null && found[0].getView() != null));
        return found[0];
    }

    /** The texts of one view of each row, laid out as a user sees them. */
    private static List<String> texts(RecyclerView list, int viewId) {
        List<String> texts = new ArrayList<>();
        // Without an adapter, the loop adds nothing and returns an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            texts.add(((TextView) row(list, i).findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling first and then laying out at a fixed screen size binds the requested position
        // even when it is far down the list.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void click(RecyclerView list, int position) {
        // Taps the row's item view rather than the row root.
        row(list, position).findViewById(R.id.item).performClick();
    }

    private static void assertPin(View marker, int drawable) {
        // Compares bitmap pixels with the decoded resource, which tells selected pins from
        // unselected ones.
        assertTrue(((BitmapDrawable) ((ImageView) marker).getDrawable()).getBitmap()
                .sameAs(BitmapFactory.decodeResource(marker.getResources(), drawable)));
    }
}
