package com.cyvazo.sdk.smartlook.util

/**
 * Holds FolderSize, which SdkPreferences stores and reads back whole.
 */
object FileUtil {

    /**
     * The size of a folder's contents: total bytes and number of files.
     */
    data class FolderSize(val bytes: Long, val files: Int)
}
