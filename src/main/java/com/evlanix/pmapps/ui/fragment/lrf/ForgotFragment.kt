/*
 * Password-reset screen: the send button runs validationChecked, and only a well-formed email
 * leads to forgotPassword, which checks the network and posts the email and current language
 * through restApi. A progress indicator is shown before the request and hidden in both the success
 * and the error callbacks. When the response reports rc 0, the server's info message is shown and
 * the screen is replaced by LoginFragment; any other outcome only shows a message.
 */
package com.evlanix.pmapps.ui.fragment.lrf

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.evlanix.pmapps.R
import com.evlanix.pmapps.application.PMApps
import com.evlanix.pmapps.model.GenericLRFResponse
import com.evlanix.pmapps.ui.fragment.BaseFragment
import com.evlanix.pmapps.util.CommonUtil
import com.evlanix.pmapps.util.LocaleUtil
import com.evlanix.pmapps.util.ViewUtil
import com.google.android.material.textfield.TextInputLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import retrofit2.Response

class ForgotFragment : BaseFragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View? {
        ViewUtil.makeStatusBarLight(mActivity)
        return inflater.inflate(R.layout.fragment_forgot, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.ivBackArrow).setOnClickListener(this)
        view.findViewById<Button>(R.id.btnSend).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v) {
            // The clicked view is matched by looking up each candidate in the fragment's view, so
            // this needs the view to still exist.
            view!!.findViewById<ImageView>(R.id.ivBackArrow) -> mActivity.onBackPressed()

            view!!.findViewById<Button>(R.id.btnSend) -> {
                if (validationChecked()) {
                    forgotPassword()
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun forgotPassword() {

        when {
            // The network is checked first, so no progress indicator is shown and no request is
            // made while offline.
            !mActivity.networkUtil!!.isConnectionAvailable() -> {
                CommonUtil.showSnackBar(mActivity, mActivity.resources.getString(R.string.err_network))
            }

            else -> {
                val requestParams: HashMap<String, String> = HashMap()
                requestParams["\"email\""] =
                    "\"${view!!.findViewById<TextInputLayout>(R.id.tilEmail).editText?.text}\""
                requestParams["\"lang\""] =
                    "\"${LocaleUtil.getLanguage(mActivity)}\""

                CommonUtil.showProgressShow(mActivity)
                val param: String = requestParams.toString().replace("=", ":")

                val app = PMApps.create(mActivity)

                // The request is subscribed on the app's scheduler and its result is delivered on
                // the main thread, so the callbacks can touch views.
                app.restApi
                    .forgotPassword(param)
                    .subscribeOn(app.subscribeScheduler())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ genericResponse: Response<GenericLRFResponse> ->
                        CommonUtil.hideProgressBar()
                        when {
                            // Success needs both an HTTP 2xx status and rc 0; an HTTP error has a
                            // null body, so the snackbar then shows an empty string.
                            genericResponse.isSuccessful && genericResponse.body()?.rc == 0 -> {
                                CommonUtil.showSnackBar(mActivity, genericResponse.body()?.info ?: "")
                                fragmentUtil.replaceFragment(LoginFragment(), false, true)
                            }
                            else -> {
                                CommonUtil.showSnackBar(mActivity, genericResponse.body()?.info ?: "")
                            }
                        }
                    }, { _: Throwable? ->
                        CommonUtil.hideProgressBar()
                        // Every thrown error, not only a lost connection, is reported with the
                        // network error text.
                        CommonUtil.showSnackBar(mActivity, mActivity.resources.getString(R.string.err_network))
                    })
            }
        }
    }

    private fun validationChecked(): Boolean {
        // The trim drops leading and trailing spaces and control characters; if editText is null
        // the text becomes the string "null", which then fails the email pattern check.
        val email: String =
            view!!.findViewById<TextInputLayout>(R.id.tilEmail).editText?.text.toString().trim { it <= ' ' }
        when {
            email.isEmpty() -> {
                CommonUtil.showSnackBar(mActivity, mActivity.resources.getString(R.string.err_email_id))
                return false
            }

            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> {
                CommonUtil.showSnackBar(mActivity, mActivity.resources.getString(R.string.err_email_id_not_valid))
                return false
            }

            else -> return true
        }

    }

}
