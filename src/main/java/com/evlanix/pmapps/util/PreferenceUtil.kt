/*
 * Wraps one private SharedPreferences file named by PREFERENCE_ID. Strings, Gson-serialized
 * objects and booleans are stored under the key constants. All methods except setBooleanPref reach
 * the file through PMApps.context. When that is null, writes do nothing and reads return defaults
 * or null. setBooleanPref uses the constructor's context instead but opens the same file name.
 * Every method prints and swallows exceptions, so callers never see a failure.
 */
package com.evlanix.pmapps.util

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.evlanix.pmapps.application.PMApps
import com.google.gson.Gson

class PreferenceUtil(private val context: Context) {
    val PREFERENCE_ID = "com.evlanix.pmapps"
    private val ID = "ID"
    val USER_RESPONSE = "USER_RESPONSE"
    val IS_LOGGED_IN = "IS_LOGGED_IN"
    val IS_LOGGED_WITH_GOOGLE = "IS_LOGGED_WITH_GOOGLE"
    val SUBSCRIPTION_RESPONSE = "SUBSCRIPTION_RESPONSE"
    val ROUTE_OBJ = "ROUTE_OBJ"
    private val DEFAULT_LOCALE = "DEFAULT_LOCALE"
    val USER_CURRENT_PLAN = "USER_CURRENT_PLAN"
    var IS_PREMIUM_USER = "IS_PREMIUM_USER"
        private set
    var REMAINING_FREE_DAYS = "REMAINING_FREE_DAYS"
        private set


    /**
     * Returns "" when the key is missing or an exception is thrown, and the text "null" when
     * PMApps.context is null. An unset value and an empty value look the same.
     */
    fun getPref(mPrefKey: String): String {
        var pref = ""
        try {
            val applicationContext: Context? = PMApps.context?.applicationContext
            val sharedPreferences: SharedPreferences? =
                applicationContext?.getSharedPreferences(PREFERENCE_ID, Context.MODE_PRIVATE)
            pref = sharedPreferences?.getString(mPrefKey, "").toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return pref
    }

    fun setPref(mPrefKey: String, value: String?) {
        try {
            val applicationContext: Context? = PMApps.context?.applicationContext
            val sharedPreferences: SharedPreferences? =
                applicationContext?.getSharedPreferences(PREFERENCE_ID, Context.MODE_PRIVATE)
            val editor: SharedPreferences.Editor? = sharedPreferences?.edit()
            // A null value is written as "" rather than removing the key, so readers get "" in
            // both cases.
            if (value != null) {
                editor?.remove(mPrefKey)
                editor?.putString(mPrefKey, value)
            } else {
                editor?.remove(mPrefKey)
                editor?.putString(mPrefKey, "")
            }
            editor?.apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * With a non-null key, obj is stored as its Gson JSON; a null obj becomes the text "null".
     * With a null key, obj is ignored.
     */
    fun setPrefObject(obj: Any?, key: String?) {
        try {
            val applicationContext = PMApps.context?.applicationContext
            val sharedPreferences: SharedPreferences? =
                applicationContext?.getSharedPreferences(PREFERENCE_ID, Context.MODE_PRIVATE)
            val editor = sharedPreferences?.edit()
            if (key != null) {
                val json = Gson().toJson(obj)
                editor?.remove(key)
                editor?.putString(key, json)
            } else {
                editor?.remove(key)
                editor?.putString(key, "") //default ""
            }
            editor?.apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the raw stored JSON text, or "" when missing; the caller must parse it back into an
     * object itself.
     */
    fun getPrefObject(mPrefKey: String?): String {
        var pref = ""
        try {
            val applicationContext: Context? = PMApps.context?.applicationContext
            val sharedPreferences: SharedPreferences? =
                applicationContext?.getSharedPreferences(PREFERENCE_ID, Context.MODE_PRIVATE)
            pref = sharedPreferences?.getString(mPrefKey, "").toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return pref
    }

    /**
     * Returns null when PMApps.context or the preferences are unavailable, false when the key is
     * missing, and false after an exception.
     */
    fun getBooleanPref(mPrefKey: String): Boolean? {
        var pref: Boolean? = null
        try {
            val applicationContext: Context? = PMApps.context?.applicationContext
            val sharedPreferences: SharedPreferences? =
                applicationContext?.getSharedPreferences(PREFERENCE_ID, Context.MODE_PRIVATE)
            // Both branches read with the same default, so IS_LOGGED_IN is handled like every
            // other key.
            if (mPrefKey == IS_LOGGED_IN) {
                pref = sharedPreferences?.getBoolean(mPrefKey, false)
            } else {
                pref = sharedPreferences?.getBoolean(mPrefKey, false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            pref = false
        }
        return pref
    }

    /**
     * Unlike the other methods, this uses the context passed to the constructor, so it still
     * writes when PMApps.context is null.
     */
    fun setBooleanPref(mPrefKey: String, value: Boolean) {
        try {
            val sharedPreferences =
                context.getSharedPreferences(PREFERENCE_ID, Context.MODE_PRIVATE)
            val editor = sharedPreferences.edit()
            editor.remove(mPrefKey)
            editor.putBoolean(mPrefKey, value)
            editor.apply()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
