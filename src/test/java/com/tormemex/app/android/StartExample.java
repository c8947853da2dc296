package com.tormemex.app.android;

import android.app.Activity;
import android.content.Intent;

import com.tormemex.app.android.testing.AppHost;
import com.tormemex.app.android.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app from its launcher against the stub server, follows the activities it
 * starts until the main screen and prints each screen's class and visible texts.
 * Run with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        System.out.println("Stub server: " + AppHost.server().baseUrl());
        AppHost.device("5d2f8a1c9b3e7a60");
        AppHost.grantLocation();
        Intent intent = AppHost.launcherIntent();
        while (intent != null) {
            Activity screen = AppHost.open(intent).get();
            boolean main = screen instanceof MainActivity;
            if (main) {
                AppHost.waitFor(() -> false, 1000);
            }
            System.out.println("== " + screen.getClass().getName());
            for (String text : AppHost.visibleTexts(screen.getWindow().getDecorView())) {
                System.out.println("   " + text);
            }
            intent = main ? null : AppHost.nextStarted();
        }
    }
}
