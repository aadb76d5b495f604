/*
 * As a () -> SessionRestHandler, the object serves directly as a factory, and each invoke builds a
 * fresh Retrofit client. Retrofit turns the annotated interface into calls that POST their
 * argument as JSON. The SDK's shared Gson encodes the argument and decodes the reply into the
 * declared type.
 */
package com.cyvazo.sdk.smartlook.rest

import android.os.Handler
import android.os.Looper
import com.cyvazo.sdk.smartlook.api.model.CheckResponse
import com.cyvazo.sdk.smartlook.api.model.InitRequest
import com.cyvazo.sdk.smartlook.api.model.InitResponse
import com.cyvazo.sdk.smartlook.api.model.SessionCheckRequest
import com.cyvazo.sdk.smartlook.api.model.SessionCheckResponse
import com.cyvazo.sdk.smartlook.api.model.SessionUpdateRequest
import com.cyvazo.sdk.smartlook.core.json.JsonHelper
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Builds the SDK server's REST handler. The base URL is the system property [BASE_URL_PROPERTY],
 * by default the stand-in server on this machine. Callbacks run on the main thread, where
 * SessionRestController's fallback Handler needs a Looper.
 */
internal object RestHandlerInitializer : () -> SessionRestHandler {

    /**
     * Read on each invoke, so it must be set before the handler is built.
     */
    const val BASE_URL_PROPERTY = "smartlook.sdk.server.url"

    private const val DEFAULT_BASE_URL = "http://127.0.0.1:8765/sdk/"

    /**
     * Each callback is posted to a new Handler on the main looper.
     */
    override fun invoke(): SessionRestHandler = Retrofit.Builder()
            .baseUrl(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL))
            .addConverterFactory(GsonConverterFactory.create(JsonHelper.getGson()))
            .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
            .build()
            .create(SessionRestHandler::class.java)
}

/**
 * Paths have no leading slash, so they append to the base URL's /sdk/ path; a leading slash would
 * replace that path.
 */
internal interface SessionRestHandler {

    @POST("session/init")
    fun initSession(@Body request: InitRequest): Call<CheckResponse>

    @POST("recording/init")
    fun initRecording(@Body bundle: SessionRestController.InitRequestBundle): Call<InitResponse>

    @POST("session/check")
    fun checkSession(@Body request: SessionCheckRequest): Call<SessionCheckResponse>

    @POST("session/update")
    fun updateSession(@Body request: SessionUpdateRequest): Call<SessionCheckResponse>
}
