/*
 * The OAuth access token is stored in Realm and read by Gson from access_token and expires_in,
 * while expiresAt has no serialized name and is set through setExpiresAt.
 */
package com.tormemex.app.android.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import io.realm.RealmObject;

/**
 * The OAuth access token; expiresAt is computed on the device from expires_in.
 */
public class AccessToken extends RealmObject {
    @SerializedName("access_token")
    private String token;
    @SerializedName("expires_in")
    private int expireIn;
    private Date expiresAt;

    public AccessToken() {
    }

    public String getToken() {
        return token;
    }

    /**
     * This is the token lifetime in seconds, as OAuth's expires_in defines it. It is 0 when the
     * reply leaves the key out.
     */
    public int getExpireIn() {
        return expireIn;
    }

    public Date getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(Date expiresAt) {
        this.expiresAt = expiresAt;
    }
}
