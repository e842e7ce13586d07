// Stand-in for the SDK core's local storage, on SharedPreferences.
package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.content.SharedPreferences;

public class TTPLocalStorage {
    private final SharedPreferences preferences;

    public TTPLocalStorage(Context context) {
        preferences = context.getSharedPreferences("ttp_local_storage", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public void setString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void delete(String key) {
        preferences.edit().remove(key).apply();
    }
}
