/*
 * Single-method listener told, with no arguments, that data has changed.
 */
package com.evlanix.pmapps.other

interface RouteCallBack {
    fun onDataUpdate()
}
