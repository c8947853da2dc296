/*
 * Checks whether the API accepts the current credentials by sending a GET to the user route and
 * reporting to a listener. A 200 reaches the success callback with no payload; any other code, or
 * a NullPointerException during the call, reaches the failure callback with the stored response.
 * No token is set in the constructor and no error body is parsed, and setListener must be called
 * before the task finishes.
 */
package com.tormemex.app.android.apirequests;

import java.util.HashMap;

public class CheckAuthRequestTask extends ApiRequestBaseTask {

    private static final String ROUTE = "/user";

    private OnApiRequestTaskCompleted listener;

    private RequestResponse response;

    public CheckAuthRequestTask() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            response = getServerResponse(
                "GET",
                ROUTE,
                new HashMap<>(),
                null,
                null
            );

            // Every code other than 200, including 2xx codes such as 204, is treated as a failed
            // check.
            if (response.getCode() == 200) {
                return true;
            }
            return false;
        } catch (NullPointerException exception) {
            exception.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onPostExecute(final Boolean success) {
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
