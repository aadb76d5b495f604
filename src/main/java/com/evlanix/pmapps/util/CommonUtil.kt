/*
 * Static UI helpers for a single-activity app: click throttling, snackbars, a shared progress
 * dialog, sign-out and address formatting. The progress dialog lives in one companion field, so
 * showProgressShow and hideProgressBar act on the same instance, and a dialog shown from one
 * screen can be dismissed from another.
 */
package com.evlanix.pmapps.util

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import com.evlanix.pmapps.R
import com.evlanix.pmapps.data.UserCredentialUtil
import com.evlanix.pmapps.ui.activity.MainActivity
import com.evlanix.pmapps.ui.fragment.lrf.LoginFragment
import com.google.android.material.snackbar.Snackbar

class CommonUtil(private val mActivity: Activity) {
    companion object {

        var progressDialog: DialogUtil? = null
        /**
         * Makes the view unclickable for 300 ms and posts a task that restores it; a second call
         * inside that window finds it already unclickable and returns without posting another
         * task.
         */
        fun avoidDoubleClicks(view: View) {
            if (!view.isClickable) {
                return
            }
            view.isClickable = false
            view.postDelayed({ view.isClickable = true }, 300)
        }

        fun showSnackBar(mActivity: MainActivity, message: String) {
            if (message.isEmpty()) {
                return
            }
            // Anchored to the activity's content root, so the snackbar shows over whichever
            // fragment is current.
            val snackbar = Snackbar.make(
                mActivity.findViewById(android.R.id.content),
                message,
                Snackbar.LENGTH_LONG
            )
                .setAnimationMode(Snackbar.ANIMATION_MODE_FADE)
            snackbar.show()
        }

        fun showRouteSelectionValidation(mActivity: MainActivity, message: String) {
            val snackbar = Snackbar.make(
                mActivity.findViewById(android.R.id.content),
                message,
                Snackbar.LENGTH_LONG
            )
                .setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE)
                .setActionTextColor(Color.CYAN)
                .setAction(mActivity.resources.getString(R.string.go_back)) {
                    mActivity.onBackPressed()
                }
            snackbar.show()
        }

        fun showProgressShow(mContext: Context) {
            try {
                // A new dialog is made only when none exists or the stored one is no longer
                // showing, so repeated calls while it is visible don't stack dialogs.
                if (progressDialog == null) {
                    progressDialog = DialogUtil.show(mContext, false, null)
                } else if (!progressDialog!!.isShowing) {
                    progressDialog = DialogUtil.show(mContext, false, null)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun hideProgressBar() {
            try {
                // The field keeps the dismissed dialog, which is why the show method checks
                // isShowing and not only null.
                progressDialog?.dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun signOut(mActivity: MainActivity, util: FragmentUtil?) {
            // Preferences are cleared before navigating, so with a null util the credentials are
            // still removed but the screen stays.
            UserCredentialUtil.clearUserPreferences(mActivity)
            util?.replaceFragment(LoginFragment(), false, true)
        }

        fun locationAddressFormatter(address: String?): String {// puts the first address part on its own line
            val addressParts = address?.split(",")
            val addressHeading = " " + (addressParts?.get(0) ?: "")
            // Later parts keep their leading spaces, e.g. "1 Main St, Springfield, IL" gives " 1
            // Main St" then " Springfield, IL".
            val addressSubHeading = addressParts?.drop(1)?.joinToString(",")
            return "$addressHeading\n$addressSubHeading"
        }
    }
}
