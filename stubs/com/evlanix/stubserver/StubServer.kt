// Stand-in for the servers the app talks to: its own PHP backend (/backend/), Google's Geocoding API (/google/),
// GraphHopper's route optimisation API (/graphhopper/) and the analytics SDK's server (/sdk/). One in-process HTTP
// server on 127.0.0.1 (system property stubserver.host) that does the work from the requests over in-memory data.
package com.evlanix.stubserver

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.BindException
import java.net.InetSocketAddress
import java.util.concurrent.Executors

object StubServer {
    private var server: HttpServer? = null

    /** Set when start() found the port held by another process, then taken to be a running stub server. */
    private var elsewhere = false

    /** Address the server binds to: system property stubserver.host, 127.0.0.1 by default. */
    val host: String
        get() = System.getProperty("stubserver.host", "127.0.0.1")

    /** Port of the server this JVM started or found running (8765 until start() is called). */
    @Volatile
    var port = 8765
        private set

    /**
     * Starts the server once per JVM. Returns true when it runs here, false when the port is held by another
     * process, which is then taken to be a running stub server.
     */
    @Synchronized
    fun start(port: Int = 8765): Boolean {
        if (server != null || elsewhere) return server != null
        this.port = port
        val s = try {
            HttpServer.create(InetSocketAddress(host, port), 0)
        } catch (e: BindException) {
            elsewhere = true
            return false
        }
        s.createContext("/backend/", BackendStub())
        s.createContext("/google/", GeocodingStub())
        s.createContext("/graphhopper/", GraphHopperStub())
        s.createContext("/sdk/", SdkServerStub())
        s.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.start()
        server = s
        return true
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        elsewhere = false
    }

    /** Writes [body] (a JsonElement, a String of JSON, or an object for Gson) as a JSON answer and closes the exchange. */
    fun reply(ex: HttpExchange, code: Int, body: Any) {
        val text = when (body) {
            is JsonElement -> body.toString()
            is String -> body
            else -> Gson().toJson(body)
        }
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val port = args.firstOrNull()?.toInt() ?: 8765
        if (!start(port)) {
            println("Port $port is taken: a stub server is taken to be running there")
            return
        }
        println("Stub server listening on port $port (/backend/, /google/, /graphhopper/, /sdk/)")
        Thread.currentThread().join()
    }
}
