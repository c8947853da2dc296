package com.tormemex.app.android.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A route of the directions service's JSON reply, with the parts of it that are shown.
 */
public class GoogleMapsRoute {
    private List<Leg> legs;
    private List<String> warnings;
    @SerializedName("overview_polyline")
    private OverviewPolyline overviewPolyline;

    public List<Leg> getLegs() {
        return legs;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public OverviewPolyline getOverviewPolyline() {
        return overviewPolyline;
    }

    public static class Leg {
        private TextValue duration;
        private TextValue distance;
        @SerializedName("start_address")
        private String startAddress;
        @SerializedName("end_address")
        private String endAddress;
        private List<GoogleMapsStep> steps;

        public TextValue getDuration() {
            return duration;
        }

        public TextValue getDistance() {
            return distance;
        }

        public String getStartAddress() {
            return startAddress;
        }

        public String getEndAddress() {
            return endAddress;
        }

        public List<GoogleMapsStep> getSteps() {
            return steps;
        }
    }

    /** A distance or a duration: its text as shown, e.g. "350 m" or "4 min". */
    public static class TextValue {
        private String text;

        public String getText() {
            return text;
        }
    }

    /** The encoded polyline of the whole route. */
    public static class OverviewPolyline {
        private String points;

        public String getPoints() {
            return points;
        }
    }
}
