/*
 * Persists SDK configuration and session state in the private SharedPreferences file
 * SMART_LOOK_SDK, which is fetched through ContextHolder.applicationContext on every call. The
 * typed getters and setters for each setting map onto a few private helpers keyed by fixed
 * strings. Plain values use the native boolean, int and string slots, while composite models such
 * as the CheckResponse parts, InitResponse, VideoSize and FolderSize are stored as JSON text
 * written and parsed by the shared Gson from JsonHelper. Every write uses apply, so later reads in
 * this process see the new value at once while the disk write happens in the background. Getters
 * return fixed fallbacks when a key was never written.
 */
package com.cyvazo.sdk.smartlook.util

import android.content.Context
import android.content.SharedPreferences
import com.cyvazo.sdk.smartlook.analytics.video.model.VideoSize
import com.cyvazo.sdk.smartlook.api.model.CheckResponse
import com.cyvazo.sdk.smartlook.api.model.InitResponse
import com.cyvazo.sdk.smartlook.core.json.JsonHelper

object SdkPreferences {

    //FOLDER SIZE
    @JvmStatic
    fun setFolderSize(folderSize: FileUtil.FolderSize) {
        putObject(folderSize, "FOLDER_SIZE")
    }

    @JvmStatic
    fun getFolderSize(): FileUtil.FolderSize? {
        return getObject("FOLDER_SIZE", FileUtil.FolderSize::class.java)
    }

    //SDK SETTINGS
    @JvmStatic
    fun setSdkSettingKey(key: String) {
        putString(key, "SDK_SETTING_KEY")
    }

    /**
     * Returns the literal NOT_DEFINED when no key has been stored, so the result is never null.
     */
    @JvmStatic
    fun getSdkSettingKey(): String {
        return this.getString("SDK_SETTING_KEY")
    }

    /**
     * Splits a server check response into separate keys. The enabled flag and consent are always
     * written, while vid and the analytics, recording and options blocks are written only when
     * present, so a null part leaves the previously stored value in place.
     */
    @JvmStatic
    fun saveCheckResponse(checkResponse: CheckResponse) {
        putBoolean(checkResponse.ok, "SDK_SETTING_ENABLED")
        checkResponse.vid?.let { putString(it, "SDK_SETTING_VID") }
        setAnalyticsSettings(checkResponse.analytics)
        setRecordingSettings(checkResponse.recording)
        setSdkOptions(checkResponse.options)
        setConsent(checkResponse.consent)
    }

    /**
     * Returns false until a check response has stored its ok flag.
     */
    @JvmStatic
    fun isSdkEnabled(): Boolean {
        return getBoolean("SDK_SETTING_ENABLED")
    }

    @JvmStatic
    fun getSdkVid(): String? {
        return getStringOrNull("SDK_SETTING_VID")
    }

    @JvmStatic
    fun setAnalyticsSettings(analyticsSettings: CheckResponse.AnalyticsSettings?) {
        analyticsSettings ?: return
        putObject(analyticsSettings, "SDK_ANALYTICS_SETTINGS")
    }

    @JvmStatic
    fun getAnalyticsSettings(): CheckResponse.AnalyticsSettings? {
        return getObject("SDK_ANALYTICS_SETTINGS", CheckResponse.AnalyticsSettings::class.java)
    }

    @JvmStatic
    private fun setRecordingSettings(recordingInfo: CheckResponse.RecordingInfo?) {
        recordingInfo ?: return
        putObject(recordingInfo, "SDK_RECORDING_SETTINGS")
    }

    @JvmStatic
    fun getRecordingSettings(): CheckResponse.RecordingInfo? {
        return getObject("SDK_RECORDING_SETTINGS", CheckResponse.RecordingInfo::class.java)
    }

    @JvmStatic
    fun setSdkOptions(sdkOptions: CheckResponse.SdkOptions?) {
        sdkOptions ?: return
        putObject(sdkOptions, "SDK_OPTIONS")
    }

    @JvmStatic
    fun getSdkOptions(): CheckResponse.SdkOptions? {
        return getObject("SDK_OPTIONS", CheckResponse.SdkOptions::class.java)
    }

    @JvmStatic
    fun setConsent(consent: CheckResponse.ApiStatus) {
        putObject(consent, "SDK_CONSENT")
    }

    @JvmStatic
    fun getConsent(): CheckResponse.ApiStatus? {
        return getObject("SDK_CONSENT", CheckResponse.ApiStatus::class.java)
    }

    //INIT RESPONSE
    @JvmStatic
    fun setInitResponse(initResponse: InitResponse) {
        putObject(initResponse, "SDK_INIT_RESPONSE")
    }

    @JvmStatic
    fun getInitResponse(): InitResponse? {
        return getObject("SDK_INIT_RESPONSE", InitResponse::class.java)
    }

    //REFERRER
    @JvmStatic
    fun saveReferrer(referrer: String, source: String) {
        // The force flag is set before value and source, each in its own edit, so the three keys
        // are not written as one atomic change.
        setReferrerUpdateForce(true)
        setReferrerValue(referrer)
        setReferrerSource(source)
    }

    @JvmStatic
    fun setReferrerUpdateForce(force: Boolean) {
        putBoolean(force, "REFERRER_UPDATE_FORCE")
    }

    @JvmStatic
    fun isReferrerUpdateForce(): Boolean {
        return getBoolean("REFERRER_UPDATE_FORCE")
    }

    @JvmStatic
    fun setReferrerValue(referrer: String) {
        putString(referrer, "REFERRER_VALUE")
    }

    @JvmStatic
    fun getReferrerValue(): String? {
        return getStringOrNull("REFERRER_VALUE")
    }

    @JvmStatic
    fun setReferrerSource(source: String) {
        putString(source, "REFERRER_SOURCE")
    }

    @JvmStatic
    fun getReferrerSource(): String? {
        return getStringOrNull("REFERRER_SOURCE")
    }

    //ENDPOINT SCREENS
    @JvmStatic
    fun setEndpointScreensEnabled(enabled: Boolean) {
        putBoolean(enabled, "ENDPOINT_SCREENS_ENABLED")
    }

    @JvmStatic
    fun isEndpointScreensEnabled(): Boolean {
        return getBoolean("ENDPOINT_SCREENS_ENABLED")
    }

    //SESSION USER
    @JvmStatic
    fun setSessionCustomUserId(identifier: String) {
        putString(identifier, "SESSION_CUSTOM_USER_ID")
    }

    /**
     * The getter name differs from the setter name, but both use the SESSION_CUSTOM_USER_ID key.
     */
    @JvmStatic
    fun getCustomUserId(): String? {
        return getStringOrNull("SESSION_CUSTOM_USER_ID")
    }

    @JvmStatic
    fun setSessionCustomUserProps(sessionProps: String) {
        putString(sessionProps, "SESSION_CUSTOM_USER_PROPS")
    }

    /**
     * Reads the SESSION_CUSTOM_USER_PROPS key that setSessionCustomUserProps writes.
     */
    @JvmStatic
    fun getCustomUserProperties(): String? {
        return getStringOrNull("SESSION_CUSTOM_USER_PROPS")
    }

    /**
     * IDENTIFY_ALREADY_DONE and IDENTIFY_SENT are independent flags, and both read false until
     * they are set.
     */
    @JvmStatic
    fun setIdentifyAlreadyDone(done: Boolean) {
        putBoolean(done, "IDENTIFY_ALREADY_DONE")
    }

    @JvmStatic
    fun isIdentifyAlreadyDone(): Boolean {
        return getBoolean("IDENTIFY_ALREADY_DONE")
    }

    @JvmStatic
    fun setIdentifySent(sent: Boolean) {
        putBoolean(sent, "IDENTIFY_SENT")
    }

    @JvmStatic
    fun isIdentifySent(): Boolean {
        return getBoolean("IDENTIFY_SENT")
    }

    //ANALYTICS SETTINGS
    @JvmStatic
    fun setAnalyticsGlobalProps(globalProperties: String) {
        putString(globalProperties, "ANALYTICS_GLOBAL_PROPS")
    }

    /**
     * Global properties are kept as a pre-serialized string; null means the key was never set or
     * has been cleared.
     */
    @JvmStatic
    fun getAnalyticsGlobalProps(): String? {
        return getStringOrNull("ANALYTICS_GLOBAL_PROPS")
    }

    @JvmStatic
    fun setAnalyticsGlobalImmutableProps(globalImmutableProperties: String) {
        putString(globalImmutableProperties, "ANALYTICS_GLOBAL_IMMUTABLE_PROPS")
    }

    @JvmStatic
    fun getAnalyticsGlobalImmutableProps(): String? {
        return getStringOrNull("ANALYTICS_GLOBAL_IMMUTABLE_PROPS")
    }

    /**
     * Removes both global property keys in a single edit, whereas the setters write each key
     * separately.
     */
    @JvmStatic
    fun clearAnalyticsGlobalProps() {
        getPrefs()
            .edit()
            .remove("ANALYTICS_GLOBAL_PROPS")
            .remove("ANALYTICS_GLOBAL_IMMUTABLE_PROPS")
            .apply()
    }

    //SETTINGS
    @JvmStatic
    fun setSdkExperimental(experimental: Boolean) {
        putBoolean(experimental, "SDK_EXPERIMENTAL")
    }

    @JvmStatic
    fun isSdkExperimental(): Boolean {
        return getBoolean("SDK_EXPERIMENTAL")
    }

    @JvmStatic
    fun setGlSurfaceCapture(capture: Boolean) {
        putBoolean(capture, "GL_SURFACE_CAPTURE")
    }

    @JvmStatic
    fun isGlSurfaceCapture(): Boolean {
        return getBoolean("GL_SURFACE_CAPTURE")
    }

    //VIDEO SETTINGS
    @JvmStatic
    fun setSdkVideoSize(videoSize: VideoSize) {
        putObject(videoSize, "SDK_VIDEO_SIZE")
    }

    @JvmStatic
    fun getSdkVideoSize(): VideoSize? {
        return getObject("SDK_VIDEO_SIZE", VideoSize::class.java)
    }


    @JvmStatic
    fun setCrashlyticsEnabled(enabled: Boolean) {
        putBoolean(enabled, "CRASHLYTICS_ENABLED")
    }

    @JvmStatic
    fun isCrashlyticsEnabled(): Boolean {
        return getBoolean("CRASHLYTICS_ENABLED")
    }

    @JvmStatic
    fun setSdkFrameRate(frameRate: Int) {
        putInt(frameRate, "SDK_FRAME_RATE")
    }

    /**
     * Returns 2 when no frame rate has been stored.
     */
    @JvmStatic
    fun getSdkFrameRate(): Int {
        return getInt("SDK_FRAME_RATE", 2)
    }

    //VIDEO CONFIGS
    @JvmStatic
    fun setLastCheckFramerate(framerate: Int) {
        putInt(framerate, "LAST_CHECK_FRAMERATE")
    }

    /**
     * -1 is the unset marker from getInt, so in all three last-check getters a stored -1 also
     * reads back as null.
     */
    @JvmStatic
    fun getLastCheckFramerate(): Int? {
        return getInt("LAST_CHECK_FRAMERATE").takeIf { it != -1 }
    }

    @JvmStatic
    fun setLastCheckBitrate(bitrate: Int) {
        putInt(bitrate, "LAST_CHECK_BITRATE")
    }

    @JvmStatic
    fun getLastCheckBitrate(): Int? {
        return getInt("LAST_CHECK_BITRATE").takeIf { it != -1 }
    }

    @JvmStatic
    fun setLastCheckMaxVideoHeight(videoHeight: Int) {
        putInt(videoHeight, "LAST_CHECK_MAX_VIDEO_HEIGHT")
    }

    @JvmStatic
    fun getLastCheckMaxVideoHeight(): Int? {
        return getInt("LAST_CHECK_MAX_VIDEO_HEIGHT").takeIf { it != -1 }
    }

    //READ/WRITE PREFS UTILS
    private fun getPrefs(): SharedPreferences {
        // The file is looked up on every call rather than held in a field, and Android returns the
        // same instance for a given file name within a process.
        return ContextHolder.applicationContext
            .getSharedPreferences("SMART_LOOK_SDK", Context.MODE_PRIVATE)
    }

    /**
     * A null value removes the key, following the SharedPreferences editor rules.
     */
    private fun putString(stringValue: String?, key: String) {
        getPrefs()
            .edit()
            .putString(key, stringValue)
            .apply()
    }

    /**
     * The NOT_DEFINED default keeps the result non-null.
     */
    private fun getString(key: String): String {
        return getPrefs().getString(key, "NOT_DEFINED")!!
    }

    private fun getStringOrNull(key: String): String? {
        return getPrefs().getString(key, null)
    }

    private fun putBoolean(booleanValue: Boolean, key: String) {
        getPrefs()
            .edit()
            .putBoolean(key, booleanValue)
            .apply()
    }

    private fun getBoolean(key: String): Boolean {
        return getPrefs().getBoolean(key, false)
    }

    private fun putInt(intValue: Int, key: String) {
        getPrefs()
            .edit()
            .putInt(key, intValue)
            .apply()
    }

    /**
     * A null defaultValue falls back to -1, the marker that the last-check getters turn into null.
     */
    private fun getInt(key: String, defaultValue: Int? = null): Int {
        return getPrefs().getInt(key, defaultValue ?: -1)
    }

    private fun putFloat(floatValue: Float, key: String) {
        getPrefs()
            .edit()
            .putFloat(key, floatValue)
            .apply()
    }

    /**
     * Unset float keys read as 0.0.
     */
    private fun getFloat(key: String): Float {
        return getPrefs().getFloat(key, 0.0f)
    }

    private fun putLong(longValue: Long, key: String) {
        getPrefs()
            .edit()
            .putLong(key, longValue)
            .apply()
    }

    /**
     * Unset long keys read as -1.
     */
    private fun getLong(key: String): Long {
        return getPrefs().getLong(key, -1)
    }

    /**
     * Serializes the value with the shared Gson and stores the JSON text as a string, so any type
     * Gson can write, including null, fits under a key.
     */
    fun <T : Any?> putObject(value: T?, key: String) {
        getPrefs()
            .edit()
            .putString(key, JsonHelper.getGson().toJson(value))
            .apply()
    }

    /**
     * Parses the stored JSON back into clazz, so the read must use the same key and a class that
     * matches what putObject wrote; a mismatched class can make Gson throw during parsing.
     */
    fun <T : Any?> getObject(key: String, clazz: Class<T>): T? {
        return JsonHelper.getGson().fromJson(
            getPrefs().getString(key, ""),
            clazz
        )
    }

}
