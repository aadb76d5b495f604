package com.evlanix.pmapps.util

import android.animation.ValueAnimator
import android.app.Activity
import android.os.Build
import android.view.View

object ViewUtil {

    /**
     * Dark status bar icons, for screens with a light status bar.
     */
    fun makeStatusBarLight(activity: Activity) {
        // The light-status-bar flag exists only from API 23; below that the icons stay as they
        // are.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = activity.window.decorView
            decorView.systemUiVisibility =
                decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /**
     * Animates the view's height from its current height up to targetHeight over duration ms.
     */
    fun expand(view: View, duration: Int, targetHeight: Int) {
        // Same animation as collapse; the height grows only when targetHeight exceeds the measured
        // height.
        animateHeight(view, duration, targetHeight)
    }

    /**
     * Animates the view's height from its current height down to targetHeight over duration ms.
     */
    fun collapse(view: View, duration: Int, targetHeight: Int) {
        animateHeight(view, duration, targetHeight)
    }

    private fun animateHeight(view: View, duration: Int, targetHeight: Int) {
        // Starts from measuredHeight, so a view not yet measured animates up from 0.
        val animator = ValueAnimator.ofInt(view.measuredHeight, targetHeight)
        animator.addUpdateListener { animation ->
            view.layoutParams.height = animation.animatedValue as Int
            // Changing layoutParams.height takes effect only after a new layout pass, requested on
            // every frame.
            view.requestLayout()
        }
        animator.duration = duration.toLong()
        animator.start()
    }
}
