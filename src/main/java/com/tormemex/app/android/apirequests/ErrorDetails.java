/*
 * Gson maps a failed request's error body onto these two fields through their JSON keys.
 */
package com.tormemex.app.android.apirequests;

import com.google.gson.annotations.SerializedName;

/**
 * Error body of a failed request, e.g. {"error":"not_found","message":"..."}.
 */
public class ErrorDetails {

    @SerializedName("error")
    private String error;
    @SerializedName("message")
    private String message;

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // A missing part prints as "null", so a body with only message "x" gives "null: x".
        return error + ": " + message;
    }
}
