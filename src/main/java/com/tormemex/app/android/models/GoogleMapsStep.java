package com.tormemex.app.android.models;

import com.google.gson.annotations.SerializedName;

/**
 * A step of a route leg. The start and end addresses are shown as steps of their own, made with
 * the address as their instructions.
 */
public class GoogleMapsStep {
    @SerializedName("html_instructions")
    private String instructions;
    private GoogleMapsRoute.TextValue distance;
    private String maneuver;

    public GoogleMapsStep() {
    }

    public GoogleMapsStep(String instructions) {
        this.instructions = instructions;
    }

    public String getInstructions() {
        return instructions;
    }

    public GoogleMapsRoute.TextValue getDistance() {
        return distance;
    }

    public String getManeuver() {
        return maneuver;
    }
}
