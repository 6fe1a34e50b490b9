package `in`.dortarix.payments

import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import org.json.JSONObject

/**
 * What a merchant app implements to follow a payment: DortarixPaymentsServices hands each
 * HyperSDK callback on to it, with the service names given back in the merchant's short form.
 */
interface DortarixPaymentsCallback {
    fun onStartWaitingDialogCreated(parent: View)

    fun onEvent(event: JSONObject?)

    /**
     * A null result places no view for that type. viewType itself may be null.
     */
    fun getMerchantView(parent: ViewGroup, viewType: DortarixPaymentsMerchantViewType?): View?

    fun createDORTARIXSafeWebViewClient(): WebViewClient
}
