/*
 * Adds a stop to a user's saved stops through the API and hands the resulting UserStop to a
 * listener. doInBackground posts the stop id under the key stop to the user's stops route, stores
 * the RequestResponse, and on a 200 parses the body into the stop field. onPostExecute passes that
 * stop to the success callback, or the response to the failure callback. Both fields are written
 * in the background step and read afterwards, and setListener must be called before the task
 * completes.
 */
package com.tormemex.app.android.apirequests;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.tormemex.app.android.models.AccessToken;
import com.tormemex.app.android.models.UserStop;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AddUserStopRequestTask extends ApiRequestBaseTask {

    private static final String ROUTE = "/users/%s/stops";

    private final String userUUID;

    private final Integer stopId;

    private UserStop stop;

    private OnApiRequestTaskCompleted listener;

    private RequestResponse response;

    public AddUserStopRequestTask(AccessToken token, String userUUID, Integer stopId) {
        this.setAccessToken(token.getToken());
        this.userUUID = userUUID;
        this.stopId = stopId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Gson gson = new Gson();

            Map<String, String> envelope = new HashMap<>();
            // The id is sent as a string, e.g. 318 becomes "318", and a null id becomes the text
            // null.
            envelope.put("stop", String.valueOf(stopId));

            // userUUID fills the %s slot, e.g. abc gives /users/abc/stops.
            response = getServerResponse(
                "POST",
                String.format(Locale.ENGLISH, ROUTE, userUUID),
                null,
                null,
                gson.toJson(envelope)
            );

            try {
                if (response.getCode() == 200) {
                    JsonObject responseObject = gson.fromJson(response.getBody(), JsonObject.class);
                    // Gson maps the body onto UserStop by field name; top-level fields must match
                    // the model, and any that are absent keep their defaults.
                    stop = gson.fromJson(response.getBody(), UserStop.class);

                    return true;
                }

                // For 400 and above the body is read into ErrorDetails; codes between 201 and 399
                // fall through to return false with no details attached.
                if (response.getCode() >= 400) {
                    try {
                        // Malformed JSON throws JsonSyntaxException, which is caught by the outer
                        // handler; an IllegalStateException is only printed.
                        JsonObject bodyObject = gson.fromJson(response.getBody(), JsonObject.class);
                        response.setErrorDetails(gson.fromJson(bodyObject, ErrorDetails.class));
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                    return false;
                }
            } catch (JsonSyntaxException exception) {
                // The code is kept, and a fixed Spanish message about malformed JSON replaces the
                // message that the failure callback sees.
                response.setMessage("El servidor entregó un JSON con formato no válido.");
            }
        } catch (NullPointerException exception) {
            // A NullPointerException, for example from a null response, is printed and the method
            // returns false.
            exception.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (success) {
            // The stop parsed from a 200 is the payload; on failure, response may hold
            // ErrorDetails, a replaced message, or be null.
            listener.onApiRequestTaskSucceed(stop);
        } else {
            listener.onApiRequestTaskFailed(response);
        }
    }

    public void setListener(OnApiRequestTaskCompleted listener) {
        this.listener = listener;
    }

}
