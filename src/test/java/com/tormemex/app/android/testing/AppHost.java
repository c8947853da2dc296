package com.tormemex.app.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;
import stubs.AndroidKeyStoreStandIn;

/**
 * The host's part for tests and the start example: the stub server and the setting that points
 * the app at it, the device (its id, the key store, permissions a user grants), and following the
 * activities the app starts.
 */
public final class AppHost {

    private static StubServer server;

    private AppHost() {
    }

    /** Starts the stub server once, points the app at it and installs the key store stand-in. */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        System.setProperty("tormemex.api.base", server.baseUrl());
        AndroidKeyStoreStandIn.install();
        return server;
    }

    /**
     * Points the app at a server that answers every request with this code and body, once the gate
     * is open (null: at once); server() points it back. The caller stops the returned server.
     */
    public static HttpServer replying(int code, String body, CountDownLatch gate) throws IOException {
        HttpServer replying = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        replying.setExecutor(Executors.newCachedThreadPool());
        replying.createContext("/", exchange -> {
            try {
                if (gate != null) {
                    gate.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        replying.start();
        System.setProperty("tormemex.api.base", "http://127.0.0.1:" + replying.getAddress().getPort());
        return replying;
    }

    /** The arrivals the stub server gives now at a stop, in its order: line id, destination, minutes. */
    public static List<String[]> arrivals(int stopId) throws IOException {
        String xml = new String(new URL(server().baseUrl() + "/apps.transit.example/apps/apps_sae_llegadas_parada.asp?idParada="
                + stopId).openStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<linea>(\\d+)</linea><destinoLinea>([^<]*)</destinoLinea>.*?<minutosParaLlegar>(\\d+)<")
                .matcher(xml);
        List<String[]> arrivals = new ArrayList<>();
        while (m.find()) {
            arrivals.add(new String[] {m.group(1), m.group(2), m.group(3)});
        }
        return arrivals;
    }

    /** Keeps the app's and the test's reading of the arrivals within one minute. */
    public static void awayFromMinuteTurn() throws InterruptedException {
        while (System.currentTimeMillis() % 60000 > 45000) {
            Thread.sleep(500);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sets the device's ANDROID_ID, the id the app registers with. */
    public static void device(String androidId) {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    /** Grants the location permission, as a user would in the system dialog. */
    public static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Runs the main looper (and its clock, so delayed retries fire) while requests run on their
     * threads, until the condition holds; false after the timeout.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.nanoTime() + timeoutMillis * 1_000_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.nanoTime() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 15000);
    }

    /** The launcher intent of the app, as the manifest declares it. */
    public static Intent launcherIntent() {
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    /** Waits for the next activity the app starts and returns its intent, or null. */
    public static Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Creates, starts and resumes the activity an intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A first start on a new device: runs the launcher until the main screen opens, and returns
     * the main screen's controller.
     */
    public static <T extends Activity> ActivityController<T> signIn() {
        server();
        device("dev" + System.nanoTime());
        open(launcherIntent());
        ActivityController<T> main = open(nextStarted());
        waitFor(() -> false, 500);
        return main;
    }

    /** Lays a list out on a tall screen and returns the visible texts of each of its rows. */
    public static List<List<String>> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(visibleTexts(list.getChildAt(i)));
        }
        return rows;
    }

    /** The texts a user sees on a screen, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
