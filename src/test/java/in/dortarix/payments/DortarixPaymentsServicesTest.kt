/*
 * Checks DortarixPaymentsServices against the HyperServices core under Robolectric, with a fake
 * merchant callback that records every event, waiting view and merchant view type it receives.
 * Most tests call initiated() first, because process and back presses only act after an initiate
 * whose service is not empty; they then read merchant.last() for the newest event. Each event is a
 * JSON object with event, service, requestId and payload keys, and the service names are compared
 * in the merchant's short form unless a test passes a full in.dortarix name. JUnit makes a new
 * instance for each test, so these fields are never shared between tests.
 */
package `in`.dortarix.payments

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import `in`.dortarix.payments.DortarixPaymentsMerchantViewType.FOOTER
import `in`.dortarix.payments.DortarixPaymentsMerchantViewType.HEADER
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DortarixPaymentsServicesTest {
    private val activity = newActivity()
    private val container = FrameLayout(activity)
    private val merchant = Merchant()
    private val payments = DortarixPaymentsServices(activity, container, "client-7")

    /**
     * Records rather than acts, so the tests can check what was called, in what order and with
     * which objects.
     */
    private class Merchant : DortarixPaymentsCallback {
        val events = ArrayList<JSONObject>()
        val waitingViews = ArrayList<View>()
        val viewTypes = ArrayList<DortarixPaymentsMerchantViewType?>()
        val webViewClient = WebViewClient()
        var header: View? = null

        override fun onStartWaitingDialogCreated(parent: View) {
            waitingViews.add(parent)
        }

        override fun onEvent(event: JSONObject?) {
            // The tests expect every event to be non-null; a null event throws here.
            events.add(event!!)
        }

        override fun getMerchantView(parent: ViewGroup, viewType: DortarixPaymentsMerchantViewType?): View? {
            viewTypes.add(viewType)
            // Only HEADER gets a view, and it is kept so tests can check that this same object
            // sits at index 0 of the container. FOOTER gives null, so an open page holds exactly
            // two views.
            if (viewType != HEADER) return null
            return TextView(parent.context).also { header = it }
        }

        // The same client is returned on every call, which lets assertSame find it on the WebView.
        override fun createDORTARIXSafeWebViewClient() = webViewClient

        fun last() = events.last()
    }

    private fun newActivity() = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    /**
     * A null service leaves the key out entirely, which is not the same as an empty string;
     * anEmptyOrMissingServiceIsNotPrefixedAndInitiateFails relies on both cases.
     */
    private fun payload(service: String?, requestId: String) =
        JSONObject().put("requestId", requestId).apply { if (service != null) put("service", service) }

    private fun initiated(): DortarixPaymentsServices {
        payments.initiate(activity, container, payload("hyperpay", "init-1"), merchant)
        return payments
    }

    /**
     * opt returns null for a missing key, so passing null for service or requestId asserts that
     * the key is absent.
     */
    private fun assertEvent(name: String, service: String?, requestId: String?, event: JSONObject) {
        assertEquals(name, event.getString("event"))
        assertEquals(service, event.opt("service"))
        assertEquals(requestId, event.opt("requestId"))
    }

    @Test
    fun preFetchIsReadBackByGetVersions() {
        DortarixPaymentsServices.preFetch(activity, payload("hyperpay", "pf-1").put("payload", JSONObject().put("clientId", "client-7")))
        // This payload has no service, and HyperServices.preFetch returns before storing anything
        // when the service is empty, so only one key is read back.
        DortarixPaymentsServices.preFetch(activity, JSONObject().put("payload", JSONObject().put("clientId", "other")))

        assertEquals("{\"hyperpay\":\"client-7\"}", DortarixPaymentsServices.getVersions(activity).toString())
    }

    @Test
    fun initiatePrefixesTheServiceAndAnswersWithTheShortName() {
        val params = payload("hyperpay", "init-1")
        payments.initiate(activity, container, params, merchant)

        // The caller's object is expected to keep the short name after initiate, whatever name the
        // core is given.
        assertEquals("hyperpay", params.getString("service"))
        assertEvent("initiate_result", "hyperpay", "init-1", merchant.last())
        val result = merchant.last().getJSONObject("payload")
        assertEquals("success", result.getString("status"))
        // HyperServices adds tenant and clientId only on success; clientId is the one given to the
        // constructor.
        assertEquals("dortarix", result.getString("tenant"))
        assertEquals("client-7", result.getString("clientId"))
        assertTrue(payments.isInitialised())
    }

    @Test
    fun processPutsTheMerchantHeaderAndWebViewInTheContainer() {
        initiated().process(activity, payload("hyperpay", "pay-1"))

        // Two children: the header and the WebView, since the footer view is null. HyperServices
        // asks for HEADER before FOOTER, which is the order viewTypes records.
        assertEquals(2, container.childCount)
        assertSame(merchant.header, container.getChildAt(0))
        assertSame(merchant.webViewClient, (container.getChildAt(1) as WebView).webViewClient)
        assertEquals(1, merchant.waitingViews.size)
        assertEquals(listOf(HEADER, FOOTER), merchant.viewTypes)
    }

    @Test
    fun backPressClosesTheOpenPageOnce() {
        initiated().process(activity, payload("hyperpay", "pay-1"))

        // The event reuses the service and requestId kept when the page opened. The second press
        // finds no page because closePage cleared it.
        assertTrue(payments.onBackPressed())
        assertEvent("process_result", "hyperpay", "pay-1", merchant.last())
        assertEquals("backpressed", merchant.last().getJSONObject("payload").getString("status"))
        assertEquals(0, container.childCount)
        assertFalse(payments.onBackPressed())
    }

    @Test
    fun terminateAnswersAndUninitialises() {
        // HyperServices answers first and only then clears the callback in terminate(), so the
        // event still reaches the merchant. The form with no payload sends no event.
        initiated().terminate(payload("hyperpay", "end-1"))
        assertEvent("terminate_result", "hyperpay", "end-1", merchant.last())
        assertFalse(payments.isInitialised())

        initiated().terminate()
        assertFalse(payments.isInitialised())
    }

    @Test
    fun processAfterResetActivityBuildsInTheNewActivity() {
        val next = newActivity()
        initiated().resetActivity(next)
        payments.process(payload("hyperpay", "pay-1"))

        // Index 1 is the WebView, built from the current activity. The header at index 0 is made
        // from the container's context, which is still the first activity, so it cannot show the
        // reset.
        assertSame(next, container.getChildAt(1).context)
    }

    @Test
    fun activityAndPermissionResultsReachTheMerchant() {
        // -1 is Activity.RESULT_OK. No page is open after initiated(), so the event has no service
        // or requestId.
        initiated().onActivityResult(7, -1, null)
        assertEquals(7, merchant.last().getJSONObject("payload").getInt("requestCode"))
        assertEquals(-1, merchant.last().getJSONObject("payload").getInt("resultCode"))
        // With no page open the event has no service, and the wrapper adds none
        assertFalse(merchant.last().has("service"))

        // 0 is PackageManager.PERMISSION_GRANTED. The arrays come back as JSON arrays in the order
        // given.
        payments.onRequestPermissionsResult(9, arrayOf("android.permission.CAMERA"), intArrayOf(0))
        val result = merchant.last().getJSONObject("payload")
        assertEquals(9, result.getInt("requestCode"))
        assertEquals("android.permission.CAMERA", result.getJSONArray("permissions").getString(0))
        assertEquals(0, result.getJSONArray("grantResults").getInt(0))
    }

    @Test
    fun formsWithoutAContainerReachTheCore() {
        // This form has no container, so process adds no views and never asks for merchant views;
        // only the waiting view shows that it ran.
        val fromContext = DortarixPaymentsServices(activity.application, "client-7")
        fromContext.initiate(payload("hyperpay", "init-1"), merchant)
        assertEvent("initiate_result", "hyperpay", "init-1", merchant.last())
        fromContext.process(payload("hyperpay", "pay-1"))
        assertEquals(1, merchant.waitingViews.size)

        val fromActivity = DortarixPaymentsServices(activity, "client-7")
        fromActivity.initiate(activity, payload("hyperpay", "init-2"), merchant)
        assertEvent("initiate_result", "hyperpay", "init-2", merchant.last())
        val group = FrameLayout(activity)
        // The group given to process becomes the container, so the page is built in it.
        fromActivity.process(activity, group, payload("hyperpay", "pay-2"))
        assertSame(merchant.header, group.getChildAt(0))
        assertTrue(group.getChildAt(1) is WebView)
    }

    @Test
    fun aPayloadProcessedAgainAnswersWithTheShortNameAgain() {
        // The same object is processed twice, so any change left in it by the first call would
        // show in the second answer.
        val order = payload("hyperpay", "pay-1")
        initiated().process(activity, order)
        payments.onBackPressed()
        payments.process(activity, order)
        payments.onBackPressed()

        assertEvent("process_result", "hyperpay", "pay-1", merchant.last())
    }

    @Test
    fun theCoreHoldsThePrefixedName() {
        initiated().process(activity, payload("hyperpay", "pay-1"))
        // A full name stops the stripping, so the open page's next event shows the core's name
        payments.initiate(payload("in.dortarix.hyperpay", "init-2"), merchant)
        // The page opened before the second initiate, so the event reports the service name that
        // page was opened with.
        payments.onActivityResult(1, 0, null)

        assertEquals("in.dortarix.hyperpay", merchant.last().getString("service"))
    }

    @Test
    fun aFullServiceNamePassesUnchangedAndComesBackFull() {
        initiated().process(activity, payload("in.dortarix.hyperpay", "pay-1"))
        payments.onBackPressed()

        assertEvent("process_result", "in.dortarix.hyperpay", "pay-1", merchant.last())
    }

    @Test
    fun anEmptyOrMissingServiceIsNotPrefixedAndInitiateFails() {
        // Both fail because HyperServices reads the missing key as an empty string. The answer
        // echoes the input: an empty string stays empty, and a missing service stays absent.
        for (params in listOf(payload("", "init-1"), payload(null, "init-1"))) {
            payments.initiate(params, merchant)
            assertEquals(params.opt("service"), merchant.last().opt("service"))
            assertEquals("failure", merchant.last().getJSONObject("payload").getString("status"))
            assertFalse(payments.isInitialised())
        }
    }

    @Test
    fun processBeforeASuccessfulInitiateFails() {
        // HyperServices keeps the callback even when initiate fails, which is why the failure
        // answer to process still reaches the merchant while the container stays empty.
        payments.initiate(payload("", "init-1"), merchant)
        payments.process(payload("hyperpay", "pay-1"))

        assertEvent("process_result", "hyperpay", "pay-1", merchant.last())
        assertEquals("failure", merchant.last().getJSONObject("payload").getString("status"))
        assertEquals(0, container.childCount)
    }
}
