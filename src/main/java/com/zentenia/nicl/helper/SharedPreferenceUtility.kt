package com.zentenia.nicl.helper

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings, kept in one SharedPreferences file. MyApplication calls init at start.
 */
class SharedPreferenceUtility private constructor(private val preferences: SharedPreferences) {

    fun get(key: String, defaultValue: String): String = preferences.getString(key, defaultValue) ?: defaultValue

    fun save(key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    companion object {
        private var instance: SharedPreferenceUtility? = null

        fun init(context: Context) {
            instance = SharedPreferenceUtility(context.getSharedPreferences("nicl_prefs", Context.MODE_PRIVATE))
        }

        fun getInstance(): SharedPreferenceUtility = instance!!
    }
}
