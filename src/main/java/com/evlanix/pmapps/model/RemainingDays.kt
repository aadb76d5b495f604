/*
 * Reply whose remaining_trial_days JSON key maps to a nullable String.
 */
package com.evlanix.pmapps.model

import com.google.gson.annotations.SerializedName

data class RemainingDays
    (
    val rc: Int,

    @SerializedName("remaining_trial_days")
    val remainingTrialDays: String?
)
