/*
 * One Robolectric test walks FaresActivity from MainActivity's fares tile. It picks a line, swaps
 * the direction, picks two stops, checks the four computed prices, recreates the screen with a
 * picker open and ends with the back button. calculateSays checks the toast for each missing or
 * equal choice and checks that no calculation started. choose opens a picker, finds it under the
 * tag "SelectLineDialog", which both line and stop pickers use, and lays out its list so rows
 * exist. It then taps a row and waits for the dialog to close.
 */
package com.tormemex.app.android.ui.fares;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tormemex.app.android.R;
import com.tormemex.app.android.models.Itinerary;
import com.tormemex.app.android.testing.AppHost;
import com.tormemex.app.android.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

/** Fares: a line, two stops of one direction, their four prices; the messages for a missing choice; rotation. */
@RunWith(RobolectricTestRunner.class)
public class FaresActivityTest {

    /**
     * Screen under test; it is reassigned after recreate() because recreation yields a new
     * activity instance.
     */
    private FaresActivity fares;

    @Test
    public void faresBetweenTwoStopsAndTheMessagesForAMissingChoice() {
        MainActivity main = AppHost.<MainActivity>signIn().get();
        main.findViewById(R.id.fares_button).performClick();
        ActivityController<FaresActivity> screen = AppHost.open(AppHost.nextStarted());
        fares = screen.get();
        // With nothing chosen, the first complaint is the missing line.
        calculateSays(R.string.select_line_first);

        choose(R.id.select_line_container, R.id.lines, 1);
        assertTrue(AppHost.waitFor(() -> text(R.id.destination).equals("Destino: Las Mercedes")));
        assertEquals("Línea 014 - Centro - Las Mercedes", text(R.id.line));
        // Choosing a line stores its Itinerary, id 14, in Realm.
        assertNotNull(Realm.getDefaultInstance().where(Itinerary.class).equalTo("id", 14).findFirst());
        calculateSays(R.string.select_origin_stop_first);

        // Swapping direction changes the destination from Las Mercedes to Calle Mayor, and the
        // stop list then starts at 1014 Las Mercedes.
        fares.findViewById(R.id.change_direction_button).performClick();
        assertEquals("Destino: Calle Mayor", text(R.id.destination));
        choose(R.id.select_origin_container, R.id.stops, 0);
        assertEquals("Parada 1014 - Las Mercedes", text(R.id.origin_stop));
        calculateSays(R.string.select_destination_stop_first);
        choose(R.id.select_destination_container, R.id.stops, 0);
        calculateSays(R.string.origin_stop_and_destination_equals);
        // Half a second with the same stop on both ends must leave the cash price at its
        // placeholder "-,-- €".
        AppHost.waitFor(() -> false, 500);
        assertEquals("-,-- €", text(R.id.cash_price));

        // Las Mercedes (section 3) to Plaza de la Iglesia (section 2): one section crossed.
        choose(R.id.select_destination_container, R.id.stops, 3);
        assertEquals("Parada 1011 - Plaza de la Iglesia", text(R.id.destination_stop));
        fares.findViewById(R.id.calculate_button).performClick();
        // Prices appear asynchronously; cash is awaited first and the other three are read once it
        // shows.
        assertTrue(AppHost.waitFor(() -> text(R.id.cash_price).equals("1.55 €")));
        assertEquals("1.05 €", text(R.id.bono_price));
        assertEquals("0.70 €", text(R.id.student_price));
        assertEquals("0.35 €", text(R.id.jubilado_price));

        // The system makes an open picker again without its lines on rotation: it closes.
        fares.findViewById(R.id.select_line_container).performClick();
        assertTrue(AppHost.waitFor(() -> fares.getSupportFragmentManager().findFragmentByTag("SelectLineDialog") != null));
        // recreate() runs the activity through a configuration change such as rotation.
        screen.recreate();
        fares = screen.get();
        AppHost.waitFor(() -> false, 300);
        assertNull(fares.getSupportFragmentManager().findFragmentByTag("SelectLineDialog"));

        fares.findViewById(R.id.back_button).performClick();
        assertTrue(fares.isFinishing());
    }

    /** Calculate with a choice missing: the code's message, and the prices stay blank. */
    private void calculateSays(int message) {
        ShadowToast.reset();
        fares.findViewById(R.id.calculate_button).performClick();
        assertEquals(fares.getString(message), ShadowToast.getTextOfLatestToast());
        // An invisible progress bar shows the tap started no calculation.
        assertEquals(View.INVISIBLE, fares.findViewById(R.id.progress_bar).getVisibility());
    }

    /** Opens a picker and taps one of its rows. */
    private void choose(int picker, int list, int position) {
        fares.findViewById(picker).performClick();
        // A one-element array lets the lambda hand back the dialog it found, since a lambda may
        // only capture effectively final locals.
        DialogFragment[] dialog = new DialogFragment[1];
        assertTrue(AppHost.waitFor(() -> (dialog[0] = (DialogFragment) fares.getSupportFragmentManager()
                .findFragmentByTag("SelectLineDialog")) != null && dialog[0].getView() != null));
        RecyclerView rows = dialog[0].requireView().findViewById(list);
        // A RecyclerView creates view holders only on layout; without this measure and layout at
        // 1080 × 1920, findViewHolderForAdapterPosition would return null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.item).performClick();
        // Waits for the picker to close after the tap so the next step sees the updated screen;
        // the result is not checked.
        AppHost.waitFor(() -> fares.getSupportFragmentManager().findFragmentByTag("SelectLineDialog") == null);
    }

    private String text(int id) {
        return ((TextView) fares.findViewById(id)).getText().toString();
    }
}
