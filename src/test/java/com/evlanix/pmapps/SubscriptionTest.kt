/*
 * Robolectric tests of subscriptions across Home, the "choose_plan" dialog, the billing client and
 * the profile screen. logIn registers a user, optionally ends its trial, and signs in through the
 * login form. openChoosePlan presses a gated Home button and returns the dialog that opens. After
 * a purchase is delivered, assertRecorded checks the server's stored plan and expiry, the
 * purchase's acknowledgement and the last analytics event. Flows launched and analytics events are
 * counted before each action, so only the ones it causes are compared.
 */
package com.evlanix.pmapps

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.evlanix.pmapps.application.PMApps
import com.evlanix.pmapps.data.SubscriptionDetail
import com.evlanix.pmapps.ui.fragment.HomeFragment
import com.evlanix.pmapps.ui.fragment.nav_panel.ProfileFragment
import com.evlanix.pmapps.ui.fragment.stops.AddStopsFragment
import com.evlanix.stubserver.BackendStub
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar

class SubscriptionTest : AppTestBase() {

    @Test
    fun homeResumeStoresSubscriptionStatusOrShowsServersInfo() {
        val id = logIn()
        // Right after login, with no plan on the server, Home shows this snackbar and stores no
        // detail.
        assertEquals("No subscription found", snackbarText())
        assertNull(SubscriptionDetail.getSubscriptionDetail(activity))

        backend("subscription/setNewSubscription.php",
            """{"userid":"$id","payment_until":"2099-01-02 10:00:00","subscription_type":"yearly"}""")
        // The plan is set on the server directly. Pausing and resuming makes Home fetch it again
        // and store it locally.
        controller.pause().resume()
        idle()
        val plan = SubscriptionDetail.getSubscriptionDetail(activity)!!
        assertEquals("yearly", plan.subscriptionType)
        assertEquals("2099-01-02 10:00:00", plan.paymentUntil)
        assertTrue(SubscriptionDetail.isSubscriptionActive(activity))
    }

    @Test
    fun gateOpensChoosePlanWithPricesAndATapLaunchesBilling() {
        // With the trial over, the create-route button opens the plan dialog instead of a new
        // screen.
        logIn(trialOver = true)
        val sheet = openChoosePlan().requireView()
        assertEquals("€2.99 per month", sheet.findViewById<TextView>(R.id.tvPricePerMonth).text.toString())
        assertEquals("€29.99 per year", sheet.findViewById<TextView>(R.id.tvPricePerYear).text.toString())

        val before = BillingClient.getLaunchedFlows().size
        click(sheet.findViewById(R.id.mcvStopPerMonth))
        click(sheet.findViewById(R.id.mcvStopPerYear))
        // Each card launches its own product, in click order: monthly is "sub.mensual" and yearly
        // is "sub.anual". The drop(before) step ignores earlier flows.
        assertEquals(listOf("sub.mensual", "sub.anual"), BillingClient.getLaunchedFlows().drop(before))
    }

    @Test
    fun unpaidBillingFlowChangesNothingAndGatesStayClosed() {
        val id = logIn(trialOver = true)
        val sheet = openChoosePlan()
        val events = PMApps.firebaseAnalytics.loggedEvents.size
        click(sheet.requireView().findViewById(R.id.mcvStopPerMonth))

        assertTrue(sheet.isAdded)
        assertEquals(events, PMApps.firebaseAnalytics.loggedEvents.size)
        // Launching a flow without paying leaves the dialog open, logs no event, and leaves the
        // server's status answer with rc 1.
        assertEquals(1, backend("subscription/getSubscriptionStatus.php", """{"userid":"$id"}""")["rc"].asInt)
        assertNull(SubscriptionDetail.getSubscriptionDetail(activity))
        click(find(R.id.buttonAddRoute))
        assertTrue(currentFragment() is HomeFragment)
        // The add-route button is gated too. It stays on Home and adds a second dialog with the
        // same tag.
        assertEquals(2, activity.supportFragmentManager.fragments.count { it.tag == "choose_plan" })
    }

    @Test
    fun purchaseInChoosePlanIsRecordedAndMakesUserPremium() {
        val id = logIn(trialOver = true)
        val sheet = openChoosePlan()

        val purchase = BillingClient.deliverTestPurchase("sub.mensual")
        // idle lets the purchase handling and server calls finish before checking. A monthly plan
        // runs 30 days, and the dialog closes.
        idle()
        val until = assertRecorded(id, purchase, "monthly", 30)
        assertFalse(sheet.isAdded)
        assertEquals(until, SubscriptionDetail.getSubscriptionDetail(activity)!!.paymentUntil)
        assertTrue(SubscriptionDetail.isSubscriptionActive(activity))

        // Home's gates follow the trial status, which the server now answers "premium" at Home's next start.
        launch()
        click(find(R.id.buttonCreateRoute))
        assertTrue(currentFragment() is AddStopsFragment)
    }

    @Test
    fun profileOffersBothPlansThenShowsTheBoughtOne() {
        val id = logIn()
        click(find(R.id.ivProfile))
        val v = (currentFragment() as ProfileFragment).requireView()
        val monthly = v.findViewById<View>(R.id.mcvMonthly)
        val yearly = v.findViewById<View>(R.id.mcvYearly)
        assertTrue(monthly.isClickable && yearly.isClickable)
        assertEquals(View.GONE, v.findViewById<View>(R.id.llCancelPlanContainer).visibility)
        assertEquals("€2.99", v.findViewById<TextView>(R.id.tvPlanPriceMonthly).text.toString())
        val before = BillingClient.getLaunchedFlows().size
        click(yearly)
        click(monthly)
        assertEquals(listOf("sub.anual", "sub.mensual"), BillingClient.getLaunchedFlows().drop(before))

        val purchase = BillingClient.deliverTestPurchase("sub.anual")
        idle()
        val until = assertRecorded(id, purchase, "yearly", 365)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.ivPlanYearlyCheck).visibility)
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.llCancelPlanContainer).visibility)
        assertEquals(until, v.findViewById<TextView>(R.id.tvPlanExpiryDate).text.toString())
        // After the yearly purchase, the check mark and cancel container show, the expiry equals
        // the stored payment_until, and neither card accepts taps.
        assertFalse(monthly.isClickable || yearly.isClickable)

        click(v.findViewById(R.id.llCancelPlan))
        // Cancelling opens the store's subscriptions page in a viewer. Robolectric records the
        // intent instead of starting it.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://play.google.com/store/account/subscriptions"), intent.data)
    }

    /** Registers a user (its trial over when asked), logs in through the login screen and returns its id. */
    private fun logIn(trialOver: Boolean = false): String {
        val id = registerUser()["id"].asString
        // The trial is ended only when asked. The name and password typed below must match the
        // account registerUser creates.
        if (trialOver) BackendStub.ageRegistration(id, 8)
        launch()
        find<TextInputLayout>(R.id.tilUserName).editText!!.setText("ana")
        find<TextInputLayout>(R.id.tilPassword).editText!!.setText("secret1")
        click(find(R.id.btnNext))
        return id
    }

    private fun openChoosePlan(): DialogFragment {
        click(find(R.id.buttonCreateRoute))
        // Throws if no fragment with that tag was added, which fails the test.
        return activity.supportFragmentManager.findFragmentByTag("choose_plan") as DialogFragment
    }

    /** The purchase reached the server with its type and expiry, was acknowledged and logged; returns the expiry. */
    private fun assertRecorded(id: String, purchase: Purchase, type: String, days: Int): String {
        // The expiry is the purchase time plus days calendar days, in the default time zone and
        // format yyyy-MM-dd HH:mm:ss. For example, 10:00:00 plus 30 gives 10:00:00 thirty days
        // later.
        val until = Calendar.getInstance().apply { timeInMillis = purchase.purchaseTime; add(Calendar.DATE, days) }
            .let { SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(it.time) }
        val status = backend("subscription/getSubscriptionStatus.php", """{"userid":"$id"}""")
            .getAsJsonArray("data")[0].asJsonObject
        assertEquals(until, status["payment_until"].asString)
        assertEquals(type, status["subscription_type"].asString)
        assertTrue(purchase.isAcknowledged)
        // The newest event must be select_content, with the order id and the plan type as item id
        // and name.
        val event = PMApps.firebaseAnalytics.loggedEvents.last()
        assertEquals("select_content", event.name)
        assertEquals(purchase.orderId, event.params.getString("item_id"))
        assertEquals(type, event.params.getString("item_name"))
        return until
    }
}
