/*
 * Removes a stop from a user's saved stops through the API and reports the result to a listener.
 * doInBackground sends a DELETE with no body to the route built from the user UUID and stop id,
 * keeping the RequestResponse in a field. onPostExecute passes true to the success callback on a
 * 200, otherwise the response to the failure callback. setListener must be called before the task
 * completes.
 */
package com.tormemex.app.android.apirequests;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.tormemex.app.android.models.AccessToken;

import java.util.Locale;

public class DeleteUserStopRequestTask extends ApiRequestBaseTask {

    private static final String ROUTE = "/users/%s/stops/%d";

    private final String userUUID;

    private final Integer stopId;

    private OnApiRequestTaskCompleted listener;

    private RequestResponse response;

    public DeleteUserStopRequestTask(AccessToken token, String userUUID, Integer stopId) {
        this.setAccessToken(token.getToken());
        this.userUUID = userUUID;
        this.stopId = stopId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Gson is used only to read an error body; a successful delete is not parsed.
            Gson gson = new Gson();

            // The %d slot takes the Integer id, e.g. u1 and 318 give /users/u1/stops/318; a null
            // id is written as the text null.
            response = getServerResponse(
                "DELETE",
                String.format(Locale.ENGLISH, ROUTE, userUUID, stopId),
                null,
                null,
                null
            );

            try {
                // Only 200 succeeds; 400 and above get ErrorDetails, and codes between 201 and 399
                // return false without details.
                if (response.getCode() == 200) {
                    return true;
                }

                if (response.getCode() >= 400) {
                    try {
                        JsonObject bodyObject = gson.fromJson(response.getBody(), JsonObject.class);
                        response.setErrorDetails(gson.fromJson(bodyObject, ErrorDetails.class));
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                    return false;
                }
            } catch (JsonSyntaxException exception) {
                // Malformed JSON in an error body leaves the code and replaces the message with a
                // fixed Spanish text.
                response.setMessage("El servidor entregó un JSON con formato no válido.");
            }
        } catch (NullPointerException exception) {
            // A NullPointerException, for example from a null response, is printed and the task
            // reports failure.
            exception.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (success) {
            // The payload is the constant true, as a delete yields no entity.
            listener.onApiRequestTaskSucceed(true);
        } else {
            listener.onApiRequestTaskFailed(response);
        }
    }

    public void setListener(OnApiRequestTaskCompleted listener) {
        this.listener = listener;
    }

}
