package com.tormemex.app.android.models;

/**
 * The content of a Translation; nothing reads its members.
 */
public class TranslationContent {
}
