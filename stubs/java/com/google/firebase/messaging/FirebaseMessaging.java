// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (not the real Firebase SDK): no push
// service here. getToken answers, as a completed Task, a registration token made once per
// install: a random UUID kept in the application's SharedPreferences ("firebase_messaging",
// key "token"). The application is found with ActivityThread.currentApplication() (the
// platform's own, also set by Robolectric), since getInstance() takes no Context; without one
// the token lives for the process only.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final String PREFS = "firebase_messaging";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String processToken;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token());
    }

    private synchronized String token() {
        Application app = ActivityThread.currentApplication();
        if (app == null) {
            if (processToken == null) {
                processToken = newToken();
            }
            return processToken;
        }
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Application.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = newToken();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    private static String newToken() {
        return UUID.randomUUID().toString();
    }
}
