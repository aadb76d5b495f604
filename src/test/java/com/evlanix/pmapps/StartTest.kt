/*
 * Checks the screen after launch: LoginFragment with nothing stored, and HomeFragment when
 * IS_LOGGED_IN is set to true before launch.
 */
package com.evlanix.pmapps

import com.evlanix.pmapps.ui.fragment.HomeFragment
import com.evlanix.pmapps.ui.fragment.lrf.LoginFragment
import com.evlanix.pmapps.util.PreferenceUtil
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class StartTest : AppTestBase() {
    @Test
    fun withoutSessionLandsOnLogin() {
        launch()
        assertTrue(currentFragment() is LoginFragment)
    }

    @Test
    fun withSessionLandsOnHome() {
        val prefs = PreferenceUtil(RuntimeEnvironment.getApplication())
        prefs.setBooleanPref(prefs.IS_LOGGED_IN, true)
        launch()
        assertTrue(currentFragment() is HomeFragment)
    }
}
