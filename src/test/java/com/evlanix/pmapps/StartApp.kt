package com.evlanix.pmapps

import org.junit.Test

/** The README's start command: launches MainActivity against the stand-ins and prints the screen it landed on. */
class StartApp : AppTestBase() {
    @Test
    fun start() {
        launch()
        // currentFragment() is nullable, so an empty screen prints null instead of failing.
        println("PMApps started: ${activity.javaClass.simpleName} shows ${currentFragment()?.javaClass?.simpleName}")
    }
}
