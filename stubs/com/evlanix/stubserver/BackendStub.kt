// Stand-in for the app's own backend (users/, routes/ and subscription/ PHP endpoints). Each POST carries one form
// field `data` holding the JSON-like text the app builds; the answers have the shapes of the app's models
// (GenericResponse, GenericLRFResponse, RemainingDays, GenericRouteResponse, SavedRoute, SubscriptionResponse,
// GenericResponsePayment), worked out over in-memory data kept for the server's run. test/reset and
// test/ageRegistration serve the companion's test hooks; test/lastRequest answers the `data` of the app's last request.
package com.evlanix.stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class BackendStub : HttpHandler {
    private class User(
        val id: String, val username: String, var password: String?, var email: String,
        var empresa: String, var direccionEmpresa: String, val idGoogle: String?, var registeredAt: Long
    )

    private class Subscription(val paymentUntil: String, val until: Date, val type: String, val tsinsert: String)

    /** [json] is in the SavedRoute.Data shape the app reads. */
    private class SavedRoute(val userId: String, val json: JsonObject)

    private val users = LinkedHashMap<String, User>()
    private val routes = ArrayList<SavedRoute>()
    private val subscriptions = HashMap<String, Subscription>()
    private var nextUserId = 1
    private var nextRouteId = 1
    private var lastRequest: JsonObject? = null

    override fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix(ex.httpContext.path)
        if (ex.requestMethod != "POST") return StubServer.reply(ex, 405, fail(1, "POST only"))
        val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8).split('&')
            .map { it.split('=', limit = 2) }.firstOrNull { it[0] == "data" }?.getOrNull(1)
        val data = try {
            JsonParser.parseString(URLDecoder.decode(raw ?: "", "UTF-8")).asJsonObject
        } catch (e: RuntimeException) {
            null
        }
        val answer = if (data == null) fail(1, "Invalid data") else synchronized(this) {
            if (!path.startsWith("test/")) lastRequest = data
            dispatch(path, data)
        }
        StubServer.reply(ex, if (answer == null) 404 else 200, answer ?: fail(1, "Unknown endpoint $path"))
    }

    private fun dispatch(path: String, d: JsonObject): JsonObject? = when (path) {
        "users/register.php" -> register(d, false)
        "users/registerGoogle.php" -> register(d, true)
        "users/login.php" -> users.values.firstOrNull {
            it.password != null && it.username.equals(d.s("username")?.trim(), true) && it.password == d.s("password")
        }?.let { userAnswer(it, "Welcome") } ?: fail(1, "Wrong username or password")
        "users/loginGoogle.php" -> users.values.firstOrNull { it.idGoogle != null && it.idGoogle == d.s("idGoogle") }
            ?.let { userAnswer(it, "Welcome") } ?: fail(1, "This Google account is not registered")
        "users/forgotPassword.php" -> d.s("email")?.trim().let { email ->
            if (users.values.any { it.email.equals(email, true) }) ok("We have sent the instructions to $email")
            else fail(1, "No account uses this email")
        }
        "users/modifyUserData.php" -> modifyUserData(d)
        "users/changePassword.php" -> changePassword(d)
        "users/deleteUser.php" -> userOf(d)?.let { u ->
            users.remove(u.id)
            routes.removeAll { it.userId == u.id }
            subscriptions.remove(u.id)
            ok("Account deleted")
        } ?: fail(1, "Unknown user")
        "users/getTrialStatus.php" -> userOf(d)?.let { u ->
            val left = u.registeredAt + TRIAL_DAYS * DAY - System.currentTimeMillis()
            ok(null).apply {
                addProperty("remaining_trial_days", when {
                    activeSubscription(u.id) != null -> "premium"
                    left <= 0 -> "NA"
                    else -> ((left + DAY - 1) / DAY).toString()
                })
            }
        } ?: fail(1, "Unknown user")
        "routes/saveRoute.php" -> saveRoute(d)
        "routes/getUserRoutes.php" -> userRoutes(d)
        "routes/modifyRouteName.php" -> ownRoute(d)?.let { r ->
            val name = d.s("nombreRuta")?.trim()
            if (name.isNullOrEmpty()) fail(1, "The route needs a name")
            else ok("Route name modified").also { r.json.addProperty("nombreRuta", name) }
        } ?: fail(1, "Route not found")
        "routes/removeRoute.php" -> ownRoute(d)?.let { routes.remove(it); ok("Route removed") }
            ?: fail(1, "Route not found")
        "subscription/setNewSubscription.php" -> setSubscription(d)
        "subscription/getSubscriptionStatus.php" -> userOf(d)?.let { subscriptions[it.id] }?.let { s ->
            ok(null).apply {
                add("data", JsonArray().apply {
                    add(JsonObject().apply {
                        addProperty("payment_until", s.paymentUntil)
                        addProperty("subscription_active", if (s.until.after(Date())) "1" else "0")
                        addProperty("subscription_type", s.type)
                        addProperty("tsinsert", s.tsinsert)
                    })
                })
            }
        } ?: fail(1, "No subscription found")
        "test/reset" -> {
            users.clear(); routes.clear(); subscriptions.clear()
            nextUserId = 1; nextRouteId = 1
            ok("Reset")
        }
        "test/ageRegistration" -> userOf(d)?.let { u ->
            u.registeredAt -= (d.s("days")?.toLongOrNull() ?: 0) * DAY
            ok("Aged")
        } ?: fail(1, "Unknown user")
        "test/lastRequest" -> ok(null).apply { add("data", lastRequest) }
        else -> null
    }

    private fun register(d: JsonObject, google: Boolean): JsonObject {
        val name = d.s("username")?.trim().orEmpty()
        val email = d.s("email")?.trim().orEmpty()
        val password = d.s("password")
        val idGoogle = if (google) d.s("idGoogle").orEmpty() else null
        if (idGoogle != null) {
            if (idGoogle.isEmpty()) return fail(1, "Missing Google account")
            if (users.values.any { it.idGoogle == idGoogle }) return fail(3, "Google account already registered")
        } else {
            if (name.isEmpty() || password.isNullOrEmpty()) return fail(1, "Username and password are required")
            if (users.values.any { it.username.equals(name, true) }) return fail(2, "Username already taken")
        }
        if (email.isEmpty()) return fail(1, "Email is required")
        if (users.values.any { it.email.equals(email, true) }) return fail(2, "Email already registered")
        val u = User(
            (nextUserId++).toString(), name, password.takeIf { !google }, email, d.s("empresa").orEmpty(),
            d.s("direccionEmpresa").orEmpty(), idGoogle, System.currentTimeMillis()
        )
        users[u.id] = u
        return userAnswer(u, "User registered")
    }

    private fun modifyUserData(d: JsonObject): JsonObject {
        val u = userOf(d) ?: return fail(1, "Unknown user")
        val email = d.s("email")?.trim().orEmpty()
        if (email.isEmpty()) return fail(1, "Email is required")
        if (users.values.any { it !== u && it.email.equals(email, true) }) return fail(2, "Email already registered")
        u.email = email
        d.s("empresa")?.let { u.empresa = it }
        d.s("direccionEmpresa")?.let { u.direccionEmpresa = it }
        return userAnswer(u, "Profile updated")
    }

    private fun changePassword(d: JsonObject): JsonObject {
        val u = userOf(d) ?: return fail(1, "Unknown user")
        if (u.password == null || u.password != d.s("passwordOld")) return fail(2, "The current password is wrong")
        val new = d.s("passwordNew")
        if (new.isNullOrEmpty()) return fail(1, "The new password is empty")
        u.password = new
        return ok("Password changed")
    }

    private fun saveRoute(d: JsonObject): JsonObject {
        val u = userOf(d) ?: return fail(1, "Unknown user")
        val stops = d.get("direcciones") as? JsonArray
        if (stops == null || stops.size() == 0) return fail(1, "The route has no stops")
        val json = JsonObject()
        json.addProperty("rutaId", (nextRouteId++).toString())
        for (k in listOf("nombreRuta", "fecha", "opcionesRuta", "tiempoEspera")) json.addProperty(k, d.s(k))
        json.addProperty("tsinsert", stamp(Date()))
        // A field the app leaves out (start and end carry no nickname) is stored empty, as a table column would keep it.
        json.add("ruta", JsonArray().apply {
            for (stop in stops) add(JsonObject().apply {
                for (k in listOf("addr", "nickname", "lat", "lng")) addProperty(k, (stop as? JsonObject)?.s(k) ?: "")
            })
        })
        routes.add(SavedRoute(u.id, json))
        return ok("Route saved").apply { add("data", json.get("rutaId")) }
    }

    private fun userRoutes(d: JsonObject): JsonObject {
        val u = userOf(d) ?: return fail(1, "Unknown user")
        val perPage = d.s("registros")?.toIntOrNull() ?: 10
        val page = d.s("pagina")?.toIntOrNull() ?: 1
        val mine = routes.filter { it.userId == u.id }.reversed()
        val from = (page - 1) * perPage
        if (perPage < 1 || page < 1 || from >= mine.size) return fail(1, "No more routes")
        return ok(null).apply {
            add("data", JsonArray().apply { mine.drop(from).take(perPage).forEach { add(it.json) } })
        }
    }

    private fun setSubscription(d: JsonObject): JsonObject {
        val u = userOf(d) ?: return fail(1, "Unknown user")
        val until = d.s("payment_until")
        val date = until?.let { parseDate(it) } ?: return fail(1, "Invalid payment date")
        val type = d.s("subscription_type") ?: return fail(1, "Missing subscription type")
        subscriptions[u.id] = Subscription(until, date, type, stamp(Date()))
        return ok("Subscription saved")
    }

    private fun userOf(d: JsonObject) = users[d.s("userid")?.trim()]

    private fun ownRoute(d: JsonObject) = routes.firstOrNull {
        it.userId == d.s("userid")?.trim() && it.json.get("rutaId").asString == d.s("rutaId")?.trim()
    }

    private fun activeSubscription(userId: String) = subscriptions[userId]?.takeIf { it.until.after(Date()) }

    private fun userAnswer(u: User, info: String) = ok(info).apply {
        add("data", JsonArray().apply {
            add(JsonObject().apply {
                addProperty("id", u.id)
                addProperty("username", u.username)
                addProperty("email", u.email)
                addProperty("empresa", u.empresa)
                addProperty("direccion_empresa", u.direccionEmpresa)
                addProperty("available", "1")
                addProperty("payment_until", activeSubscription(u.id)?.paymentUntil)
            })
        })
    }

    /** Reads a field whatever the case of its key (the app sends both userid and userId). */
    private fun JsonObject.s(key: String): String? = entrySet().firstOrNull { it.key.equals(key, true) }
        ?.value?.takeIf { it.isJsonPrimitive }?.asString

    private fun ok(info: String?) = JsonObject().apply {
        addProperty("rc", 0)
        if (info != null) addProperty("info", info)
    }

    private fun fail(rc: Int, info: String) = JsonObject().apply {
        addProperty("rc", rc)
        addProperty("info", info)
    }

    private fun stamp(date: Date) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date)

    private fun parseDate(text: String): Date? {
        for (pattern in listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd")) {
            try {
                return SimpleDateFormat(pattern).parse(text.trim())
            } catch (e: ParseException) {
            }
        }
        return null
    }

    companion object {
        private const val DAY = 86_400_000L
        private const val TRIAL_DAYS = 7

        /** Test hook: clears every user, route and subscription of the running server. */
        fun reset() = hook("reset", "{}")

        /** Test hook: moves [userId]'s registration [days] days into the past (the trial is never extended). */
        fun ageRegistration(userId: String, days: Int) = hook("ageRegistration", "{\"userid\":\"$userId\",\"days\":\"$days\"}")

        // Goes through HTTP so that it reaches the server's data whichever class loader or process started it.
        private fun hook(name: String, data: String) {
            StubServer.start()
            val c = URL("http://${StubServer.host}:${StubServer.port}/backend/test/$name").openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.doOutput = true
            c.outputStream.use { it.write(("data=" + URLEncoder.encode(data, "UTF-8")).toByteArray()) }
            val answer = c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
            check(JsonParser.parseString(answer).asJsonObject.get("rc").asInt == 0) { answer }
        }
    }
}
