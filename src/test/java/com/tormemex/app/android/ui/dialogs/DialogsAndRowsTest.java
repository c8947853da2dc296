/*
 * Robolectric tests build each dialog fragment and RecyclerView adapter against a signed-in
 * MainActivity and check the texts they show. Setup waits for the six fetched lines, then stores
 * three itinerary stops, one stop line, one user line and one user stop, parsed by Gson from JSON,
 * in a single Realm transaction. The tests read those records back through Realm queries and pass
 * them to the constructors. shows() and rows() poll AppHost.visibleTexts until every expected
 * string appears. A failure message names the class and lists the texts that were actually seen.
 */
package com.tormemex.app.android.ui.dialogs;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tormemex.app.android.R;
import com.tormemex.app.android.adapters.*;
import com.tormemex.app.android.models.*;
import com.tormemex.app.android.testing.AppHost;
import com.tormemex.app.android.ui.MainActivity;
import com.tormemex.app.android.ui.lines.LineFavouriteDialogFragment;
import com.tormemex.app.android.ui.lines.LineNotificationsDialogFragment;
import com.tormemex.app.android.ui.stops.StopFavouriteDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import io.realm.Realm;

/** Issue 3: each dialog and each adapter row opens from the app's resources and shows its data. */
@RunWith(RobolectricTestRunner.class)
public class DialogsAndRowsTest {

    /**
     * A single notification with one linked line, 014; notices() parses it afresh on each call, so
     * every use gets its own objects.
     */
    private static final String NOTICE = "[{\"id\":1,\"type_id\":1,\"title\":\"Nuevo horario de verano\","
            + "\"subtitle\":\"Líneas 014 y 021\",\"description\":\"<p>Verano</p>\",\"lines\":[{\"id\":14,\"text_id\":\"014\"}]}]";
    private final Gson gson = new Gson();
    private MainActivity main;
    private Realm realm;

    @Before
    public void signInAndStore() {
        main = AppHost.<MainActivity>signIn().get();
        realm = Realm.getDefaultInstance();
        // Waits until the six fetched lines are stored, because the line pickers and LinesAdapter
        // read them; the result is not checked.
        AppHost.waitFor(() -> realm.where(Line.class).count() == 6);
        realm.beginTransaction();
        String[] stops = {"Plaza del Ayuntamiento", "Parque Las Flores", "Estación Central"};
        int[] ids = {1001, 1005, 1030};
        // All three stops share wayId 11, and wayOrder follows array order: i = 2 gives id 1030
        // with order 3.
        for (int i = 0; i < ids.length; i++) {
            realm.copyToRealm(gson.fromJson(String.format("{\"id\":%d,\"name\":\"%s\",\"wayId\":11,\"wayOrder\":%d}",
                    ids[i], stops[i], i + 1), ItineraryStop.class));
        }
        realm.copyToRealm(gson.fromJson("{\"iIdLinea\":14,\"descripcion\":\"Centro - Las Mercedes\",\"iIdParada\":1001}", StopLine.class));
        realm.copyToRealm(gson.fromJson("{\"id\":14,\"name\":\"Centro - Las Mercedes\"}", UserLine.class));
        realm.copyToRealm(gson.fromJson("{\"id\":1001,\"name\":\"Plaza del Ayuntamiento\"}", UserStop.class));
        realm.commitTransaction();
    }

    @Test
    public void chosenUserLineOf128AndUpShowsSelected() {
        realm.beginTransaction();
        // Java caches boxed Integers only from −128 to 127, so with id 130 the stored and chosen
        // ids are equal in value but are not the same object.
        realm.copyToRealm(gson.fromJson("{\"id\":130,\"name\":\"Exprés Aeropuerto - Centro\"}", UserLine.class));
        realm.commitTransaction();
        // Real Realm boxes a new Integer on each read, so the chosen line's id is another instance.
        UserLine chosen = gson.fromJson("{\"id\":130}", UserLine.class);
        DialogUserLinesAdapter adapter = new DialogUserLinesAdapter(main,
                realm.where(UserLine.class).equalTo("id", 130).findAll(), chosen);
        // The FrameLayout is only a parent for inflation; the row is bound directly without a
        // RecyclerView.
        DialogUserLinesAdapter.MyViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(main), 0);
        adapter.onBindViewHolder(holder, 0);
        assertTrue(((RadioButton) holder.itemView.findViewById(R.id.radio)).isChecked());
    }

    @Test
    public void dialogsShowTheirData() {
        // The signed-in token and uuid are what the favourite dialogs get to act on the user's
        // data.
        AccessToken token = main.getAccessToken();
        String uuid = main.getCurrentUser().getUuid();
        Notification notice = notices().get(0);
        shows(new ConfirmDialogFragment("Borrar favorito", "¿Seguro?", "Borrar"), "Borrar favorito", "¿Seguro?");
        shows(new SelectLineDialogFragment(realm.where(Line.class).findAll(), null), "Línea 07 - Circular Centro");
        shows(new SelectLineDialogDarkFragment(realm.where(Line.class).findAll(), null), "Línea 07 - Circular Centro");
        // Stop rows read id + " · " + name, here for the stop with wayOrder 2.
        shows(new SelectStopDialogFragment(realm.where(ItineraryStop.class).findAll(), null), "1005 · Parque Las Flores");
        shows(new SelectUserLineDialogFragment(realm.where(UserLine.class).findAll(), null), "Línea 014 - Centro - Las Mercedes");
        shows(new NotificationDialogFragment(main, notice), "Nuevo horario de verano", "Líneas 014 y 021");
        shows(new LineFavouriteDialogFragment(realm, token, uuid, 7, "07"), "Linea 07");
        shows(new LineNotificationsDialogFragment(token, 14), "Nuevo horario de verano", "Líneas 014 y 021");
        shows(new StopFavouriteDialogFragment(realm, token, uuid, 1001, "Plaza del Ayuntamiento"), "Stop Plaza del Ayuntamiento");
    }

    @Test
    public void adapterRowsBindTheirItems() {
        // One RecyclerView is reused for every adapter and added to the activity's content, so it
        // is laid out and its rows bind.
        RecyclerView list = new RecyclerView(main);
        list.setLayoutManager(new LinearLayoutManager(main));
        main.addContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ArrayList<Alarm> alarms = list("[{\"line_id\":14,\"stop_description\":\"Parque Las Flores\",\"dias\":\"L,X\",\"hora\":\"08:15\"}]", Alarm.class);
        // The middle step carries markup; its row must show "Gire a la derecha" with the <b> tags
        // gone.
        ArrayList<GoogleMapsStep> steps = list("[{\"html_instructions\":\"Calle Mayor, 24\"},{\"html_instructions\":\"Gire a la <b>derecha</b>\","
                + "\"distance\":{\"text\":\"120 m\"},\"maneuver\":\"turn-right\"},{\"html_instructions\":\"Calle del Castillo, 8\"}]", GoogleMapsStep.class);
        ArrayList<StopArrival> arrivals = new ArrayList<>(Arrays.asList(new StopArrival(1001, "Plaza del Ayuntamiento", 14, "Las Mercedes", 11, 5)));
        arrivals.get(0).setLineName("Centro - Las Mercedes");
        // Copies the query results into a plain list for StopLinesAdapter.
        ArrayList<StopLine> stopLines = new ArrayList<>(realm.where(StopLine.class).findAll());

        // The alarm row joins days and time: "L,X" + " a las " + "08:15".
        rows(list, new AlarmsAdapter(main, alarms), "L,X a las 08:15");
        rows(list, new ItineraryAdapter(realm.where(ItineraryStop.class).findAll()),
                "(1001) Plaza del Ayuntamiento", "(1005) Parque Las Flores", "(1030) Estación Central");
        rows(list, new LinesAdapter(main, realm.where(Line.class).findAll()), "Línea 07", "Circular Centro");
        rows(list, new MapStepsAdapter(main, steps), "Calle Mayor, 24", "Gire a la derecha", "Calle del Castillo, 8");
        // The default and the favorites themes must both show the same title and line number.
        rows(list, new NotificationsAdapter(main, notices(), true), "Nuevo horario de verano", "014");
        rows(list, new NotificationsAdapter(main, notices(), true, NotificationsAdapter.THEME_FAVORITES), "Nuevo horario de verano", "014");
        rows(list, new StopArrivalsAdapter(main, arrivals), "Destino: Las Mercedes", "5 min");
        rows(list, new StopArrivalsAdapter(main, arrivals, StopArrivalsAdapter.THEME_DARK), "Destino: Las Mercedes", "5 min");
        rows(list, new StopLinesAdapter(stopLines), "014");
        rows(list, new StopLinesLargeAdapter(main, realm.where(StopLine.class).findAll()), "Línea 014", "Centro - Las Mercedes");
        rows(list, new UserLinesAdapter(main, realm.where(UserLine.class).findAll()), "Línea 014", "Centro - Las Mercedes");
        rows(list, new UserStopsAdapter(main, realm.where(UserStop.class).findAll()), "Parada Plaza del Ayuntamiento");
    }

    private ArrayList<Notification> notices() {
        return list(NOTICE, Notification.class);
    }

    /**
     * TypeToken.getParameterized builds ArrayList<T> at run time; because of erasure a bare
     * Class<T> cannot tell Gson the element type.
     */
    private <T> ArrayList<T> list(String json, Class<T> type) {
        return gson.fromJson(json, TypeToken.getParameterized(ArrayList.class, type).getType());
    }

    private void shows(DialogFragment dialog, String... texts) {
        dialog.show(main.getSupportFragmentManager(), "dialog");
        // Polls for up to 5 s, because the dialog's view exists only after the fragment
        // transaction runs.
        boolean shown = AppHost.waitFor(() -> dialog.getView() != null
                && AppHost.visibleTexts(dialog.requireView()).containsAll(Arrays.asList(texts)), 5000);
        assertTrue(dialog.getClass().getSimpleName() + AppHost.visibleTexts(dialog.requireView()), shown);
        // Dismissing before the next call frees the shared "dialog" tag and leaves only one dialog
        // on screen.
        dialog.dismiss();
    }

    private static void rows(RecyclerView list, RecyclerView.Adapter<?> adapter, String... texts) {
        // Setting a new adapter replaces the previous adapter's rows, so each check sees only this
        // adapter's texts.
        list.setAdapter(adapter);
        boolean shown = AppHost.waitFor(() -> AppHost.visibleTexts(list).containsAll(Arrays.asList(texts)), 3000);
        assertTrue(adapter.getClass().getSimpleName() + AppHost.visibleTexts(list), shown);
    }
}
