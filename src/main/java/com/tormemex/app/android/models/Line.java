/*
 * A transit line is cached in Realm and read by Gson from the keys iIdLinea and descripcion. Its
 * display number idText comes from no JSON key and is filled by the caller.
 */
package com.tormemex.app.android.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Line extends RealmObject {
    /**
     * The id is the primary key, so each line id is a single Realm row.
     */
    @PrimaryKey
    @SerializedName("iIdLinea")
    private int id;
    @SerializedName("descripcion")
    private String description;
    /**
     * This stays null until setIdText runs, because no JSON key maps to it.
     */
    private String idText;

    public Line() {
    }

    public int getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Unlike StopLine, the stored field is returned: searches query it.
     */
    public String getIdText() {
        return idText;
    }

    public void setIdText(String idText) {
        this.idText = idText;
    }
}
