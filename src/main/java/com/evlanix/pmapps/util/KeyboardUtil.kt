package com.evlanix.pmapps.util

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtil {

    /**
     * Hides the soft keyboard from the focused view, or from the window when nothing has focus.
     */
    fun hideSoftInput(activity: Activity) {
        val view = activity.currentFocus ?: View(activity)
        val inputManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag 0 hides the keyboard even when the user opened it explicitly.
        inputManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
