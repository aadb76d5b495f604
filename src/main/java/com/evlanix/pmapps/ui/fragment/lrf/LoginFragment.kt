/*
 * Runs the login screen, which offers two ways in: a username and password sent to the app's REST
 * API, and Google sign-in that is passed on to Firebase. Every click goes through onClick. The
 * Next button checks the fields and then calls login, which posts JSON. When rc is 0, login stores
 * a logged-in flag and the first user record, then moves to HomeFragment. The Google button starts
 * signIn, and its result comes back in onActivityResult, which hands the account to
 * fireBaseAuthWithGoogle.
 */
package com.evlanix.pmapps.ui.fragment.lrf

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evlanix.pmapps.R
import com.evlanix.pmapps.application.PMApps
import com.evlanix.pmapps.rest.GenericAPIs
import com.evlanix.pmapps.ui.fragment.BaseFragment
import com.evlanix.pmapps.ui.fragment.HomeFragment
import com.evlanix.pmapps.util.CommonUtil
import com.evlanix.pmapps.util.DialogUtil
import com.evlanix.pmapps.util.LocaleUtil
import com.evlanix.pmapps.util.ViewUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.GoogleAuthProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.fragment_login.*
import org.json.JSONObject

class LoginFragment : BaseFragment(), View.OnClickListener{

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The status bar is switched to its light style each time the view is created, before the
        // login layout is inflated.
        ViewUtil.makeStatusBarLight(mActivity)
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The synthetic view properties look up views inside the view returned by onCreateView, so
        // listeners are attached only after that view exists.
        setOnClickListener()
    }

    /**
     * All five controls share this fragment as their listener, and onClick tells them apart by the
     * view passed in.
     */
    private fun setOnClickListener() {
        btnNext.setOnClickListener(this)
        btnRegister.setOnClickListener(this)
        btnForgotPwd.setOnClickListener(this)
        signInButton.setOnClickListener(this)
        tvLegal.setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        // The clicked view is compared with each synthetic property, and a view that matches none
        // of them does nothing.
        when (view) {
            btnNext -> {
                if (validationChecked())
                    login()
            }
            btnForgotPwd -> {
                fragmentUtil.addFragment(ForgotFragment(), true, true)
            }
            btnRegister -> {
                fragmentUtil.addFragment(RegistrationFragment(), true, true)
            }
            signInButton -> {//Login with Google
                signIn()
            }
            tvLegal -> {
                DialogUtil.showLegal(mActivity)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 9001 is the request code used by signIn()
        if (requestCode == 9001) {
            // getResult throws ApiException when sign-in failed or was cancelled, and the catch
            // only prints the stack trace, so the user sees no message.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                val account = task.getResult(ApiException::class.java)
                fireBaseAuthWithGoogle(account!!)
            } catch (e: ApiException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds a Firebase credential from the Google ID token, with null as the access token, then
     * signs in to Firebase with it.
     */
    private fun fireBaseAuthWithGoogle(acct: GoogleSignInAccount) {
        CommonUtil.showProgressShow(mActivity)
        val authCredential = GoogleAuthProvider.getCredential(acct.idToken, null)
        // If PMApps.auth is null, the progress indicator is hidden and nothing else happens.
        if (PMApps.auth != null) {// Sign in with credential
            val authResult = PMApps.auth!!.signInWithCredential(authCredential)
            authResult?.addOnSuccessListener {
                when {
                    it.user != null -> {
                        //Sign in success, update UI with the signed-in user's information
                        GenericAPIs.registrationWithGoogle(mActivity, acct)
                    }
                    else -> {
                        //If sign in fails, display a message to the user.
                        CommonUtil.showSnackBar(mActivity, "Authentication Failed.")
                    }
                }
                // Hidden after either branch runs, so a null user also clears the progress
                // indicator.
                CommonUtil.hideProgressBar()
            }
            authResult?.addOnFailureListener {
                CommonUtil.hideProgressBar()
                CommonUtil.showSnackBar(mActivity, "Authentication Failed.")
            }
        } else {
            CommonUtil.hideProgressBar()
        }
    }

    //User login API using server
    @SuppressLint("CheckResult")
    private fun login() {
        // The network check runs before the progress indicator is shown, so an offline attempt
        // leaves nothing on screen to dismiss.
        if (!mActivity.networkUtil?.isConnectionAvailable!!) {
            CommonUtil.showSnackBar(
                mActivity, mActivity.resources.getString(R.string.err_network))
            return
        }
        val requestParams = HashMap<String, String>()
        // The raw field text is used, not the trimmed text that validationChecked() checks.
        requestParams["username"] = tilUserName.editText?.text.toString()
        requestParams["password"] = tilPassword.editText?.text.toString()
        requestParams["lang"] = LocaleUtil.getLanguage(mActivity)
        CommonUtil.showProgressShow(mActivity)
        // The map is sent as a JSON object, its values escaped.
        val params = JSONObject(requestParams).toString()
        val apps = PMApps.create(mActivity)
        // The request runs on the app's subscribe scheduler, and the result is handled on the main
        // thread because the handlers touch views, preferences and fragments.
        apps.restApi.login(params)
            .subscribeOn(apps.subscribeScheduler())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                CommonUtil.hideProgressBar()
                // Success needs an HTTP success, a non-null body and rc equal to 0. Any other case
                // shows the server's info text, or an empty string when there is no body.
                if (response.isSuccessful && response.body() != null && response.body()?.rc == 0) {
                    preferenceUtil.setBooleanPref(preferenceUtil.IS_LOGGED_IN, true)
                    // Only the first element of data is saved as the user record.
                    preferenceUtil.setPrefObject(response.body()?.data?.get(0), preferenceUtil.USER_RESPONSE)
                    fragmentUtil.replaceFragment(HomeFragment(), false, true)
                } else {
                    CommonUtil.showSnackBar(mActivity, response.body()?.info ?: "")
                }
            }) {
                // Errors raised by the stream itself, rather than a non-successful response, are
                // all reported as a network error.
                CommonUtil.hideProgressBar()
                CommonUtil.showSnackBar(mActivity, mActivity.resources.getString(R.string.err_network))
            }
    }

    private fun validationChecked(): Boolean {
        // trim with it <= ' ' removes leading and trailing spaces and control characters, so "
        // bob\t" becomes "bob" and a field of only spaces counts as empty.
        val userName = tilUserName.editText?.text.toString().trim { it <= ' ' }
        val password = tilPassword.editText?.text.toString().trim { it <= ' ' }
        if (userName.isEmpty()) {
            CommonUtil.showSnackBar(
                mActivity, mActivity.resources.getString(R.string.err_username))
            return false
        }
        if (password.isEmpty()) {
            CommonUtil.showSnackBar(
                mActivity, mActivity.resources.getString(R.string.err_password))
            return false
        }
        return true
    }

    /**
     * Launches the Google sign-in activity, and its result returns to onActivityResult under
     * request code 9001.
     */
    private fun signIn() {
        val signInIntent = PMApps.googleSignInClient?.signInIntent
        startActivityForResult(signInIntent, 9001)
    }
}
