/*
 * Downloads the stops of one line and wraps them in an Itinerary for a listener. doInBackground
 * sends a GET with the line code and an app token. It creates the Itinerary, stamped with the line
 * id and the current time, and maps each element of the JSON "data" array to an ItineraryStop in a
 * RealmList. The token lives in a static field shared by all instances and is loaded from
 * EncryptedSharePreferences by the first constructor that finds it null. onPostExecute passes the
 * itinerary or the failed response to the listener set through setListener.
 */
package com.tormemex.app.android.apirequests;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.tormemex.app.android.models.Itinerary;
import com.tormemex.app.android.models.ItineraryStop;
import com.tormemex.app.android.security.EncryptedSharePreferences;

import io.realm.RealmList;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Tarea AsyncTask para el itinerario de una línea
 * <p>
 * Obtiene las paradas que atraviesa una línea determinada
 */

public class GetItineraryRequestTask extends ApiRequestBaseTask {
    private static final String API_URL = "https://apps.tormemex.com/apps/app_tormemex";
    private static final String ROUTE = "/app_tormemex_ws_itinerarios.asp";
    /**
     * Shared by every instance of this class; after the first load, later constructors reuse it
     * without reading preferences.
     */
    private static String TORMEMEX_WS_TOKEN;
    private final Integer lineId;
    private OnApiRequestTaskCompleted listener;
    private RequestResponse response;
    private Itinerary itinerary;

    /**
     * Instancia la tarea asíncrona para obtener las paradas de una línea
     *
     * @param lineId  Identificador de línea en TORMEMEX
     * @param context Contexto de la aplicación
     */
    public GetItineraryRequestTask(Integer lineId, Context context) {
        this.lineId = lineId;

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
            // The same lineId also becomes the Itinerary id below, so the request and the stored
            // result share one key.
            queryParams.put("codigoLinea", String.valueOf(lineId));
            queryParams.put("idApp", TORMEMEX_WS_TOKEN);

            setApiUrl(API_URL);
            response = getServerResponse("GET", ROUTE, null, queryParams, null);
            try {
                if (response.getCode() == 200) {
                    // The Itinerary is built before the body is parsed, so its id and time are set
                    // even if parsing fails later; only a true result hands it to the listener.
                    itinerary = new Itinerary();
                    itinerary.setId(lineId);
                    // The creation time comes from the device clock at the moment the reply is
                    // processed.
                    itinerary.setCreatedAt(Calendar.getInstance().getTime());

                    JsonObject responseBody = gson.fromJson(response.getBody(), JsonObject.class);
                    JsonArray itineraryStopsArray = responseBody.getAsJsonArray("data");

                    // Stops are added in the order the server lists them.
                    RealmList<ItineraryStop> stops = new RealmList<ItineraryStop>();
                    for (JsonElement stopJson : itineraryStopsArray) {
                        ItineraryStop stop = gson.fromJson(stopJson.getAsJsonObject(), ItineraryStop.class);

                        stops.add(stop);
                    }

                    itinerary.setStops(stops);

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
            // failure without a message.
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Success delivers the Itinerary; failure delivers the response with any error details or
        // message.
        if (result) {
            listener.onApiRequestTaskSucceed(itinerary);
        } else {
            listener.onApiRequestTaskFailed(response);
        }
    }

    public void setListener(OnApiRequestTaskCompleted listener) {
        this.listener = listener;
    }
}
