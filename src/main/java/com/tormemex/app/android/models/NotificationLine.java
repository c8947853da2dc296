package com.tormemex.app.android.models;

import com.google.gson.annotations.SerializedName;

/**
 * A line a notice applies to; textId is the line number as shown (e.g. "014").
 */
public class NotificationLine {
    private Integer id;
    @SerializedName("text_id")
    private String textId;

    public NotificationLine() {
    }

    public String getTextId() {
        return textId;
    }
}
