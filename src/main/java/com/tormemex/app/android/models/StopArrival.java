/*
 * This is the immutable record of one line's arrival at one stop, with its destination and the
 * minutes left, and the constructor sets every field except the line name.
 */
package com.tormemex.app.android.models;

/**
 * One arrival of a line at a stop, read from the arrivals XML.
 */
public class StopArrival {
    private final Integer stopId;
    private final String stopName;
    private final Integer lineId;
    private final String lineDestination;
    private final Integer lineWayId;
    private final Integer minutesLeft;
    /**
     * This is the one mutable field. It stays null until setLineName is called.
     */
    private String lineName;

    public StopArrival(Integer stopId, String stopName, Integer lineId, String lineDestination,
                       Integer lineWayId, Integer minutesLeft) {
        this.stopId = stopId;
        this.stopName = stopName;
        this.lineId = lineId;
        this.lineDestination = lineDestination;
        this.lineWayId = lineWayId;
        this.minutesLeft = minutesLeft;
    }

    public Integer getLineId() {
        return lineId;
    }

    /**
     * Same rule as StopLine: below 100 one zero is prefixed.
     */
    public String getLineIdText() {
        // lineId is unboxed here, so a null id throws a NullPointerException. For example, 7 gives
        // "07", 14 gives "014" and 120 gives "120".
        if (lineId < 100) {
            return "0" + lineId;
        }
        return String.valueOf(lineId);
    }

    public String getLineName() {
        return lineName;
    }

    public void setLineName(String lineName) {
        this.lineName = lineName;
    }

    public String getLineDestination() {
        return lineDestination;
    }

    public Integer getMinutesLeft() {
        return minutesLeft;
    }
}
