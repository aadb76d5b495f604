/*
 * Registration screen with two routes to a logged-in state: a form whose fields are checked
 * locally and posted as JSON to a REST endpoint, and Google sign-in whose account is used for
 * Firebase credential sign-in and then handed to GenericAPIs. A single click handler dispatches
 * the back arrow, the next button, the Google button and the legal text. Both routes require the
 * terms checkbox to be ticked before any request is made. A progress indicator is shown before
 * each network call and hidden in each of its success, error or skipped outcomes. The form route
 * ends, on success, by saving the login state and user object in preferences and replacing this
 * screen with HomeFragment.
 */
package com.evlanix.pmapps.ui.fragment.lrf

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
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
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.GoogleAuthProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import org.json.JSONObject

/**
 * The fragment is its own OnClickListener, so one handler serves every view registered in
 * onViewCreated.
 */
class RegistrationFragment : BaseFragment(), View.OnClickListener {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The status bar style is set before inflation, on each creation of the view.
        ViewUtil.makeStatusBarLight(mActivity)
        return inflater.inflate(R.layout.fragment_registration, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Every listener is this fragment; onClick tells the sources apart by view identity.
        requireView().findViewById<ImageView>(R.id.ivBackArrow).setOnClickListener(this)
        requireView().findViewById<MaterialButton>(R.id.btnNext).setOnClickListener(this)
        requireView().findViewById<MaterialButton>(R.id.btnGoogleSignIn).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvLegal).setOnClickListener(this)
        requireView().findViewById<NestedScrollView>(R.id.nsvScroll).isSmoothScrollingEnabled=true


    }

    override fun onClick(v: View) {
        // `===` works because findViewById returns the same view instance each time for the same
        // id.
        if (v === requireView().findViewById<ImageView>(R.id.ivBackArrow)) {
            mActivity.onBackPressed()
        } else if (v === requireView().findViewById<MaterialButton>(R.id.btnNext)) {
            if (validationChecked()) registration()
        } else if (v === requireView().findViewById<MaterialButton>(R.id.btnGoogleSignIn)) {
            // The Google route skips validationChecked, so the terms checkbox is checked here to
            // keep the same consent rule as the form route.
            val materialCheckBox=requireView().findViewById<MaterialCheckBox>(R.id.materialCheckBox)
            if (materialCheckBox.isChecked) {
                signIn()
            } else {
                CommonUtil.showSnackBar(mActivity, mActivity.resources.getString(R.string.err_terms_condition))
            }
        } else if (v === requireView().findViewById<TextView>(R.id.tvLegal)) {
            DialogUtil.showLegal(mActivity)
        }
    }

    /**
     * Suppresses the lint warning about the Disposable returned by subscribe being unused.
     */
    @SuppressLint("CheckResult")
    private fun registration() {
        // Check network is available or not
        if (!mActivity.networkUtil!!.isConnectionAvailable) {
            // Returning before the progress indicator is shown leaves nothing to hide on this
            // path.
            CommonUtil.showSnackBar(mActivity, mActivity.resources.getString(R.string.err_network))
            return
        }
        // Values are sent as typed, without the trimming validationChecked applies; if a layout
        // has no EditText the safe call gives null and toString turns it into the text "null".
        val data: HashMap<String, String> = HashMap<String, String>()
        val tilUserName = requireView().findViewById<TextInputLayout>(R.id.tilUserName)
        data["username"] = tilUserName.getEditText()?.getText().toString()
        val tilPassword = requireView().findViewById<TextInputLayout>(R.id.tilPassword)
        data["password"] = tilPassword.getEditText()?.getText().toString()
        val tilEmail = requireView().findViewById<TextInputLayout>(R.id.tilEmail)
        data["email"] = tilEmail.getEditText()?.getText().toString()
        val tilCompany = requireView().findViewById<TextInputLayout>(R.id.tilCompany)
        data["empresa"] = tilCompany.getEditText()?.getText().toString()

        val tilCompanyAddress = requireView().findViewById<TextInputLayout>(R.id.tilCompanyAddress)
        data["direccionEmpresa"] = tilCompanyAddress.getEditText()?.getText().toString()
        // The current app language goes along with the form so the server can localise its reply.
        data["lang"] = LocaleUtil.getLanguage(mActivity).toString()
        CommonUtil.showProgressShow(mActivity)
        // The form map is serialized to a JSON string and passed to register().
        val requestBody: String = JSONObject(data).toString()
        val apps = PMApps.create(mActivity)
        // The request runs on the app's subscribe scheduler and results are observed on the main
        // thread, where the snackbar and fragment change run.
        apps.restApi.register(requestBody)
            .subscribeOn(apps.subscribeScheduler())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                CommonUtil.hideProgressBar()
                // Success needs all three: an HTTP success code, a non-null body and rc equal to
                // 0; for example rc 1 with info "taken" shows "taken", and a null body shows an
                // empty message.
                if (response.isSuccessful && response.body() != null && response.body()?.rc == 0) {
                    // Only the first element of the response data list is stored as the user
                    // object, after the logged-in flag is set.
                    preferenceUtil!!.setBooleanPref(preferenceUtil!!.IS_LOGGED_IN, true)
                    preferenceUtil!!.setPrefObject(
                        response.body()?.data?.get(0),
                        preferenceUtil!!.USER_RESPONSE
                    )
                    fragmentUtil.replaceFragment(HomeFragment(), false, true)
                } else {
                    CommonUtil.showSnackBar(mActivity, response.body()?.info ?: "")
                }
            }) {
                // Any error raised by the stream, whatever its cause, is reported with the network
                // error text.
                CommonUtil.hideProgressBar()
                CommonUtil.showSnackBar(mActivity, mActivity.resources.getString(R.string.err_network))
            }
    }

    /**
     * Checks run in a fixed order and only the first failure is reported: empty name with a bad
     * email shows just the username error. It returns true only when every field passes and the
     * terms box is ticked.
     */
    private fun validationChecked(): Boolean {
        val tilUserName = requireView().findViewById<TextInputLayout>(R.id.tilUserName)
        // The trim predicate strips spaces and control characters at both ends.
        val strName = tilUserName.getEditText()?.getText().toString().trim { it <= ' ' }
        val tilEmail = requireView().findViewById<TextInputLayout>(R.id.tilEmail)
        val strEmail = tilEmail.getEditText()?.getText().toString().trim { it <= ' ' }
        val tilPassword = requireView().findViewById<TextInputLayout>(R.id.tilPassword)
        val strPassword = tilPassword.getEditText()?.getText().toString().trim { it <= ' ' }
        val tilRepeatPassword = requireView().findViewById<TextInputLayout>(R.id.tilRepeatPassword)
        // Both passwords are trimmed before comparison, so "abc " and "abc" count as matching.
        val repeatPassword = tilRepeatPassword.getEditText()?.getText().toString()
            .trim { it <= ' ' }
        val tilCompany = requireView().findViewById<TextInputLayout>(R.id.tilCompany)
        val strCompanyName = tilCompany.getEditText()?.getText().toString().trim { it <= ' ' }
        val tilCompanyAddress = requireView().findViewById<TextInputLayout>(R.id.tilCompanyAddress)
        val strCompanyAddress = tilCompanyAddress.getEditText()?.getText().toString()
            .trim { it <= ' ' }
        if (strName.isEmpty()) CommonUtil.showSnackBar(
            mActivity,
            mActivity.resources.getString(R.string.err_username)
        ) else if (strEmail.isEmpty()) CommonUtil.showSnackBar(
            mActivity,
            mActivity.resources.getString(R.string.err_email_id)
        ) else if (!Patterns.EMAIL_ADDRESS.matcher(strEmail)
                .matches()
        ) CommonUtil.showSnackBar(
            mActivity,
            mActivity.resources.getString(R.string.err_email_id_not_valid)
        ) else if (strPassword.isEmpty()) CommonUtil.showSnackBar(
            mActivity,
            mActivity.resources.getString(R.string.err_password)
        ) else if (repeatPassword.isEmpty()) CommonUtil.showSnackBar(
            mActivity,
            mActivity.resources.getString(R.string.err_password)
        ) else if (strPassword != repeatPassword) CommonUtil.showSnackBar(
            mActivity,
            mActivity.resources.getString(R.string.err_password_not_matched)
        ) else if (strCompanyName.isEmpty()) CommonUtil.showSnackBar(
            mActivity,
            mActivity.resources.getString(R.string.err_company)
        ) else if (strCompanyAddress.isEmpty()) CommonUtil.showSnackBar(
            mActivity,
            mActivity.resources.getString(R.string.err_company_address)
        ) else {
            // The terms box is checked last, after all field checks pass.
            val materialCheckBox=requireView().findViewById<MaterialCheckBox>(R.id.materialCheckBox)
            if (materialCheckBox.isChecked) {
                return true
            } else {
                CommonUtil.showSnackBar(
                    mActivity,
                    mActivity.resources.getString(R.string.err_terms_condition)
                )
            }
        }
        // Reached from every failing branch, each of which has already shown its snackbar.
        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent()
        if (requestCode == 9001) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // The suppression covers the deprecated API used in this block.
                @Suppress("DEPRECATION") val account =
                    task.getResult(ApiException::class.java)

                // Google sign-in succeeded, continue with Firebase authentication.
                fireBaseAuthWithGoogle(account!!)
            } catch (e: ApiException) {
                // A failed Google sign-in only logs the trace; no progress was shown yet, so none
                // is hidden.
                e.printStackTrace()
                // The ApiException status code indicates the detailed failure reason.
            }
        }
    }

    private fun fireBaseAuthWithGoogle(acct: GoogleSignInAccount) {
        CommonUtil.showProgressShow(mActivity)
        // The Firebase credential is built from the Google ID token alone, with no access token.
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        // If getAuth() returns null the chain is skipped and the progress bar is hidden at once.
        PMApps.getAuth()?.signInWithCredential(credential)
            ?.addOnSuccessListener { authResult: AuthResult ->
                if (authResult.user != null) {
                    // Registration with the Google account continues in GenericAPIs once Firebase
                    // reports a user.
                    GenericAPIs.registrationWithGoogle(mActivity, acct)
                } else {
                    CommonUtil.showSnackBar(mActivity, "Authentication Failed.")
                }
                // The indicator is hidden after either branch of the success listener.
                CommonUtil.hideProgressBar()
            }
            ?.addOnFailureListener {
                CommonUtil.hideProgressBar()
                CommonUtil.showSnackBar(mActivity, "Authentication Failed.")
            } ?: CommonUtil.hideProgressBar()
    }

    private fun signIn() {
        // The request code must stay equal to the one checked in onActivityResult or the result is
        // dropped.
        val signInIntent: Intent? = PMApps.getGoogleSignInClient()?.signInIntent
        startActivityForResult(signInIntent, 9001)
    }

}
