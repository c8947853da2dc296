/*
 * Deletes one of a user's alarms through the API and reports the result to a listener.
 * doInBackground sends a DELETE with no body to the route built from the user UUID and alarm id,
 * keeping the RequestResponse in a field. onPostExecute passes true to the success callback on a
 * 200, otherwise the response to the failure callback. setListener must be called before the task
 * finishes.
 */
package com.tormemex.app.android.apirequests;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.tormemex.app.android.models.AccessToken;

import java.util.Locale;

public class DeleteUserAlarmRequestTask extends ApiRequestBaseTask {

    private static final String ROUTE = "/users/%s/alarms/%s";

    private final String userUUID;

    private final String alarmId;

    private OnApiRequestTaskCompleted listener;

    private RequestResponse response;

    public DeleteUserAlarmRequestTask(AccessToken token, String userUUID, String alarmId) {
        this.setAccessToken(token.getToken());
        this.userUUID = userUUID;
        this.alarmId = alarmId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Gson is needed only to read an error body, since a successful delete returns nothing
            // that is parsed.
            Gson gson = new Gson();

            // Both ids fill %s slots, e.g. u1 and a9 give /users/u1/alarms/a9; a null alarm id is
            // written as the text null.
            response = getServerResponse(
                "DELETE",
                String.format(Locale.ENGLISH, ROUTE, userUUID, alarmId),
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
