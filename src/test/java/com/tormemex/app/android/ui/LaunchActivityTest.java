/*
 * Robolectric tests drive LaunchActivity through the AppHost helper and judge each run by the next
 * activity it starts and by the ClientData, AccessToken and User records left in the default
 * Realm. setUp starts the stub server and gives AppHost a device id unique to the test. The
 * unreachable-server cases point the tormemex.api.base system property at a port that has just
 * been freed. They then call AppHost.server() again before expecting MainActivity. verify() asks
 * the stub server about the device directly, apart from the activity, so the tests can see
 * registration before and after a launch.
 */
package com.tormemex.app.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import com.tormemex.app.android.R;
import com.tormemex.app.android.models.AccessToken;
import com.tormemex.app.android.models.ClientData;
import com.tormemex.app.android.models.User;
import com.tormemex.app.android.testing.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import io.realm.Realm;

/** The launcher registers or signs in and opens the main screen; the retry path. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /**
     * Device id handed to AppHost in setUp; the stored User's uuid must equal it, and verify()
     * builds its URL from it.
     */
    private String device;

    @Before
    public void setUp() {
        AppHost.server();
        // The nanoTime suffix gives each test its own id, so the 404 expected before the first
        // launch cannot come from a device an earlier test registered.
        device = "dev" + System.nanoTime();
        AppHost.device(device);
    }

    /**
     * The progress bar must already be visible as soon as the activity is open; the intent
     * returned is whatever the launcher started next.
     */
    private Intent launch() {
        LaunchActivity launch = AppHost.<LaunchActivity>open(AppHost.launcherIntent()).get();
        assertEquals(View.VISIBLE, launch.findViewById(R.id.progress_bar).getVisibility());
        return AppHost.nextStarted();
    }

    @Test
    public void firstStartRegistersSignsInAndCreatesTheUser() throws Exception {
        // 404 before launch and 200 afterwards show that the launch itself registered this device.
        assertEquals(404, verify());
        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        Realm realm = Realm.getDefaultInstance();
        assertNotNull(realm.where(ClientData.class).findFirst());
        assertNotNull(realm.where(AccessToken.class).findFirst().getToken());
        assertEquals(device, realm.where(User.class).findFirst().getUuid());
        assertEquals(200, verify());
    }

    @Test
    public void laterStartSkipsLoginAndUpdatesTheUser() {
        // After the first launch registers and signs in, the stored version is lowered to 0.9 so
        // that only an update by the second launch can bring it back to 1.0.
        launch();
        Realm realm = Realm.getDefaultInstance();
        String token = realm.where(AccessToken.class).findFirst().getToken();
        assertEquals("1.0", realm.where(User.class).findFirst().getVersion());
        realm.beginTransaction();
        realm.where(User.class).findFirst().setVersion("0.9");
        realm.commitTransaction();

        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // An unchanged token and a single ClientData record show that the second launch neither
        // signed in nor registered again.
        assertEquals(token, realm.where(AccessToken.class).findFirst().getToken());
        assertEquals(1, realm.where(ClientData.class).count());
        assertEquals("1.0", realm.where(User.class).findFirst().getVersion());
    }

    @Test
    public void unreachableServerShowsTheAlertThenRetryGetsIn() throws Exception {
        // Binding port 0 takes a free port; closing the socket at once leaves nothing listening
        // there, so every request to it is refused.
        int deadPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        System.setProperty("tormemex.api.base", "http://127.0.0.1:" + deadPort);
        long start = SystemClock.uptimeMillis();
        LaunchActivity launch = AppHost.<LaunchActivity>open(AppHost.launcherIntent()).get();
        View alert = launch.findViewById(R.id.alert);
        assertTrue(AppHost.waitFor(() -> alert.getVisibility() == View.VISIBLE, 30000));
        long waited = SystemClock.uptimeMillis() - start;
        // Three retries 3000 ms apart take at least 3 × 3000 = 9000 ms; the 10000 ms bound allows
        // one second for the requests themselves.
        assertTrue("three retries 3 s apart, took " + waited, waited >= 9000 && waited < 10000);
        assertEquals(View.INVISIBLE, launch.findViewById(R.id.progress_bar).getVisibility());

        AppHost.server();
        launch.findViewById(R.id.retry_button).performClick();
        assertEquals(MainActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
    }

    @Test
    public void aCheckThatGetsNoAnswerIsRepeatedAndKeepsTheSignedInUser() throws Exception {
        launch();
        // Sets the initialized flag in the preferences file named by app_data_key before the
        // relaunch against a dead port.
        AppHost.app().getSharedPreferences(AppHost.app().getString(R.string.app_data_key), 0)
                .edit().putBoolean("initialized", true).apply();
        Realm realm = Realm.getDefaultInstance();
        String token = realm.where(AccessToken.class).findFirst().getToken();
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("tormemex.api.base", "http://127.0.0.1:" + socket.getLocalPort());
        }
        AppHost.open(AppHost.launcherIntent());
        // A condition that is never true makes waitFor a plain 300 ms pause, so the launch meets
        // the dead port before the server returns.
        AppHost.waitFor(() -> false, 300);
        AppHost.server();
        assertEquals(MainActivity.class.getName(), AppHost.nextStarted().getComponent().getClassName());
        // The same token and uuid after reaching MainActivity show that the unanswered check did
        // not drop the signed-in user.
        assertEquals(token, realm.where(AccessToken.class).findFirst().getToken());
        assertEquals(device, realm.where(User.class).findFirst().getUuid());
    }

    /**
     * Sends a GET to the stub server's verify path for this device and returns only the HTTP
     * status, without reading the body.
     */
    private int verify() throws Exception {
        URL url = new URL(AppHost.server().baseUrl() + "/api-backend.example/api/user/" + device + "/verify");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        return connection.getResponseCode();
    }
}
