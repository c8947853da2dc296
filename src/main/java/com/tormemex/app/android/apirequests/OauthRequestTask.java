/*
 * Registers a device for OAuth by POSTing a fixed user_id and the device UUID, then reads the
 * ClientData object from the reply's client_data member. doInBackground returns true only on HTTP
 * 200. onPostExecute passes the ClientData or the RequestResponse to the listener given through
 * setListener, which must be set before the task completes.
 */
package com.tormemex.app.android.apirequests;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.tormemex.app.android.models.ClientData;

import java.util.HashMap;
import java.util.Map;

public class OauthRequestTask extends ApiRequestBaseTask {
    private static final String API_URL = "https://api-backend.example";
    private static final String OAUTH_ROUTE = "/api/user/registerOAuth";
    private OnApiRequestTaskCompleted listener;
    private RequestResponse response;
    private ClientData clientData;
    private String deviceUuid;
    public OauthRequestTask(String deviceUuid) {
        super();
        this.deviceUuid=deviceUuid;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {
            Gson gson = new Gson();

            Map<String, String> data = new HashMap<>();
            data.put("user_id", "3");
            data.put("uuid", this.deviceUuid);
            // The base URL is set before the request that uses the relative registration route.
            this.setApiUrl(API_URL);

            this.response = getServerResponse("POST", OAUTH_ROUTE, null, null, gson.toJson(data));

            try {
                if (this.response.getCode() == 200) {
                    JsonObject jsonObject = gson.fromJson(this.response.getBody(), JsonObject.class);
                    // If client_data is absent, get returns null and Gson maps a null element to
                    // null, so the task still succeeds but hands the listener a null ClientData.
                    JsonElement element= jsonObject.get("client_data");
                    this.clientData=gson.fromJson(element, ClientData.class);
                    return true;

                } else {
                    try {
                        JsonObject jsonObject = gson.fromJson(this.response.getBody(), JsonObject.class);
                        this.response.setErrorDetails(gson.fromJson(jsonObject, ErrorDetails.class));
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                    return false;
                }
            } catch (JsonSyntaxException jse) {
                this.response.setMessage("El servidor entregó un JSON con formato no válido.");
            }
        } catch (NullPointerException ne) {
            // A null response from getServerResponse ends here, leaving response null for
            // onApiRequestTaskFailed.
            ne.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {

        if (success) {
            this.listener.onApiRequestTaskSucceed(this.clientData);
        } else {
            this.listener.onApiRequestTaskFailed(this.response);
        }
    }

    public void setListener(OnApiRequestTaskCompleted listener) {
        this.listener = listener;
    }
}
