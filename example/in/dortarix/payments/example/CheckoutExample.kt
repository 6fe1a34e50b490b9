/*
 * Runs one merchant checkout from start to end under Robolectric and prints what comes back. It
 * builds a FragmentActivity and a FrameLayout container, gives both with a client id to
 * DortarixPaymentsServices, and implements the callback: events and the waiting view are printed,
 * and a TextView is given only for the HEADER slot. preFetch and getVersions are static and need
 * no instance. initiate must come before process, because the test suite expects a process after a
 * failed or missing initiate to answer with failure and add no views.
 */
package `in`.dortarix.payments.example

import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import `in`.dortarix.payments.DortarixPaymentsCallback
import `in`.dortarix.payments.DortarixPaymentsMerchantViewType
import `in`.dortarix.payments.DortarixPaymentsServices
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A merchant's checkout screen, played under Robolectric: run with -Dtest=CheckoutExample. */
@RunWith(RobolectricTestRunner::class)
class CheckoutExample {
    @Test
    fun checkout() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val container = FrameLayout(activity)
        val payments = DortarixPaymentsServices(activity, container, "merchant-42")
        val callback = object : DortarixPaymentsCallback {
            override fun onStartWaitingDialogCreated(parent: View) = println("waiting view: ${parent.javaClass.simpleName}")

            override fun onEvent(event: JSONObject?) = println("event: $event")

            override fun getMerchantView(parent: ViewGroup, viewType: DortarixPaymentsMerchantViewType?): View? =
                if (viewType == DortarixPaymentsMerchantViewType.HEADER) TextView(activity).apply { text = "Pay Acme Store" } else null

            override fun createDORTARIXSafeWebViewClient() = WebViewClient()
        }

        DortarixPaymentsServices.preFetch(activity, JSONObject().put("service", "hyperpay")
            .put("payload", JSONObject().put("clientId", "merchant-42")))
        // After the preFetch above, the test suite expects getVersions to hold one key per service
        // that was prefetched with a service name, mapped to its clientId.
        println("versions: ${DortarixPaymentsServices.getVersions(activity)}")

        payments.initiate(JSONObject().put("service", "hyperpay").put("requestId", "init-1"), callback)
        payments.process(JSONObject().put("service", "hyperpay").put("requestId", "order-1001").put("amount", "499.00"))
        // The footer slot gets null, so the container is expected to hold two views: the header
        // TextView, then the WebView.
        println("container: ${(0 until container.childCount).map { container.getChildAt(it).javaClass.simpleName }}")
        println("back pressed: ${payments.onBackPressed()}")
        // The first press closes the open page and prints true; the page is gone by this second
        // press, so it prints false.
        println("back pressed: ${payments.onBackPressed()}")
        payments.terminate()
        println("initialised: ${payments.isInitialised()}")
    }
}
