/*
 * Base activity whose subclasses must call init. init lazily opens the default Realm, builds
 * AppData over a private preferences file and a Gson instance, and loads the first stored User and
 * AccessToken. Until init runs, the protected fields and the getters return null.
 * checkTokenValidity sends the user to LaunchActivity when no token exists or it has expired.
 * onDestroy closes the Realm that init opened.
 */
package com.tormemex.app.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.tormemex.app.android.R;
import com.tormemex.app.android.models.AccessToken;
import com.tormemex.app.android.models.User;
import com.tormemex.app.android.utils.AppData;

import io.realm.Realm;

import java.util.Calendar;

public class BaseActivity extends AppCompatActivity {
    protected AppData appData;
    protected User user;
    protected AccessToken accessToken;
    protected Realm realm;
    protected Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the instance init opened.
        if (realm != null) {
            realm.close();
        }
    }

    /**
     * Each step runs only while its field is null, so repeated calls keep the same objects. The
     * User and AccessToken lookups rely on realm being set by the first step. When no rows exist,
     * those fields stay null and are queried again on the next call.
     */
    protected void init() {
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }
        if (this.appData == null) {
            this.appData = new AppData(getSharedPreferences(getString(R.string.app_data_key), Context.MODE_PRIVATE));
        }
        if (gson == null) {
            gson = new Gson();
        }
        if (this.user == null) {
            this.user = realm.where(User.class).findFirst();
        }
        if (this.accessToken == null) {
            this.accessToken = realm.where(AccessToken.class).findFirst();
        }
    }

    public User getCurrentUser() {
        return user;
    }

    public Realm getRealm() {
        return realm;
    }

    public AppData getAppData() {
        return appData;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    protected void checkTokenValidity() {
        // A token counts as expired only if expiresAt is strictly before now. Without init,
        // accessToken is null and this always redirects.
        if (accessToken == null || accessToken.getExpiresAt().before(Calendar.getInstance().getTime())) {
            clearTokenAndGoLaunchActivity();
        }
    }

    public void clearTokenAndGoLaunchActivity() {
        // A set realm means init ran. Every AccessToken row is deleted, not just the loaded one.
        if (realm != null) {
            realm.beginTransaction();
            realm.delete(AccessToken.class);
            realm.commitTransaction();
        }
        // Abrir actividad de inicio
        var intent = new Intent(getApplicationContext(), LaunchActivity.class);
        // NEW_TASK combined with CLEAR_TASK empties the existing task, so pressing back from
        // LaunchActivity cannot return to the screens behind it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
