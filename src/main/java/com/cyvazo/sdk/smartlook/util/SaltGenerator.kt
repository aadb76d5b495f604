/*
 * Produces random strings with SecureRandom: an 18-character salt, codes of any length from 36
 * uppercase letters and digits, a 10-character token from a 64-symbol alphabet of letters, digits,
 * '-' and '_', and random UUID strings.
 */
package com.cyvazo.sdk.smartlook.util

import java.security.SecureRandom
import java.util.UUID

object SaltGenerator {

    @JvmStatic
    fun generateSalt(): String = generateAlphanumeric(18)

    @JvmStatic
    fun generateAlphanumeric(length: Int): String {
        val alphanum = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"
        var s = ""
        val random = SecureRandom()
        // A length of zero or less returns the empty string.
        while (s.length < length) {
            val ix = random.nextInt(alphanum.length)
            s += alphanum[ix]
        }
        return s
    }

    @JvmStatic
    fun generateUrlSafeToken(): String {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890-_abcdefghijklmnopqrstuvwxyz"
        var s = ""
        val random = SecureRandom()
        while (s.length < 10) {
            val ix = random.nextInt(alphabet.length)
            s += alphabet[ix]
        }
        return s
    }

    @JvmStatic
    fun generateUuid(): String {
        return UUID.randomUUID().toString()
    }

}
