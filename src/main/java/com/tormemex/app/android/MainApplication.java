/*
 * Configures Realm as the default store with schema version 1 and the Migration class, then on
 * Android 8.0 and later registers the default notification channel with its id and name from
 * string resources.
 */
package com.tormemex.app.android;

import android.app.Application;
import android.app.NotificationManager;
import android.os.Build;

import com.tormemex.app.android.models.realm.Migration;
import com.tormemex.app.android.ui.NotificationChannelFactory;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * Sets up the local store and the default notification channel before any screen starts.
 */
public class MainApplication extends Application {

    private static final long SCHEMA_VERSION = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        // Realm must be initialised before its default configuration is set.
        Realm.init(this);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .schemaVersion(SCHEMA_VERSION)
                .migration(new Migration())
                .build());
        // Notification channels exist only from API 26; older versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(NotificationChannelFactory.create(
                    getString(R.string.default_notification_channel_id),
                    getString(R.string.default_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
    }
}
