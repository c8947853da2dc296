/*
 * Fetches every line and hands the list to a listener. doInBackground sends a GET carrying only
 * the app token. It maps each element of the JSON "data" array to a Line and fills its text id
 * from the numeric one before adding it to the list. The token sits in a static field shared by
 * all instances and is loaded from EncryptedSharePreferences by the first constructor that finds
 * it null. onPostExecute passes the list or the failed response to the listener set through
 * setListener.
 */
package com.tormemex.app.android.apirequests;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.tormemex.app.android.models.Line;
import com.tormemex.app.android.security.EncryptedSharePreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Tarea AsyncTask para las líneas
 * <p>
 * Obtiene todas las líneas disponibles
 */

public class GetLinesRequestTask extends ApiRequestBaseTask {
    private static final String API_URL = "https://apps.tormemex.com/apps/app_tormemex";
    private static final String ROUTE = "/app_tormemex_ws_lineas.asp";
    /**
     * Shared by every instance of this class; once loaded, it is reused without reading
     * preferences again.
     */
    private static String TORMEMEX_WS_TOKEN;
    private OnApiRequestTaskCompleted listener;
    private RequestResponse response;
    private ArrayList<Line> lines;

    /**
     * Instancia la tarea asíncrona para obtener las líneas
     *
     * @param context Contexto de la aplicación
     */
    public GetLinesRequestTask(Context context) {
        // Only the first construction that finds the token null reads preferences, and context is
        // used for nothing else.
        if (TORMEMEX_WS_TOKEN == null) {
            TORMEMEX_WS_TOKEN = EncryptedSharePreferences
                    .getInstance(context)
                    .getTormemexWsToken();
        }
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            Gson gson = new Gson();

            //Query params
            Map<String, String> queryParams = new HashMap<>();
            queryParams.put("idApp", TORMEMEX_WS_TOKEN);

            setApiUrl(API_URL);
            response = getServerResponse("GET", ROUTE, null, queryParams, null);
            try {
                if (response.getCode() == 200) {
                    JsonObject responseBody = gson.fromJson(response.getBody(), JsonObject.class);
                    JsonArray linesArray = responseBody.getAsJsonArray("data");
                    // A new list is made on each run; an empty array gives an empty list and a
                    // true result.
                    lines = new ArrayList<Line>();
                    for (JsonElement lineJson : linesArray) {
                        Line line = gson.fromJson(lineJson.getAsJsonObject(), Line.class);
                        // Ids below 100 get one leading zero, so 5 becomes "05" and 42 becomes
                        // "042", while 150 stays "150".
                        if (line.getId() < 100) {
                            line.setIdText("0" + line.getId());
                        } else {
                            line.setIdText(String.valueOf(line.getId()));
                        }
                        lines.add(line);
                    }
                    return true;
                } else if (response.getCode() >= 400) {
                    //Error en las APIs de TORMEMEX
                    try {
                        JsonObject responseBody = gson.fromJson(response.getBody(), JsonObject.class);
                        ErrorDetails errorDetails = gson.fromJson(responseBody, ErrorDetails.class);
                        response.setErrorDetails(errorDetails);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            } catch (JsonSyntaxException e) {
                // Reached when the body is not valid JSON; the task then fails with this message
                // on the response.
                response.setMessage("El servidor entregó un JSON con formato no válido.");
            }
        } catch (NullPointerException e) {
            // A reply without a "data" array makes the loop throw here, and the task reports
            // failure.
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            // Success delivers the list of lines with text ids filled in; failure delivers the
            // response.
            listener.onApiRequestTaskSucceed(lines);
        } else {
            listener.onApiRequestTaskFailed(response);
        }
    }

    public void setListener(OnApiRequestTaskCompleted listener) {
        this.listener = listener;
    }
}
