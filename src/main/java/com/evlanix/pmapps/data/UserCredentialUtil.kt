package com.evlanix.pmapps.data

import android.content.Context
import com.evlanix.pmapps.model.User
import com.evlanix.pmapps.other.AppConstants
import com.evlanix.pmapps.util.PreferenceUtil
import com.google.gson.Gson
import com.google.gson.JsonParser

/**
 * The signed-in user, read from the User JSON stored under USER_RESPONSE, and the clean-ups of the
 * stored session and route.
 */
object UserCredentialUtil {

    /**
     * Each getter reparses the stored JSON, so read the user once when several fields are needed.
     */
    fun getUserID(context: Context): String? = getUser(context)?.id

    fun getUserName(context: Context): String? = getUser(context)?.username

    fun getEmail(context: Context): String? = getUser(context)?.email

    fun getCompanyName(context: Context): String? = getUser(context)?.company

    /**
     * User keeps the company address private, so it is read from the stored JSON by its key.
     */
    fun getCompanyAddress(context: Context): String? {
        val json = PreferenceUtil(context).let { it.getPrefObject(it.USER_RESPONSE) }
        return try {
            // Malformed JSON or a stored value that is not an object reaches the catch and gives
            // null.
            val element = JsonParser.parseString(json).asJsonObject.get("direccion_empresa")
            // A missing key and a JSON null both give null.
            if (element == null || element.isJsonNull) null else element.asString
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Logout: drops the session, plan and route keys and the route in memory; the chosen language
     * stays.
     */
    fun clearUserPreferences(context: Context) {
        val preferenceUtil = PreferenceUtil(context)
        // apply writes to disk later, but reads through the same preference file see the removals
        // at once.
        context.getSharedPreferences(preferenceUtil.PREFERENCE_ID, Context.MODE_PRIVATE).edit()
            .remove(preferenceUtil.USER_RESPONSE)
            .remove(preferenceUtil.IS_LOGGED_IN)
            .remove(preferenceUtil.IS_LOGGED_WITH_GOOGLE)
            .remove(preferenceUtil.SUBSCRIPTION_RESPONSE)
            .remove(preferenceUtil.USER_CURRENT_PLAN)
            .remove(preferenceUtil.IS_PREMIUM_USER)
            .remove(preferenceUtil.REMAINING_FREE_DAYS)
            .apply()
        // Runs after the edit, so logout also drops the stored route and every route value in
        // memory.
        clearUserRoute(context)
    }

    /**
     * Drops the stored route, the route being edited and the last optimisation result.
     */
    fun clearUserRoute(context: Context) {
        partialClearUserRoute(context)
        // These three are exactly what partialClearUserRoute leaves in place.
        AppConstants.activityList = null
        AppConstants.points = null
        AppConstants.unAssignRoute = null
    }

    /**
     * Drops the stored route and the route being edited; the last optimisation result stays.
     */
    fun partialClearUserRoute(context: Context) {
        val preferenceUtil = PreferenceUtil(context)
        context.getSharedPreferences(preferenceUtil.PREFERENCE_ID, Context.MODE_PRIVATE).edit()
            .remove(preferenceUtil.ROUTE_OBJ)
            .apply()
        // Nulled in memory as well, so a screen cannot keep the old route once the stored one is
        // gone.
        AppConstants.route = null
        AppConstants.startLocation = null
        AppConstants.endLocation = null
        AppConstants.stopsList = null
    }

    private fun getUser(context: Context): User? =
        readStoredObject(context, User::class.java) { it.USER_RESPONSE }
}

/** The object stored as Gson JSON under the key [key] picks; null when it is missing or unreadable. */
internal fun <T> readStoredObject(context: Context, type: Class<T>, key: (PreferenceUtil) -> String): T? {
    val json = PreferenceUtil(context).let { it.getPrefObject(key(it)) }
    return try {
        // Null input gives null; malformed JSON or a type mismatch lands in the catch, also giving
        // null.
        Gson().fromJson(json, type)
    } catch (e: Exception) {
        null
    }
}
