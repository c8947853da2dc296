/*
 * Adds a line to a user's saved lines through the API and hands the resulting UserLine to a
 * listener. doInBackground posts the line id under the key line to the user's lines route, stores
 * the RequestResponse, and on a 200 parses the body into the line field. onPostExecute then passes
 * that line to the success callback, or the response to the failure callback. Both fields are
 * written in the background step and read afterwards, and setListener must be called before
 * completion.
 */
package com.tormemex.app.android.apirequests;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.tormemex.app.android.models.AccessToken;
import com.tormemex.app.android.models.UserLine;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AddUserLineRequestTask extends ApiRequestBaseTask {

    private static final String ROUTE = "/users/%s/lines";

    private final String userUUID;

    private final Integer lineId;

    private UserLine line;

    private OnApiRequestTaskCompleted listener;

    private RequestResponse response;

    public AddUserLineRequestTask(AccessToken token, String userUUID, Integer lineId) {
        this.setAccessToken(token.getToken());
        this.userUUID = userUUID;
        this.lineId = lineId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Gson gson = new Gson();

            Map<String, String> envelope = new HashMap<>();
            // The id is sent as a string, e.g. 42 becomes "42", and a null id becomes the text
            // null.
            envelope.put("line", String.valueOf(lineId));

            // userUUID fills the %s slot, e.g. abc gives /users/abc/lines.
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
                    // The whole body is mapped onto UserLine by field name, so the server's
                    // top-level fields must match the model; fields missing from the body keep
                    // their defaults.
                    line = gson.fromJson(response.getBody(), UserLine.class);

                    return true;
                }

                // For 400 and above the body is read into ErrorDetails on the response; codes
                // between 201 and 399 fall through to return false without details.
                if (response.getCode() >= 400) {
                    try {
                        // Malformed JSON here throws JsonSyntaxException, which the outer catch
                        // turns into a message, while an IllegalStateException is only printed.
                        JsonObject bodyObject = gson.fromJson(response.getBody(), JsonObject.class);
                        response.setErrorDetails(gson.fromJson(bodyObject, ErrorDetails.class));
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                    return false;
                }
            } catch (JsonSyntaxException exception) {
                // The status code stays, and a fixed Spanish message about malformed JSON replaces
                // the message that the failure callback receives.
                response.setMessage("El servidor entregó un JSON con formato no válido.");
            }
        } catch (NullPointerException exception) {
            // A NullPointerException, for example from a null response, is printed and the method
            // ends with false.
            exception.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (success) {
            // The line parsed from a 200 is the payload; on failure, response may carry
            // ErrorDetails, a replaced message, or be null.
            listener.onApiRequestTaskSucceed(line);
        } else {
            listener.onApiRequestTaskFailed(response);
        }
    }

    public void setListener(OnApiRequestTaskCompleted listener) {
        this.listener = listener;
    }

}
