package com.samsung.rtlassistant;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Preferences Editor class
 */
public class PreferencesEditor {
    private SharedPreferences prefs;
    public static final String PREFS_NAME =
            "com.samsung.rtlassistant.Preferences";

    /**
     * Constructor initializes a instance of private the class
     * 'SharedPreferences' with PREFS_NAME constant.
     *
     * @param context   Activity context that creating the instance of
     *                  the class.
     */
    public PreferencesEditor(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Create a hash from string
     *
     * @param input     string for hashing
     * @return          Hash
     */
    public static String hashing(String input) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(input.getBytes());

            byte[] md = messageDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : md) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();

        } catch (NoSuchAlgorithmException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static class Preferences {
        public static final String isLocked = "isLocked";
        public static final String wrongPINCount = "wrongPINCount";
        public static final String waitingCount = "waitingCount";
        public static final String wrongPINCountByIntent = "wrongPINCountByIntent";
    }

    /**
     * Returns the boolean value of the name of the object 'SharedPreferences'.
     *
     * @param name  Name of the object 'SharedPreferences'.
     * @return      Boolean value of the object 'SharedPreferences'.
     */
    public boolean getBool(String name) {
        return prefs.getBoolean(name, false);
    }

    /**
     * Returns the int value of the name of the object 'SharedPreferences'.
     *
     * @param name  Name of the object 'SharedPreferences'.
     * @return      Int value of the object 'SharedPreferences'.
     */
    public int getInt(String name) {
        return prefs.getInt(name, 0);
    }

    /**
     * Returns the string value of the name of the object 'SharedPreferences'.
     *
     * @param name  Name of the object 'SharedPreferences'.
     * @return      String value of the object 'SharedPreferences'.
     */
    public String getStr(String name) {
        return prefs.getString(name, "");
    }

    /**
     * Changes the boolean value of the name of the object 'SharedPreferences'.
     *
     * @param name  Name of the object 'SharedPreferences'.
     * @param val   Boolean value of the object 'SharedPreferences'.
     */
    public void setBool(String name, boolean val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(name, val);
        editor.apply();
    }

    /**
     * Changes the int value of the name of the object 'SharedPreferences'.
     *
     * @param name  Name of the object 'SharedPreferences'.
     * @param val   Int value of the object 'SharedPreferences'.
     */
    public void setInt(String name, int val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(name, val);
        editor.apply();
    }

    /**
     * Changes the string value of the name of the object 'SharedPreferences'.
     *
     * @param name  Name of the object 'SharedPreferences'.
     * @param val   String value of the object 'SharedPreferences'.
     */
    public void setStr(String name, String val) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, val);
        editor.apply();
    }

}
