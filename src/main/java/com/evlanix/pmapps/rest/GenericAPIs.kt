/*
 * Runs the Google sign-up, Google login and subscription-status requests, then updates the
 * activity's preferences and screen from the results. Each method builds a JSON string from a map
 * and sends it on PMApps' subscribe scheduler. The result is handled on the Android main thread by
 * two Consumers, one for the Response and one for any Throwable. On rc 0, registration and login
 * store the login flags and the first data element in preferenceUtil and show HomeFragment; other
 * outcomes show the server's info text in a snackbar. Registration hands over to loginWithGoogle
 * when the server answers rc 3, so the progress indicator it shows is hidden by the login handler.
 */
package com.evlanix.pmapps.rest

import android.annotation.SuppressLint
import android.content.Context
import com.evlanix.pmapps.R
import com.evlanix.pmapps.application.PMApps
import com.evlanix.pmapps.data.UserCredentialUtil
import com.evlanix.pmapps.model.GenericResponse
import com.evlanix.pmapps.model.SubscriptionResponse
import com.evlanix.pmapps.other.SaveSubscriptionCallback
import com.evlanix.pmapps.ui.activity.MainActivity
import com.evlanix.pmapps.ui.fragment.HomeFragment
import com.evlanix.pmapps.util.CommonUtil
import com.evlanix.pmapps.util.LocaleUtil
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import org.json.JSONObject
import retrofit2.Response

/**
 * Holds no state; every call creates its own PMApps instance and request.
 */
object GenericAPIs {
    @SuppressLint("CheckResult")
    fun registrationWithGoogle(mActivity: MainActivity, acct: GoogleSignInAccount) {
        // Returns early with a network-error snackbar when offline; networkUtil and
        // isConnectionAvailable must be set before this call, because the double-bang operators
        // throw if either is null.
        if (!mActivity.networkUtil!!.isConnectionAvailable!!) {
            CommonUtil.showSnackBar(mActivity, mActivity.resources.getString(R.string.err_network))
            return
        }

        val context: Context = mActivity
        // Every handler path hides this indicator, either directly or, on the rc 3 path, through
        // loginWithGoogle's handlers.
        CommonUtil.showProgressShow(context)
        val params = HashMap<String, String>()
        // String templates turn a null id, name or email into the text "null" rather than omitting
        // the key.
        params.put("idGoogle", "${acct.id}")
        params.put("username", "${acct.displayName}")
        params.put("email", "${acct.email}")
        params.put("empresa", "")
        params.put("direccionEmpresa", "")
        params.put("lang", LocaleUtil.getLanguage(context))


        val queryParams = JSONObject(params).toString()
        val apps = PMApps.create(context)
        // subscribeOn runs the request off the main thread, and observeOn delivers the result back
        // to it, so the UI calls in the handlers are allowed.
        apps.restApi.registerWithGoogle(queryParams).subscribeOn(apps.subscribeScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Response<GenericResponse>> {

            @Throws(Exception::class)
            override fun accept(httpResponse: Response<GenericResponse>) {
                // Only an HTTP success with a body and rc 0 takes the logged-in path; every other
                // case falls through to the rc checks below.
                if (httpResponse.isSuccessful && httpResponse.body() != null) {

                    val response = httpResponse.body()
                    if (response != null && response.rc == 0) {

                        CommonUtil.hideProgressBar()


                        if (mActivity.preferenceUtil != null) {
                            mActivity.preferenceUtil!!.setBooleanPref(mActivity.preferenceUtil!!.IS_LOGGED_IN, true)
                        }

                        if (mActivity.preferenceUtil != null) {
                            mActivity.preferenceUtil!!.setBooleanPref(mActivity.preferenceUtil!!.IS_LOGGED_WITH_GOOGLE, true)
                        }

                        if (mActivity.preferenceUtil != null) {
                            // Stores the first element of the response's data list under
                            // USER_RESPONSE.
                            mActivity.preferenceUtil!!.setPrefObject(httpResponse.body()?.data?.get(0), mActivity.preferenceUtil!!.USER_RESPONSE)
                        }

                        // The return skips the fallback handling below once navigation has
                        // started.
                        mActivity.fragmentUtil?.replaceFragment(HomeFragment(), false, true)
                        return
                    }
                }

                // rc 3: the Google account is already registered, so log in instead
                if (httpResponse.body()?.rc == 3) {

                    // The progress indicator is left visible here; loginWithGoogle hides it when
                    // its own request completes.
                    loginWithGoogle(mActivity, acct)
                } else {
                    CommonUtil.hideProgressBar()
                    // Retrofit gives a null body for non-2xx responses, so the message falls back
                    // to an empty string in that case.
                    val info = httpResponse.body()?.info ?: ""
                    CommonUtil.showSnackBar(mActivity, info)
                }
            }
        }, object : Consumer<Throwable> {

            @Throws(Exception::class)
            override fun accept(throwable: Throwable) {
                // Handles transport and parsing failures with a generic network-error message.
                CommonUtil.hideProgressBar()
                CommonUtil.showSnackBar(mActivity, mActivity.resources.getString(R.string.err_network))
            }
        })

    }


    /**
     * Does no connectivity check and shows no progress indicator itself; it relies on the caller
     * having shown one, which its handlers then hide.
     */
    @SuppressLint("CheckResult")
    internal fun loginWithGoogle(activity: MainActivity, account: GoogleSignInAccount) {

        val context: Context = activity
        val params = HashMap<String, String>()
        // Keys and values are wrapped in quotes by hand. HashMap.toString then gives
        // {"idGoogle"="123", "lang"="en"}, which the replace below turns into {"idGoogle":"123",
        // "lang":"en"}.
        params.put("\"" + "idGoogle" + "\"", "\"" + account.id + "\"")
        params.put("\"" + "lang" + "\"", "\"" + LocaleUtil.getLanguage(context) + "\"")

        val queryParams = params.toString().replace("=", ":")

        val apps = PMApps.create(context)
        apps.restApi.loginWithGoogle(queryParams).subscribeOn(apps.subscribeScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Response<GenericResponse>> {


            @Throws(Exception::class)
            override fun accept(httpResponse: Response<GenericResponse>) {

                // Hiding the indicator first means it is cleared whatever the response turns out
                // to be.
                CommonUtil.hideProgressBar()

                if (httpResponse.isSuccessful && httpResponse.body() != null) {

                    val response = httpResponse.body()

                    if (response != null && response.rc == 0) {

                        if (activity.preferenceUtil != null) {
                            activity.preferenceUtil!!.setBooleanPref(activity.preferenceUtil!!.IS_LOGGED_IN, true)
                        }

                        if (activity.preferenceUtil != null) {
                            activity.preferenceUtil!!.setBooleanPref(activity.preferenceUtil!!.IS_LOGGED_WITH_GOOGLE, true)
                        }
                        if (activity.preferenceUtil != null) {
                            activity.preferenceUtil!!.setPrefObject(httpResponse.body()?.data?.get(0), activity.preferenceUtil!!.USER_RESPONSE)
                        }

                        if (activity.fragmentUtil != null) {
                            activity.fragmentUtil?.replaceFragment(HomeFragment(), false, true)
                        }
                        return
                    }
                }

                // Reached for HTTP errors, a missing body, or any rc other than 0.
                val info = httpResponse.body()?.info ?: ""
                CommonUtil.showSnackBar(activity, info)
            }
        }, object : Consumer<Throwable> {

            @Throws(Exception::class)
            override fun accept(throwable: Throwable) {
                CommonUtil.hideProgressBar()
                CommonUtil.showSnackBar(activity, activity.resources.getString(R.string.err_network))
            }
        })
    }

    /**
     * The callback is optional and is invoked only after a subscription record has been stored.
     */
    @SuppressLint("CheckResult")
    fun getUserSubscriptionState(mActivity: MainActivity, callback: SaveSubscriptionCallback?) {

        if (!mActivity.networkUtil!!.isConnectionAvailable!!) {
            CommonUtil.showSnackBar(mActivity, mActivity.resources.getString(R.string.err_network))
            return
        }

        val params = HashMap<String, String>()

        // Uses the same hand-quoted map and "=" to ":" encoding as loginWithGoogle, keyed by the
        // stored user id.
        params.put("\"" + "userid" + "\"", "\"" + UserCredentialUtil.getUserID(mActivity as Context) + "\"")
        params.put("\"" + "lang" + "\"", "\"" + LocaleUtil.getLanguage(mActivity as Context) + "\"")
        val queryParams = params.toString().replace("=", ":")

        val apps = PMApps.create(mActivity as Context)
        apps.restApi.getSubscriptionStatus(queryParams).subscribeOn(apps.subscribeScheduler())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Response<SubscriptionResponse>> {



            @Throws(Exception::class)
            override fun accept(stringResponse: Response<SubscriptionResponse>) {

                CommonUtil.hideProgressBar()

                // Requiring a non-empty data list ensures that the get(0) below has an element to
                // read.
                if (stringResponse.isSuccessful && !stringResponse.body()?.data.isNullOrEmpty()) {

                    val response = stringResponse.body()

                    if (response != null && response.rc == 0) {

                        if (mActivity.preferenceUtil != null) {
                            mActivity.preferenceUtil!!.setPrefObject(stringResponse.body()?.data?.get(0), mActivity.preferenceUtil?.SUBSCRIPTION_RESPONSE)
                        }

                        // Runs after the record is saved, so the callback can read it from
                        // preferences.
                        callback?.subscriptionSaved()
                        return
                    }
                }

                // Shown when the data list is empty, rc is not 0, or the request failed at the
                // HTTP level.
                val info = stringResponse.body()?.info ?: ""
                CommonUtil.showSnackBar(mActivity, info)
            }
        }, object : Consumer<Throwable> {

            // request errors are ignored here
            @Throws(Exception::class)
            override fun accept(throwable: Throwable) {
            }
        })
    }
}
