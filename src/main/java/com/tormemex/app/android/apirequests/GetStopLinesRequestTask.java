/*
 * Fetches the lines serving one stop from a separate JSON service and passes either the list or
 * the failed response to a listener. The constructor caches an app token from
 * EncryptedSharePreferences in a static field, and doInBackground sends that token with the stop
 * id. A 200 body must be an object whose "data" array holds one StopLine object per element.
 * onPostExecute passes the list or the RequestResponse to the listener, which setListener must
 * have set first.
 */
package com.tormemex.app.android.apirequests;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.tormemex.app.android.models.StopLine;
import com.tormemex.app.android.security.EncryptedSharePreferences;

import java.util.ArrayList;
import java.util.HashMap;

public class GetStopLinesRequestTask extends ApiRequestBaseTask {

    private static final String API_URL = "https://apps.transit.example/apps/app_transit";
    private static final String ROUTE = "/app_tormemex_ws_lineas.asp";

    /**
     * Static and shared by every instance of this class; loaded at construction only while still
     * null, then reused.
     */
    private static String TORMEMEX_WS_TOKEN;

    private RequestResponse response;
    private OnApiRequestTaskCompleted listener;

    private final Integer stopId;

    // set returned data
    private ArrayList<StopLine> lines;

    public GetStopLinesRequestTask(final Integer stopId, Context context) {
        this.stopId = stopId;

        if (TORMEMEX_WS_TOKEN == null) {
            EncryptedSharePreferences prefs = EncryptedSharePreferences.getInstance(context);
            TORMEMEX_WS_TOKEN = prefs.getTormemexWsToken();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Gson gson = new Gson();

            HashMap<String, String> queryParams = new HashMap<>();

            queryParams.put("idParada", String.valueOf(stopId));
            queryParams.put("idApp", GetStopLinesRequestTask.TORMEMEX_WS_TOKEN);

            // Must run before getServerResponse, which receives only ROUTE. No access token is
            // set.
            setApiUrl(API_URL);

            response = getServerResponse("GET", ROUTE, null, queryParams, null);

            try {
                if (response.getCode() == 200) {
                    lines = new ArrayList<>();

                    JsonObject jsonContent = gson.fromJson(response.getBody(), JsonObject.class);
                    // getAsJsonArray returns null when "data" is absent, so the loop throws
                    // NullPointerException, which the last catch treats as a failure. An empty
                    // body gives a null jsonContent and ends the same way.
                    JsonArray jsonArray = jsonContent.getAsJsonArray("data");

                    for (JsonElement jsonArrayElement : jsonArray) {
                        JsonObject jsonObject = jsonArrayElement.getAsJsonObject();
                        StopLine line = gson.fromJson(jsonObject, StopLine.class);
                        // Fills in the text form of the id from the numeric one, so id 7 gives
                        // "7".
                        line.setIdText(String.valueOf(line.getId()));
                        lines.add(line);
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
            listener.onApiRequestTaskSucceed(lines);
        } else {
            listener.onApiRequestTaskFailed(response);
        }
    }

    public void setListener(OnApiRequestTaskCompleted listener) {
        this.listener = listener;
    }
}
