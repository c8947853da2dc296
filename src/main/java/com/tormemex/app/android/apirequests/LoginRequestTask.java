/*
 * Requests an OAuth token by POSTing client credentials and stored login values as JSON, then
 * stamps the returned AccessToken with an absolute expiry time. The constructor takes the
 * ClientData and app version and obtains the EncryptedSharePreferences instance; doInBackground
 * builds the body, sends it and returns true only on HTTP 200. onPostExecute then passes the
 * AccessToken or the RequestResponse to the listener, which setListener must supply beforehand.
 */
package com.tormemex.app.android.apirequests;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.tormemex.app.android.models.AccessToken;
import com.tormemex.app.android.models.ClientData;
import com.tormemex.app.android.security.EncryptedSharePreferences;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class LoginRequestTask extends ApiRequestBaseTask {

    private static final String API_URL = "https://api-backend.example";
    private static final String LOGIN_ROUTE = "/oauth/token";

    private String username;
    private String password;
    private OnApiRequestTaskCompleted listener;
    private RequestResponse response;
    private AccessToken accessToken;
    private ClientData clientData;
    private final String appVersion;
    private final EncryptedSharePreferences encryptedSharePreferences;
    public LoginRequestTask(String appVersion,Context context,ClientData clientData) {
        super();
        this.username=username;
        this.password=password;
        this.clientData=clientData;
        this.appVersion=appVersion;
        this.encryptedSharePreferences= EncryptedSharePreferences.getInstance(context);
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {
            Gson gson = new Gson();

            Map<String, String> credentials = new HashMap<>();
            credentials.put("client_id", this.clientData.getId()+"");
            credentials.put("client_secret", this.clientData.getSecret());
            // The grant type, username and password are read from encryptedSharePreferences
            // through getGT, getUS and getPS, not from the task's own fields.
            credentials.put("grant_type",encryptedSharePreferences.getGT());
            credentials.put("username", encryptedSharePreferences.getUS());
            credentials.put("password", encryptedSharePreferences.getPS());
            credentials.put("app_version_code", this.appVersion);
            credentials.put("platform", "android");
            // The base URL is set before the request is sent with the relative token route.
            this.setApiUrl(API_URL);

            this.response = getServerResponse("POST", LOGIN_ROUTE, null, null, gson.toJson(credentials));

            try {
                if (this.response.getCode() == 200) {


                    JsonObject jsonObject = gson.fromJson(this.response.getBody(), JsonObject.class);
                    this.accessToken = gson.fromJson(jsonObject, AccessToken.class);

                    Calendar calendar = Calendar.getInstance();
                    // Expiry is now plus the lifetime in seconds: an expireIn of 3600 gives an
                    // expiresAt one hour after this call, measured on the device clock.
                    calendar.add(Calendar.SECOND, this.accessToken.getExpireIn());
                    this.accessToken.setExpiresAt(calendar.getTime());

                    return true;

                } else {
                    try {
                        JsonObject jsonObject = gson.fromJson(this.response.getBody(), JsonObject.class);
                        this.response.setErrorDetails(gson.fromJson(jsonObject, ErrorDetails.class));
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                    return false;
                }
            } catch (JsonSyntaxException jse) {
                // An unparsable body, in either the success or the error branch, sets this
                // message, and the method returns false below.
                this.response.setMessage("El servidor entregó un JSON con formato no válido.");
            }
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {

        if (success) {
            this.listener.onApiRequestTaskSucceed(this.accessToken);
        } else {
            this.listener.onApiRequestTaskFailed(this.response);
        }
    }

    public void setListener(OnApiRequestTaskCompleted listener) {
        this.listener = listener;
    }
}
