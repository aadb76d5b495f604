/*
 * Drives the login, registration, forgot-password, legal-page and Google sign-in screens through
 * their real views under Robolectric, and checks three things afterwards: the fragment on screen,
 * the snackbar text and the stored login state. Each test seeds accounts first, through
 * registerUser or a direct backend call, then launches the activity, types into the
 * TextInputLayouts by id and taps buttons. Some tests call backend again at the end to show the
 * server accepted what the app registered. Google sign-in is answered by hand: the test takes the
 * activity started for a result and feeds it a built Intent. Taps that follow an earlier message
 * go through tapForMessage so that each new snackbar is really shown.
 */
package com.evlanix.pmapps

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.evlanix.pmapps.data.UserCredentialUtil
import com.evlanix.pmapps.ui.fragment.HomeFragment
import com.evlanix.pmapps.ui.fragment.lrf.ForgotFragment
import com.evlanix.pmapps.ui.fragment.lrf.LoginFragment
import com.evlanix.pmapps.ui.fragment.lrf.RegistrationFragment
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AccountTest : AppTestBase() {
    /**
     * Writes through the layout's inner EditText; the !! fails the test at once if the layout has
     * no edit text, rather than typing nowhere.
     */
    private fun type(id: Int, text: String) = onScreen<TextInputLayout>(id).editText!!.setText(text)

    private fun tap(id: Int) = click(onScreen(id))

    /**
     * Taps [id] once the message on screen has gone: Material queues a message behind a showing one by a weak
     * reference alone, so a garbage collection while the old one fades out loses it.
     */
    private fun tapForMessage(id: Int) {
        // The 5000 given to settle bounds how long the previous message may take to go before the
        // next tap raises a new one.
        settle(5000)
        tap(id)
    }

    private fun str(id: Int) = activity.getString(id)

    /**
     * A finished login needs three things to hold together: HomeFragment on screen, the
     * IS_LOGGED_IN flag set, and the stored user name equal to name.
     */
    private fun loggedInAs(name: String) {
        assertTrue(currentFragment() is HomeFragment)
        assertEquals(true, prefs().getBooleanPref(prefs().IS_LOGGED_IN))
        assertEquals(name, UserCredentialUtil.getUserName(activity))
    }

    @Test
    fun loginWithRightCredentialsOpensHome() {
        // The password holds = and a double quote, and it must still log in, so no step between
        // the field and the server may alter those characters.
        val user = registerUser("ana", "se=cr\"et1")
        launch()
        type(R.id.tilUserName, "ana")
        type(R.id.tilPassword, "se=cr\"et1")
        tap(R.id.btnNext)
        loggedInAs("ana")
        // The stored user id must be the one the registration returned, not just any id.
        assertEquals(user.get("id").asString, UserCredentialUtil.getUserID(activity))
    }

    @Test
    fun loginRefusals() {
        registerUser("ana", "secret1")
        launch()
        // With both fields empty, the user name is checked first.
        tap(R.id.btnNext)
        assertEquals(str(R.string.err_username), snackbarText())
        type(R.id.tilUserName, "ana")
        tapForMessage(R.id.btnNext)
        assertEquals(str(R.string.err_password), snackbarText())
        type(R.id.tilPassword, "wrong")
        tapForMessage(R.id.btnNext)
        assertEquals("Wrong username or password", snackbarText())
        // With no active network, the next attempt must fail with the network message even though
        // the credentials are now right, leaving the login screen in place and IS_LOGGED_IN false.
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
        type(R.id.tilPassword, "secret1")
        tapForMessage(R.id.btnNext)
        assertEquals(str(R.string.err_network), snackbarText())
        assertTrue(currentFragment() is LoginFragment)
        assertEquals(false, prefs().getBooleanPref(prefs().IS_LOGGED_IN))
    }

    private fun openRegistration() {
        launch()
        tap(R.id.btnRegister)
        assertTrue(currentFragment() is RegistrationFragment)
    }

    @Test
    fun registrationLogsTheNewUserIn() {
        openRegistration()
        type(R.id.tilUserName, "bea")
        type(R.id.tilEmail, "bea@mail.test")
        type(R.id.tilPassword, "pw12345")
        type(R.id.tilRepeatPassword, "pw12345")
        type(R.id.tilCompany, "Acme")
        type(R.id.tilCompanyAddress, "Gran Via 1")
        onScreen<MaterialCheckBox>(R.id.materialCheckBox).isChecked = true
        tap(R.id.btnNext)
        loggedInAs("bea")
        assertEquals("Gran Via 1", UserCredentialUtil.getCompanyAddress(activity))
        // A later backend login with rc 0 shows the account exists on the server with the password
        // that was typed.
        assertEquals(0, backend("users/login.php", """{"username":"bea","password":"pw12345"}""").get("rc").asInt)
    }

    @Test
    fun registrationChecksEachFieldInOrderThenTheServer() {
        registerUser("ana")
        openRegistration()
        // Each step fills one more field and names the error expected next, so the list fixes the
        // order of checks. The first step fills nothing. The password error shows twice because
        // typing only the password still leaves the repeat field empty.
        val steps = listOf<Pair<() -> Unit, Int>>(
            {} to R.string.err_username,
            { type(R.id.tilUserName, "ana") } to R.string.err_email_id,
            { type(R.id.tilEmail, "not-an-email") } to R.string.err_email_id_not_valid,
            { type(R.id.tilEmail, "new@mail.test") } to R.string.err_password,
            { type(R.id.tilPassword, "pw12345") } to R.string.err_password,
            { type(R.id.tilRepeatPassword, "pw99999") } to R.string.err_password_not_matched,
            { type(R.id.tilRepeatPassword, "pw12345") } to R.string.err_company,
            { type(R.id.tilCompany, "Acme") } to R.string.err_company_address,
            { type(R.id.tilCompanyAddress, "Gran Via 1") } to R.string.err_terms_condition
        )
        for ((fill, error) in steps) {
            fill()
            tapForMessage(R.id.btnNext)
            assertEquals(str(error), snackbarText())
        }
        // With every field valid, only the server's check remains, and it refuses ana, who was
        // seeded at the start.
        onScreen<MaterialCheckBox>(R.id.materialCheckBox).isChecked = true
        tapForMessage(R.id.btnNext)
        assertEquals("Username already taken", snackbarText())
        assertTrue(currentFragment() is RegistrationFragment)
    }

    @Test
    fun forgotPasswordSendsAKnownEmailBackToLogin() {
        registerUser("ana", email = "ana@mail.test")
        launch()
        tap(R.id.btnForgotPwd)
        assertTrue(currentFragment() is ForgotFragment)
        type(R.id.tilEmail, "ana@mail.test")
        tap(R.id.btnSend)
        assertEquals("We have sent the instructions to ana@mail.test", snackbarText())
        assertTrue(currentFragment() is LoginFragment)
    }

    @Test
    fun forgotPasswordRefusals() {
        launch()
        tap(R.id.btnForgotPwd)
        tap(R.id.btnSend)
        assertEquals(str(R.string.err_email_id), snackbarText())
        type(R.id.tilEmail, "ana@")
        tapForMessage(R.id.btnSend)
        assertEquals(str(R.string.err_email_id_not_valid), snackbarText())
        type(R.id.tilEmail, "nobody@mail.test")
        tapForMessage(R.id.btnSend)
        assertEquals("No account uses this email", snackbarText())
        assertTrue(currentFragment() is ForgotFragment)
    }

    @Test
    fun legalPageOpensAndClosesOnLoginAndRegistration() {
        launch()
        for (screen in listOf(LoginFragment::class.java, RegistrationFragment::class.java)) {
            // One launch serves both passes: the login screen first, then a tap on Register moves
            // to registration for the second pass.
            if (screen == RegistrationFragment::class.java) tap(R.id.btnRegister)
            tap(R.id.tvLegal)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            val web = dialog.findViewById<WebView>(R.id.webView)!!
            assertEquals("https://routeplanner.example/legal/", shadowOf(web).lastLoadedUrl)
            // The positive button closes the dialog, and the screen underneath must stay the same.
            click(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
            assertFalse(dialog.isShowing)
            assertTrue(screen.isInstance(currentFragment()))
        }
    }

    /** What the account picker returns: an account as play-services-auth reads it from its own JSON form. */
    private fun googleResult(id: String, name: String, token: String = "token-$id") = Intent().putExtra(
        "googleSignInAccount", GoogleSignInAccount.zaa(
            """{"id":"$id","tokenId":"$token","email":"$name@gmail.test","displayName":"$name",
            "expirationTime":"${Long.MAX_VALUE / 2000}","grantedScopes":["email"],"obfuscatedIdentifier":"$id"}"""
        )
    )

    /** Checks that the served GoogleSignIn client started its sign-in screen and answers it with [data]. */
    private fun answerGoogle(resultCode: Int, data: Intent) {
        // Takes the next activity started for a result; null means the button started no sign-in
        // at all.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertNotNull(started)
        // Without Google Play services the served client picks its NO_IMPL action; the screen is its SignInHubActivity.
        assertEquals(SignInHubActivity::class.java.name, started.intent.component!!.className)
        // The result goes back against the same intent, and idling lets the fragment handle it
        // before the test checks anything.
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        idle()
    }

    /** Firebase refuses an account without an ID token: the progress goes and the refusal is shown. */
    private fun refusedByFirebase(button: Int) {
        tap(button)
        // The empty token makes the account one that Firebase refuses.
        answerGoogle(Activity.RESULT_OK, googleResult("g-0", "eva", token = ""))
        assertEquals("Authentication Failed.", snackbarText())
        // The latest dialog is the progress shown during sign-in, which must have closed after the
        // refusal.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Waiting out the refusal message lets the next tap show its own.
        settle(5000)
    }

    @Test
    fun googleSignInOnLoginRegistersANewAccount() {
        launch()
        // A refused first attempt must not block a second one on the same screen.
        refusedByFirebase(R.id.signInButton)
        assertTrue(currentFragment() is LoginFragment)
        tap(R.id.signInButton)
        answerGoogle(Activity.RESULT_OK, googleResult("g-100", "carla"))
        loggedInAs("carla")
        assertEquals(true, prefs().getBooleanPref(prefs().IS_LOGGED_WITH_GOOGLE))
        // A server login by Google id with rc 0 shows the app registered this new account on the
        // server.
        assertEquals(0, backend("users/loginGoogle.php", """{"idGoogle":"g-100"}""").get("rc").asInt)
    }

    @Test
    fun googleSignInOnRegistrationNeedsTermsAndLogsAKnownAccountIn() {
        // The account exists on the server beforehand, so signing in as g-7 must log into it and
        // reuse its id instead of making a new one.
        val known = backend("users/registerGoogle.php", """{"idGoogle":"g-7","username":"dani","email":"dani@gmail.test"}""")
        openRegistration()
        // The Google button is refused with the terms error while the box is unticked.
        tap(R.id.btnGoogleSignIn)
        assertEquals(str(R.string.err_terms_condition), snackbarText())
        onScreen<MaterialCheckBox>(R.id.materialCheckBox).isChecked = true
        tap(R.id.btnGoogleSignIn)
        // A cancelled picker carries a CANCELED status and must leave the registration screen in
        // place.
        answerGoogle(Activity.RESULT_CANCELED, Intent().putExtra("googleSignInStatus", Status(CommonStatusCodes.CANCELED)))
        assertTrue(currentFragment() is RegistrationFragment)
        refusedByFirebase(R.id.btnGoogleSignIn)
        tap(R.id.btnGoogleSignIn)
        answerGoogle(Activity.RESULT_OK, googleResult("g-7", "dani"))
        loggedInAs("dani")
        // The expected id is read from the first element of the data array in the registration
        // reply.
        assertEquals(known.getAsJsonArray("data")[0].asJsonObject.get("id").asString, UserCredentialUtil.getUserID(activity))
    }
}
