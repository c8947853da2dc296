/*
 * Realm stores this device's OAuth client, an id and its secret.
 */
package com.tormemex.app.android.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * The OAuth client the backend registered for this device.
 */
public class ClientData extends RealmObject {
    /**
     * The id is the primary key, so Realm keeps at most one row for each client id.
     */
    @PrimaryKey
    private Integer id;
    private String secret;

    public ClientData() {
    }

    /**
     * Both values are stored exactly as they are given.
     */
    public ClientData(Integer id, String secret) {
        this.id = id;
        this.secret = secret;
    }

    public Integer getId() {
        return id;
    }

    public String getSecret() {
        return secret;
    }
}
