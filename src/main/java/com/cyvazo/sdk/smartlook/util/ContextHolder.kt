package com.cyvazo.sdk.smartlook.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper

import java.lang.ref.WeakReference

/**
 * Provide access to an [Application.getApplicationContext]. It gets [Context] using reflection from system
 * processes.
 */
@SuppressLint("PrivateApi")
internal object ContextHolder {

    private val TAG = ContextHolder::class.java.simpleName

    private var application: Application? = null

    init {
        // Any reflection failure leaves application null instead of failing object initialization.
        application = try {
            ReflectionUtils.invokeStaticMethod(
                "android.app.ActivityThread",
                "currentApplication",
                Application::class.java
            ) as Application?
        } catch (e: Exception) {
            null
        }

        // Initialization still completes when lookup fails, and the missing context shows up only
        // when applicationContext is read.
        if (application == null) {
            Logger.logWarning(
                -1,
                tag = TAG,
                message = "Cannot obtain application context!"
            )
        } else {
            Logger.logDebug(-1, tag = TAG, message = "Application context obtained")
        }
    }

    @JvmStatic
    val applicationContext: Context
        get() = application!!.applicationContext

    @JvmStatic
    fun getActivity(context: Context): Activity? {
        // Walks outward through wrapper layers until an Activity is found or the chain ends,
        // returning null when none is reachable.
        var currentContext: Context? = context
        while (currentContext != null) {
            when (currentContext) {
                is Activity -> return currentContext

                else -> {
                    // When the context is a non-activity type context (not singletones like Activity, Application, FragmentActivity, ...).
                    // In this case some DecorContext is used and there is a field mActivityContext which either references to the
                    // main activity or to another DecorContext or to a null.
                    try {
                        // If the Activity is destroyed in time of this code executed then some error could occur while reading hierarchy in DecorContext.
                        if (currentContext.javaClass == Class.forName("com.android.internal.policy.DecorContext")) {
                            // A DecorContext is not itself a ContextWrapper leading to the
                            // Activity, so its weakly held Activity is read directly.
                            val weakRef =
                                ReflectionUtils.getFieldValue("mActivityContext", currentContext)
                                        as WeakReference<*>

                            val weakRefObj = weakRef.get()

                            // A cleared reference or a non-Activity value falls through to the
                            // wrapper step below.
                            if (weakRefObj is Activity) {
                                return weakRefObj
                            }
                        }
                    } catch (e: Exception) {
                    }

                    // if the current context is just a wrapper and not Application nor Activity and it can be cluttered by many wrappers then it is better to get the base context and check if it is final activity instance which is final and can't be cluttered
                    currentContext = if (currentContext is ContextWrapper
                        && currentContext !is Application
                    ) {
                        currentContext.baseContext
                    } else {
                        null
                    }
                }
            }
        }

        return null
    }
}
