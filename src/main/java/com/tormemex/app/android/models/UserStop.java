/*
 * Realm-stored stop entry, identified by an integer primary key and carrying a name. Gson maps
 * both from the JSON keys id and name.
 */
package com.tormemex.app.android.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class UserStop extends RealmObject {

    /**
     * Because this is the primary key, no two stored UserStop rows can share an id.
     */
    @PrimaryKey
    @SerializedName("id")
    private Integer id;
    @SerializedName("name")
    private String name;

    public UserStop() {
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
}
