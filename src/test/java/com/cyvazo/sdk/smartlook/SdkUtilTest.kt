/*
 * Runs under Robolectric, so framework classes work on the JVM and ShadowLog records each printed
 * log entry. Stored preferences and Logger's enabled levels outlive a single test, so the
 * preference file is cleared before each test and the levels are reset after each. Every test
 * checks outward results only: values read back, log entries, string shapes, screen metrics,
 * unwrapped contexts, HTTP body rules and bitmap pixels.
 */
package com.cyvazo.sdk.smartlook

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.util.Log
import android.view.ContextThemeWrapper
import com.cyvazo.sdk.smartlook.analytics.video.model.VideoSize
import com.cyvazo.sdk.smartlook.api.model.CheckResponse
import com.cyvazo.sdk.smartlook.api.model.InitResponse
import com.cyvazo.sdk.smartlook.util.BitmapUtils
import com.cyvazo.sdk.smartlook.util.ContextHolder
import com.cyvazo.sdk.smartlook.util.FileUtil
import com.cyvazo.sdk.smartlook.util.Logger
import com.cyvazo.sdk.smartlook.util.SaltGenerator
import com.cyvazo.sdk.smartlook.util.ScreenUtils
import com.cyvazo.sdk.smartlook.util.SdkPreferences
import com.cyvazo.sdk.smartlook.util.contentLength
import com.cyvazo.sdk.smartlook.util.hasBody
import com.cyvazo.sdk.smartlook.util.isChunked
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.util.UUID
import kotlin.math.hypot

/** The SDK's util jobs: preferences, logger, salts, screen, context, HTTP response and bitmap helpers. */
@RunWith(RobolectricTestRunner::class)
class SdkUtilTest {

    /**
     * commit writes at once, so no value stored by an earlier test is read back here.
     */
    @Before
    fun clearPrefs() {
        ContextHolder.applicationContext.getSharedPreferences("SMART_LOOK_SDK", 0).edit().clear().commit()
    }

    /**
     * An empty list is the state under which level 0 prints and level 1 does not, as the logger
     * test shows.
     */
    @After
    fun resetLogger() {
        Logger.enabledLevels = emptyList()
    }

    @Test
    fun preferencesDefaultsAndRoundTrips() {
        assertEquals("NOT_DEFINED", SdkPreferences.getSdkSettingKey())
        assertNull(SdkPreferences.getSdkVid())
        assertFalse(SdkPreferences.isSdkEnabled())
        assertEquals(2, SdkPreferences.getSdkFrameRate())
        assertNull(SdkPreferences.getLastCheckFramerate())
        assertNull(SdkPreferences.getInitResponse())

        SdkPreferences.setSdkSettingKey("key")
        SdkPreferences.setSdkFrameRate(5)
        SdkPreferences.setLastCheckBitrate(300)
        // -1 is not kept as a max video height: the read below gives null, as on a cleared file.
        SdkPreferences.setLastCheckMaxVideoHeight(-1)
        SdkPreferences.setSdkVideoSize(VideoSize(720, 1280))
        // Data classes compare by field, so the rebuilt VideoSize, FolderSize and InitResponse
        // read back equal to the saved ones.
        SdkPreferences.setFolderSize(FileUtil.FolderSize(2048, 3))
        SdkPreferences.setInitResponse(InitResponse("r", "s"))
        SdkPreferences.saveReferrer("ref", "store")
        SdkPreferences.setAnalyticsGlobalProps("{a}")
        SdkPreferences.setAnalyticsGlobalImmutableProps("{b}")
        // Clears both kinds of global props: the elvis check below gives null only when the
        // mutable and the immutable reads are both null.
        SdkPreferences.clearAnalyticsGlobalProps()
        assertEquals("key", SdkPreferences.getSdkSettingKey())
        assertEquals(5, SdkPreferences.getSdkFrameRate())
        assertEquals(300, SdkPreferences.getLastCheckBitrate())
        assertNull(SdkPreferences.getLastCheckMaxVideoHeight())
        assertEquals(VideoSize(720, 1280), SdkPreferences.getSdkVideoSize())
        assertEquals(FileUtil.FolderSize(2048, 3), SdkPreferences.getFolderSize())
        assertEquals(InitResponse("r", "s"), SdkPreferences.getInitResponse())
        assertTrue(SdkPreferences.isReferrerUpdateForce())
        assertEquals("ref" to "store", SdkPreferences.getReferrerValue() to SdkPreferences.getReferrerSource())
        assertNull(SdkPreferences.getAnalyticsGlobalProps() ?: SdkPreferences.getAnalyticsGlobalImmutableProps())
    }

    @Test
    fun saveCheckResponseKeepsMissingSectionsButOverwritesConsent() {
        val options = CheckResponse.SdkOptions(2, 400, 1280)
        SdkPreferences.saveCheckResponse(CheckResponse(true, "v1", true, CheckResponse.AnalyticsSettings(),
                CheckResponse.RecordingInfo("h1"), options, CheckResponse.ApiStatus(true)))
        // A null vid and null sections keep what the first save stored, while the enabled flag and
        // the consent follow this response.
        SdkPreferences.saveCheckResponse(CheckResponse(false, null, false, null, null, null, CheckResponse.ApiStatus(false)))

        assertFalse(SdkPreferences.isSdkEnabled())
        assertEquals("v1", SdkPreferences.getSdkVid())
        assertTrue(SdkPreferences.getAnalyticsSettings() != null)
        assertEquals("h1", SdkPreferences.getRecordingSettings()!!.writerHost)
        assertEquals(options, SdkPreferences.getSdkOptions())
        assertEquals(false, SdkPreferences.getConsent()!!.api)

        // A non-null vid and recording info overwrite the stored ones, and the SDK counts as
        // enabled again.
        SdkPreferences.saveCheckResponse(CheckResponse(true, "v2", true, null, CheckResponse.RecordingInfo("h2"), null,
                CheckResponse.ApiStatus(true)))
        assertTrue(SdkPreferences.isSdkEnabled())
        assertEquals("v2", SdkPreferences.getSdkVid())
        assertEquals("h2", SdkPreferences.getRecordingSettings()!!.writerHost)
    }

    @Test
    fun loggerKeepsLevelsOneToEightAndSplitsLongMessages() {
        // Out-of-range levels are dropped on set: of 0, 1, 5, 8, 9 and -1, only 1, 5 and 8 stay.
        Logger.enabledLevels = listOf(0, 1, 5, 8, 9, -1)
        assertEquals(listOf(1, 5, 8), Logger.enabledLevels)
        Logger.enabledLevels = emptyList()
        assertTrue(Logger.isLevelEnabled(0))
        assertFalse(Logger.isLevelEnabled(1))

        Logger.logDebug(1, "T", "hidden")
        // "short\nkept whole" is 5 + 1 + 10 = 16 characters, under the 4000 limit, so it prints as
        // one entry despite its newline.
        Logger.logInfo(0, "T", "short\nkept whole")
        Logger.logWtf(0, "T", "boom")
        Logger.logWarning(0, "T", "a".repeat(9000) + "\n\n" + "b".repeat(10))
        val logs = ShadowLog.getLogsForTag("T")
        // Each message as first character + length: the short one whole, the long one cut at 4000 and at its
        // newlines (the empty line between its parts prints as an empty piece).
        assertEquals(listOf("s16", "b4", "a4000", "a4000", "a1000", "0", "b10"), logs.map { it.msg.take(1) + it.msg.length })
        assertEquals(listOf(Log.INFO, Log.ASSERT, Log.WARN), logs.take(3).map { it.type })

        // A 35-character tag is logged once under its full text, not shortened to 23 characters.
        val longTag = "ATagLongerThanTwentyThreeCharacters"
        Logger.logError(0, longTag, "full tag")
        assertEquals(1, ShadowLog.getLogsForTag(longTag).size)
    }

    @Test
    fun saltGeneratorShapes() {
        // 18 capital letters or digits; with 36^18 possible salts, two calls giving the same one
        // is practically impossible.
        val salt = SaltGenerator.generateSalt()
        assertTrue(salt, salt.matches(Regex("[A-Z0-9]{18}")))
        assertNotEquals(salt, SaltGenerator.generateSalt())
        assertEquals("", SaltGenerator.generateAlphanumeric(0))
        assertEquals(7, SaltGenerator.generateAlphanumeric(7).length)
        assertTrue(SaltGenerator.generateUrlSafeToken().matches(Regex("[A-Za-z0-9_-]{10}")))
        val uuid = SaltGenerator.generateUuid()
        // A random, version 4 UUID in its text form: 32 hex digits and 4 hyphens.
        assertEquals(4, UUID.fromString(uuid).version())
        assertEquals(36, uuid.length)
    }

    @Test
    fun screenSizeIsTakenOnceAndOrientationMapped() {
        // At mdpi one dp is one pixel, so the 300dp width reads as 300.
        RuntimeEnvironment.setQualifiers("w300dp-h500dp-port-mdpi")
        assertEquals(300f, ScreenUtils.getScreenWidth())
        // Configuration numbers portrait 1 and landscape 2, while ScreenUtils reports 0 for
        // portrait and 1 for landscape.
        assertEquals(0, ScreenUtils.getOrientation())
        ScreenUtils.updateScreenSize(Robolectric.buildActivity(Activity::class.java).setup().get())
        val width = ScreenUtils.getScreenWidth()
        val height = ScreenUtils.getScreenHeight()

        // A landscape hdpi screen: updating again leaves width and height as first taken, while
        // orientation and density follow it.
        RuntimeEnvironment.setQualifiers("w800dp-h480dp-land-hdpi")
        ScreenUtils.updateScreenSize(Robolectric.buildActivity(Activity::class.java).setup().get())
        assertEquals(width to height, ScreenUtils.getScreenWidth() to ScreenUtils.getScreenHeight())
        assertEquals(hypot(width, height), ScreenUtils.getScreenDiagonal())
        assertEquals(1, ScreenUtils.getOrientation())
        assertEquals(1.5f, ScreenUtils.getDensity())
    }

    @Test
    fun contextHolderGivesApplicationAndFindsActivityThroughWrappers() {
        val app = ContextHolder.applicationContext
        assertSame(app, app.applicationContext)
        assertEquals(RuntimeEnvironment.getApplication().packageName, app.packageName)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // getActivity unwraps nested wrappers, here two layers, down to the activity; a wrapper
        // around the application reaches none and gives null.
        assertSame(activity, ContextHolder.getActivity(ContextWrapper(ContextThemeWrapper(activity, 0))))
        assertNull(ContextHolder.getActivity(ContextWrapper(RuntimeEnvironment.getApplication())))
    }

    @Test
    fun httpResponseBodyRules() {
        // No body is set, so the checks below rest only on the method, the status code and the
        // headers.
        fun response(method: String, code: Int, vararg headers: Pair<String, String>) = Response.Builder()
                .request(Request.Builder().url("http://127.0.0.1/").method(method, null).build())
                .protocol(Protocol.HTTP_1_1).code(code).message("m")
                .apply { headers.forEach { header(it.first, it.second) } }.build()

        // HEAD never has a body, even with a Content-Length.
        assertFalse(response("HEAD", 200, "Content-Length" to "5").hasBody())
        assertTrue(response("GET", 200).hasBody())
        assertFalse(response("GET", 204).hasBody())
        assertFalse(response("GET", 101).hasBody() || response("GET", 304).hasBody())
        // A Content-Length, or a Transfer-Encoding of chunked in any letter case, gives a body
        // even to 304 and 204.
        assertTrue(response("GET", 304, "Content-Length" to "12").hasBody())
        assertTrue(response("GET", 204, "Transfer-Encoding" to "CHUNKED").hasBody())
        assertEquals(12L, response("GET", 200, "Content-Length" to "12").contentLength())
        assertEquals(-1L, response("GET", 200, "Content-Length" to "x").contentLength())
        assertFalse(response("GET", 200).isChunked())
    }

    @Test
    fun coloredBitmapKeepsTranslucentColor() {
        // As a literal, 0x80FF0000 is a Long beyond Int's range; toInt keeps its 32 bits: alpha
        // 0x80, red 0xFF, green and blue 0.
        val bitmap = BitmapUtils.createColoredBitmap(3, 2, 0x80FF0000.toInt())
        assertEquals(3 to 2, bitmap.width to bitmap.height)
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.config)
        // Alpha is the top byte, read unsigned with ushr 24, and red is the next one, so both
        // corners hold the translucent red.
        assertEquals(0x80, bitmap.getPixel(2, 1) ushr 24)
        assertEquals(0xFF, (bitmap.getPixel(0, 0) shr 16) and 0xFF)
    }
}
