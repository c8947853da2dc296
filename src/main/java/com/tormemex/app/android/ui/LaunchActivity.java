/*
 * Runs at launch to pick the first screen and to make sure the device has a server user and a
 * current access token. onCreate parses notification extras from the launch intent. onResume sends
 * an alert or alarm notification straight to its screen; otherwise it runs checkUserValidation,
 * requestAccess when needed, loginAndRegister, registerDeviceAndGoToMainActivity and
 * createUserWithToken, each started from the previous step's success callback. The steps share the
 * ANDROID_ID read in onResume and the user, accessToken and ClientData held in inherited fields
 * and in Realm. Each network step retries itself 3 s apart and shows the alert when it gives up.
 */
package com.tormemex.app.android.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tormemex.app.android.R;
import com.tormemex.app.android.apirequests.CreateUserRequestTask;
import com.tormemex.app.android.apirequests.LoginRequestTask;
import com.tormemex.app.android.apirequests.OauthRequestTask;
import com.tormemex.app.android.apirequests.OnApiRequestTaskCompleted;
import com.tormemex.app.android.apirequests.RequestResponse;
import com.tormemex.app.android.apirequests.UpdateUserRequestTask;
import com.tormemex.app.android.apirequests.UserRequestVerifyTask;
import com.tormemex.app.android.firebase.RemoteNotification;
import com.tormemex.app.android.models.AccessToken;
import com.tormemex.app.android.models.ClientData;
import com.tormemex.app.android.models.User;
import com.tormemex.app.android.security.EncryptedSharePreferences;
import com.tormemex.app.android.ui.notifications.AlarmNotificationActivity;
import com.tormemex.app.android.ui.notifications.AlertNotificationActivity;

import java.util.Calendar;
import java.util.Locale;

/**
 * The realm, gson, user and accessToken members used here come from BaseActivity; user and
 * accessToken are cleared in requestAccess, and accessToken is replaced after each login.
 */
public class LaunchActivity extends BaseActivity {

    private EncryptedSharePreferences encryptedSharePreferences;
    /**
     * Read anew on each onResume, before any task is built, and used by the verify and OAuth tasks
     * and as the new user's uuid.
     */
    private String deviceAndroidID;

    private int REQUEST_CODE = 22;
    /**
     * Built in onCreate whenever the launch intent has extras, and null otherwise; onResume
     * consumes it when its type is positive.
     */
    private RemoteNotification pendingNotification;

    private ProgressBar progressBar;
    private TextView alert;
    private Button retryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        encryptedSharePreferences = EncryptedSharePreferences.getInstance(this.getApplicationContext());
        init();
        // Any extras at all create a notification, even if none of the keys below are present;
        // each field is copied only when its key exists.
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            pendingNotification = new RemoteNotification();
            if (bundle.containsKey("type")) {
                // The numeric fields arrive as strings and are parsed here and for the ids below;
                // a value that is not a decimal integer makes Integer.parseInt throw
                // NumberFormatException and ends onCreate there.
                int type = Integer.parseInt(bundle.getString("type"));
                pendingNotification.setType(type);
            }
            if (bundle.containsKey("title"))
                pendingNotification.setTitle(bundle.getString("title"));
            if (bundle.containsKey("body"))
                pendingNotification.setBody(bundle.getString("body"));
            if (bundle.containsKey("notification_id"))
                pendingNotification.setId(Integer.parseInt(bundle.getString("notification_id")));
            if (bundle.containsKey("stop_id"))
                pendingNotification.setStopId(Integer.parseInt(bundle.getString("stop_id")));
            if (bundle.containsKey("stop_name"))
                pendingNotification.setStopName(bundle.getString("stop_name"));
            if (bundle.containsKey("line_id"))
                pendingNotification.setLineId(Integer.parseInt(bundle.getString("line_id")));
        }

        progressBar = findViewById(R.id.progress_bar);
        alert = findViewById(R.id.alert);
        retryButton = findViewById(R.id.retry_button);
        // Retry restarts at the OAuth step with attempt 0, not at verification, so on an
        // initialized app it first wipes the stored user and token.
        retryButton.setOnClickListener(view -> requestAccess(0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read here rather than in onCreate, so every task built during this resume, including
        // later retries, uses this value.
        deviceAndroidID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // A notification of type 1 or 2 opens its screen directly, skipping user validation, and
        // is then cleared, so Back to this screen goes on to the main screen. Any other positive
        // type matches no case and starts nothing.
        if (pendingNotification != null && pendingNotification.getType() > 0) {
            int type = pendingNotification.getType();
            switch (type) {
                case 1: //alert
                    Intent intent = new Intent(LaunchActivity.this, AlertNotificationActivity.class);
                    // The notification is passed as JSON under "notification" for the target
                    // screen to read back.
                    intent.putExtra("notification", gson.toJson(pendingNotification));
                    startActivity(intent);
                    break;
                case 2: //alarm
                    Intent i = new Intent(LaunchActivity.this, AlarmNotificationActivity.class);
                    i.putExtra("notification", gson.toJson(pendingNotification));
                    startActivity(i);
                    break;
            }
            pendingNotification = null;
        } else
            checkUserValidation(0);
    }

    /**
     * Asks the server whether this ANDROID_ID belongs to a valid user, with the answer arriving in
     * the listener as a Boolean. A valid user skips OAuth and logs in with the stored ClientData;
     * an invalid one goes to requestAccess. attempt counts retries already spent and is carried
     * into requestAccess on failure.
     */
    private void checkUserValidation(int attempt) {
        UserRequestVerifyTask userRequestVerifyTask = new UserRequestVerifyTask(deviceAndroidID);
        userRequestVerifyTask.setListener(new OnApiRequestTaskCompleted() {
            @Override
            public void onApiRequestTaskSucceed(Object result) {
                Log.d("result", result.toString());
                boolean isUserValid = (boolean) result;
                if (!isUserValid)
                    requestAccess(0);
                else {
                    // Clearing resetUserData records that stored user data is kept, the opposite
                    // of what requestAccess sets before it wipes Realm.
                    getSharedPreferences(getString(R.string.app_data_key), MODE_PRIVATE)
                            .edit()
                            .putBoolean("resetUserData", false)
                            .apply();
                    // Reuses the credentials saved by an earlier OAuth success; with none stored,
                    // access is requested again even though the server accepts the user.
                    ClientData clientData = realm.where(ClientData.class).findFirst();
                    if (clientData != null) {
                        // A new ClientData is built from the id and secret instead of passing on
                        // the object the query returned.
                        ClientData plainClientData = new ClientData(clientData.getId(), clientData.getSecret());
                        loginAndRegister(0, plainClientData);
                    } else {
                        requestAccess(0);
                    }
                }
            }

            @Override
            public void onApiRequestTaskFailed(RequestResponse requestResponse) {
                // A check the server answered (the user is unknown) falls through to a new OAuth
                // request at attempt + 1. One that got no answer (code 0) is checked again, so a
                // network error does not wipe the stored user. Either way at most three more tries
                // (attempts 1 to 3) are made, 3 s apart, before the alert is shown.
                if (attempt < 3) {
                    new Handler().postDelayed(
                            () -> {
                                if (requestResponse.getCode() == 0) {
                                    checkUserValidation(attempt + 1);
                                } else {
                                    requestAccess(attempt + 1);
                                }
                            },
                            3000
                    );
                } else {
                    Log.e("LaunchActivity", "Login failed!");
                    progressBar.setVisibility(View.INVISIBLE);
                    alert.setVisibility(View.VISIBLE);
                }
            }
        });
        userRequestVerifyTask.execute();
    }

    /**
     * Gets new client credentials from the OAuth endpoint for this ANDROID_ID, stores them and
     * logs in with them. On an app marked initialized it first sets resetUserData and deletes
     * every stored User and AccessToken, so the later steps log in afresh and create a new user.
     */
    private void requestAccess(final int attempt) {
        //remover dados a mais
        SharedPreferences preferences = getSharedPreferences(getString(R.string.app_data_key), MODE_PRIVATE);
        // With the flag absent it defaults to false and nothing is wiped.
        if (preferences.getBoolean("initialized", false)) {
            preferences.edit().putBoolean("resetUserData", true).apply();
            //wipe realm
            this.user = null;
            this.accessToken = null;
            // ClientData is not deleted here; the OAuth result below is written over it.
            getRealm().beginTransaction();
            getRealm().delete(User.class);
            getRealm().delete(AccessToken.class);
            getRealm().commitTransaction();
        }
        OauthRequestTask oauthRequestTask = new OauthRequestTask(deviceAndroidID);
        oauthRequestTask.setListener(new OnApiRequestTaskCompleted() {
            @Override
            public void onApiRequestTaskSucceed(Object result) {
                final ClientData clientData = (ClientData) result;
                realm.beginTransaction();
                // Saved so a later launch with a still valid user can log in without OAuth;
                // copyToRealmOrUpdate overwrites a stored object with the same primary key.
                realm.copyToRealmOrUpdate(clientData);
                realm.commitTransaction();
                // The task's own result object is passed on, and login starts at attempt 0 because
                // each step counts its own retries.
                LaunchActivity.this.loginAndRegister(0, clientData);
            }

            @Override
            public void onApiRequestTaskFailed(RequestResponse requestResponse) {
                // Example: tries at attempt 0, 1 and 2 fail and each schedules the next, 3000 ms
                // later, with attempt + 1; the try at attempt 3 fails into the else branch, so a
                // run gives up after four tries and about 9 s of delays. loginAndRegister and
                // createUserWithToken follow the same pattern.
                if (attempt < 3) {
                    new Handler().postDelayed(
                            () -> LaunchActivity.this.requestAccess(attempt + 1),
                            3000
                    );
                } else {
                    Log.e("LaunchActivity", "Login failed!");
                    progressBar.setVisibility(View.INVISIBLE);
                    alert.setVisibility(View.VISIBLE);
                }
            }
        });
        oauthRequestTask.execute();
    }

    /**
     * Makes sure an unexpired access token is held before registering the device, requesting one
     * only when none is held or it has expired. Its retries keep the same ClientData.
     */
    private void loginAndRegister(final Integer attempt, final ClientData clientData) {
        // Showing the progress bar and hiding the alert here is what clears the failure state when
        // a retry reaches this step.
        progressBar.setVisibility(View.VISIBLE);
        alert.setVisibility(View.GONE);
        // Example: expiresAt 10:00 checked at 10:05 is before now, so a new login runs; checked at
        // 09:59 the held token is used. A token expiring at this exact instant is still used,
        // since before is strict.
        if (this.accessToken == null || this.accessToken.getExpiresAt().before(Calendar.getInstance().getTime())) {
            // If the package lookup fails, login still goes ahead with the version passed as
            // "unknown".
            String versionName = "unknown";
            try {
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            LoginRequestTask loginRequestTask = new LoginRequestTask(versionName, this.getApplicationContext(), clientData);
            loginRequestTask.setListener(new OnApiRequestTaskCompleted() {
                @Override
                public void onApiRequestTaskSucceed(Object result) {
                    final AccessToken accessToken = (AccessToken) result;
                    realm.beginTransaction();
                    // Every stored token is deleted before the new one is copied in, so only the
                    // new token stays stored after this commit.
                    realm.delete(AccessToken.class);
                    realm.copyToRealm(accessToken);
                    realm.commitTransaction();
                    // The field is what the expiry test above checks on later calls.
                    LaunchActivity.this.accessToken = accessToken;
                    LaunchActivity.this.registerDeviceAndGoToMainActivity();
                }

                @Override
                public void onApiRequestTaskFailed(RequestResponse requestResponse) {
                    //check again
                    if (attempt < 3) {
                        new Handler().postDelayed(
                                () -> LaunchActivity.this.loginAndRegister(attempt + 1, clientData),
                                3000
                        );
                    } else {
                        Log.e("LaunchActivity", "Login failed!");
                        progressBar.setVisibility(View.INVISIBLE);
                        alert.setVisibility(View.VISIBLE);
                    }
                }
            });
            loginRequestTask.execute();
        } else {
            registerDeviceAndGoToMainActivity();
        }
    }

    /**
     * With no user held in memory, a user is created under the device's FCM token. With one, the
     * server copy is updated with the current app version and language, and the main screen opens
     * whether or not that update succeeds.
     */
    private void registerDeviceAndGoToMainActivity() {
        if (this.user == null) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            // The user is created only when the FCM token is obtained. If the
                            // token task fails, the alert and its retry button are shown.
                            if (task.isSuccessful()) {
                                createUserWithToken(task.getResult(), 0);
                            } else {
                                progressBar.setVisibility(View.INVISIBLE);
                                alert.setVisibility(View.VISIBLE);
                            }
                        }
                    });
        } else {
            String language = Locale.getDefault().getLanguage();
            String versionName;
            try {
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException exception) {
                // Unlike the login step, a missing package here is not defaulted to "unknown" but
                // rethrown unchecked.
                throw new RuntimeException(exception);
            }
            UpdateUserRequestTask task = new UpdateUserRequestTask(
                    getAccessToken(), this.user.getUuid(), null, versionName, language
            );
            task.setListener(new OnApiRequestTaskCompleted() {
                @Override
                public void onApiRequestTaskSucceed(Object result) {
                    realm.beginTransaction();
                    // The local user takes the new version and language only after the server
                    // accepted them, inside the transaction.
                    LaunchActivity.this.user.setVersion(versionName);
                    LaunchActivity.this.user.setLanguage(language);
                    realm.copyToRealmOrUpdate(LaunchActivity.this.user);
                    realm.commitTransaction();
                    goToMainActivity();
                }

                @Override
                public void onApiRequestTaskFailed(RequestResponse requestResponse) {
                    Log.e("LAUNCH", "Error updating user.");
                    // A failed update is not retried; the local user keeps its old version and
                    // language and the app still moves on.
                    goToMainActivity();
                }
            });
            task.execute();
        }
    }

    /**
     * Registers a new user on the server with the FCM token, then stores a matching User locally
     * and opens the next screen. Retries reuse the token already obtained rather than asking FCM
     * again.
     */
    private void createUserWithToken(final String token, final Integer attempt) {
        // The user is keyed by the ANDROID_ID. It records the package versionName, as the update
        // path does.
        String uuid = deviceAndroidID;
        String language = Locale.getDefault().getLanguage();
        String versionName;
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            throw new RuntimeException(exception);
        }
        CreateUserRequestTask createUserRequestTask = new CreateUserRequestTask(getAccessToken(), uuid, token, versionName, language);
        createUserRequestTask.setListener(new OnApiRequestTaskCompleted() {
            @Override
            public void onApiRequestTaskSucceed(Object result) {
                // The local User is built from the values sent, not from the result, which is
                // ignored; platform is fixed to "android".
                User user = new User();
                user.setUuid(uuid);
                user.setFirebaseToken(token);
                user.setPlatform("android");
                user.setVersion(versionName);
                user.setLanguage(language);
                realm.beginTransaction();
                realm.copyToRealmOrUpdate(user);
                realm.commitTransaction();
                goToMainActivity();
            }

            @Override
            public void onApiRequestTaskFailed(RequestResponse requestResponse) {
                if (attempt < 3) {
                    new Handler().postDelayed(
                            () -> LaunchActivity.this.createUserWithToken(token, attempt + 1),
                            3000
                    );
                } else {
                    // Reached when the try at attempt 3 fails, the fourth in a row for this token.
                    Log.e("LAUNCH", "Error creating user.");
                    progressBar.setVisibility(View.INVISIBLE);
                    alert.setVisibility(View.VISIBLE);
                }
            }
        });
        createUserRequestTask.execute();
    }

    private void goToMainActivity() {
        // A pending notification of type 2 opens the alarm screen, and any other positive type the
        // alert screen. One built from extras that had no "type" key (type 0) opens the main
        // screen.
        if (pendingNotification != null && pendingNotification.getType() > 0) {
            if (pendingNotification.getType() != 2) {
                Intent intent = new Intent(LaunchActivity.this, AlertNotificationActivity.class);
                intent.putExtra("notification", gson.toJson(pendingNotification));
                // NEW_TASK with CLEAR_TASK removes this activity and everything under it, so Back
                // from the next screen does not return here, unlike the direct opens in onResume,
                // which set no flags.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                Intent intent = new Intent(LaunchActivity.this, AlarmNotificationActivity.class);
                intent.putExtra("notification", gson.toJson(pendingNotification));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
            // The same flags leave the main screen as the only activity in its task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

}
