/*
 * Posts a new alarm for a user to the API and reports the outcome to a listener. The constructor
 * stores the access token on the base task and keeps the alarm fields. doInBackground builds a
 * JSON object from them with a freshly generated alarm id, sends it to the user's alarms route and
 * keeps the RequestResponse in a field. onPostExecute reads that field and calls either the
 * success callback, with no payload, or the failure callback with the response. setListener must
 * be called before the task finishes, since onPostExecute uses the listener unchecked.
 */
package com.tormemex.app.android.apirequests;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.tormemex.app.android.models.AccessToken;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class AddUserAlarmRequestTask extends ApiRequestBaseTask {

    private static final String ROUTE = "/users/%s/alarms";

    private final String userUUID;

    private final Integer lineId;

    private final Integer stopId;

    private final String stopDescription;

    private final String days;

    private final String time;

    private OnApiRequestTaskCompleted listener;

    private RequestResponse response;

    public AddUserAlarmRequestTask(AccessToken token, String userUUID,
                                   Integer lineId, Integer stopId,
                                   String stopDescription, String days,
                                   String time) {
        // A null token throws a NullPointerException here, in the constructor, before the task
        // ever runs.
        this.setAccessToken(token.getToken());
        this.userUUID = userUUID;
        this.lineId = lineId;
        this.stopId = stopId;
        this.stopDescription = stopDescription;
        this.days = days;
        this.time = time;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Gson gson = new Gson();

            Map<String, String> envelope = new HashMap<>();
            // Every run puts a new random UUID in alarm_id, so the id for the new alarm comes from
            // this request.
            envelope.put("alarm_id", UUID.randomUUID().toString());
            // String.valueOf on a null Integer yields the text null, so a missing line or stop id
            // is sent as that string.
            envelope.put("line_id", String.valueOf(lineId));
            envelope.put("stop_id", String.valueOf(stopId));
            envelope.put("stop_description", stopDescription);
            // Days and time go under the keys dias and hora, passed through unchanged as strings.
            envelope.put("dias", days);
            envelope.put("hora", time);

            // userUUID fills the %s slot, e.g. abc gives /users/abc/alarms, and the JSON object is
            // sent as the body.
            response = getServerResponse(
                "POST",
                String.format(Locale.ENGLISH, ROUTE, userUUID),
                null,
                null,
                gson.toJson(envelope)
            );

            // Only 200 counts as success; for 400 and above the body is read into ErrorDetails on
            // the response, while other codes such as 201 or 302 fall through to return false
            // without details.
            try {
                if (response.getCode() == 200) {
                    return true;
                }

                if (response.getCode() >= 400) {
                    try {
                        // A body that is not valid JSON throws JsonSyntaxException, which the
                        // outer catch handles; an IllegalStateException here is only printed and
                        // the task still fails.
                        JsonObject bodyObject = gson.fromJson(response.getBody(), JsonObject.class);
                        response.setErrorDetails(gson.fromJson(bodyObject, ErrorDetails.class));
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                    return false;
                }
            } catch (JsonSyntaxException exception) {
                // The response keeps its status code but gets a fixed Spanish message about
                // malformed JSON, which the failure callback then receives.
                response.setMessage("El servidor entregó un JSON con formato no válido.");
            }
        } catch (NullPointerException exception) {
            exception.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        // Every path in doInBackground returns true or false, so success is never null when it is
        // unboxed here.
        if (success) {
            listener.onApiRequestTaskSucceed(null);
        } else {
            listener.onApiRequestTaskFailed(response);
        }
    }

    public void setListener(OnApiRequestTaskCompleted listener) {
        this.listener = listener;
    }

}
