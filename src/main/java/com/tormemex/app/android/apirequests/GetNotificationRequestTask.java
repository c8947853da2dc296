/*
 * Fetches a single notification by id for a signed-in user and reports it to a listener. The
 * constructor stores the user's token in the base class. doInBackground formats the id into the
 * path, sends a GET and maps the whole JSON body, not a "data" member, onto a Notification.
 * onPostExecute passes the notification or the failed response to the listener set through
 * setListener. setApiUrl is not called, so the base class's current URL is used.
 */
package com.tormemex.app.android.apirequests;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.tormemex.app.android.models.AccessToken;
import com.tormemex.app.android.models.Notification;

import java.util.Locale;

/**
 * Tarea AsyncTask para obtener una notificación
 * <p>
 * Devuelve la notificación solicitada por el identificador si esta existe
 */

public class GetNotificationRequestTask extends ApiRequestBaseTask {
    /**
     * For id 7 the path becomes "/notifications/7".
     */
    private static final String ROUTE = "/notifications/%d";
    private final Integer notificationId;
    private OnApiRequestTaskCompleted listener;
    private RequestResponse response;
    private Notification notification;

    /**
     * Instancia la tarea asíncrona para obtener una notificación
     *
     * @param accessToken    Objecto access_token del usuario con el que iniciar sesión
     * @param notificationId Identificador de la notificación
     */
    public GetNotificationRequestTask(AccessToken accessToken, Integer notificationId) {
        // accessToken must be non-null, since its token string is read here before the task runs.
        setAccessToken(accessToken.getToken());
        this.notificationId = notificationId;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            Gson gson = new Gson();

            // Locale.ENGLISH keeps the id in ASCII digits whatever the device locale is.
            response = getServerResponse("GET", String.format(Locale.ENGLISH, ROUTE, notificationId), null, null, null);
            try {
                if (response.getCode() == 200) {
                    // The body is read as an object and then mapped field by field; a body that is
                    // not JSON ends in the JsonSyntaxException branch.
                    JsonObject notificationJson = gson.fromJson(response.getBody(), JsonObject.class);
                    notification = gson.fromJson(notificationJson, Notification.class);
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
                // The task then fails with this message on the response.
                response.setMessage("El servidor entregó un JSON con formato no válido.");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            // Success delivers the single Notification; failure delivers the response with any
            // error details or message.
            listener.onApiRequestTaskSucceed(this.notification);
        } else {
            listener.onApiRequestTaskFailed(this.response);
        }
    }

    public void setListener(OnApiRequestTaskCompleted listener) {
        this.listener = listener;
    }
}
