/*
 * Fetches one stop by id from the main API, authenticated with the access token, and passes either
 * the Stop or the failed response to a listener. doInBackground builds the path from the id,
 * parses a 200 body into a Stop and returns whether one was obtained. onPostExecute reads that
 * Boolean and calls the listener, which setListener must have set first.
 */
package com.tormemex.app.android.apirequests;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.tormemex.app.android.models.AccessToken;
import com.tormemex.app.android.models.Stop;

import java.util.Locale;

public class GetStopRequestTask extends ApiRequestBaseTask  {

    /**
     * Filled with Locale.ENGLISH in the format call, which keeps ASCII digits: stop 42 gives
     * "/stops/42".
     */
    private static final String ROUTE = "/stops/%d";

    private RequestResponse response;
    private OnApiRequestTaskCompleted listener;

    private final Integer stopId;

    // set returned data
    private Stop stop;

    public GetStopRequestTask(AccessToken accessToken, Integer stopId) {
        super.setAccessToken(accessToken.getToken());

        this.stopId = stopId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Gson gson = new Gson();

            response = getServerResponse("GET", String.format(Locale.ENGLISH, ROUTE, stopId), null, null, null);

            try {
                if (response.getCode() == 200) {
                    // A body that is not a JSON object throws JsonSyntaxException, which is
                    // handled below as a failure, and an empty body fails with no stop.
                    JsonObject jsonObject = gson.fromJson(response.getBody(), JsonObject.class);
                    stop = gson.fromJson(jsonObject, Stop.class);
                    return stop != null;
                } else if (response.getCode() >= 400) {
                    try {
                        // An empty body gives null here, so setErrorDetails receives null.
                        JsonObject errorDetails = gson.fromJson(response.getBody(), JsonObject.class);
                        response.setErrorDetails(gson.fromJson(errorDetails, ErrorDetails.class));
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JsonSyntaxException e){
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
            listener.onApiRequestTaskSucceed(stop);
        } else {
            listener.onApiRequestTaskFailed(response);
        }
    }

    public void setListener(OnApiRequestTaskCompleted listener) {
        this.listener = listener;
    }
}
