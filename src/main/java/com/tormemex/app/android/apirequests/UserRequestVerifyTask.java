/*
 * Checks a user's verification with a GET that sets no access token, on the verify route formatted
 * with the UUID. doInBackground returns true only for HTTP 200 and does not read the body.
 * onPostExecute reports Boolean true to the listener on success or the RequestResponse otherwise,
 * and setListener must be called before completion.
 */
package com.tormemex.app.android.apirequests;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public class UserRequestVerifyTask extends ApiRequestBaseTask  {
    private OnApiRequestTaskCompleted listener;
    private RequestResponse response;
    final String uuid;
    private static final String API_URL = "https://api-backend.example";
    /**
     * Formatted with the UUID, so abc yields /api/user/abc/verify; the /api prefix is in the route
     * here, not in the base URL.
     */
    private String URL_VERIFY="/api/user/%s/verify";
    public UserRequestVerifyTask(String uuid) {
        super();
         this.uuid=uuid;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        try {
            Gson gson = new Gson();
            String route=String.format(this.URL_VERIFY,this.uuid);
            this.setApiUrl(API_URL);
            this.response = getServerResponse("GET", route, null, null, null);

            try {
                if (this.response.getCode() == 200) {
                    return true;
                } else {
                    try {
                        // Non-200 replies have their body parsed into ErrorDetails; unparsable
                        // JSON lands in the catch below.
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
            ne.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {

        if (success) {
            // No data is parsed on success, so the listener receives the constant true.
            this.listener.onApiRequestTaskSucceed(true);
        } else {
            this.listener.onApiRequestTaskFailed(this.response);
        }
    }

    public void setListener(OnApiRequestTaskCompleted listener) {
        this.listener = listener;
    }
}
