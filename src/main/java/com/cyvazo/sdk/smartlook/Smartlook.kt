package com.cyvazo.sdk.smartlook

/**
 * The SDK's entry point; its class name is the default log tag.
 */
class Smartlook private constructor()
