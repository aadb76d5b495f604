/*
 * Writes SDK messages to Android logcat, gated by a caller-supplied level number that is checked
 * against a configurable set of enabled levels. Each public log method fixes the Android priority
 * and passes through log, which checks isLevelEnabled, resolves the tag and hands the text to
 * printLog, which splits long messages into pieces. The enabled set is shared object state,
 * replaced whole through its setter.
 */
package com.cyvazo.sdk.smartlook.util

import android.annotation.SuppressLint
import android.os.Build
import android.util.Log
import com.cyvazo.sdk.smartlook.Smartlook
import kotlin.math.min

object Logger {

    /**
     * Messages shorter than this are printed in one call; longer ones are cut into pieces of at
     * most this many characters.
     */
    private const val CHUNK_SIZE = 4000
    private const val MAX_TAG_LENGTH_PRE_ANDROID_N = 23

    private val defaultTag: String = Smartlook::class.java.simpleName

    /**
     * Assigning a list keeps only values from 1 to 8 and stores a filtered copy, so assigning [0,
     * 3, 9] leaves [3].
     */
    var enabledLevels: List<Int> = ArrayList()
        set(value) {
            field =
                value.filter { it >= 1 && it <= 8 }
                    .toMutableList()
        }

    fun isLevelEnabled(level: Int): Boolean {
        // Level 0 is always printed, even when the enabled list is empty.
        return if (level == 0) {
            true
        } else {
            enabledLevels.contains(level)
        }
    }

    @JvmStatic
    fun logVerbose(level: Int, tag: String, message: String) {
        log(level, Log.VERBOSE, tag, message)
    }

    @JvmStatic
    fun logDebug(level: Int, tag: String, message: String) {
        log(level, Log.DEBUG, tag, message)
    }

    @JvmStatic
    fun logInfo(level: Int, tag: String, message: String) {
        log(level, Log.INFO, tag, message)
    }

    @JvmStatic
    fun logWarning(level: Int, tag: String, message: String) {
        log(level, Log.WARN, tag, message)
    }

    @JvmStatic
    fun logError(level: Int, tag: String, message: String) {
        log(level, Log.ERROR, tag, message)
    }

    @JvmStatic
    fun logWtf(level: Int, tag: String, message: String) {
        log(level, Log.ASSERT, tag, message)
    }

    fun log(level: Int, printLevel: Int, tag: String, logMessage: String) {
        if (isLevelEnabled(level)) {
            printLog(printLevel, resolveTag(tag), logMessage)
        }
    }

    @SuppressLint("LogNotTimber")
    private fun printLog(level: Int, tag: String, message: String) {
        if (message.length < CHUNK_SIZE) {
            if (level == Log.ASSERT) {
                Log.wtf(tag, message)
            } else {
                Log.println(level, tag, message)
            }
            return
        }

        // Long messages are printed line by line: index++ skips the newline itself, and any line
        // longer than CHUNK_SIZE is cut further, so a 9000-character line yields parts of 4000,
        // 4000 and 1000.
        var index = 0
        val length = message.length
        while (index < length) {
            // Limit to new line.
            var newLine = message.indexOf('\n', index)
            while (true) {
                newLine = if (newLine != -1) newLine else length
                // The do-while prints at least once, so an empty line between two newlines becomes
                // an empty log entry.
                do {
                    val end = min(newLine, index + CHUNK_SIZE)
                    val part = message.substring(index, end)
                    if (level == Log.ASSERT) {
                        Log.wtf(tag, part)
                    } else {
                        Log.println(level, tag, part)
                    }
                    index = end
                } while (index < newLine)
                index++
                break
            }
        }
    }

    private fun resolveTag(tag: String?): String {
        // Null falls back to the simple name of the Smartlook class.
        if (tag == null) {
            // Custom tag not provided so default one will be used instead
            return defaultTag
        } else {
            if (tag.length > MAX_TAG_LENGTH_PRE_ANDROID_N && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                // Older Android versions accept tags of at most 23 characters, so the tag is cut to that length.
                return tag.substring(0, MAX_TAG_LENGTH_PRE_ANDROID_N)
            }
        }
        return tag
    }

}
