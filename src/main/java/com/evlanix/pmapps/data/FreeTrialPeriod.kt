package com.evlanix.pmapps.data

import android.content.Context
import com.evlanix.pmapps.util.PreferenceUtil

/**
 * The trial state HomeFragment.getTrialPeriodStatus stores: plan "premium" (IS_PREMIUM_USER true),
 * "free" with REMAINING_FREE_DAYS left, or "NA" once the trial is over.
 */
object FreeTrialPeriod {

    /**
     * Premium users, and free users with trial days left; nobody else, including before the
     * status was ever fetched.
     */
    fun isUserAccessibleAllFunc(context: Context): Boolean {
        val preferenceUtil = PreferenceUtil(context)
        if (preferenceUtil.getBooleanPref(preferenceUtil.IS_PREMIUM_USER) == true) return true
        // A missing or non-numeric count reads as 0: "abc" gives no access, "0.5" still counts as
        // a day left.
        val remainingDays = getRemainingFreeDay(context)?.toFloatOrNull() ?: 0f
        // The plan must be exactly "free"; any other text, case included, denies access.
        return preferenceUtil.getPref(preferenceUtil.USER_CURRENT_PLAN) == "free" && remainingDays > 0f
    }

    fun getRemainingFreeDay(context: Context): String? {
        val preferenceUtil = PreferenceUtil(context)
        return preferenceUtil.getPref(preferenceUtil.REMAINING_FREE_DAYS)
    }
}
