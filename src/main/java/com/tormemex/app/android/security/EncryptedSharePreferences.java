/*
 * Lazily built singleton over an AndroidX EncryptedSharedPreferences file named "tormemex-sp". Its
 * keys are encrypted with AES256-SIV and its values with AES256-GCM under an AES256-GCM master
 * key. getTokenAuth reads the token from that store; on first use it decrypts the embedded token
 * bytes and caches the result there, and getTormemexWsToken delegates to it. getUS and getPS
 * decrypt embedded credential bytes on every call without caching. getGT returns a constant
 * string.
 */
package com.tormemex.app.android.security;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedSharePreferences {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static EncryptedSharePreferences instance;
    private final SharedPreferences sharedPreferences;

    /**
     * Ciphertext that getTokenAuth decrypts with tokenKey and iv, only when no token is stored
     * yet.
     */
    private byte[] encryptedToken = new byte[]{122, -1, 64, -112, 115, 18, 59, -116, 24, -24, 5, -51, 33, -74, -20, -51, 48, 72, -76, -108, 104, -40, -101, 24, -82, 45, -83, 69, -21, -47, 3, 121, 36, 36, 57, 32, -71, -33, 75, 113, 67, -83, 7, 106, -110, -12, 83, 120};
    // Placeholder: the real 256-bit key goes here
    private byte[] tokenKey = new byte[32];
    /**
     * The same IV is passed to all three decryptions.
     */
    private byte[] iv = new byte[]{80, 88, -98, -124, -83, 47, 27, 7, 99, -86, -79, 54, -112, 52, -65, 12};
    // Placeholder: the real 256-bit key goes here
    private byte[] credentialsKey = new byte[32];
    /**
     * getUS decrypts this with credentialsKey and iv on each call.
     */
    private byte[] encryptedUser = new byte[]{-11, 114, 19, 112, -18, 56, 123, -65, 20, -50, -120, 25, -33, -98, 29, -41, -41, -88, -49, 108, -91, -26, -29, 18, -52, 96, 25, 50, -125, 31, 18, -110};
    /**
     * getPS decrypts this with credentialsKey and the shared iv on each call.
     */
    private byte[] encryptedPassword = new byte[]{-86, 38, 4, 29, -25, 13, -43, -20, 60, -71, 8, 125, -66, -25, 78, 59, 98, 90, 4, 31, 74, 23, 36, 24, 82, 88, 40, -106, -103, -113, -99, 124};
    private String passwordText = "password";

    private EncryptedSharePreferences(Context context) {
        try {
            // Opening or creating the store can throw a security or I/O error. Both are rethrown
            // unchecked, so getInstance throws instead of returning an instance without
            // preferences.
            sharedPreferences = EncryptedSharedPreferences.create(
                    context,
                    "tormemex-sp",
                    new MasterKey.Builder(context)
                            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                            .build(),
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The context is used only on the first call. Later calls return the existing instance
     * whatever context is passed.
     */
    public static EncryptedSharePreferences getInstance(Context context) {
        if (instance == null) {
            instance = new EncryptedSharePreferences(context);
        }
        return instance;
    }

    public String getTokenAuth() {
        // A null default marks that no token has been cached yet.
        String token = sharedPreferences.getString("token", null);
        if (token == null) {
            // decrypt returns null on any failure, and that null is what gets written and
            // returned.
            token = decrypt(encryptedToken, new SecretKeySpec(tokenKey, "AES"), iv);
            sharedPreferences.edit().putString("token", token).apply();
        }
        return token;
    }

    /**
     * The tokenKey parameter shadows the field of the same name, and its raw bytes are wrapped
     * again in a new SecretKeySpec. Any exception is printed and turned into a null return, so
     * every caller must handle null.
     */
    private String decrypt(byte[] encryptedData, SecretKey tokenKey, byte[] iv) {
        try {
            // The transformation "AES" names no mode or padding, so the provider's defaults apply.
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(tokenKey.getEncoded(), "AES"), new IvParameterSpec(iv));
            byte[] decrypted = cipher.doFinal(encryptedData);
            // The decrypted bytes are decoded with the platform default charset.
            return new String(decrypted);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String getTormemexWsToken() {
        // Returns the same cached value as getTokenAuth.
        return getTokenAuth();
    }

    public String getUS() {
        // The result is not cached, so each call decrypts again and may return null.
        return decrypt(encryptedUser, new SecretKeySpec(credentialsKey, "AES"), iv);
    }

    public String getPS() {
        return decrypt(encryptedPassword, new SecretKeySpec(credentialsKey, "AES"), iv);
    }

    public String getGT() {
        // Returns the fixed passwordText field, not a decrypted value.
        return passwordText;
    }
}
