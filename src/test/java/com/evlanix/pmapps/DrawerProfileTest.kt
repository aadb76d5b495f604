package com.evlanix.pmapps

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.evlanix.pmapps.data.UserCredentialUtil
import com.evlanix.pmapps.ui.activity.MainActivity
import com.evlanix.pmapps.ui.fragment.HomeFragment
import com.evlanix.pmapps.ui.fragment.lrf.LoginFragment
import com.evlanix.pmapps.ui.fragment.nav_panel.ProfileFragment
import com.evlanix.pmapps.util.LocaleUtil
import com.google.android.material.chip.Chip
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallException
import com.google.android.play.core.install.model.InstallErrorCode
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

class DrawerProfileTest : AppTestBase() {
    /**
     * Puts the default locale back to US after every test, because the logout test switches the
     * app to "de" and the language test switches it to "fr".
     */
    @After
    fun restoreLocale() = Locale.setDefault(Locale.US)

    @Test
    fun profileShowsStoredUserAndPlanAndHidesPasswordCardForGoogle() {
        launchLoggedIn()
        // Gives the logged-in user a yearly subscription directly on the backend; the app learns
        // of it only on the next start, which is why launch() follows.
        backend("subscription/setNewSubscription.php",
            """{"userid":"${UserCredentialUtil.getUserID(activity)}","payment_until":"2099-01-31","subscription_type":"yearly"}""")
        launch() // a logged-in start stores the plan record
        drawerItem(R.id.navProfile)
        assertTrue(currentFragment() is ProfileFragment)
        assertEquals("ana", text(R.id.tvUserName))
        assertEquals("ana@mail.test", text(R.id.tvEmailId))
        // The expiry date comes from the plan record that the second start stored, not from the
        // first login.
        assertEquals("2099-01-31", text(R.id.tvPlanExpiryDate))
        // A password login keeps the change-password card visible; the second half of the test
        // flips the Google flag and expects it hidden.
        assertEquals(View.VISIBLE, onScreen<View>(R.id.mcvChangePassword).visibility)

        activity.onBackPressed()
        idle()
        // The Google-login flag is set while Home is on top, so the profile screen opened next is
        // built with the flag already set.
        prefs().setBooleanPref(prefs().IS_LOGGED_WITH_GOOGLE, true)
        // Opens the profile a second way, through the header image, instead of through the drawer.
        click(find(R.id.ivProfile))
        assertTrue(currentFragment() is ProfileFragment)
        assertEquals(View.GONE, onScreen<View>(R.id.mcvChangePassword).visibility)
    }

    @Test
    fun editProfileUpdatesServerSessionAndScreen() {
        openProfile()
        val sheet = openSheet(R.id.fabEditProfile)
        // The sheet is prefilled from the stored session, here with the company that registerUser
        // sent.
        assertEquals("Acme", sheet.findViewById<EditText>(R.id.tieCompanyName).text.toString())
        // The quotes, comma and equals sign must reach the backend unchanged through JSON and form
        // encoding; the assertions below compare them character for character.
        editProfile(sheet, "Beta \"B\"", "ana@beta.test", "Calle 2, piso=3")
        assertFalse(sheet.isShowing)
        assertEquals("Profile updated", snackbarText())
        // The session store is updated as well as the server, so later screens read the new email
        // and company.
        assertEquals("ana@beta.test", UserCredentialUtil.getEmail(activity))
        assertEquals("Beta \"B\"", UserCredentialUtil.getCompanyName(activity))
        assertEquals("ana@beta.test", text(R.id.tvEmailId))
        // The address isn't shown on the profile, so it is read back from the user record that the
        // backend's login returns.
        assertEquals("Calle 2, piso=3", login("secret1")["data"].asJsonArray[0].asJsonObject["direccion_empresa"].asString)
    }

    @Test
    fun editProfileShowsFieldErrors() {
        openProfile()
        val sheet = openSheet(R.id.fabEditProfile)
        // A company name made only of a space counts as missing, not as a value.
        editProfile(sheet, " ", "ana@mail.test", "Gran Via 1")
        // Each call fills all three fields and taps modify, and only the field under test is
        // wrong, so each assertion isolates one validation rule.
        assertEquals(string(R.string.company_name_required), error(sheet, R.id.tilCompanyProfile))
        editProfile(sheet, "Acme", "", "Gran Via 1")
        assertEquals(string(R.string.email_address_required), error(sheet, R.id.tilEmailProfile))
        // "ana@" is not empty, so it reaches the format check and gets the invalid-email message
        // rather than the required one.
        editProfile(sheet, "Acme", "ana@", "Gran Via 1")
        assertEquals(string(R.string.plz_enter_valid_email), error(sheet, R.id.tilEmailProfile))
        editProfile(sheet, "Acme", "ana@mail.test", "")
        assertEquals(string(R.string.company_address_required), error(sheet, R.id.tilCompanyAddressProfile))
        // None of the invalid attempts closed the sheet.
        assertTrue(sheet.isShowing)
        // The backend still holds the registered email, so no invalid form was sent.
        assertEquals("ana@mail.test", login("secret1")["data"].asJsonArray[0].asJsonObject["email"].asString)
    }

    @Test
    fun changePasswordChecksOldPasswordAndNextLoginNeedsTheNewOne() {
        openProfile()
        // The backend refuses a wrong current password, and its message is shown in the snackbar.
        changePassword(openSheet(R.id.btnChangePassword), "wrong", "secret2", "secret2")
        assertEquals("The current password is wrong", snackbarText())
        // Lets the first snackbar time out, so snackbarText below can only find the message from
        // the second attempt.
        settle(5000)
        val sheet = openSheet(R.id.btnChangePassword)
        // A new password containing = and " checks that it survives encoding; both logins below
        // use exactly this string.
        changePassword(sheet, "secret1", "se=cr\"t2", "se=cr\"t2")
        assertFalse(sheet.isShowing)
        assertEquals("Password changed", snackbarText())
        // The old password is now refused (rc 1) and the new one accepted (rc 0).
        assertEquals(1, login("secret1")["rc"].asInt)
        assertEquals(0, login("se=cr\"t2")["rc"].asInt)

        // Offline the request isn't sent, and its progress goes with the message.
        settle(5000)
        // With no active network the app sees itself as offline before it sends anything.
        shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        changePassword(openSheet(R.id.btnChangePassword), "se=cr\"t2", "secret3", "secret3")
        assertEquals(string(R.string.err_network), snackbarText())
        // The latest dialog is the progress dialog opened for the request; it must be closed
        // together with the network message.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // The password from the previous step still works, so nothing reached the server.
        assertEquals(0, login("se=cr\"t2")["rc"].asInt)
    }

    @Test
    fun changePasswordShowsFieldErrors() {
        openProfile()
        val sheet = openSheet(R.id.btnChangePassword)
        // The checks run in the order old, new, repeat; each step below fixes one field and
        // exposes the next error.
        changePassword(sheet, "", "", "")
        assertEquals(string(R.string.password_required), error(sheet, R.id.tilOldPassword))
        changePassword(sheet, "secret1", "", "")
        assertEquals(string(R.string.plz_enter_new_password), error(sheet, R.id.tilNewPassword))
        changePassword(sheet, "secret1", "secret2", "")
        // An empty repeat field gets the same password_required message as an empty old password,
        // on its own layout.
        assertEquals(string(R.string.password_required), error(sheet, R.id.tilRepeatPassword))
        changePassword(sheet, "secret1", "secret2", "secret3")
        // Three non-empty fields that don't match give the mismatch error on the repeat field.
        assertEquals(string(R.string.new_password_not_match), error(sheet, R.id.tilRepeatPassword))
        assertTrue(sheet.isShowing)
        // After all the refused attempts the original password still logs in.
        assertEquals(0, login("secret1")["rc"].asInt)
    }

    @Test
    fun deleteAccountRemovesUserAndShowsLogin() {
        openProfile()
        // Confirming in the delete sheet removes the account, signs the user out and returns to
        // the login screen.
        click(openSheet(R.id.tvDeleteAccount).findViewById(R.id.btnYes))
        assertTrue(currentFragment() is LoginFragment)
        assertFalse(prefs().getBooleanPref(prefs().IS_LOGGED_IN)!!)
        // The stored user id is cleared to null, not left at its old value.
        assertNull(UserCredentialUtil.getUserID(activity))
        // The backend refuses the old credentials, so the account is really gone.
        assertEquals(1, login("secret1")["rc"].asInt)
    }

    @Test
    fun logoutAsksThenClearsSessionButKeepsLanguage() {
        launchLoggedIn()
        // Sets a language before logging out so the test can show that logout clears the session
        // but not this setting.
        LocaleUtil.setLocale(activity, "de")
        drawerItem(R.id.navLogout)
        // Answering "No" keeps Home and the logged-in flag.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnNo))
        assertTrue(currentFragment() is HomeFragment)
        assertTrue(prefs().getBooleanPref(prefs().IS_LOGGED_IN)!!)

        drawerItem(R.id.navLogout)
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnYes))
        assertTrue(currentFragment() is LoginFragment)
        assertFalse(prefs().getBooleanPref(prefs().IS_LOGGED_IN)!!)
        // Logout leaves the stored user response as an empty string, which the assertion compares
        // directly.
        assertEquals("", prefs().getPrefObject(prefs().USER_RESPONSE))
        assertEquals("de", LocaleUtil.getLanguage(activity))
    }

    @Test
    fun languageSheetStoresChoiceRestartsAndLaterRequestsSendIt() {
        launchLoggedIn()
        drawerItem(R.id.navLanguage)
        var sheet = ShadowDialog.getLatestDialog()
        // A fresh install shows English as the checked chip.
        assertTrue(sheet.findViewById<Chip>(R.id.chipEnglish).isChecked)
        // The start's location permission request is discarded, so nextStartedActivity below only
        // sees what the language tap starts.
        shadowOf(activity).clearNextStartedActivities() // the location permission request of the start
        // Confirming the language already in use neither finishes the activity nor starts another.
        click(sheet.findViewById(R.id.btnYesLang)) // same language: nothing happens
        assertFalse(activity.isFinishing)
        assertNull(shadowOf(activity).nextStartedActivity)

        drawerItem(R.id.navLanguage)
        sheet = ShadowDialog.getLatestDialog()
        // Picking French and confirming stores "fr", finishes this activity and starts
        // MainActivity again.
        click(sheet.findViewById(R.id.chipFrench))
        click(sheet.findViewById(R.id.btnYesLang))
        assertEquals("fr", LocaleUtil.getLanguage(activity))
        assertTrue(activity.isFinishing)
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)

        // Builds the restarted activity from the started intent and replaces controller, so
        // activity and every helper now point at the new instance.
        controller = Robolectric.buildActivity(MainActivity::class.java, restart).setup()
        idle()
        assertEquals("fr", activity.resources.configuration.locales[0].language)
        // The drawer's menu title is read through the new resources, so it appears in French.
        assertEquals("Se déconnecter", find<NavigationView>(R.id.navView).menu.findItem(R.id.navLogout).title.toString())
        assertEquals("fr", backend("test/lastRequest", "{}")["data"].asJsonObject["lang"].asString)
        drawerItem(R.id.navLanguage)
        // The reopened sheet checks the stored language, not the default one.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<Chip>(R.id.chipFrench).isChecked)
    }

    @Test
    fun toolbarButtonOpensTheLockedDrawer() {
        launchLoggedIn()
        val drawer = find<DrawerLayout>(R.id.drawerLayout)
        // The toolbar holds exactly one ImageButton, its navigation button; single() fails if
        // there is none or more than one.
        click(findAll(find<Toolbar>(R.id.toolbar), ImageButton::class.java).single())
        // The tap only starts the drawer's slide; slide runs it until the drawer is open.
        slide(drawer)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
    }

    @Test
    fun helpSheetClosesAndShareSendsStoreLink() {
        launchLoggedIn()
        drawerItem(R.id.navHelp)
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        // The help sheet's button dismisses it.
        click(sheet.findViewById(R.id.btnUnderstood))
        assertFalse(sheet.isShowing)

        drawerItem(R.id.navShareApp)
        // The share chooser is started from the application context, so the intent is read from
        // the application's shadow, not the activity's.
        val share = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/plain", share.type)
        // The shared text is the check_out_2 string, a space, then the store page link for the
        // app's package id.
        assertEquals("${string(R.string.check_out_2)} https://play.google.com/store/apps/details?id=com.evlanix.pmapps",
            share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun updateCheckAtLoggedInStartAndResumeRequestsNothing() {
        launchLoggedIn()
        launch() // logged-in start: landingFlow's check, then onResume's
        // A pause and resume runs onResume's update check once more, after the two checks the
        // start already made.
        controller.pause().resume()
        settle(5000)
        // The served library answers without the Play Store: no update info, so no listener asks for an update.
        val info = AppUpdateManagerFactory.create(activity).appUpdateInfo
        // Polls at most 100 times, 20 ms apart (about 2 s), idling the main looper between checks,
        // and stops waiting as soon as the task completes.
        for (i in 0 until 100) if (!info.isComplete) {
            Thread.sleep(20)
            idle()
        }
        // The task fails with a Play-Store-not-found install error, the case in which the app's
        // listeners never ask for an update.
        assertEquals(InstallErrorCode.ERROR_PLAY_STORE_NOT_FOUND, (info.exception as InstallException).errorCode)
        // No update flow was started, because no intent-sender request reached the activity.
        assertNull(shadowOf(activity).lastIntentSenderRequest)
        assertTrue(currentFragment() is HomeFragment)
    }

    /** Opens the drawer from Home's inMenu and picks [id] through the NavigationView's menu, as a tap does. */
    private fun drawerItem(id: Int) {
        // Opens the drawer, fires the item, waits until the drawer has closed and the next screen
        // has settled; every drawer test goes through these steps.
        val drawer = find<DrawerLayout>(R.id.drawerLayout)
        // Home's inMenu button only starts the drawer's slide; slide completes it.
        click(find(R.id.inMenu))
        slide(drawer)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        // performIdentifierAction calls the NavigationView's selection listener with the item, as
        // a tap on the row does.
        find<NavigationView>(R.id.navView).menu.performIdentifierAction(id, 0)
        // The item's handler closes the drawer, and the close slide also needs computeScroll to be
        // driven.
        slide(drawer)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // Five seconds of looper time let the opened screen or sheet finish its transition before
        // the test reads it.
        settle(5000)
    }

    private fun openProfile() {
        launchLoggedIn()
        drawerItem(R.id.navProfile)
    }

    /**
     * Uses onScreen because the hidden screen under the current one can keep a button with the
     * same id.
     */
    private fun openSheet(button: Int): Dialog {
        // The sheet is the newest dialog once the tap has been processed.
        click(onScreen<View>(button))
        return ShadowDialog.getLatestDialog()
    }

    private fun editProfile(sheet: Dialog, company: String, email: String, address: String) {
        sheet.findViewById<EditText>(R.id.tieCompanyName).setText(company)
        sheet.findViewById<EditText>(R.id.tieEmail).setText(email)
        sheet.findViewById<EditText>(R.id.tieDirection).setText(address)
        click(sheet.findViewById(R.id.btnModify))
    }

    /**
     * Sets all three fields every time, so a value left over from an earlier call can't affect the
     * validation being tested.
     */
    private fun changePassword(sheet: Dialog, old: String, new: String, repeat: String) {
        sheet.findViewById<TextInputLayout>(R.id.tilOldPassword).editText!!.setText(old)
        sheet.findViewById<TextInputLayout>(R.id.tilNewPassword).editText!!.setText(new)
        sheet.findViewById<TextInputLayout>(R.id.tilRepeatPassword).editText!!.setText(repeat)
        click(sheet.findViewById(R.id.btnModify))
    }

    /**
     * Always logs in as "ana", the default user of registerUser and launchLoggedIn, with the given
     * password.
     */
    private fun login(password: String) = backend("users/login.php",
        JsonObject().apply { addProperty("username", "ana"); addProperty("password", password) }.toString())


    /**
     * Reads from the screen on top, for the same reason as openSheet.
     */
    private fun text(id: Int) = onScreen<TextView>(id).text.toString()

    /**
     * Returns null when the layout shows no error.
     */
    private fun error(sheet: Dialog, id: Int) = sheet.findViewById<TextInputLayout>(id).error?.toString()

    private fun string(id: Int) = activity.getString(id)

    /** Runs the drawer's slide: DrawerLayout moves it in computeScroll, a drawing step, and Robolectric draws nothing. */
    private fun slide(drawer: DrawerLayout) = repeat(40) {
        drawer.computeScroll()
        settle(20)
    }
}
