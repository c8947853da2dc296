/*
 * Receives a task's outcome: result data on success, the RequestResponse on failure.
 */
package com.tormemex.app.android.apirequests;

public interface OnApiRequestTaskCompleted {

    void onApiRequestTaskSucceed(Object responseData);
    void onApiRequestTaskFailed(RequestResponse requestResponse);
}
