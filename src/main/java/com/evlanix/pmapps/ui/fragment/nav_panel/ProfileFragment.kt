/*
 * Shows the signed-in user's profile and lets them change their password, edit company details,
 * delete the account and buy or manage a monthly or yearly Play subscription. The view lifecycle
 * methods paint the status bar, bind the buttons and call initSubscriptionDetail, which opens a
 * BillingClient, loads the two subscription prices and marks the stored active plan on the cards.
 * Tapping an unselected card starts a billing flow. The billing library reports the result to
 * onPurchasesUpdated, which saves each completed purchase to the backend and acknowledges it. The
 * profile actions open bottom sheets, check the input, build a JSON string and call the REST API
 * through RxJava. Results come back on the main thread as snackbars.
 */
package com.evlanix.pmapps.ui.fragment.nav_panel

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.evlanix.pmapps.R
import com.evlanix.pmapps.application.PMApps
import com.evlanix.pmapps.data.SubscriptionDetail
import com.evlanix.pmapps.data.UserCredentialUtil
import com.evlanix.pmapps.model.SubscriptionResponse
import com.evlanix.pmapps.other.SaveSubscriptionCallback
import com.evlanix.pmapps.rest.APIParams
import com.evlanix.pmapps.rest.GenericAPIs
import com.evlanix.pmapps.ui.fragment.BaseFragment
import com.evlanix.pmapps.util.CommonUtil
import com.evlanix.pmapps.util.DateTimeUtil
import com.evlanix.pmapps.util.LocaleUtil
import com.evlanix.pmapps.util.ViewUtil
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics

import io.reactivex.android.schedulers.AndroidSchedulers
import org.json.JSONObject

/**
 * Acts as the click handler for every button on the screen, as the callback for saved
 * subscriptions and as the purchase listener of the BillingClient it builds.
 */
class ProfileFragment : BaseFragment(), View.OnClickListener, SaveSubscriptionCallback,
    PurchasesUpdatedListener {
    /**
     * Assigned in handlePurchase just before acknowledgePurchase uses it, so it is never read
     * before that point.
     */
    private lateinit var acknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener
    /**
     * Holds the plan last read from SubscriptionDetail. initSubscriptionDetail overwrites it from
     * storage, so a value passed to setPlanDetail only lasts until the next call there.
     */
    private var planDetail: SubscriptionResponse.Data? = null
    /**
     * Built in initSubscriptionDetail from onViewCreated, so onClick and handlePurchase depend on
     * that call having run first. Each later call to initSubscriptionDetail replaces it with a new
     * client.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Stays null until the SKU query succeeds with a list. While it is null, tapping a plan card
     * does nothing.
     */
    var skuItemsList: List<SkuDetails>? = null
    /**
     * Reloads prices and the stored plan state, then disables both plan cards so no second
     * purchase can start from this screen.
     */
    override fun subscriptionSaved() {
        initSubscriptionDetail()
        view?.findViewById<MaterialCardView>(R.id.mcvMonthly)?.isClickable = false
        view?.findViewById<MaterialCardView>(R.id.mcvMonthly)?.isEnabled = false
        view?.findViewById<MaterialCardView>(R.id.mcvMonthly)?.isActivated = false
        view?.findViewById<MaterialCardView>(R.id.mcvYearly)?.isClickable = false
        view?.findViewById<MaterialCardView>(R.id.mcvYearly)?.isEnabled = false
        view?.findViewById<MaterialCardView>(R.id.mcvYearly)?.isActivated = false
    }

    /**
     * Only stores the value. Nothing is redrawn until initToolbarAndData or initSubscriptionDetail
     * reads it.
     */
    fun setPlanDetail(planDetail: SubscriptionResponse.Data?) {
        this.planDetail = planDetail
    }

    /**
     * Colours the status bar with the toolbar colour before inflating the layout. The
     * bar-background flag is needed for statusBarColor to take effect, and both exist only from
     * API 21.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mActivity.window.apply {
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = ContextCompat.getColor(mActivity, R.color.toolbarColor)
            }
        }
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    /**
     * initSubscriptionDetail runs before initToolbarAndData, so planDetail has already been read
     * from storage when the expiry text is set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ViewUtil.makeStatusBarLight(mActivity)
        initSubscriptionDetail()
        initToolbarAndData()
    }

    /**
     * A hidden fragment keeps its view, so onViewCreated does not run again when it is shown. This
     * path repeats the status bar colour and the rebinding of text and listeners each time the
     * fragment becomes visible and is still attached.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && isAdded) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mActivity.window.apply {
                    addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    statusBarColor = ContextCompat.getColor(mActivity, R.color.toolbarColor)
                }
            }

            initToolbarAndData()
        }
    }

    /**
     * Binds the five action buttons to onClick and fills in the name, email and expiry date. A
     * null planDetail gives the expiry view a null text, which shows as empty.
     */
    private fun initToolbarAndData() {
        requireView().findViewById<FloatingActionButton>(R.id.fabBack)
            .setOnClickListener(this)
        requireView().findViewById<FloatingActionButton>(R.id.fabEditProfile)
            .setOnClickListener(this)
        requireView().findViewById<MaterialButton>(R.id.btnChangePassword)?.setOnClickListener(this)
        requireView().findViewById<MaterialButton>(R.id.tvDeleteAccount).setOnClickListener(this)
        requireView().findViewById<MaterialButton>(R.id.llCancelPlan).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.tvUserName).text =
            UserCredentialUtil.getUserName(mActivity)
        requireView().findViewById<TextView>(R.id.tvEmailId).text =
            UserCredentialUtil.getEmail(mActivity)
        requireView().findViewById<TextView>(R.id.tvPlanExpiryDate).text =
            planDetail?.paymentUntil
        // The double-bang requires preferenceUtil to be present. Users flagged as signed in with
        // Google get no change-password card, and everyone else sees it.
        if (mActivity.preferenceUtil?.getBooleanPref(mActivity.preferenceUtil!!.IS_LOGGED_WITH_GOOGLE)!!) {
            requireView().findViewById<MaterialCardView>(R.id.mcvChangePassword)?.visibility =
                View.GONE
        } else {
            requireView().findViewById<MaterialCardView>(R.id.mcvChangePassword)?.visibility =
                View.VISIBLE
        }
    }

    /**
     * Builds the SKU query for both subscription ids, connects the billing client and fills in the
     * prices asynchronously. It then restyles the cards at once from the stored plan, without
     * waiting for billing. Prices can therefore arrive after the cards are already styled.
     */
    private fun initSubscriptionDetail() {
        val skuList: MutableList<String> = arrayListOf()
        skuList.add("sub.mensual")
        skuList.add("sub.anual")
        // The builder is only finished inside the setup callback, after the connection reports OK.
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS)

        // enablePendingPurchases is required by the billing library before build.
        // setListener(this) routes the results of every purchase flow to onPurchasesUpdated.
        billingClient =
            BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    // Runs only after a successful setup. If setup fails with any other code, no
                    // prices load and skuItemsList stays null.
                    billingClient.querySkuDetailsAsync(
                        params.build(),
                        object : SkuDetailsResponseListener {
                            override fun onSkuDetailsResponse(
                                billingResult: BillingResult,
                                skuDetailsList: MutableList<SkuDetails>?
                            ) {
                                // requireView throws if the view is gone by the time this response
                                // arrives, so the callback relies on the view still existing.
                                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                                    if (skuDetailsList != null) {
                                        // The list is stored as returned. Index 0 feeds the yearly
                                        // price and the yearly card's billing flow in onClick, and
                                        // index 1 feeds the monthly ones, so both uses depend on
                                        // the same order.
                                        skuItemsList = arrayListOf()
                                        skuItemsList = skuDetailsList
                                        requireView().findViewById<TextView>(R.id.tvPlanPriceYearly)
                                            ?.let {
                                                it.text = skuDetailsList[0]?.price ?: ""
                                            }
                                        requireView().findViewById<TextView>(R.id.tvPlanPriceMonthly)
                                            ?.let {
                                                it.text = skuDetailsList[1]?.price ?: ""
                                            }
                                    }
                                }
                            }

                        })
                }
            }

            // Reconnects once with an empty listener. That second connection never re-runs the SKU
            // query, so prices missing at that point stay missing.
            override fun onBillingServiceDisconnected() {
                billingClient.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {}
                    override fun onBillingServiceDisconnected() {
                    }
                })
            }
        })
        // The stored subscription replaces whatever setPlanDetail supplied, and the expiry text
        // falls back to empty when nothing is stored.
        planDetail = SubscriptionDetail.getSubscriptionDetail(mActivity)
        requireView().findViewById<TextView>(R.id.tvPlanExpiryDate).text =
        planDetail?.paymentUntil ?: ""
        // A stored plan counts only while SubscriptionDetail also reports it as active. An expired
        // stored plan takes the else branch and leaves both cards open to purchase.
        if (planDetail != null && SubscriptionDetail.isSubscriptionActive(mActivity)) {
            when (planDetail?.subscriptionType) {
                "yearly" -> {
                    showYearlyPlanSelected()
                }
                "monthly" -> {
                    showMonthlyPlanSelected()
                }
                else -> {
                    // Any type other than "monthly", including a null type, is shown as the yearly
                    // plan.
                    showYearlyPlanSelected()
                }
            }
        } else {
            // Only these unselected methods attach click listeners to the cards. A card shown as
            // selected therefore never starts a billing flow.
            showMonthlyPlanUnSelected()
            showYearlyPlanUnSelected()
        }
    }

    /**
     * Called by the billing client after launchBillingFlow. With OK and a list, every purchase is
     * handed to handlePurchase. A cancel by the user and every other code are ignored.
     */
    override fun onPurchasesUpdated(
        billingResult: BillingResult?,
        purchases: MutableList<Purchase>?
    ) {
        if (billingResult?.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else if (billingResult?.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
        }
    }

    /**
     * Highlights the yearly card with the primary stroke and pressed background and shows its
     * check mark. It also reveals the cancel-plan link and the expiry date. The yearly card is
     * made unclickable and the monthly card's checkable flag is cleared.
     */
    private fun showYearlyPlanSelected() {
        requireView().findViewById<MaterialCardView>(R.id.mcvYearly)
            ?.setStrokeColor(ContextCompat.getColor(mActivity, R.color.primary))
        requireView().findViewById<MaterialCardView>(R.id.mcvYearly)
            ?.setCardBackgroundColor(ContextCompat.getColor(mActivity, R.color.fab_press_color))
        requireView().findViewById<MaterialCardView>(R.id.mcvYearly)?.isClickable = false
        requireView().findViewById<MaterialCardView>(R.id.mcvMonthly)?.isCheckable = false
        requireView().findViewById<ImageView>(R.id.ivPlanYearlyCheck)?.visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llCancelPlanContainer)?.visibility =
            View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvPlanExpiryDate)?.visibility = View.VISIBLE
    }

    /**
     * Mirror of showYearlyPlanSelected for the monthly card. Here the monthly card loses its
     * checkable flag and the yearly card loses clickability.
     */
    private fun showMonthlyPlanSelected() {
        requireView().findViewById<MaterialCardView>(R.id.mcvMonthly)
            ?.setStrokeColor(ContextCompat.getColor(mActivity, R.color.primary))
        requireView().findViewById<MaterialCardView>(R.id.mcvMonthly)
            ?.setCardBackgroundColor(ContextCompat.getColor(mActivity, R.color.fab_press_color))
        requireView().findViewById<MaterialCardView>(R.id.mcvMonthly)?.isCheckable = false
        requireView().findViewById<MaterialCardView>(R.id.mcvYearly)?.isClickable = false
        requireView().findViewById<ImageView>(R.id.ivPlanMonthlyCheck)?.visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.llCancelPlanContainer)?.visibility =
            View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvPlanExpiryDate)?.visibility = View.VISIBLE
    }

    /**
     * Puts the yearly card back to the default stroke and background and hides its check mark. The
     * cancel-plan link and expiry date are hidden too, since no plan is active.
     */
    private fun showYearlyPlanUnSelected() {
        requireView().findViewById<MaterialCardView>(R.id.mcvYearly)
            ?.setStrokeColor(ContextCompat.getColor(mActivity, R.color.card_stroke_color))
        requireView().findViewById<MaterialCardView>(R.id.mcvYearly)
            ?.setCardBackgroundColor(ContextCompat.getColor(mActivity, R.color.card_background))
        requireView().findViewById<MaterialCardView>(R.id.mcvYearly)?.isClickable = true
        requireView().findViewById<ImageView>(R.id.ivPlanYearlyCheck)?.visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llCancelPlanContainer)?.visibility =
            View.GONE
        requireView().findViewById<TextView>(R.id.tvPlanExpiryDate)?.visibility = View.GONE
        // Clicks on the card land in onClick, which launches the yearly billing flow with
        // skuItemsList[0].
        requireView().findViewById<MaterialCardView>(R.id.mcvYearly)?.setOnClickListener(this)
    }

    /**
     * Same reset for the monthly card. Its click listener leads to the billing flow for
     * skuItemsList[1].
     */
    private fun showMonthlyPlanUnSelected() {
        requireView().findViewById<MaterialCardView>(R.id.mcvMonthly)
            ?.setStrokeColor(ContextCompat.getColor(mActivity, R.color.card_stroke_color))
        requireView().findViewById<MaterialCardView>(R.id.mcvMonthly)
            ?.setCardBackgroundColor(ContextCompat.getColor(mActivity, R.color.card_background))
        requireView().findViewById<MaterialCardView>(R.id.mcvMonthly)?.isClickable = true
        requireView().findViewById<ImageView>(R.id.ivPlanMonthlyCheck)?.visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.llCancelPlanContainer)?.visibility =
            View.GONE
        requireView().findViewById<TextView>(R.id.tvPlanExpiryDate)?.visibility = View.GONE
        requireView().findViewById<MaterialCardView>(R.id.mcvMonthly)?.setOnClickListener(this)
    }

    /**
     * Shows the password sheet. Modify sends old and new passwords, user id and language as JSON,
     * but only after validationChecked accepts the three fields.
     */
    private fun bottomSheetDialogChangePassword() {
        val dialog =
            BottomSheetDialog(mActivity, R.style.AppBottomSheetDialogTheme)
        dialog.setContentView(R.layout.change_password_bottom_sheet)
        // design_bottom_sheet is the container id that the Material BottomSheetDialog uses for the
        // content set with setContentView. The double-bang assumes the content has been set.
        val bottomSheet =
            dialog.findViewById<View>(R.id.design_bottom_sheet)!!
        dialog.show()
        bottomSheet.findViewById<MaterialButton>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }

        bottomSheet.findViewById<MaterialButton>(R.id.btnModify).setOnClickListener {
            // A failed check leaves the sheet open with the field error shown, so the user can
            // correct it and tap again.
            if (validationChecked(dialog)) {
                val jsonRequest = HashMap<String, String>()
                jsonRequest["passwordOld"] =
                    bottomSheet.findViewById<TextInputLayout>(R.id.tilOldPassword)
                        .editText?.text.toString()
                jsonRequest["passwordNew"] =
                    bottomSheet.findViewById<TextInputLayout>(R.id.tilNewPassword).editText?.text.toString()
                jsonRequest["userid"] =
                    UserCredentialUtil.getUserID(mActivity).toString()
                jsonRequest["lang"] = LocaleUtil.getLanguage(mActivity)
                // The progress indicator is shown here and not in changePassword, which is why
                // changePassword's offline branch has to hide it.
                CommonUtil.showProgressShow(mActivity)
                val jsonString =
                    JSONObject(jsonRequest).toString()
                // The sheet is dismissed before the request, so the outcome is reported only by
                // snackbar.
                dialog.dismiss()
                changePassword(jsonString)
            }
        }
    }

    /**
     * Prefills email, company name and company address from the stored credentials. Modify sends
     * the trimmed values with user id and language once editProfileValidationChecked passes.
     */
    private fun bottomSheetDialogEditProfile() {
        val dialog =
            BottomSheetDialog(mActivity, R.style.AppBottomSheetDialogTheme)
        dialog.setContentView(R.layout.edit_profile_bottom_sheet)
        val bottomSheet =
            dialog.findViewById<View>(R.id.design_bottom_sheet)!!
        dialog.show()
        bottomSheet.findViewById<TextInputEditText>(R.id.tieEmail)
            .setText(UserCredentialUtil.getEmail(mActivity))
        bottomSheet.findViewById<TextInputEditText>(R.id.tieCompanyName)
            .setText(UserCredentialUtil.getCompanyName(mActivity))
        bottomSheet.findViewById<TextInputEditText>(R.id.tieDirection)
            .setText(UserCredentialUtil.getCompanyAddress(mActivity))
        bottomSheet.findViewById<MaterialButton>(R.id.btnCancel).setOnClickListener {
            dialog.dismiss()
        }
        bottomSheet.findViewById<MaterialButton>(R.id.btnModify).setOnClickListener {
            if (editProfileValidationChecked(dialog)) {
                val jsonRequest = HashMap<String, String>()
                jsonRequest["empresa"] =
                    bottomSheet.findViewById<TextInputEditText>(R.id.tieCompanyName)?.text?.trim().toString()
                jsonRequest["direccionEmpresa"] =
                    bottomSheet.findViewById<TextInputEditText>(R.id.tieDirection)?.text?.trim().toString()
                jsonRequest["email"] =
                    bottomSheet.findViewById<TextInputEditText>(R.id.tieEmail)?.text?.trim().toString()
                jsonRequest["userid"] =
                    "${UserCredentialUtil.getUserID(mActivity)}"
                jsonRequest["lang"] = LocaleUtil.getLanguage(mActivity)
                val jsonString =
                    JSONObject(jsonRequest).toString()
                dialog.dismiss()
                editProfile(jsonString)
            }
        }
    }

    /**
     * Asks for confirmation. No only closes the sheet, and Yes closes it and then calls
     * deleteUser.
     */
    private fun bottomSheetDialogDeleteAccount() {
        val dialog =
            BottomSheetDialog(mActivity, R.style.AppBottomSheetDialogTheme)
        dialog.setContentView(R.layout.delete_account_bottom_sheet)
        val bottomSheet =
            dialog.findViewById<View>(R.id.design_bottom_sheet)!!
        dialog.show()

        bottomSheet.findViewById<MaterialButton>(R.id.btnNo).setOnClickListener {
            dialog.dismiss()
        }

        bottomSheet.findViewById<MaterialButton>(R.id.btnYes).setOnClickListener {
            dialog.dismiss()
            deleteUser()
        }
    }

    @SuppressLint("CheckResult")
    private fun changePassword(request: String) {
        // The double-bang requires networkUtil to exist. Offline, the request is skipped and the
        // progress shown by the caller is hidden.
        if (!mActivity.networkUtil?.isConnectionAvailable()!!) {
            CommonUtil.hideProgressBar()
            CommonUtil.showSnackBar(
                mActivity,
                mActivity.resources.getString(R.string.err_network)
            )
            return
        }
        // The call runs on the scheduler given by the app object and is observed on the main
        // thread, so the snackbar and view updates run on the UI thread.
        val app = PMApps.create(mActivity)
        app.getRestApi().changePassword(request)
            .subscribeOn(app.subscribeScheduler())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                CommonUtil.hideProgressBar()
                // Both branches show the server's info text. An rc other than 0 or an unsuccessful
                // HTTP status falls through to the second snackbar, which shows empty text when
                // there is no body.
                if (response.isSuccessful && response.body() != null) {
                    val apiSuccessResponse = response.body()
                    if (apiSuccessResponse?.rc == 0) {
                        CommonUtil.showSnackBar(
                            mActivity,
                            response.body()?.info ?: ""
                        )
                        return@subscribe
                    }
                }
                CommonUtil.showSnackBar(
                    mActivity,
                    response.body()?.info ?: ""
                )
            }, { e ->
                CommonUtil.hideProgressBar()
                CommonUtil.showSnackBar(mActivity, mActivity.resources.getString(R.string.err_network))
            })
    }

    /**
     * Unlike changePassword, this method shows its own progress indicator, so the offline return
     * needs no hide.
     */
    @SuppressLint("CheckResult")
    private fun editProfile(request: String) {
        if (!mActivity.networkUtil?.isConnectionAvailable()!!) {
            CommonUtil.showSnackBar(
                mActivity,
                mActivity.resources.getString(R.string.err_network)
            )
            return
        }
        CommonUtil.showProgressShow(mActivity)
        val app = PMApps.create(mActivity)
        app.getRestApi().modifyUserData(request)
            .subscribeOn(app.subscribeScheduler())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                CommonUtil.hideProgressBar()
                if (response.isSuccessful && response.body() != null) {
                    val apiSuccessResponse = response.body()
                    if (apiSuccessResponse?.rc == 0) {
                        CommonUtil.showSnackBar(
                            mActivity,
                            response.body()?.info ?: ""
                        )
                        // On rc 0 the first element of data becomes the stored user object, which
                        // later reads through UserCredentialUtil depend on. Only the email line on
                        // screen is refreshed from it.
                        preferenceUtil.setBooleanPref(preferenceUtil.IS_LOGGED_IN, true)
                        val userBody = response.body()?.data?.get(0)
                        preferenceUtil.setPrefObject(userBody, preferenceUtil.USER_RESPONSE)
                        requireView().findViewById<TextView>(R.id.tvEmailId).text =
                            UserCredentialUtil.getEmail(mActivity)
                        return@subscribe
                    }
                }
                CommonUtil.showSnackBar(
                    mActivity,
                    response.body()?.info ?: ""
                )
            }, { e ->
                CommonUtil.hideProgressBar()
                CommonUtil.showSnackBar(mActivity, mActivity.resources.getString(R.string.err_network))
            })
    }

    /**
     * Sends the user id and language. On rc 0 it signs the user out through CommonUtil, and any
     * other result shows the server's info text.
     */
    @SuppressLint("CheckResult")
    private fun deleteUser() {
        if (!mActivity.networkUtil?.isConnectionAvailable()!!) {
            CommonUtil.showSnackBar(
                mActivity,
                mActivity.resources.getString(R.string.err_network)
            )
            return
        }

        // Keys and values carry their own quotes because the JSON comes from the map's toString
        // and not from a JSON library.
        val jsonRequest = HashMap<String, String>()
        jsonRequest["\"" + APIParams.USER_ID + "\""] =
            "\"" + UserCredentialUtil.getUserID(mActivity) + "\""
        jsonRequest["\"lang\""] =
            "\"" + LocaleUtil.getLanguage(mActivity).toString() + "\""
        // HashMap.toString prints entries as key=value separated by ", ". Replacing "=" with ":"
        // turns, for example, {"lang"="es"} into {"lang":"es"}. The order of the entries depends
        // on the HashMap.
        val jsonString = jsonRequest.toString().replace("=", ":")
        CommonUtil.showProgressShow(mActivity)
        val app = PMApps.create(mActivity)
        app.getRestApi().deleteUser(jsonString)
            .subscribeOn(app.subscribeScheduler())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                CommonUtil.hideProgressBar()
                if (response.isSuccessful) {
                    val generalResponse = response.body()
                    if (generalResponse != null && generalResponse.rc == 0) {
                        CommonUtil.signOut(mActivity, fragmentUtil)
                        return@subscribe
                    }
                }
                CommonUtil.showSnackBar(mActivity, response.body()?.info ?: "")
            }, { e ->
                CommonUtil.hideProgressBar()
                CommonUtil.showSnackBar(mActivity, mActivity.resources.getString(R.string.err_network))
            })
    }

    /**
     * Checks the fields in order and stops at the first failure, putting the error on that field.
     * Example: old "a", new "abc", repeat "abd" passes the three empty checks and fails the match,
     * so the error lands on the repeat field.
     */
    private fun validationChecked(dialog: BottomSheetDialog): Boolean {
        // trim { it <= ' ' } strips leading and trailing characters at or below the space code, so
        // a field holding only spaces counts as empty.
        val oldPassword = dialog.findViewById<TextInputLayout>(R.id.tilOldPassword).editText?.text.toString().trim { it <= ' ' }
        val newPassword = dialog.findViewById<TextInputLayout>(R.id.tilNewPassword).editText?.text.toString().trim { it <= ' ' }
        val repeatPassword = dialog.findViewById<TextInputLayout>(R.id.tilRepeatPassword).editText?.text.toString().trim { it <= ' ' }
        if (oldPassword.isEmpty()) {
            dialog.findViewById<TextInputLayout>(R.id.tilOldPassword).isErrorEnabled =
                true
            dialog.findViewById<TextInputLayout>(R.id.tilOldPassword).error =
                mActivity.resources.getString(R.string.password_required)
            return false
        } else if (newPassword.isEmpty()) {
            dialog.findViewById<TextInputLayout>(R.id.tilNewPassword).isErrorEnabled =
                true
            dialog.findViewById<TextInputLayout>(R.id.tilNewPassword).error =
                mActivity.resources.getString(R.string.plz_enter_new_password)
            return false
        } else if (repeatPassword.isEmpty()) {
            dialog.findViewById<TextInputLayout>(R.id.tilRepeatPassword).isErrorEnabled =
                true
            dialog.findViewById<TextInputLayout>(R.id.tilRepeatPassword).error =
                mActivity.resources.getString(R.string.password_required)
            return false
        } else if (newPassword != repeatPassword) {
            dialog.findViewById<TextInputLayout>(R.id.tilRepeatPassword).isErrorEnabled =
                true
            dialog.findViewById<TextInputLayout>(R.id.tilRepeatPassword).error =
                mActivity.resources.getString(R.string.new_password_not_match)
            return false
        }
        return true
    }


    /**
     * Checks in order company name, email present, email format and address, and reports only the
     * first failure.
     */
    private fun editProfileValidationChecked(dialog: BottomSheetDialog): Boolean {
        val name =
            dialog.findViewById<TextInputEditText>(R.id.tieCompanyName)?.text
                .toString().trim { it <= ' ' }
        val email = dialog.findViewById<TextInputEditText>(R.id.tieEmail)?.text
            .toString().trim { it <= ' ' }
        val address =
            dialog.findViewById<TextInputEditText>(R.id.tieDirection)?.text
                .toString().trim { it <= ' ' }
        when {
            name.isEmpty() -> {
                dialog.findViewById<TextInputLayout>(R.id.tilCompanyProfile).error =
                    mActivity.resources.getString(R.string.company_name_required)
                dialog.findViewById<TextInputLayout>(R.id.tilCompanyProfile).isErrorEnabled =
                    true
                return false
            }
            email.isEmpty() -> {
                dialog.findViewById<TextInputLayout>(R.id.tilEmailProfile).error =
                    mActivity.resources.getString(R.string.email_address_required)
                dialog.findViewById<TextInputLayout>(R.id.tilEmailProfile).isErrorEnabled =
                    true
                return false
            }
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> {
                dialog.findViewById<TextInputLayout>(R.id.tilEmailProfile).error =
                    mActivity.resources.getString(R.string.plz_enter_valid_email)
                dialog.findViewById<TextInputLayout>(R.id.tilEmailProfile).isErrorEnabled =
                    true
                return false
            }
            address.isEmpty() -> {
                dialog.findViewById<TextInputLayout>(R.id.tilCompanyAddressProfile).error =
                    mActivity.resources.getString(R.string.company_address_required)
                dialog.findViewById<TextInputLayout>(R.id.tilCompanyAddressProfile).isErrorEnabled =
                    true
                return false
            }
        }
        return true
    }

    /**
     * Only PURCHASED purchases reach the backend and get acknowledged. The PENDING branch is
     * empty, and any other state is ignored.
     */
    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // The listener reads the response code and discards it, so acknowledgement results are
            // never acted on.
            acknowledgePurchaseResponseListener =
                AcknowledgePurchaseResponseListener { billingResult -> billingResult.responseCode }
            val jsonRequest = HashMap<String, String>()
            jsonRequest["\"userid\""] =
                "\"" + UserCredentialUtil.getUserID(mActivity) + "\""
            // The product id picks the plan. The stored expiry is purchaseTime moved on one month
            // for "sub.mensual" and one year for "sub.anual", through DateTimeUtil. Any other id
            // leaves only userid in the map, and that map is still sent.
            when (purchase.sku.toString()) {
                "sub.mensual" -> {
                    jsonRequest["\"payment_until\""] =
                        "\"" + DateTimeUtil.getDateFromNextMonth(purchase.purchaseTime as Long)
                            .toString() + "\""
                    jsonRequest["\"subscription_type\""] = "\"monthly\""
                    jsonRequest["\"payment_token\""] = "\"" + purchase.purchaseToken + "\""
                    jsonRequest["\"order_id\""] = "\"" + purchase.orderId + "\""
                    jsonRequest["\"lang\""] =
                        "\"" + LocaleUtil.getLanguage(mActivity).toString() + "\""
                    logFirebaseAnalytics(purchase, "monthly")
                }
                "sub.anual" -> {
                    jsonRequest["\"payment_until\""] =
                        "\"" + DateTimeUtil.getDateFromNextYear(purchase.purchaseTime as Long)
                            .toString() + "\""
                    jsonRequest["\"subscription_type\""] = "\"yearly\""
                    jsonRequest["\"payment_token\""] = "\"" + purchase.purchaseToken + "\""
                    jsonRequest["\"order_id\""] = "\"" + purchase.orderId + "\""
                    jsonRequest["\"lang\""] =
                        "\"" + LocaleUtil.getLanguage(mActivity).toString() + "\""
                    logFirebaseAnalytics(purchase, "yearly")
                }
            }
            // Uses the same toString trick as deleteUser. For example, entries "userid"="42" and
            // "subscription_type"="monthly" give {"userid":"42", "subscription_type":"monthly"},
            // in HashMap order.
            val jsonString = jsonRequest.toString().replace("=", ":")
            // The backend save is started before acknowledgement, and neither step waits for the
            // other.
            saveNewSubscription(jsonString)
            // A purchase the billing library already reports as acknowledged is not acknowledged
            // again.
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                billingClient.acknowledgePurchase(
                    acknowledgePurchaseParams,
                    acknowledgePurchaseResponseListener
                )
            }
        } else if (purchase.purchaseState == Purchase.PurchaseState.PENDING) {
        }
    }

    /**
     * Logs a select_content event with the order id as item id and the plan type as item name.
     */
    private fun logFirebaseAnalytics(purchase: Purchase, planType: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, purchase.orderId)
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, planType)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "text")
        bundle.putString(FirebaseAnalytics.Param.CONTENT, purchase.purchaseToken)
        // Bundle.putString replaces the earlier value under the same key, so the event carries the
        // signature and not the purchase token.
        bundle.putString(FirebaseAnalytics.Param.CONTENT, purchase.signature)
        PMApps.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    /**
     * Posts the purchase JSON built by handlePurchase. The progress indicator is hidden in both
     * outcomes, but a thrown error shows no message.
     */
    @SuppressLint("CheckResult")
    fun saveNewSubscription(req: String) {
        if (!mActivity.networkUtil?.isConnectionAvailable()!!) {
            CommonUtil.showSnackBar(
                mActivity,
                mActivity.resources.getString(R.string.err_network)
            )
            return
        }

        val app = PMApps.create(mActivity)
        CommonUtil.showProgressShow(mActivity)
        app.getRestApi().setNewSubscription(req)
            .subscribeOn(app.subscribeScheduler())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                CommonUtil.hideProgressBar()
                if (response.isSuccessful) {
                    val apiSuccessResponse = response.body()
                    if (apiSuccessResponse != null && apiSuccessResponse.rc == 0) {
                        CommonUtil.showSnackBar(
                            mActivity,
                            response.body()?.info ?: ""
                        )
                        // Passes this fragment as the SaveSubscriptionCallback, which is how
                        // subscriptionSaved can be reached.
                        GenericAPIs.getUserSubscriptionState(mActivity, this)
                        // Reads the stored detail straight away, after the subscription-state
                        // request was started but without waiting for its result.
                        setPlanDetail(SubscriptionDetail.getSubscriptionDetail(mActivity))
                        return@subscribe
                    }
                }
                CommonUtil.showSnackBar(
                    mActivity,
                    response.body()?.info ?: ""
                )
            }, { e ->
                CommonUtil.hideProgressBar()
            })
    }

    /**
     * Matches the clicked view by equality against each bound view, found again in the current
     * view for every click.
     */
    override fun onClick(view: View?) {
        when (view) {
            requireView().findViewById<FloatingActionButton>(R.id.fabBack) -> {
                mActivity.onBackPressed()
            }
            requireView().findViewById<FloatingActionButton>(R.id.fabEditProfile) -> {
                bottomSheetDialogEditProfile()
            }

            requireView().findViewById<MaterialButton>(R.id.btnChangePassword) -> {
                bottomSheetDialogChangePassword()
            }
            requireView().findViewById<MaterialButton>(R.id.tvDeleteAccount) -> {
                bottomSheetDialogDeleteAccount()
            }
            // Opens the Play subscriptions page in a VIEW intent, since cancelling happens in the
            // store and not in the app.
            requireView().findViewById<MaterialButton>(R.id.llCancelPlan) -> {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/account/subscriptions")
                    )
                )
            }
            // Index 0 is used for the yearly plan, matching the yearly price label set from the
            // same list. The purchase result arrives later in onPurchasesUpdated.
            requireView().findViewById<MaterialCardView>(R.id.mcvYearly) -> {
                if (skuItemsList != null) {
                    val flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuItemsList!![0])
                        .build()
                    billingClient.launchBillingFlow(activity, flowParams)
                }
            }
            // Index 1 is the monthly plan, matching the monthly price label.
            requireView().findViewById<MaterialCardView>(R.id.mcvMonthly) -> {
                if (skuItemsList != null) {
                    val flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuItemsList!![1])
                        .build()
                    billingClient.launchBillingFlow(activity, flowParams)
                }
            }
        }
    }

}
