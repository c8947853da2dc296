/*
 * Holds a language together with its TranslationContent. Both fields are exposed through getters
 * only, with no setters.
 */
package com.tormemex.app.android.models;

public class Translation {

    private String language;
    private TranslationContent content;

    public String getLanguage() {
        return language;
    }

    public TranslationContent getContent() {
        return content;
    }
}
