/*
 * Fetches points of sale near a coordinate and passes either the results or the failed response to
 * a listener. The constructor takes the access token and the search centre. doInBackground builds
 * the query, calls getServerResponse and turns a 200 JSON array into PointOfSale objects.
 * onPostExecute then reads the Boolean that doInBackground returned and calls the listener with
 * either the list or the RequestResponse. The fields response and pointsOfSale are written in
 * doInBackground and are the only link between the two steps.
 */
package com.tormemex.app.android.apirequests;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.tormemex.app.android.models.AccessToken;
import com.tormemex.app.android.models.PointOfSale;

import java.util.ArrayList;
import java.util.HashMap;

public class GetPointsOfSaleRequestTask extends ApiRequestBaseTask {

    private static final String ROUTE = "/pointofsales";
    private RequestResponse response;
    /**
     * Must be set through setListener before onPostExecute runs, which calls it without a null
     * check.
     */
    private OnApiRequestTaskCompleted listener;

    private final double lat;
    private final double lng;
    /**
     * Optional search radius; null leaves the radius parameter out of the query.
     */
    private Integer radius;

    // set returned data
    private ArrayList<PointOfSale> pointsOfSale;

    public GetPointsOfSaleRequestTask(AccessToken accessToken, double lat, double lng, Integer radius) {
        super.setAccessToken(accessToken.getToken());

        this.lat = lat;
        this.lng = lng;
        this.radius = radius;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Gson gson = new Gson();

            HashMap<String, String> extraHeaders = new HashMap<>();
            HashMap<String, String> queryParams = new HashMap<>();

            // String.valueOf(double) gives the decimal form: lat 40.96 and lng -5.66 become
            // "40.96" and "-5.66", and a radius of 500 adds "500".
            queryParams.put("lat", String.valueOf(lat));
            queryParams.put("lng", String.valueOf(lng));

            if (radius != null) {
                queryParams.put("radius", String.valueOf(radius));
            }

            response = getServerResponse("GET", ROUTE, extraHeaders, queryParams, null);

            if (response.getCode() == 200) {
                pointsOfSale = new ArrayList<>();

                // An empty body makes Gson return null, so the loop below throws
                // NullPointerException, which the last catch treats as a failure. An empty array
                // "[]" succeeds with an empty list.
                JsonArray jsonArray = gson.fromJson(response.getBody(), JsonArray.class);

                for (JsonElement jsonArrayElement : jsonArray) {
                    JsonObject jsonObject = jsonArrayElement.getAsJsonObject();

                    PointOfSale pointOfSale = gson.fromJson(jsonObject, PointOfSale.class);

                    pointsOfSale.add(pointOfSale);
                }
                return true;
            } else if (response.getCode() >= 400 && response.getCode() < 500) {
                try {
                    // A body Gson cannot parse throws JsonSyntaxException. The inner catch does
                    // not handle it, so it reaches the outer catch, which sets the message.
                    JsonObject errorDetails = gson.fromJson(response.getBody(), JsonObject.class);
                    response.setErrorDetails(gson.fromJson(errorDetails, ErrorDetails.class));
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else if (response.getCode() == 500) {
                Log.e("ERROR", String.valueOf(response.getErrorDetails()));
            }
        } catch (JsonSyntaxException | IllegalStateException e) {
            // A body that is not JSON, not an array, or holds an element that is not an object.
            response.setMessage("El servidor entregó un JSON con formato no válido.");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            listener.onApiRequestTaskSucceed(pointsOfSale);
        } else {
            listener.onApiRequestTaskFailed(response);
        }
    }

    public void setListener(OnApiRequestTaskCompleted listener) {
        this.listener = listener;
    }
}
