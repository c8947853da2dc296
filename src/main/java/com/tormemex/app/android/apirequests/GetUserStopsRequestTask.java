/*
 * Fetches a user's stops with an authenticated GET on the formatted stops route and builds a list
 * of UserStop objects from the reply. The constructor sets the bearer token from the AccessToken;
 * doInBackground returns true only when the code is 200, and onPostExecute uses that flag to hand
 * the listener either the stops list or the RequestResponse. setListener has to run before
 * completion, since onPostExecute calls the listener directly.
 */
package com.tormemex.app.android.apirequests;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.tormemex.app.android.models.AccessToken;
import com.tormemex.app.android.models.UserStop;

import java.util.ArrayList;

public class GetUserStopsRequestTask extends ApiRequestBaseTask {

    private static final String ROUTE = "/users/%s/stops";

    private final String userUUID;
    private OnApiRequestTaskCompleted listener;
    private RequestResponse response;
    private ArrayList<UserStop> stops;

    public GetUserStopsRequestTask(AccessToken accessToken, String userUUID) {
        super();

        setAccessToken(accessToken.getToken());

        this.userUUID = userUUID;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {
            Gson gson = new Gson();

            // If getServerResponse returns null, the getCode call below throws
            // NullPointerException, which the outer catch turns into a false result with a null
            // response for the listener.
            this.response = getServerResponse("GET", String.format(ROUTE, this.userUUID), null, null, null);

            try {
                if (this.response.getCode() == 200) {
                    this.stops = new ArrayList<>();
                    JsonObject jsonObject = gson.fromJson(this.response.getBody(), JsonObject.class);
                    JsonArray data = jsonObject.getAsJsonArray("data");
                    for (JsonElement userStopItem : data) {
                        UserStop userStop = gson.fromJson(userStopItem.getAsJsonObject(), UserStop.class);
                        this.stops.add(userStop);
                    }

                    return true;
                } else if (this.response.getCode() >= 400) {
                    try {
                        JsonObject jsonObject = gson.fromJson(this.response.getBody(), JsonObject.class);
                        this.response.setErrorDetails(gson.fromJson(jsonObject, ErrorDetails.class));
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                    return false;
                }
            } catch (JsonSyntaxException jse) {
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
            this.listener.onApiRequestTaskSucceed(this.stops);
        } else {
            this.listener.onApiRequestTaskFailed(this.response);
        }
    }

    public void setListener(OnApiRequestTaskCompleted listener) {
        this.listener = listener;
    }
}
