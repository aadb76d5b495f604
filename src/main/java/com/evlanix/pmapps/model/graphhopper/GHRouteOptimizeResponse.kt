/*
 * Gson model holding only the job_id from the optimization reply, null when absent.
 */
package com.evlanix.pmapps.model.graphhopper

import com.google.gson.annotations.SerializedName

data class GHRouteOptimizeResponse(
    @SerializedName("job_id")
    val jobId: String? = null
)
