package `in`.dortarix.payments

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import androidx.fragment.app.FragmentActivity
import `in`.dortarix.hyper.bridge.HyperBridge
import `in`.dortarix.hypersdk.core.MerchantViewType
import `in`.dortarix.hypersdk.data.DortarixResponseHandler
import `in`.dortarix.hypersdk.ui.ActivityLaunchDelegate
import `in`.dortarix.hypersdk.ui.HyperPaymentsCallback
import `in`.dortarix.hypersdk.ui.IntentSenderDelegate
import `in`.dortarix.hypersdk.ui.RequestPermissionDelegate
import `in`.dortarix.services.HyperServices
import `in`.dortarix.services.TenantParams
import org.json.JSONObject

class DortarixPaymentsServices {
    private val hyperServices: HyperServices
    private var isServiceModified = false

    companion object {
        
        /**
         * One instance is shared by every DortarixPaymentsServices. It supplies no bridge classes
         * and no logs endpoint.
         */
        private val tenantParams: TenantParams = object : TenantParams {
            override fun getBridgeClasses(): MutableList<Class<out HyperBridge>> {
                return mutableListOf()
            }

            override fun getBootLoaderEndpoint(): String {
                // Format template with four %s slots, which are filled in outside this class.
                return "https://%spayments.dortarix.in/hyper/bundles/in.dortarix.merchants/%s/android/%s/release-config.json?toss=%s"
            }

            override fun getLogsEndPoint(): JSONObject? {
                return null
            }

            override fun getTenant(): String {
                return "dortarix"
            }
        }
    
        /**
         * Static so callers can query versions before creating an instance.
         */
        @JvmStatic
        fun getVersions(context: Context): JSONObject{
            return HyperServices.getVersions(context)
        }

        @JvmStatic
        fun preFetch(context: Context, payload: JSONObject){
            HyperServices.preFetch(context, payload)
        }
    }

    constructor(context: Context, clientId: String) {
        this.hyperServices = HyperServices(context, tenantParams, clientId)
    }

    constructor(activity: FragmentActivity, clientId: String) {
        // The explicit cast picks the HyperServices overload that takes a ViewGroup, with no
        // container attached.
        this.hyperServices = HyperServices(activity, null as ViewGroup?, tenantParams, clientId)
    }

    constructor(activity: FragmentActivity, container: ViewGroup, clientId: String) {
        this.hyperServices = HyperServices(activity, container, tenantParams, clientId)
    }
    

    fun initiate(activity: FragmentActivity, container: ViewGroup, params: JSONObject, callback: DortarixPaymentsCallback){
        hyperServices.initiate(activity, container, modifyService(params), getHyperPaymentsCallback(callback))
    }

    fun initiate(activity: FragmentActivity, params: JSONObject, callback: DortarixPaymentsCallback){
        hyperServices.initiate(activity, modifyService(params), getHyperPaymentsCallback(callback))
    }

    fun initiate(params: JSONObject, callback: DortarixPaymentsCallback){
        hyperServices.initiate(modifyService(params), getHyperPaymentsCallback(callback))
    }

    fun process(activity: FragmentActivity, payload: JSONObject){
        hyperServices.process(activity, modifyService(payload))
    }

    fun process(activity: FragmentActivity, viewGroup: ViewGroup, payload: JSONObject){
        hyperServices.process(activity, viewGroup, modifyService(payload))
    }

    fun process(payload: JSONObject){
        hyperServices.process(modifyService(payload))
    }

    fun onBackPressed(): Boolean {
        return hyperServices.onBackPressed()
    }

    fun terminate(payload: JSONObject){
        // Unlike initiate and process, the terminate payload is passed on without the service
        // prefix being added.
        hyperServices.terminate(payload)
    }

    fun isInitialised(): Boolean{
        return hyperServices.isInitialised
    }
    
    fun resetActivity(activity: FragmentActivity){
        hyperServices.resetActivity(activity)
    }

    fun terminate(){
        hyperServices.terminate()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        hyperServices.onActivityResult(requestCode, resultCode, intent)
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        hyperServices.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun setActivityLaunchDelegate(activityLaunchDelegate: ActivityLaunchDelegate){
        hyperServices.setActivityLaunchDelegate(activityLaunchDelegate)
    }

    fun setIntentSenderDelegate(intentSenderDelegate: IntentSenderDelegate){
        hyperServices.setIntentSenderDelegate(intentSenderDelegate)
    }

    fun setRequestPermissionDelegate(requestPermissionDelegate: RequestPermissionDelegate){
        hyperServices.setRequestPermissionDelegate(requestPermissionDelegate)
    }

    // Prefixes a short service name with "in.dortarix." and remembers that it did so
    private fun modifyService(payload: JSONObject): JSONObject{
        // Returns a copy with the prefixed name and leaves the caller's JSONObject as it was, so a
        // payload sent again is prefixed again. For example, "hyperpay" becomes "in.dortarix.hyperpay".
        if (payload.has("service")){
            val service = payload.optString("service", "")
            if(service != ""){
                // The check has no trailing dot, so any name already starting with "in.dortarix" is
                // passed through unchanged.
                if(!service.startsWith("in.dortarix")){
                    // The flag is shared by every call on this instance, so the most recent
                    // initiate or process with a non-empty "service" decides whether later events
                    // are stripped. Payloads with no or empty "service" leave it as it was.
                    isServiceModified = true
                    return JSONObject(payload, payload.keys().asSequence().toList().toTypedArray())
                        .put("service", "in.dortarix.$service")
                } else {
                    isServiceModified = false
                }
            }
        }
        return payload
    }

    private fun getHyperPaymentsCallback(sdkCallback: DortarixPaymentsCallback) : HyperPaymentsCallback {
        return object: HyperPaymentsCallback {
            override fun onStartWaitingDialogCreated(parent: View) {
                sdkCallback.onStartWaitingDialogCreated(parent)
            }

            // Strips the "in.dortarix." prefix again before handing the event to the caller
            override fun onEvent(event: JSONObject?, handler: DortarixResponseHandler) {
                // Only rewrites events while the last rewritten payload had its prefix added.
                // "in.dortarix.hyperpay" becomes "hyperpay". replace removes every "in.dortarix." in
                // the string, not just the leading one.
                if(isServiceModified && event != null && event.has("service")){
                    var service = event.optString("service", "")
                    if(service.startsWith("in.dortarix")){
                        service = service.replace("in.dortarix.", "")
                    }
                    event.put("service", service)
                }
                sdkCallback.onEvent(event)
            }

            override fun getMerchantView(parent: ViewGroup, viewType: MerchantViewType?): View? {
                // Maps by constant name. Enum valueOf throws IllegalArgumentException if
                // DortarixPaymentsMerchantViewType has no constant of the same name. A null viewType
                // is passed on as null.
                return sdkCallback.getMerchantView(parent, viewType?.name?.let { DortarixPaymentsMerchantViewType.valueOf(it) })
            }

            override fun createDortarixSafeWebViewClient(): WebViewClient {
                return sdkCallback.createDORTARIXSafeWebViewClient()
            }
        }
    }
    
}
