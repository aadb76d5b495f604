// Stand-in for the analytics SDK's server (session init, recording init, session check, session update), which is not
// reachable from here. It issues visitor ids per setting key and session ids per visitor, kept in memory for the
// server's run, and answers in the shapes of the SDK's api.model classes.
package com.evlanix.stubserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.util.UUID

class SdkServerStub : HttpHandler {
    /** Setting key of each visitor id issued. */
    private val visitors = HashMap<String, String>()

    /** Visitor id of each session id issued. */
    private val sessions = HashMap<String, String>()

    /** Recordings started in each session. */
    private val records = HashMap<String, Int>()

    override fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix(ex.httpContext.path)
        val body = try {
            JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)).asJsonObject
        } catch (e: RuntimeException) {
            null
        }
        val answer = if (ex.requestMethod != "POST" || body == null) null else synchronized(this) {
            when (path) {
                "session/init" -> initSession(body, ex.requestHeaders.getFirst("Host") ?: "127.0.0.1")
                "recording/init" -> initRecording(body)
                "session/check" -> body.s("vid")?.takeIf { it in visitors }?.let { ok() }
                "session/update" -> body.s("sid")?.takeIf { sessions[it] != null && sessions[it] == body.s("vid") }?.let { ok() }
                else -> null
            }
        }
        StubServer.reply(ex, if (answer == null) 404 else 200, answer ?: JsonObject().apply { addProperty("error", "Not found: $path") })
    }

    /**
     * A key that was never set gets neither a visitor id nor recording. A known key gives a new visitor an id and
     * keeps a returning one's; a visitor id not issued for this key is refused (no vid) while recording stays allowed.
     */
    private fun initSession(req: JsonObject, host: String): JsonObject {
        val key = req.s("sdkSettingKey")
        val project = !key.isNullOrBlank() && key != "NOT_DEFINED"
        val vid = when {
            !project -> null
            req.s("sdkVid") == null -> UUID.randomUUID().toString().also { visitors[it] = key!! }
            visitors[req.s("sdkVid")] == key -> req.s("sdkVid")
            else -> null
        }
        return JsonObject().apply {
            addProperty("ok", vid != null)
            addProperty("vid", vid)
            addProperty("isRecordingAllowed", project)
            add("analytics", JsonObject())
            add("recording", JsonObject().apply { addProperty("writerHost", host) })
            add("options", JsonObject().apply {
                addProperty("fps", 2)
                addProperty("bitrate", 400_000)
                addProperty("maxVideoHeight", 1280)
            })
            add("consent", JsonObject().apply { addProperty("api", project) })
        }
    }

    /** "find" looks the visitor's session up by the sid sent; an unknown or missing sid opens a new session. */
    private fun initRecording(bundle: JsonObject): JsonObject? {
        val req = bundle.get("initRequest")?.takeIf { it.isJsonObject }?.asJsonObject ?: return null
        val vid = req.s("sdkVid")?.takeIf { visitors[it] == req.s("sdkSettingKey") } ?: return null
        val sid = bundle.s("sid")?.takeIf { bundle.s("lookup") == "find" && sessions[it] == vid }
            ?: UUID.randomUUID().toString().also { sessions[it] = vid }
        val record = records.getOrDefault(sid, 0)
        records[sid] = record + 1
        return JsonObject().apply {
            addProperty("rid", "$sid.$record")
            addProperty("sid", sid)
        }
    }

    private fun ok() = JsonObject().apply { addProperty("ok", true) }

    private fun JsonObject.s(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString
}
