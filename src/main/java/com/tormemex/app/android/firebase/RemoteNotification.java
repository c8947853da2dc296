package com.tormemex.app.android.firebase;

/**
 * The data of a push notification: type 1 is an alert (a notice by id), type 2 an alarm (arrivals
 * of a line at a stop). Passed between screens as JSON.
 */
public class RemoteNotification {
    private int type;
    private String title;
    private String body;
    private Integer id;
    private Integer stopId;
    private String stopName;
    private Integer lineId;

    public RemoteNotification() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getStopId() {
        return stopId;
    }

    public void setStopId(Integer stopId) {
        this.stopId = stopId;
    }

    public String getStopName() {
        return stopName;
    }

    public void setStopName(String stopName) {
        this.stopName = stopName;
    }

    public Integer getLineId() {
        return lineId;
    }

    public void setLineId(Integer lineId) {
        this.lineId = lineId;
    }
}
