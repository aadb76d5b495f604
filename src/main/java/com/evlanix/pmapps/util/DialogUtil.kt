/*
 * Builds two kinds of dialog: a centred progress dialog whose latest instance is kept in a shared
 * companion field, and an alert dialog that shows a web page with an OK button. The progress path
 * configures the window before calling show, then returns the dialog so callers can dismiss it.
 * The web path inflates the view and wires a WebViewClient that toggles that view's progress bar
 * while pages load. It then starts loading before the alert is shown.
 */
package com.evlanix.pmapps.util

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import com.evlanix.pmapps.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class DialogUtil(context: Context) : Dialog(context) {
    companion object {

        /**
         * Holds only the most recent dialog from show; each call overwrites it, so an earlier
         * dialog is no longer referenced here.
         */
        private var dialogUtil: DialogUtil? = null

        fun show(
            context: Context,
            isCancellable: Boolean,
            cancelListener: DialogInterface.OnCancelListener?
        ): DialogUtil {
            dialogUtil = DialogUtil(context)
            dialogUtil!!.setTitle("")
            dialogUtil!!.setContentView(R.layout.layout_progress_dialog)
            // When isCancellable is false, the back press does not cancel the dialog.
            dialogUtil!!.setCancelable(isCancellable)
            dialogUtil!!.setOnCancelListener(cancelListener)
            dialogUtil!!.window!!.attributes.gravity = Gravity.CENTER
            val params = dialogUtil!!.window!!.attributes
            // A dim amount of 0.2 darkens the content behind only lightly, and only while
            // FLAG_DIM_BEHIND is set.
            params.dimAmount = .2f

            //Transparent Background
            val window: Window? = dialogUtil?.window
            val wlp: WindowManager.LayoutParams? = window?.attributes
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Bitwise and keeps only the dim-behind bit of the existing flags and clears every
            // other flag.
            wlp?.flags = wlp!!.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND
            window!!.attributes = wlp

            // Reassigning the attributes pushes the edited gravity and dim amount to the window.
            dialogUtil!!.window!!.attributes = params
            dialogUtil!!.show()
            if (dialogUtil != null)
                // Applied after show, so taps outside the progress dialog never close it, even
                // when it is cancellable.
                dialogUtil!!.setCanceledOnTouchOutside(false)
            return dialogUtil!!
        }


        @SuppressLint("PrivateResource")
        fun showLegal(context: Context) {
            val dialogView: View =
                    LayoutInflater.from(context).inflate(
                R.layout.layout_webview,
                null
            )

            val builder = MaterialAlertDialogBuilder(
                context,
                com.google.android.material.R.style.ThemeOverlay_MaterialComponents_MaterialAlertDialog
            )
                .setView(dialogView)
                .setPositiveButton(context.resources.getString(R.string.button_ok)) { dialog, _ ->
                    dialog.dismiss()
                }
            builder.create()
            // Loading starts before the alert appears on screen.
            initWebView(dialogView)
            builder.show()
        }

        private fun initWebView(dialogView: View) {

            dialogView.findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // Links keep the dialog on the legal page: it is loaded again in their place.
                    view?.loadUrl("https://routeplanner.example/legal/")
                    return true
                }

                // Both callbacks look up the progress bar in the same inflated dialog view
                // captured here.
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    setProgressBarVisibility(dialogView, View.VISIBLE)
                    super.onPageStarted(view, url, favicon)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    setProgressBarVisibility(dialogView, View.GONE)

                    super.onPageFinished(view, url)
                }
            }
            //Getting webview settings
            val webSettings: WebSettings = dialogView.findViewById<WebView>(R.id.webView).settings
            // UTF-8 is the fallback encoding for pages that declare none.
            webSettings.defaultTextEncodingName = "utf-8"

            //Loading Url in it
            dialogView.findViewById<WebView>(R.id.webView).loadUrl("https://routeplanner.example/legal/")
        }
        /**
         * Does nothing when the view has no progressBar child, so layouts without one are skipped
         * silently.
         */
        fun setProgressBarVisibility(view: View, visibility: Int) {
            if (view.findViewById<ProgressBar>(R.id.progressBar) != null) {
                val progress = view.findViewById<ProgressBar>(R.id.progressBar)
                progress.visibility = visibility
            }
        }
    }


}
