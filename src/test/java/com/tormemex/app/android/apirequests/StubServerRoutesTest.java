package com.tormemex.app.android.apirequests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.tormemex.app.android.models.AccessToken;
import com.tormemex.app.android.models.ClientData;
import com.tormemex.app.android.models.Fares;
import com.tormemex.app.android.models.GoogleMapsRoute;
import com.tormemex.app.android.models.StopLine;
import com.tormemex.app.android.testing.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** One route per host of the stub server, driven through the app's own request tasks. */
@RunWith(RobolectricTestRunner.class)
public class StubServerRoutesTest {

    private final Context context = AppHost.app();

    /** Listener that records how a task ended. */
    private static final class Outcome implements OnApiRequestTaskCompleted {
        Object data;
        RequestResponse failure;
        boolean done;

        @Override
        public void onApiRequestTaskSucceed(Object responseData) {
            data = responseData;
            done = true;
        }

        @Override
        public void onApiRequestTaskFailed(RequestResponse requestResponse) {
            failure = requestResponse;
            done = true;
        }
    }

    private static Outcome run(ApiRequestBaseTask task, Outcome outcome) {
        task.execute();
        assertTrue(AppHost.waitFor(() -> outcome.done));
        return outcome;
    }

    @Before
    public void setUp() {
        AppHost.server();
    }

    @Test
    public void backendAndServiceHostRegisterSignInAndCreateTheUser() {
        String uuid = "routes" + System.nanoTime();
        UserRequestVerifyTask verify = new UserRequestVerifyTask(uuid);
        assertEquals(404, run(verify, listen(verify)).failure.getCode());

        OauthRequestTask oauth = new OauthRequestTask(uuid);
        Outcome registered = run(oauth, listen(oauth));
        ClientData client = (ClientData) registered.data;
        assertNotNull(client.getSecret());

        LoginRequestTask login = new LoginRequestTask("1.0", context, client);
        AccessToken token = (AccessToken) run(login, listen(login)).data;
        assertTrue(token.getExpiresAt().getTime() > System.currentTimeMillis());

        CreateUserRequestTask create = new CreateUserRequestTask(token, uuid, "push-token", "20.4.2", "es");
        assertNotNull(run(create, listen(create)).data);
        UserRequestVerifyTask again = new UserRequestVerifyTask(uuid);
        assertEquals(Boolean.TRUE, run(again, listen(again)).data);

        GetStopRequestTask unknownStop = new GetStopRequestTask(token, 999999);
        assertEquals(404, run(unknownStop, listen(unknownStop)).failure.getCode());
    }

    @Test
    public void transitHostsAndDirectionsAnswerFromTheData() {
        GetStopLinesRequestTask stopLines = new GetStopLinesRequestTask(1001, context);
        @SuppressWarnings("unchecked")
        List<StopLine> lines = (List<StopLine>) run(stopLines, listen(stopLines)).data;
        assertEquals(List.of(7, 14, 21, 130), lines.stream().map(StopLine::getId).sorted().collect(Collectors.toList()));

        GetFaresRequestTask faresTask = new GetFaresRequestTask(14, 1002, 1014, context);
        Fares fares = (Fares) run(faresTask, listen(faresTask)).data;
        assertEquals(List.of("1.85", "1.25", "0.85", "0.40"), List.of(fares.getCashFare(), fares.getBonoFare(),
                fares.getStudentFare(), fares.getJubiladoFare()));

        GetDirectionsRequestTask directions = new GetDirectionsRequestTask(28.4592047, -16.2534887, 28.4600, -16.2530,
                "es", "key");
        @SuppressWarnings("unchecked")
        GoogleMapsRoute route = ((ArrayList<GoogleMapsRoute>) run(directions, listen(directions)).data).get(0);
        List<LatLng> path = PolyUtil.decode(route.getOverviewPolyline().getPoints());
        assertEquals(28.45920, path.get(0).latitude, 1e-5);
        assertEquals(-16.2530, path.get(path.size() - 1).longitude, 1e-5);
        assertTrue(route.getLegs().get(0).getSteps().size() > 0);
    }

    private static Outcome listen(Object task) {
        Outcome outcome = new Outcome();
        try {
            task.getClass().getMethod("setListener", OnApiRequestTaskCompleted.class).invoke(task, outcome);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return outcome;
    }
}
