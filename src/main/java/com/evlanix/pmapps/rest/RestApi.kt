/*
 * Declares the Retrofit endpoints used by the app, each returning Single<Response<T>>, so a caller
 * gets one emission carrying both the HTTP status and the parsed body. Most are form-encoded POSTs
 * with a single "data" field holding a JSON string that the caller has already built, each typed
 * by its own response model. The geocode call is a GET with a query map, while the vrp optimize
 * and solution calls pass a key query parameter. The optimize call sends a GHRouteOptimizeRequest
 * as its body, and its result is fetched afterwards by job id. Paths are relative and resolve
 * against the Retrofit instance's base URL.
 */
package com.evlanix.pmapps.rest

import com.evlanix.pmapps.model.GenericLRFResponse
import com.evlanix.pmapps.model.GenericResponse
import com.evlanix.pmapps.model.GenericResponsePayment
import com.evlanix.pmapps.model.GenericRouteResponse
import com.evlanix.pmapps.model.GeocodingResponse
import com.evlanix.pmapps.model.RemainingDays
import com.evlanix.pmapps.model.SavedRoute
import com.evlanix.pmapps.model.SubscriptionResponse
import com.evlanix.pmapps.model.graphhopper.GHRouteOptimizeRequest
import com.evlanix.pmapps.model.graphhopper.GHRouteOptimizeResponse
import com.evlanix.pmapps.model.graphhopper.GHRouteSolutionResponse
import io.reactivex.Single
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Retrofit generates the implementation. Because results are wrapped in Response, non-2xx statuses
 * arrive as successful emissions, and only network or conversion failures reach the error
 * consumer.
 */
internal interface RestApi {


    /**
     * With encoded=false, Retrofit form-encodes the value itself, so callers pass raw JSON text
     * including braces and quotes.
     */
    @FormUrlEncoded
    @POST("users/register.php")
    fun register(@Field(value = "data", encoded = false) data: String): Single<Response<GenericResponse>>


    @FormUrlEncoded
    @POST("users/registerGoogle.php")
    fun registerWithGoogle(@Field(value = "data", encoded = false) data: String): Single<Response<GenericResponse>>

    @FormUrlEncoded
    @POST("users/login.php")
    fun login(@Field(value = "data", encoded = false) data: String): Single<Response<GenericResponse>>

    @FormUrlEncoded
    @POST("users/loginGoogle.php")
    fun loginWithGoogle(@Field(value = "data", encoded = false) data: String): Single<Response<GenericResponse>>

    /**
     * Returns GenericLRFResponse rather than GenericResponse, as do changePassword and deleteUser.
     */
    @FormUrlEncoded
    @POST("users/forgotPassword.php")
    fun forgotPassword(@Field(value = "data", encoded = false) data: String): Single<Response<GenericLRFResponse>>

    @FormUrlEncoded
    @POST("users/changePassword.php")
    fun changePassword(@Field(value = "data", encoded = false) data: String): Single<Response<GenericLRFResponse>>

    @FormUrlEncoded
    @POST("users/modifyUserData.php")
    fun modifyUserData(@Field(value = "data", encoded = false) data: String): Single<Response<GenericResponse>>

    @FormUrlEncoded
    @POST("users/deleteUser.php")
    fun deleteUser(@Field(value = "data", encoded = false) data: String): Single<Response<GenericLRFResponse>>

    /**
     * Parses the reply as RemainingDays instead of the generic wrapper.
     */
    @FormUrlEncoded
    @POST("users/getTrialStatus.php")
    fun getTrialStatus(@Field(value = "data", encoded = false) data: String): Single<Response<RemainingDays>>

    @FormUrlEncoded
    @POST("routes/saveRoute.php")
    fun saveRoute(@Field(value = "data", encoded = false) data: String): Single<Response<GenericRouteResponse>>

    @FormUrlEncoded
    @POST("routes/removeRoute.php")
    fun removeRoute(@Field(value = "data", encoded = false) data: String): Single<Response<GenericRouteResponse>>

    @FormUrlEncoded
    @POST("routes/modifyRouteName.php")
    fun editRouteName(@Field(value = "data", encoded = false) data: String): Single<Response<GenericRouteResponse>>

    @FormUrlEncoded
    @POST("routes/getUserRoutes.php")
    fun fetchRoutes(@Field(value = "data", encoded = false) data: String): Single<Response<SavedRoute>>

    /**
     * With encoded=true, map entries are placed into the URL as given, so callers must
     * percent-encode values such as addresses themselves.
     */
    @GET("geocode/json")
    fun getGetPlaceDetail(@QueryMap(encoded = true) params: HashMap<String, String>): Single<Response<GeocodingResponse>>

    /**
     * The request object is serialized by the converter configured on the Retrofit instance, and
     * the key is sent as a query parameter.
     */
    @POST("vrp/optimize")
    fun optimizeRoute(@Query("key") key: String, @Body request: GHRouteOptimizeRequest): Single<Response<GHRouteOptimizeResponse>>

    @GET("vrp/solution/{jobId}")
    fun getOptimizationResult(@Path("jobId") jobId: String, @Query("key") key: String): Single<Response<GHRouteSolutionResponse>>

    /**
     * Called by GenericAPIs.getUserSubscriptionState with userid and lang in the data field.
     */
    @FormUrlEncoded
    @POST("subscription/getSubscriptionStatus.php")
    fun getSubscriptionStatus(@Field(value = "data", encoded = false) data: String): Single<Response<SubscriptionResponse>>

    @FormUrlEncoded
    @POST("subscription/setNewSubscription.php")
    fun setNewSubscription(@Field(value = "data", encoded = false) data: String): Single<Response<GenericResponsePayment>>

}
