/*
 * Fetches one user's alarms from the main API, authenticated with the access token, and passes
 * either the list or the failed response to a listener. The user id goes into the path, and a 200
 * JSON array is mapped into Alarm objects one element at a time. onPostExecute then passes the
 * list or the RequestResponse on, according to the Boolean that doInBackground returned.
 * setListener must be called before onPostExecute runs, because the listener is used without a
 * null check.
 */
package com.tormemex.app.android.apirequests;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.tormemex.app.android.models.AccessToken;
import com.tormemex.app.android.models.Alarm;

import java.util.ArrayList;

public class GetUserAlarmsRequestTask extends ApiRequestBaseTask {

    private static final String ROUTE = "/users/%s/alarms";

    private RequestResponse response;
    private OnApiRequestTaskCompleted listener;

    private final String userUUID;

    // set returned data
    private ArrayList<Alarm> alarms;

    public GetUserAlarmsRequestTask(AccessToken accessToken, String userUUID) {
        super.setAccessToken(accessToken.getToken());
        this.userUUID = userUUID;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Gson gson = new Gson();

            // %s inserts the id as given, so "abc" gives "/users/abc/alarms".
            response = getServerResponse("GET", String.format(ROUTE, userUUID), null, null, null);

            try {
                if (response.getCode() == 200) {
                    alarms = new ArrayList<>();

                    // An empty body makes Gson return null, and the loop's NullPointerException is
                    // caught at the end as a failure. An empty array "[]" succeeds with an empty
                    // list.
                    JsonArray jsonArray = gson.fromJson(response.getBody(), JsonArray.class);

                    for (JsonElement jsonArrayElement : jsonArray) {
                        JsonObject jsonObject = jsonArrayElement.getAsJsonObject();

                        Alarm alarm = gson.fromJson(jsonObject, Alarm.class);

                        alarms.add(alarm);
                    }
                    return true;
                } else if (response.getCode() >= 400) {
                    try {
                        JsonObject errorDetails = gson.fromJson(response.getBody(), JsonObject.class);
                        response.setErrorDetails(gson.fromJson(errorDetails, ErrorDetails.class));
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JsonSyntaxException | IllegalStateException e){
                response.setMessage("El servidor entregó un JSON con formato no válido.");
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            listener.onApiRequestTaskSucceed(alarms);
        } else {
            listener.onApiRequestTaskFailed(response);
        }
    }

    public void setListener(OnApiRequestTaskCompleted listener) {
        this.listener = listener;
    }
}
