/*
 * Stores strings and string lists in the app's default SharedPreferences. A single string is
 * stored as given after null checks. A list is joined into one string with a fixed delimiter and
 * split on the same delimiter when read, so the two list methods must keep that delimiter
 * identical. Missing keys read as an empty string or an empty list.
 */
package com.lorravan.smartdiaper.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Wraps the default SharedPreferences. Writes use apply(), which updates memory at once and saves
 * to disk later.
 */
public class TinyDB {

    /**
     * Returned by getString for absent keys, so a caller cannot tell a missing key from a stored
     * empty string.
     */
    private String defaultValue = "";


    private SharedPreferences prefs;

    public TinyDB(Context appContext) {

        this.prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    public String getString(String key)
    {
        return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value)
    {
        requireKey(key);
        requireValue(value);

        prefs.edit().putString(key, value).apply();
    }

    /**
     * Items are joined with a fixed delimiter, so an item containing that delimiter reads back as
     * several items.
     */
    public void putListString(String key, ArrayList<String> list)
    {
        String s;

        requireKey(key);
        String mDelimiter = "‚‗‚";

        // Join the list into one delimited string and store it in shared prefs.
        String[] array = list.toArray(new String[list.size()]);
        // An empty list joins to an empty string, which reads back as an empty list; a list
        // holding one empty string also reads back empty. A null list has already thrown on
        // toArray.
        s = TextUtils.join(mDelimiter, array);

        prefs.edit().putString(key, s).apply();
    }


    /**
     * An absent key reads as "", which splits into an empty list.
     */
    public ArrayList<String> getListString(String key)
    {
        String mDelimiter = "‚‗‚";
        ArrayList<String> items;

        String deviceListStr = prefs.getString(key, "");
        // Wrapped in a new ArrayList because Arrays.asList is fixed-size, so callers can add to or
        // remove from the result.
        items = new ArrayList<>(Arrays.asList(TextUtils.split(deviceListStr, mDelimiter)));

        return items;
    }


    /**
     * Rejects only null, so empty keys are accepted.
     */
    public void requireKey(String key)
    {
        if (key == null) {
            throw new NullPointerException();
        }
    }
    public void requireValue(String value)
    {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
