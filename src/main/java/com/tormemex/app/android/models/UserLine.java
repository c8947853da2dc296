/*
 * Realm-stored line entry keyed by id and mapped from the JSON keys id and name. getIdText uses
 * the same zero-padding rule as StopLine.getIdText.
 */
package com.tormemex.app.android.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class UserLine extends RealmObject {
    @PrimaryKey
    @SerializedName("id")
    private Integer id;
    @SerializedName("name")
    private String name;

    public UserLine() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdText() {
        // Below 100, one zero is prefixed: 5 gives "05", 99 gives "099", and 100 stays "100". A
        // null id fails on unboxing.
        if (id < 100) {
            return "0" + id;
        }
        return String.valueOf(id);
    }
}
