package com.cyvazo.sdk.smartlook.util

import okhttp3.Response

/**
 * A HEAD request never counts as having a body, whatever headers the response carries.
 */
fun Response.hasBody(): Boolean {
    // HEAD requests and 1xx, 204 & 304 responses should have a body only if the caller has violated the specification.
    if (this.request().method() == "HEAD") {
        // Checked before the status, so even a Content-Length header cannot give a HEAD response a
        // body.
        return false
    }

    // For example, a 200 without headers has a body; a 204 or 304 has one only with Content-Length
    // or chunked encoding.
    val statusCode = this.code()

    // Any status outside 1xx, 204 and 304 counts as having a body, even without length headers.
    if ((statusCode < 100 || statusCode >= 200)
        && statusCode != 204
        && statusCode != 304
    ) return true

    // Calculate content length. This is possible if header 'Content-Length' is present or 'Transfer-Encoding' is set to 'chunked'.
    return contentLength() != -1L || isChunked()
}

/**
 * Returns -1 when the header is absent or is not a valid number.
 */
fun Response.contentLength(): Long = header("Content-Length")?.toLongOrNull() ?: -1

/**
 * A missing header compares as false, and the match ignores case.
 */
fun Response.isChunked(): Boolean = header("Transfer-Encoding").equals("chunked", true)
