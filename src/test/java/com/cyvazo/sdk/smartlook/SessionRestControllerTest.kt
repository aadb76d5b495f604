package com.cyvazo.sdk.smartlook

import android.os.Looper
import com.cyvazo.sdk.smartlook.api.model.CheckResponse
import com.cyvazo.sdk.smartlook.core.locator.ServiceLocator
import com.cyvazo.sdk.smartlook.rest.RestHandlerInitializer
import com.cyvazo.sdk.smartlook.rest.SessionRestController
import com.cyvazo.sdk.smartlook.util.ContextHolder
import com.cyvazo.sdk.smartlook.util.Logger
import com.cyvazo.sdk.smartlook.util.SdkPreferences
import com.evlanix.stubserver.StubServer
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.InetSocketAddress
import java.time.Duration
import java.util.UUID

/** SessionRestController's jobs against the SDK server stand-in (StubServer's /sdk/). */
@RunWith(RobolectricTestRunner::class)
class SessionRestControllerTest {

    /**
     * Read through the locator on every use, so each step sees whichever manager it holds at that
     * moment.
     */
    private val tracker get() = ServiceLocator.getSessionManager()
    private val collector get() = ServiceLocator.getRecordingManager()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        // Every request goes to the stub. The base URL is re-set after tests that point it
        // elsewhere.
        StubServer.start()
        useStub()
        // Called with no keys, this wipes the whole preference file, so each test starts with no
        // vid, key or init response.
        clearPrefs()
        Logger.enabledLevels = listOf(1)
    }

    private fun useStub() = System.setProperty(RestHandlerInitializer.BASE_URL_PROPERTY, "http://${StubServer.host}:${StubServer.port}/sdk/")

    @After
    fun tearDown() {
        // Cleared so that a URL pointed at the stub or a dead port does not carry into other test
        // classes.
        System.clearProperty(RestHandlerInitializer.BASE_URL_PROPERTY)
        Logger.enabledLevels = emptyList()
    }

    /**
     * commit() writes synchronously, so the preferences are already gone when the next line reads
     * them.
     */
    private fun clearPrefs(vararg keys: String) = ContextHolder.applicationContext.getSharedPreferences("SMART_LOOK_SDK", 0)
            .edit().apply { if (keys.isEmpty()) clear() else keys.forEach { remove(it) } }.commit()

    /** Runs the main looper (where the callbacks arrive) until [done] holds, for at most [millis]. */
    private fun await(millis: Long = 5000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // The callbacks are posted to the main looper, so the looper must be idled before
            // [done] can see their effects.
            looper.idle()
            if (done()) return true
            // The short sleep gives the HTTP thread time to progress between checks.
            Thread.sleep(10)
        }
        // Returns false instead of failing, so callers can assert that something never happens
        // within a short wait.
        return false
    }

    private fun checkResponse(vid: String?) = CheckResponse(true, vid, true, null,
            CheckResponse.RecordingInfo("writer-1"), null, CheckResponse.ApiStatus(true))

    /** A session with a vid the server never issued: the server refuses it, so the tracker waits for its fallback. */
    private fun forgedTrackerSession(): CheckResponse = checkResponse("v-" + UUID.randomUUID()).also {
        // Saved as well as applied, so the stored check response and the tracker's session hold
        // the same forged vid.
        SdkPreferences.saveCheckResponse(it)
        tracker.applyCheckResponse(it)
    }

    /** Initializes a tracker session for a new visitor of a new setting key. */
    private fun initTracker(): SessionRestController = SessionRestController().apply {
        // Clearing first and using a random key makes the stub treat each call as a new visitor.
        clearPrefs()
        SdkPreferences.setSdkSettingKey("key-" + UUID.randomUUID())
        requestInit(false)
        assertTrue(await { SdkPreferences.getInitResponse() != null })
    }

    @Test
    fun requestInitWithVidSavesAppliesAndRecords() {
        SdkPreferences.setSdkSettingKey("key-" + UUID.randomUUID())
        SdkPreferences.setSessionCustomUserId("user-1")
        SessionRestController().requestInit(false)

        assertTrue(await { SdkPreferences.getInitResponse() != null && SdkPreferences.isIdentifyAlreadyDone() })
        val vid = SdkPreferences.getSdkVid()
        println("SDK init: vid=$vid sid=${tracker.sid}")
        assertNotNull(vid)
        assertEquals(vid, tracker.session!!.checkResponse.vid)
        assertEquals(2, SdkPreferences.getLastCheckFramerate())
        // The writer host is the stub itself, so recording uploads also stay local.
        assertEquals("${StubServer.host}:${StubServer.port}", SdkPreferences.getRecordingSettings()!!.writerHost)
        assertEquals(SdkPreferences.getInitResponse()!!.sid, tracker.sid)
        assertTrue(tracker.isInitialized)

        // The recording path (same visitor) applies its own sid and stores no init response.
        clearPrefs("SDK_INIT_RESPONSE")
        // Both sids are captured first, so the wait below detects a fresh sid rather than one left
        // over from before.
        val trackerSid = tracker.sid
        val collectorSid = collector.sid
        SessionRestController().requestInit(true)
        assertTrue(await { collector.sid != null && collector.sid != collectorSid })
        assertEquals(vid, collector.checkResponse!!.vid)
        assertNull(SdkPreferences.getInitResponse())
        assertEquals(trackerSid, tracker.sid)
    }

    @Test
    fun requestInitWithoutVidStoresRecordingInfoOrFallsBack() {
        // No setting key: no vid and no recording, so only the recording info is kept.
        forgedTrackerSession()
        // This removes the key and the saved response, while the tracker keeps the forged session
        // in memory.
        clearPrefs()
        SessionRestController().requestInit(false)
        assertTrue(await { tracker.session?.checkResponse?.isRecordingAllowed == false })
        assertNull(SdkPreferences.getSdkVid())
        assertNotNull(SdkPreferences.getRecordingSettings())
        assertNull(tracker.sid)

        // A known key with a vid it never issued: recording allowed but no vid, so the tracker's fallback sid comes
        // after the delay.
        SdkPreferences.setSdkSettingKey("key-" + UUID.randomUUID())
        forgedTrackerSession()
        SessionRestController().requestInit(false)
        // A non-zero next task time means the delayed fallback is queued.
        assertTrue(await { looper.nextScheduledTaskTime != Duration.ZERO })
        // Together with the next millisecond, this pins the delay at exactly 4000 ms: nothing at
        // 3999 ms, and the sid is "0" at 4000 ms.
        looper.idleFor(Duration.ofMillis(3999))
        assertNull(tracker.sid)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals("0", tracker.sid)

        // A failed call on the recording path stops the recording at once.
        val collectorSid = collector.sid
        // The recording call needs a known key and vid to succeed first; otherwise there is
        // nothing to stop.
        initTracker().requestInit(true)
        assertTrue(await { collector.sid != null && collector.sid != collectorSid })
        // Nothing is expected to listen on port 1, so the next call fails.
        System.setProperty(RestHandlerInitializer.BASE_URL_PROPERTY, "http://127.0.0.1:1/sdk/")
        SessionRestController().requestInit(true)
        assertTrue(await { collector.sid == null && collector.checkResponse == null })
    }

    @Test
    fun requestRecordingAppliesSidAndWarnsWhenItChanges() {
        val controller = initTracker()
        val sid = tracker.sid
        val rid = SdkPreferences.getInitResponse()!!.rid
        // Cleared so that only warnings from the calls below count.
        ShadowLog.clear()
        controller.requestRecording(false, "1")
        assertTrue(await { SdkPreferences.getInitResponse()!!.rid != rid })
        assertEquals(sid, SdkPreferences.getInitResponse()!!.sid)
        assertFalse(ShadowLog.getLogsForTag("SessionRestController").any { "different SID" in it.msg })

        // A fallback sid is not the server's: it answers another one, which is applied with a warning.
        tracker.setFallbackSid("0")
        controller.requestRecording(false, "2")
        assertTrue(await { tracker.sid != "0" })
        assertNotEquals(sid, tracker.sid)
        assertTrue(ShadowLog.getLogsForTag("SessionRestController").any { "different SID" in it.msg })
    }

    @Test
    fun requestRecordingFallsBackWithoutRidAndSidOrOnFailure() {
        // A server answering without rid and sid stops the collector's recording.
        val empty = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Port 0 lets the system pick a free port. Every path answers an empty JSON object, so the
        // reply has neither rid nor sid.
        empty.createContext("/") { StubServer.reply(it, 200, "{}") }
        empty.start()
        try {
            // The collector needs a session for the stop to be observable.
            collector.applyCheckResponse(forgedTrackerSession())
            System.setProperty(RestHandlerInitializer.BASE_URL_PROPERTY, "http://127.0.0.1:${empty.address.port}/sdk/")
            SessionRestController().requestRecording(true, "0")
            assertTrue(await { collector.checkResponse == null })
        } finally {
            empty.stop(0)
        }

        // The server refuses an unknown vid: the tracker takes the record order as its sid after the delay.
        useStub()
        forgedTrackerSession()
        SessionRestController().requestRecording(false, "2")
        assertTrue(await { looper.nextScheduledTaskTime != Duration.ZERO })
        assertNull(tracker.sid)
        looper.idleFor(Duration.ofSeconds(4))
        // The fallback sid is the record order passed in, not "0".
        assertEquals("2", tracker.sid)
    }

    @Test
    fun checkSessionOnlyWithVidUserAndConsentThenMarksIdentify() {
        val controller = initTracker()
        val identified = { SdkPreferences.isIdentifyAlreadyDone() && SdkPreferences.isIdentifySent() }
        controller.checkSession()
        // assertFalse always waits the full timeout, so negative checks keep it short.
        assertFalse("no custom user id", await(300, identified))

        SdkPreferences.setSessionCustomUserId("user-2")
        SdkPreferences.setConsent(CheckResponse.ApiStatus(false))
        controller.checkSession()
        assertFalse("no api consent", await(300, identified))

        SdkPreferences.setConsent(CheckResponse.ApiStatus(true))
        controller.checkSession()
        assertTrue(await(done = identified))

        // An unknown vid fails on the server and leaves identify unset.
        clearPrefs()
        forgedTrackerSession()
        SdkPreferences.setSessionCustomUserId("user-2")
        controller.checkSession()
        assertFalse(await(500, identified))
    }

    @Test
    fun sendSessionUpdateClearsForceOnlyOnSuccess() {
        val controller = initTracker()
        // saveReferrer sets the force flag that only a successful update clears.
        SdkPreferences.saveReferrer("ref", "store")
        controller.sendSessionUpdate()
        assertTrue(await { !SdkPreferences.isReferrerUpdateForce() })

        // A session without a sid sends nothing; one the server does not know fails: the force stays either way.
        SdkPreferences.saveReferrer("ref", "store")
        forgedTrackerSession()
        // This session has no sid yet, so this update sends nothing.
        controller.sendSessionUpdate()
        tracker.setFallbackSid("0")
        controller.sendSessionUpdate()
        assertFalse(await(500) { !SdkPreferences.isReferrerUpdateForce() })
    }
}
