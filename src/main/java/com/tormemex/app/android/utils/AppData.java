/*
 * Wraps SharedPreferences to read plain strings and to store dates as Gson JSON strings, writing
 * through one editor made at construction and returning null for absent keys.
 */
package com.tormemex.app.android.utils;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.Date;

public class AppData
{
    public static final String LINES_LAST_UPDATE = "lines_last_update";
    /**
     * Needs String.format with one integer to become a usable key.
     */
    public static final String STOP_LINES_LAST_UPDATE = "stop_line_last_update_%d";


    private final SharedPreferences.Editor editor;

    private final SharedPreferences preferences;

    public AppData(SharedPreferences preferences)
    {
        this.preferences = preferences;
        this.editor = preferences.edit();
        this.editor.apply();
    }

    public String getString(String key)
    {
        return this.preferences.getString(key, null);
    }

    public Date getDate(String key)
    {
        Gson gson = new Gson();
        String json = this.preferences.getString(key, null);
        if (json != null)
        {
            // Only values written by putDate's Gson JSON form parse back into a Date here.
            return gson.fromJson(json, Date.class);
        }
        return null;
    }

    public void putDate(String key, Date date)
    {
        Gson gson = new Gson();
        this.editor.putString(key, gson.toJson(date));
        this.editor.commit();
    }

}
