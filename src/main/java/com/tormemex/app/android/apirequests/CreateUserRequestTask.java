/*
 * Registers a device user with the API and returns the created User to a listener. The constructor
 * stores the access token and the registration fields. doInBackground builds a JSON object with
 * the uuid, a fixed android platform value, app version, push token and language, points the base
 * task at a fixed API address, posts to the users route and parses a 200 body into the user field.
 * onPostExecute hands that user to the success callback, or the response to the failure callback,
 * so setListener must be called before the task finishes.
 */
package com.tormemex.app.android.apirequests;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.tormemex.app.android.models.AccessToken;
import com.tormemex.app.android.models.User;

import java.util.HashMap;
import java.util.Map;

public class CreateUserRequestTask extends ApiRequestBaseTask {

    private static final String ROUTE = "/users";

    private final String uuid;

    private final String firebaseToken;

    private final String appVersion;

    private final String language;

    private OnApiRequestTaskCompleted listener;

    private RequestResponse response;

    private User user;

    public CreateUserRequestTask(AccessToken token, String uuid,
                                 String firebaseToken, String appVersion,
                                 String language) {
        this.setAccessToken(token.getToken());
        this.uuid = uuid;
        this.firebaseToken = firebaseToken;
        this.appVersion = appVersion;
        this.language = language;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Gson gson = new Gson();

            Map<String, String> envelope = new HashMap<>();
            envelope.put("uuid", uuid);
            // platform is always the constant android; the other four values come straight from
            // the constructor.
            envelope.put("platform", "android");
            envelope.put("version", appVersion);
            envelope.put("token", firebaseToken);
            envelope.put("language", language);

            // The base URL is replaced just before the request, so this call goes to that fixed
            // host rather than a base URL set before the task ran.
            setApiUrl("https://service-host.example/api");

            response = getServerResponse(
                "POST",
                ROUTE,
                null,
                null,
                gson.toJson(envelope)
            );

            try {
                if (response.getCode() == 200) {
                    JsonObject responseObject = gson.fromJson(response.getBody(), JsonObject.class);
                    // Gson maps the parsed object onto User by field name; fields absent from the
                    // body keep their defaults.
                    user = gson.fromJson(responseObject, User.class);

                    return true;
                }

                // Unlike the other request tasks, every non-200 code, not only 400 and above, has
                // its body read into ErrorDetails.
                try {
                    JsonObject bodyObject = gson.fromJson(response.getBody(), JsonObject.class);
                    response.setErrorDetails(gson.fromJson(bodyObject, ErrorDetails.class));
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                }
                return false;
            } catch (JsonSyntaxException exception) {
                // The status code stays, and a fixed Spanish message about malformed JSON replaces
                // the message that the failure callback receives.
                response.setMessage("El servidor entregó un JSON con formato no válido.");
            }
        } catch (NullPointerException exception) {
            // A NullPointerException, such as from a null response, is printed and the method
            // returns false.
            exception.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (success) {
            listener.onApiRequestTaskSucceed(user);
        } else {
            listener.onApiRequestTaskFailed(response);
        }
    }

    public void setListener(OnApiRequestTaskCompleted listener) {
        this.listener = listener;
    }

}
