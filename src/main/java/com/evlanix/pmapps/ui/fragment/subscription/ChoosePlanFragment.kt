/*
 * Shows two subscription plans in a bottom sheet, runs a Google Play Billing purchase for the
 * chosen one, and records it with the app's backend. Once the view exists, initBillingClient
 * connects and queries details for two subscription ids; the returned list is stored in
 * skuItemsList and fills the price labels. Tapping a plan card launches the billing flow with one
 * entry of that list, so taps do nothing until the query has succeeded. Play reports results to
 * onPurchasesUpdated, which passes each purchased item to handlePurchase to build a request body,
 * log an analytics event, post it through saveNewSubscription and acknowledge it when needed.
 */
package com.evlanix.pmapps.ui.fragment.subscription

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evlanix.pmapps.R
import com.evlanix.pmapps.application.PMApps
import com.evlanix.pmapps.data.UserCredentialUtil
import com.evlanix.pmapps.rest.GenericAPIs
import com.evlanix.pmapps.ui.activity.MainActivity
import com.evlanix.pmapps.util.CommonUtil
import com.evlanix.pmapps.util.DateTimeUtil
import com.evlanix.pmapps.util.LocaleUtil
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
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.card.MaterialCardView
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.ArrayList
import java.util.HashMap

/**
 * The fragment keeps the hosting MainActivity for context, resources, the network check and the
 * helper calls, and is itself the purchases listener for its billing client.
 */
class ChoosePlanFragment(val mActivity: MainActivity) : BottomSheetDialogFragment(),
    View.OnClickListener, PurchasesUpdatedListener{

    /**
     * Assigned in initBillingClient from onViewCreated; onClick and handlePurchase both use it, so
     * they rely on that step having run.
     */
    private lateinit var billingClient:BillingClient
    private lateinit var acknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener

    /**
     * Stays null until the details query succeeds. Index 0 feeds the yearly label and card, and
     * index 1 feeds the monthly ones.
     */
    var skuItemsList:MutableList<SkuDetails>?=null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_choose_plan, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initBillingClient() //this method connects the device to google play billing
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Listeners are attached here, after onViewCreated, so requireView already returns the
        // inflated layout.
        requireView().findViewById<MaterialCardView>(R.id.mcvStopPerMonth).setOnClickListener(this)
        requireView().findViewById<MaterialCardView>(R.id.mcvStopPerYear).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        // The tapped view is matched by looking each card up again by id and comparing the
        // instances.
        if(view == requireView().findViewById<MaterialCardView>(R.id.mcvStopPerMonth)){
            if (skuItemsList==null) return
            // Index 1 is the same entry whose price fills the monthly label.
            val skuDetails = skuItemsList!![1]
            val billingParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
            billingClient.launchBillingFlow(
                activity as Activity?,
                billingParams
            )
        }
        else if(view == requireView().findViewById<MaterialCardView>(R.id.mcvStopPerYear)){
            if (skuItemsList==null) return
            // Index 0 is the same entry whose price fills the yearly label.
            val skuDetails = skuItemsList!![0]
            val billingParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
            billingClient.launchBillingFlow(
                activity as Activity?,
                billingParams
            )
        }
    }

    private fun initBillingClient(){
        val subSkuItems = ArrayList<String>()
        // These ids must match the branches of the when in handlePurchase; otherwise the purchase
        // is posted without plan data.
        subSkuItems.add("sub.mensual")
        subSkuItems.add("sub.anual")
        val builderSku = SkuDetailsParams.newBuilder()
        builderSku.setSkusList(subSkuItems).setType(BillingClient.SkuType.SUBS)
        // Registering this fragment as the listener routes every purchase result to
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases()
            .setListener(this).build()
        billingClient.startConnection(object : BillingClientStateListener{
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK){
                    //get all product details
                    billingClient.querySkuDetailsAsync(builderSku.build(), object : SkuDetailsResponseListener {
                        override fun onSkuDetailsResponse(
                            billingResult: BillingResult,
                            skuDetailsList: MutableList<SkuDetails>?
                        ) {
                            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                                && skuDetailsList!=null){
                                // The empty list is replaced at once by the list returned from
                                // billing.
                                skuItemsList = ArrayList()
                                skuItemsList = skuDetailsList
                                // The label text is the formatted price, a space, then the
                                // localized suffix; if resources were null the suffix would render
                                // as the text "null".
                                requireView().findViewById<TextView>(R.id.tvPricePerYear).text = "${skuDetailsList[0]?.price?.plus(" ")}${mActivity.resources?.getString(R.string.per_year)}"
                                requireView().findViewById<TextView>(R.id.tvPricePerMonth).text = "${skuDetailsList[1]?.price?.plus(" ")}${mActivity.resources?.getString(R.string.per_month)}"
                            }
                        }
                    })
                }
            }

            override fun onBillingServiceDisconnected() {
                // A lost connection starts a new one whose callbacks are empty, so product details
                // are not queried again after reconnecting.
                billingClient.startConnection(object : BillingClientStateListener{
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                    }

                    override fun onBillingServiceDisconnected() {
                    }
                })
            }
        })
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult?,
        purchases: MutableList<Purchase>?
    ) {
        // Only an OK result with a non-null list is processed; any other result, including a
        // cancelled flow, takes the else branch, which acts on nothing.
        if (billingResult!=null && billingResult.responseCode == BillingClient.BillingResponseCode.OK
            && purchases!=null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else if (billingResult != null) {
            billingResult.responseCode
        }
    }

    private fun handlePurchase(purchase:Purchase) {
        // Only completed purchases are handled; purchases in any other state are ignored here.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED){
            // The acknowledge callback receives the result but takes no action on it.
            acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener {
                it.responseCode
            }
            val data = HashMap<String, String>()
            // Keys and values carry literal quote characters so the map's toString output reads
            // like JSON.
            data["\"userid\""] = "\"${UserCredentialUtil.getUserID(mActivity)}\""
            // Any other sku leaves only the userid entry in the map, which is still posted and
            // acknowledged.
            when(purchase.sku.toString()){
                "sub.mensual" -> {
                    // The paid-until date is derived from the purchase time by DateTimeUtil.
                    val paymentDate = DateTimeUtil.getDateFromNextMonth(purchase.purchaseTime)
                    data["\"payment_until\""] = "\"${paymentDate}\""
                    data["\"subscription_type\""] = "\"monthly\""
                    data["\"payment_token\""] = "\"${purchase.purchaseToken}\""
                    data["\"order_id\""] = "\"${purchase.orderId}\""
                    data["\"lang\""] = "\"${LocaleUtil.getLanguage(mActivity)}\""
                    logFirebaseAnalytics(purchase, "monthly")
                }
                "sub.anual" -> {
                    val paymentDate = DateTimeUtil.getDateFromNextYear(purchase.purchaseTime)
                    data["\"payment_until\""] = "\"${paymentDate}\""
                    data["\"subscription_type\""] = "\"yearly\""
                    data["\"payment_token\""] = "\"${purchase.purchaseToken}\""
                    data["\"order_id\""] = "\"${purchase.orderId}\""
                    data["\"lang\""] = "\"${LocaleUtil.getLanguage(mActivity)}\""
                    logFirebaseAnalytics(purchase, "yearly")
                }
            }
            // HashMap.toString gives {"userid"="42", "lang"="en"}; replacing every "=" then yields
            // {"userid":"42", "lang":"en"}. Key order follows the HashMap's iteration order, not
            // the order of insertion.
            var dataPost = data.toString()
            dataPost = dataPost.replace("=", ":")
            saveNewSubscription(dataPost)
            // The backend post is started before acknowledging and does not gate it;
            // acknowledgement runs only when Play reports the purchase unacknowledged.
            if (!purchase.isAcknowledged) {
                val params = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                billingClient.acknowledgePurchase(
                    params,
                    acknowledgePurchaseResponseListener
                )
            }
        }
    }

    /**
     * Logs the purchase to Firebase Analytics.
     */
    private fun logFirebaseAnalytics(purchase: Purchase, itemName:String){
        // The event is sent as select_content, with the order id as item_id and the plan label as
        // item_name.
        val bundle = Bundle()
        bundle.putString(
            "item_id",
            purchase.orderId
        )
        bundle.putString(
            "item_name",
            itemName
        )
        bundle.putString("content_type", "text")
        bundle.putString("content", purchase.purchaseToken)
        bundle.putString("content", purchase.signature)

        PMApps.firebaseAnalytics.logEvent("select_content", bundle)
    }

    @SuppressLint("CheckResult")
    fun saveNewSubscription(req : String){
        // Without a connection it shows an error and returns without posting, and handlePurchase
        // still goes on to acknowledge the purchase.
        if (!mActivity.networkUtil?.isConnectionAvailable()!!) {
            CommonUtil.showSnackBar(
                mActivity,
                mActivity.resources.getString(R.string.err_network)
            )
            return
        }

        // The object from PMApps.create supplies the REST API and the scheduler used for the
        // request.
        val scheme = PMApps.create(mActivity)

        CommonUtil.showProgressShow(mActivity)
        // The request runs on the scheme's scheduler and is observed on the main thread, so the
        // progress bar, snackbar and dismiss can touch the UI.
        scheme.restApi.setNewSubscription(req)
            .subscribeOn(scheme.subscribeScheduler())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                CommonUtil.hideProgressBar()
                if (response.isSuccessful) {
                    // An rc of 0 counts as success: the server message is shown, the subscription
                    // state is refreshed and the sheet closes. Any other rc only shows the
                    // message.
                    if (response.body()?.rc == 0) {
                        CommonUtil.showSnackBar(mActivity, response.body()?.info ?: "")
                        GenericAPIs.getUserSubscriptionState(mActivity, null)
                        dismiss()
                    } else {
                        CommonUtil.showSnackBar(mActivity, response.body()?.info ?: "")
                    }
                } else {
                    CommonUtil.showSnackBar(mActivity, response.body()?.info ?: "")
                }

            }, {
                // A failed request only hides the progress bar and shows the user no message.
                CommonUtil.hideProgressBar()
            })
    }

}
