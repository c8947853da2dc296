/*
 * Updates a user's record by POSTing the app version, Firebase token and language as JSON to the
 * user's route under the /api base. The constructor keeps the AccessToken both as the bearer token
 * and as the success payload. doInBackground returns true only on HTTP 200. onPostExecute then
 * gives the listener that same AccessToken on success, not anything parsed from the reply, or the
 * RequestResponse on failure.
 */
package com.tormemex.app.android.apirequests;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.tormemex.app.android.models.AccessToken;

import java.util.HashMap;
import java.util.Map;

public class UpdateUserRequestTask extends ApiRequestBaseTask {

    private static final String API_URL = "https://api-backend.example";
    private static final String ROUTE = "/users/%s";

    private final String uuid;
    private final String firebaseToken;
    private final String appVersion;
    private final String language;
    private OnApiRequestTaskCompleted listener;
    private RequestResponse response;
    /**
     * Held only to return to the listener on success; the reply body never replaces it.
     */
    private AccessToken accessToken;

    public UpdateUserRequestTask(AccessToken accessToken, String uuid, String firebaseToken, String appVersion, String language) {
        super();

        setAccessToken(accessToken.getToken());

        this.accessToken = accessToken;
        this.uuid = uuid;
        this.firebaseToken = firebaseToken;
        this.appVersion = appVersion;
        this.language = language;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {
            Gson gson = new Gson();

            Map<String, String> data = new HashMap<>();
            data.put("version", this.appVersion);
            data.put("token", this.firebaseToken);
            data.put("language", this.language);
            System.out.println(data);
            // The base is given a /api suffix here, while the route itself starts at /users.
            this.setApiUrl(API_URL+"/api");

            this.response = getServerResponse("POST", String.format(ROUTE, this.uuid), null, null, gson.toJson(data));

            try {
                if (this.response.getCode() == 200) {
                    // A 200 reply is accepted without reading its body.
                    return true;
                } else {
                    // Every other code, including other 2xx ones, has its body parsed into
                    // ErrorDetails on the response.
                    try {
                        JsonObject jsonObject = gson.fromJson(this.response.getBody(), JsonObject.class);
                        this.response.setErrorDetails(gson.fromJson(jsonObject, ErrorDetails.class));
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                    return false;
                }
            } catch (JsonSyntaxException jse) {
                // Only the error branch parses JSON, so this catch handles an unparsable error
                // body.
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
