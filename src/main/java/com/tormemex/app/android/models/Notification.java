package com.tormemex.app.android.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A notice. typeId 1 is a schedule change, 2 a stop change, 4 no service; others are general
 * information. description holds HTML.
 */
public class Notification {
    private Integer id;
    private String title;
    private String subtitle;
    private String description;
    @SerializedName("type_id")
    private int typeId;
    private ArrayList<NotificationLine> lines;

    public Notification() {
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public int getTypeId() {
        return typeId;
    }

    public ArrayList<NotificationLine> getLines() {
        return lines;
    }
}
