/*
 * Requests walking routes between two coordinates from the Google Maps Directions service and
 * hands them to a listener. The constructor only stores the inputs. doInBackground builds the
 * query, sends a GET through the base class and turns each entry of the "routes" array into a
 * GoogleMapsRoute. onPostExecute then passes either the route list or the failed RequestResponse
 * to the listener. The fields routes and response carry data from the background step to the
 * callback, and setListener has to be called before the task finishes.
 */
package com.tormemex.app.android.apirequests;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.tormemex.app.android.models.GoogleMapsRoute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Tarea AsyncTask para obtener las rutas entre un origen y un destino
 * <p>
 * Obtiene una lista con las rutas a pie posibles
 */

public class GetDirectionsRequestTask extends ApiRequestBaseTask {
    private static final String API_URL = "https://maps.googleapis.com/maps/api/directions/json";
    private static final String ROUTE = "";
    private final double originLat;
    private final double originLng;
    private final double destinationLat;
    private final double destinationLng;
    private final String languageCode;
    private final String key;
    private OnApiRequestTaskCompleted listener;
    /**
     * Kept so that onPostExecute can pass it to onApiRequestTaskFailed; after a JSON syntax error
     * it also carries the message set in doInBackground.
     */
    private RequestResponse response;
    private ArrayList<GoogleMapsRoute> routes;

    public GetDirectionsRequestTask(double originLat,
                                    double originLng,
                                    double destinationLat,
                                    double destinationLng,
                                    String languageCode,
                                    String key) {
        this.originLat = originLat;
        this.originLng = originLng;
        this.destinationLat = destinationLat;
        this.destinationLng = destinationLng;
        this.languageCode = languageCode;
        this.key = key;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            Gson gson = new Gson();

            //Query params
            Map<String, String> queryParams = new HashMap<>();
            // Coordinates are joined by plain double concatenation, so 40.96 and -5.66 become
            // "40.96,-5.66".
            queryParams.put("origin", originLat + "," + originLng);
            queryParams.put("destination", destinationLat + "," + destinationLng);
            queryParams.put("language", languageCode);
            // Mode is fixed to walking whatever the caller wants, so only foot routes come back.
            queryParams.put("mode", "walking");
            queryParams.put("key", key);

            setApiUrl(API_URL);
            response = getServerResponse("GET", ROUTE, null, queryParams, null);
            try {
                // Only 200 parses routes and only codes of 400 and above parse error details; any
                // other code, such as 204 or 302, falls through to the final return false with no
                // details set.
                if (response.getCode() == 200) {
                    JsonObject responseBody = gson.fromJson(response.getBody(), JsonObject.class);
                    JsonArray routesArray = responseBody.getAsJsonArray("routes");
                    // A fresh list is made on each run; an empty "routes" array gives an empty
                    // list and still counts as success.
                    routes = new ArrayList<>();
                    for (JsonElement routeJson : routesArray) {
                        GoogleMapsRoute route = gson.fromJson(routeJson.getAsJsonObject(), GoogleMapsRoute.class);
                        routes.add(route);
                    }
                    return true;
                } else if (response.getCode() >= 400) {
                    //Error en las APIs de Google Maps
                    try {
                        JsonObject responseBody = gson.fromJson(response.getBody(), JsonObject.class);
                        // Maps the whole error body onto ErrorDetails and stores it on the
                        // response, so the listener can read it through onApiRequestTaskFailed.
                        ErrorDetails errorDetails = gson.fromJson(responseBody, ErrorDetails.class);
                        response.setErrorDetails(errorDetails);
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            } catch (JsonSyntaxException e) {
                // Reached when the body is not valid JSON, in either branch; the method then
                // returns false with this message on the response.
                response.setMessage("El servidor entregó un JSON con formato no válido.");
            }
        } catch (NullPointerException e) {
            // A reply without a "routes" member makes the loop throw here, and the task reports
            // failure without a message.
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // result is the value doInBackground returned: success delivers the routes list, failure
        // the response holding any details.
        if (result) {
            listener.onApiRequestTaskSucceed(routes);
        } else {
            listener.onApiRequestTaskFailed(response);
        }
    }

    public void setListener(OnApiRequestTaskCompleted listener) {
        this.listener = listener;
    }
}
