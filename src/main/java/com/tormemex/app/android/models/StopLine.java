/*
 * Realm-stored record that links a line to a stop, filled from the JSON keys iIdLinea, descripcion
 * and iIdParada. getIdText builds its display code from id and never reads the stored idText
 * field.
 */
package com.tormemex.app.android.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

public class StopLine extends RealmObject {
    @SerializedName("iIdLinea")
    private Integer id;
    @SerializedName("descripcion")
    private String description;
    /**
     * This field has no SerializedName, so Gson fills it only from a JSON key named idText.
     * getIdText ignores it.
     */
    private String idText;
    @SerializedName("iIdParada")
    private Integer stopId;

    public StopLine() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getIdText() {
        // Ids below 100 get one leading zero: 7 gives "07" and 42 gives "042", while 150 stays
        // "150". A null id fails when it is unboxed.
        if (id < 100) {
            return "0" + id;
        }
        return String.valueOf(id);
    }

    public void setIdText(String idText) {
        this.idText = idText;
    }

    public Integer getStopId() {
        return stopId;
    }

    public void setStopId(Integer stopId) {
        this.stopId = stopId;
    }
}
