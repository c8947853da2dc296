package com.tormemex.app.android.models;

import com.google.gson.annotations.SerializedName;

/**
 * An alarm as the backend returns it, with the keys it was posted with.
 */
public class Alarm {
    @SerializedName("alarm_id")
    private String id;
    @SerializedName("line_id")
    private Integer lineId;
    @SerializedName("stop_id")
    private Integer stopId;
    @SerializedName("stop_description")
    private String stopName;
    @SerializedName("dias")
    private String days;
    @SerializedName("hora")
    private String time;

    public Alarm() {
    }

    public String getId() {
        return id;
    }

    /**
     * Same rule as StopLine: below 100 one zero is prefixed.
     */
    public String getLineIdText() {
        if (lineId < 100) {
            return "0" + lineId;
        }
        return String.valueOf(lineId);
    }

    public String getStopName() {
        return stopName;
    }

    public String getDays() {
        return days;
    }

    public String getTime() {
        return time;
    }
}
