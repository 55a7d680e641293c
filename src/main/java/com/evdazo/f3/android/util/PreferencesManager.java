/*
 * Opens the app-private SharedPreferences file f3_preferences and keeps its handle.
 */
package com.evdazo.f3.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的偏好设置
 */
public class PreferencesManager {
    private final SharedPreferences mPreferences;

    public PreferencesManager(Context context) {
        mPreferences = context.getSharedPreferences("f3_preferences", Context.MODE_PRIVATE);
    }
}
