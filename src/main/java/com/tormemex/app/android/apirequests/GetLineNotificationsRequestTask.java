/*
 * Fetches the notifications of one line for a signed-in user and reports the list to a listener.
 * The constructor hands the user's token to the base class. doInBackground builds the path from
 * the line id, sends a GET and maps each element of the JSON "data" array to a Notification.
 * onPostExecute passes the list or the failed response to the listener set through setListener.
 * setApiUrl is not called here, so the request goes to whatever URL the base class already holds.
 */
package com.tormemex.app.android.apirequests;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.tormemex.app.android.models.AccessToken;
import com.tormemex.app.android.models.Notification;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Tarea AsyncTask para las notificaciones de una línea
 * <p>
 * Obtiene las notificaciones de una línea determinada
 */

public class GetLineNotificationsRequestTask extends ApiRequestBaseTask {
    /**
     * Formatted with the line id; for example, 12 gives "/lines/12/notifications".
     */
    private static final String ROUTE = "/lines/%d/notifications";
    private final Integer lineId;
    private OnApiRequestTaskCompleted listener;
    private RequestResponse response;
    private ArrayList<Notification> notifications;

    /**
     * Instancia la tarea asíncrona para obtener las notificaciones de una línea
     *
     * @param accessToken Objecto access_token del usuario con el que iniciar sesión
     * @param lineId      Identificador de línea en TORMEMEX
     */
    public GetLineNotificationsRequestTask(AccessToken accessToken, Integer lineId) {
        // accessToken must be non-null, since its token string is read here and stored in the base
        // class before the task runs.
        setAccessToken(accessToken.getToken());
        this.lineId = lineId;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            Gson gson = new Gson();

            // Locale.ENGLISH keeps the id in ASCII digits whatever the device locale is.
            response = getServerResponse("GET", String.format(Locale.ENGLISH, ROUTE, lineId), null, null, null);
            try {
                if (response.getCode() == 200) {
                    JsonObject responseBody = gson.fromJson(response.getBody(), JsonObject.class);
                    JsonArray notificationsArray = responseBody.getAsJsonArray("data");
                    // An empty "data" array still counts as success and gives an empty list.
                    notifications = new ArrayList<Notification>();
                    for (JsonElement notificationJson : notificationsArray) {
                        Notification notification = gson.fromJson(notificationJson.getAsJsonObject(), Notification.class);
                        notifications.add(notification);
                    }
                    return true;
                } else if (response.getCode() >= 400) {
                    //Error en las APIs de App TORMEMEX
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
            // failure.
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            // Success delivers the list; failure delivers the response with any error details or
            // message.
            listener.onApiRequestTaskSucceed(this.notifications);
        } else {
            listener.onApiRequestTaskFailed(this.response);
        }
    }

    public void setListener(OnApiRequestTaskCompleted listener) {
        this.listener = listener;
    }
}
