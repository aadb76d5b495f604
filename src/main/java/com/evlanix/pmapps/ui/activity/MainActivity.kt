/*
 * Hosts the app's screens: onCreate builds the preference, fragment and network helpers, lays out
 * a full-screen window with a toolbar and a navigation drawer, and then chooses home or login as
 * the root screen from the stored logged-in flag. Drawer items either stack profile or
 * saved-routes screens, open bottom sheets for language, help and logout, or open the app's store
 * page. Immediate in-app updates use the Play Core update manager. One is requested after a
 * logged-in launch, resumed in onResume if already in progress, and requested again whenever the
 * update flow returns anything but RESULT_OK. A language change stores the locale and restarts the
 * activity, whose attachBaseContext wraps the context through LocaleUtil.
 */
package com.evlanix.pmapps.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.evlanix.pmapps.R
import com.evlanix.pmapps.other.AppConstants
import com.evlanix.pmapps.other.RouteCallBack
import com.evlanix.pmapps.ui.fragment.HomeFragment
import com.evlanix.pmapps.ui.fragment.lrf.LoginFragment
import com.evlanix.pmapps.ui.fragment.nav_panel.ProfileFragment
import com.evlanix.pmapps.ui.fragment.nav_panel.SavedRoutesFragment
import com.evlanix.pmapps.util.CommonUtil
import com.evlanix.pmapps.util.FragmentUtil
import com.evlanix.pmapps.util.KeyboardUtil
import com.evlanix.pmapps.util.LocaleUtil
import com.evlanix.pmapps.util.NetworkUtil
import com.evlanix.pmapps.util.PreferenceUtil
import com.evlanix.pmapps.util.ShareUtil
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * Also serves as the RouteCallBack handed to SavedRoutesFragment through its constructor.
 */
class MainActivity : BaseActivity(), RouteCallBack , NavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned in onResume and, for logged-in launches, in landingFlow; requestUpdate reads it, so
     * it must be assigned before that method runs.
     */
    private lateinit var appUpdateManager: AppUpdateManager

    private lateinit var toggle: ActionBarDrawerToggle
    /**
     * Fragments read these helpers from the activity; they are public to read, set only here, and
     * non-null from the first lines of onCreate.
     */
    var fragmentUtil: FragmentUtil?= null
        private set
    var networkUtil: NetworkUtil? = null
        private set
    var preferenceUtil: PreferenceUtil? = null
        private set

    /**
     * Identifies the update flow's result in onActivityResult.
     */
    private val REQUEST_CODE_IMMEDIATE_UPDATE = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        // initialize utils first: the fragments that super.onCreate restores after a recreation
        // already use them.
        preferenceUtil = PreferenceUtil(this)
        fragmentUtil = FragmentUtil(this)
        networkUtil = NetworkUtil(this)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Lets the layout extend behind the system bars while keeping the reported insets stable.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        initDrawerPanel()

        // Runs on every onCreate, including recreations, and clears the back stack first so the
        // chosen root screen is never stacked on restored ones.
        landingFlow()
    }

    override fun onResume() {
        super.onResume()

        // update check
        // Creates instance of the manager.
        appUpdateManager = AppUpdateManagerFactory.create(this)

        // Only resumes an update that is already in progress; offering a new update is left to
        // landingFlow.
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo->
            if( appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS){
                // If an in-app update is already running, resume the update.
                appUpdateManager.startUpdateFlowForResult(
                    appUpdateInfo, AppUpdateType.IMMEDIATE,  this, REQUEST_CODE_IMMEDIATE_UPDATE
                )
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleUtil.onAttach(newBase))
    }

    override fun onDataUpdate() {

    }

    private fun landingFlow() {
        // show initial screen based on session status
        fragmentUtil!!.clearAllBackStackFragments()
        // if already logged in route to home else for login
        if (preferenceUtil?.IS_LOGGED_IN?.let { preferenceUtil?.getBooleanPref(it) }!!) {

            // update check
            // Creates instance of the manager.
            appUpdateManager = AppUpdateManagerFactory.create(this)
            // Checks that the platform will allow the specified type of update.
            appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo->
                if (appUpdateInfo.updateAvailability()
                    == UpdateAvailability.UPDATE_AVAILABLE) {
                    // Request the update.
                    if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        // requestUpdate fetches the update info again and starts the immediate
                        // flow under REQUEST_CODE_IMMEDIATE_UPDATE.
                        requestUpdate()
                    }
                }
            }
            // Home becomes the root screen: it replaces the current one without going on the back
            // stack.
            fragmentUtil!!.replaceFragment(HomeFragment(), isToBackstack = false, isAnim = false)
        } else {
            fragmentUtil!!.replaceFragment(LoginFragment(), isToBackstack = false, isAnim = false)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any non-OK result, such as the user cancelling the flow, starts the immediate update
        // again, so the user keeps being prompted until the update goes ahead.
        if (requestCode == REQUEST_CODE_IMMEDIATE_UPDATE && resultCode != Activity.RESULT_OK) {
            requestUpdate()
        }
    }

    /**
     * Queries the update info asynchronously and starts the immediate flow with this activity as
     * the result target.
     */
    private fun requestUpdate(){
        appUpdateManager.appUpdateInfo.addOnSuccessListener { appUpdateInfo ->
            appUpdateManager.startUpdateFlowForResult(
                appUpdateInfo, AppUpdateType.IMMEDIATE,
                this@MainActivity, REQUEST_CODE_IMMEDIATE_UPDATE
            )
        }
    }

    private fun initDrawerPanel() {
        setSupportActionBar(findViewById(R.id.toolbar))

        // Ties the drawer icon to the toolbar; registering the toggle as a drawer listener keeps
        // the icon in step with the drawer's open state.
        toggle = ActionBarDrawerToggle(
            this, findViewById(R.id.drawerLayout),findViewById(R.id.toolbar),
            R.string.open, R.string.close
        )
        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(toggle)
        // The drawer stays closed to swipes; it opens only through the toolbar button, which opens
        // it directly because the toggle refuses to open a drawer locked closed.
        findViewById<DrawerLayout>(R.id.drawerLayout).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START)
        }

        findViewById<NavigationView>(R.id.navView).setNavigationItemSelectedListener(this)
        // Shows the toolbar's navigation button that the click listener above responds to.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Profile and saved routes are added on the back stack over the current screen, so back
        // removes them; the other items open dialogs or the store page.
        when(item.itemId){
            R.id.navProfile -> {
                fragmentUtil?.addFragment(ProfileFragment(), isToBackstack = true,isAnim = true)
            }
            R.id.navSavedRoute -> {
                fragmentUtil?.addFragment(SavedRoutesFragment(this), isToBackstack = true,isAnim = true)
            }
            R.id.navLanguage -> {
                bottomSheetDialogLanguage()
            }
            R.id.navHelp -> {
               bottomSheetDialogHelp()
            }
            R.id.navShareApp -> {
                ShareUtil.openPlayStoreForApp(applicationContext)
            }
            R.id.navLogout -> {
                bottomSheetDialogLogout()
            }
        }
        // The drawer closes after every selection, including the ones that open a bottom sheet.
        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
        // Returning true marks the tapped item as handled.
        return true
    }

    /**
     * Back closes an open drawer first and only otherwise falls through to the default handling;
     * in both cases the soft keyboard is then hidden.
     */
    override fun onBackPressed() {
        if(findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(GravityCompat.START)){
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
        KeyboardUtil.hideSoftInput(this)
    }

    private fun bottomSheetDialogLogout(){
        val bottomSheetDialog = BottomSheetDialog(this,R.style.CustomBottomSheetDialogTheme)
        bottomSheetDialog.setContentView(R.layout.bottom_sheet_logout)

        // design_bottom_sheet is the Material dialog's own sheet container; the !! requires it to
        // exist after setContentView.
        val bottomSheet = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)!!

        bottomSheetDialog.show()

        // The buttons are wired after show(), which works because setContentView has already
        // inflated them.
        bottomSheet.findViewById<MaterialButton>(R.id.btnNo).setOnClickListener{ bottomSheetDialog.dismiss() }
        bottomSheet.findViewById<MaterialButton>(R.id.btnYes).setOnClickListener {
            bottomSheetDialog.dismiss()
            // Sign-out runs only after the dialog is dismissed and receives the fragment helper.
            CommonUtil.signOut(this,fragmentUtil)
        }
    }

    private fun bottomSheetDialogHelp(){
        val bottomSheetDialog = BottomSheetDialog(this,R.style.CustomBottomSheetDialogTheme)
        bottomSheetDialog.setContentView(R.layout.bottom_sheet_support)

        val bottomSheet = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)!!

        bottomSheetDialog.show()

        bottomSheet.findViewById<MaterialButton>(R.id.btnUnderstood).setOnClickListener{ bottomSheetDialog.dismiss() }
    }

    private fun bottomSheetDialogLanguage(){
        val bottomSheetDialog = BottomSheetDialog(this,R.style.CustomBottomSheetDialogTheme)
        bottomSheetDialog.setContentView(R.layout.bottom_sheet_language)

        val bottomSheet = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)!!
        // Holds the language that Yes will apply; the chip listener below updates it through the
        // closure.
        var selectedLang = ""

        // Pre-checks the chip that matches the current language and records it as the selection,
        // so confirming without changes triggers no restart.
        when(LocaleUtil.getLanguage(this)){
            AppConstants.SPANISH_ES -> {
                selectedLang = AppConstants.SPANISH_ES
                bottomSheetDialog.findViewById<ChipGroup>(R.id.cgLanguages)!!.findViewById<Chip>(R.id.chipSpanish).isChecked = true
            }
            AppConstants.ENGLISH_EN -> {
                selectedLang = AppConstants.ENGLISH_EN
                bottomSheetDialog.findViewById<ChipGroup>(R.id.cgLanguages)!!.findViewById<Chip>(R.id.chipEnglish).isChecked = true
            }
            AppConstants.FRENCH_FR -> {
                selectedLang = AppConstants.FRENCH_FR
                bottomSheetDialog.findViewById<ChipGroup>(R.id.cgLanguages)!!.findViewById<Chip>(R.id.chipFrench).isChecked = true
            }
            AppConstants.GERMAN_DE -> {
                selectedLang = AppConstants.GERMAN_DE
                bottomSheetDialog.findViewById<ChipGroup>(R.id.cgLanguages)!!.findViewById<Chip>(R.id.chipGerman).isChecked = true
            }
            AppConstants.PORTUGUESE_PT -> {
                selectedLang = AppConstants.PORTUGUESE_PT
                bottomSheetDialog.findViewById<ChipGroup>(R.id.cgLanguages)!!.findViewById<Chip>(R.id.chipPortuguese).isChecked = true
            }
        }

        // The listener is set after pre-checking, so the initial check never passes through it. An
        // id that matches no chip leaves the previous choice in place.
        bottomSheet.findViewById<ChipGroup>(R.id.cgLanguages)
            .setOnCheckedChangeListener { _, checkedId ->
                when(checkedId){
                    R.id.chipSpanish -> {
                        selectedLang = AppConstants.SPANISH_ES
                    }
                    R.id.chipEnglish -> {
                        selectedLang = AppConstants.ENGLISH_EN
                    }
                    R.id.chipFrench -> {
                        selectedLang = AppConstants.FRENCH_FR
                    }
                    R.id.chipGerman -> {
                        selectedLang = AppConstants.GERMAN_DE
                    }
                    R.id.chipPortuguese -> {
                        selectedLang = AppConstants.PORTUGUESE_PT
                    }
                }
            }

        bottomSheet.findViewById<MaterialButton>(R.id.btnNoLang).setOnClickListener{ bottomSheetDialog.dismiss() }

        bottomSheet.findViewById<MaterialButton>(R.id.btnYesLang).setOnClickListener {
            bottomSheetDialog.dismiss()
            // For example, if the current language is English and English stays selected, the
            // sheet only closes and nothing restarts.
            if ( LocaleUtil.getLanguage(this) == selectedLang) {
                return@setOnClickListener
            }
            LocaleUtil.setLocale(this,selectedLang)
            // restart the activity without animation so the new locale is applied
            val intent = intent
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            // Finishing before starting avoids two instances. Calling overridePendingTransition(0,
            // 0) after both finish and startActivity suppresses the exit and enter animations. The
            // new instance picks up the stored locale in attachBaseContext.
            finish()
            overridePendingTransition(0, 0)
            startActivity(intent)
            overridePendingTransition(0, 0)
        }

        // Unlike the other sheets, this one is shown only after all of its listeners are wired.
        bottomSheetDialog.show()
    }


}
