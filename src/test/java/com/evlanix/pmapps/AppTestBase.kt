package com.evlanix.pmapps

import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.evlanix.pmapps.ui.activity.MainActivity
import com.evlanix.pmapps.util.PreferenceUtil
import com.evlanix.stubserver.BackendStub
import com.evlanix.stubserver.StubServer
import com.google.android.libraries.places.widget.AutocompleteActivity
import com.google.gson.JsonParser
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Runs the app as the program joins it: MainActivity under Robolectric, PMApps' Retrofit clients against the
 * stand-in servers on 127.0.0.1:8765. Rx work runs on the calling thread so a click finishes its request.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before
    fun startServers() {
        StubServer.start()
        BackendStub.reset()
        // Both handlers must be replaced: a chain that subscribes on io and observes on main would
        // otherwise leave its result queued on a scheduler the looper never drains.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
    }

    @After
    fun resetRx() {
        // lets a screen's pending animations and snackbars end, so they don't reach the next test
        settle(5000)
        // The reset comes after settle(), so work flushed during settling still runs on the
        // trampoline.
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    fun launch(): MainActivity {
        // Each call builds a fresh MainActivity and moves it to resumed. A test that calls
        // launch() again simply drops the previous controller.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // setup() can leave fragment transactions and posts queued on the main looper; they must
        // run before views are looked up.
        idle()
        return activity
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun currentFragment(): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.flFragmentContainer)

    fun click(view: View) {
        view.performClick()
        idle()
    }

    fun <T : View> find(id: Int): T = activity.findViewById(id)

    /** A view of the screen on top (a hidden screen below keeps views with the same ids). */
    fun <T : View> onScreen(id: Int): T = currentFragment()!!.requireView().findViewById(id)

    /** Runs the looper on for [ms]: animations, delayed posts and layout passes. */
    fun settle(ms: Long = 500) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The row at [position] of a list, scrolled into view. */
    fun row(rv: RecyclerView, position: Int): View {
        // RecyclerView only binds holders for laid-out rows, so the scroll and idle come first.
        // The `!!` fails for a position the adapter doesn't have.
        rv.scrollToPosition(position)
        idle()
        return rv.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The newest snackbar's text, or null. */
    fun snackbarText(): String? = findAll(activity.window.decorView, TextView::class.java)
        .lastOrNull { it.id == com.google.android.material.R.id.snackbar_text }?.text?.toString()

    /** Answers the place screen the app opened: types [name], taps the listed place of that name, hands the result back. */
    fun pickPlace(name: String) {
        // This takes the recorded request off the queue. It is null, and the next line fails, if
        // the app started no screen for a result.
        val started = shadowOf(activity).nextStartedActivityForResult
        val screen = Robolectric.buildActivity(AutocompleteActivity::class.java, started.intent).setup().get()
        findAll(screen.window.decorView, EditText::class.java)[0].setText(name)
        // The EditText is also a TextView, and its text is exactly [name]. Requiring a following
        // newline matches only a listed place.
        findAll(screen.window.decorView, TextView::class.java).first { it.text.startsWith(name + "\n") }.performClick()
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        idle()
    }

    /** Answers the place screen the app opened with a place the Geocoding service doesn't know. */
    fun pickUnknownPlace() {
        val started = shadowOf(activity).nextStartedActivityForResult
        // No autocomplete screen is run: the result intent carries only a name and an address,
        // with no place id or coordinates.
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, android.content.Intent()
            .putExtra("com.google.android.libraries.places.widget.PLACE_NAME", "Calle Inventada")
            .putExtra("com.google.android.libraries.places.widget.PLACE_ADDRESS", "Calle Inventada 9, Madrid"))
        idle()
    }

    /** Chooses [itemId] in the popup menu on screen (an AppCompat PopupMenu list window). */
    fun chooseMenuItem(itemId: Int) {
        val global = WindowManagerGlobal.getInstance()
        // A popup list lives in its own window, not under the activity's decor view, so every
        // window root is searched. last() takes the newest list that holds the item.
        val list = global.viewRootNames.mapNotNull { global.getRootView(it) }.flatMap { findAll(it, ListView::class.java) }
            .last { l -> (0 until l.adapter.count).any { (l.adapter.getItem(it) as? MenuItem)?.itemId == itemId } }
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == itemId }
        // A null view is enough for the list's item click listener to get the position and id.
        list.performItemClick(null, position, list.adapter.getItemId(position))
        idle()
    }

    fun <T> findAll(root: View, type: Class<T>): List<T> {
        val out = ArrayList<T>()
        // The root itself counts. The tree is walked depth first, so lastOrNull() in callers means
        // last in drawing order.
        if (type.isInstance(root)) out.add(type.cast(root))
        if (root is ViewGroup) for (i in 0 until root.childCount) out.addAll(findAll(root.getChildAt(i), type))
        return out
    }

    /** Calls a backend endpoint as the app does (one form field `data`). */
    fun backend(path: String, data: String): com.google.gson.JsonObject {
        val body = FormBody.Builder().add("data", data).build()
        val request = Request.Builder().url("http://127.0.0.1:${StubServer.port}/backend/$path").post(body).build()
        OkHttpClient().newCall(request).execute().use { return JsonParser.parseString(it.body()!!.string()).asJsonObject }
    }

    /** Registers a user on the backend stand-in and returns its record. */
    fun registerUser(name: String = "ana", password: String = "secret1", email: String = "$name@mail.test"): com.google.gson.JsonObject =
        backend("users/register.php", com.google.gson.JsonObject().apply {
            // Every field goes into one JSON string, which is sent as the `data` form field.
            mapOf("username" to name, "password" to password, "email" to email, "empresa" to "Acme",
                "direccionEmpresa" to "Gran Via 1", "lang" to "en").forEach { (k, v) -> addProperty(k, v) }
        }.toString()).getAsJsonArray("data")[0].asJsonObject

    /** A registered user logged in through the login screen; returns the activity showing Home. */
    fun launchLoggedIn(name: String = "ana", password: String = "secret1"): MainActivity {
        registerUser(name, password)
        launch()
        activity.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.tilUserName).editText!!.setText(name)
        activity.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.tilPassword).editText!!.setText(password)
        click(activity.findViewById(R.id.btnNext))
        return activity
    }

    /**
     * A new wrapper over the current activity each call, so it follows a relaunch.
     */
    fun prefs() = PreferenceUtil(activity)
}
