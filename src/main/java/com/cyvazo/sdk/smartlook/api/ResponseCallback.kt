package com.cyvazo.sdk.smartlook.api

import com.cyvazo.sdk.smartlook.util.Logger
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Hands a 2xx response with a body to the listener; any other response or a failed call is a
 * failure.
 */
class ResponseCallback<T : Any>(private val listener: ResponseListener<T>) : Callback<T> {

    override fun onResponse(call: Call<T>, response: Response<T>) {
        val body = response.body()
        // A 2xx answer with a null body goes to onFailure too, so listeners never receive null.
        if (response.isSuccessful && body != null) {
            listener.onResponse(body)
        } else {
            Logger.logWarning(1, LOG_TAG, "${call.request().url()} answered ${response.code()}")
            listener.onFailure()
        }
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        Logger.logWarning(1, LOG_TAG, "${call.request().url()} failed: $t")
        listener.onFailure()
    }

    /**
     * Each call reaches exactly one of these two methods, exactly once.
     */
    interface ResponseListener<T> {
        fun onResponse(responseBody: T)
        fun onFailure()
    }

    companion object {
        private val LOG_TAG = ResponseCallback::class.java.simpleName
    }
}
