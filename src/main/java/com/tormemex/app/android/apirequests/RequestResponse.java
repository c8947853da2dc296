package com.tormemex.app.android.apirequests;

/**
 * A server reply: its HTTP code (0 when the server could not be reached), its body, a message
 * and, for error replies, the details the server sent.
 */
public class RequestResponse {

    private final int code;
    private final String body;
    private String message;
    private ErrorDetails errorDetails;

    public RequestResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public int getCode() {
        return code;
    }

    public String getBody() {
        return body;
    }

    /** Never null: falls back to the error details' message, then to the code. */
    public String getMessage() {
        if (errorDetails != null && errorDetails.getMessage() != null) {
            return errorDetails.getMessage();
        }
        return message != null ? message : "HTTP " + code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ErrorDetails getErrorDetails() {
        return errorDetails;
    }

    public void setErrorDetails(ErrorDetails errorDetails) {
        this.errorDetails = errorDetails;
    }
}
