/*
 * Realm-stored user record, keyed by uuid, that Gson maps from the JSON keys uuid, platform,
 * version, token and language. BaseActivity.init loads the first stored User into its user field.
 * Every field has a plain getter and setter. firebaseToken is the only field whose Java name
 * differs from its JSON key.
 */
package com.tormemex.app.android.models;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class User extends RealmObject {
    @SerializedName("uuid")
    @PrimaryKey
    private String uuid;
    @SerializedName("platform")
    private String platform;
    @SerializedName("version")
    private String version;
    @SerializedName("token")
    private String firebaseToken;
    @SerializedName("language")
    private String language;

    public User() {
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFirebaseToken() {
        return firebaseToken;
    }

    public void setFirebaseToken(String firebaseToken) {
        this.firebaseToken = firebaseToken;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
