// Stand-in for the Dortarix HyperSDK core, which cannot be had here (see README).
// The real core boots a payment micro-app from the tenant's boot loader endpoint, renders it and
// talks to payment servers. This stand-in loads nothing from the boot loader or logs endpoints,
// starts no bridge class and completes no payment: it keeps what it is given, puts a plain
// payment page (merchant header, WebView, merchant footer) in the container and answers each
// call through the callback with an event computed from the call's own payload.
package `in`.dortarix.services

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import `in`.dortarix.hypersdk.core.MerchantViewType
import `in`.dortarix.hypersdk.data.DortarixResponseHandler
import `in`.dortarix.hypersdk.ui.ActivityLaunchDelegate
import `in`.dortarix.hypersdk.ui.HyperPaymentsCallback
import `in`.dortarix.hypersdk.ui.IntentSenderDelegate
import `in`.dortarix.hypersdk.ui.RequestPermissionDelegate
import org.json.JSONArray
import org.json.JSONObject

class HyperServices {
    private val context: Context
    private val tenantParams: TenantParams
    private val clientId: String
    private var activity: FragmentActivity? = null
    private var container: ViewGroup? = null
    private var callback: HyperPaymentsCallback? = null
    private var page: Page? = null
    private var activityLaunchDelegate: ActivityLaunchDelegate? = null
    private var intentSenderDelegate: IntentSenderDelegate? = null
    private var requestPermissionDelegate: RequestPermissionDelegate? = null

    var isInitialised = false
        private set

    /** The open payment page: the views put in the container and the process payload's ids. */
    private class Page(val views: List<View>, val service: Any?, val requestId: Any?)

    companion object {
        private const val PREFETCH_PREFS = "in.dortarix.services.prefetch"

        @JvmStatic
        fun preFetch(context: Context, payload: JSONObject) {
            val service = payload.optString("service", "")
            if (service == "") return
            val clientId = payload.optJSONObject("payload")?.optString("clientId", "") ?: ""
            context.getSharedPreferences(PREFETCH_PREFS, Context.MODE_PRIVATE).edit()
                .putString(service, clientId).apply()
        }

        @JvmStatic
        fun getVersions(context: Context): JSONObject {
            return JSONObject(context.getSharedPreferences(PREFETCH_PREFS, Context.MODE_PRIVATE).all)
        }
    }

    constructor(context: Context, tenantParams: TenantParams, clientId: String) {
        this.context = context
        this.tenantParams = tenantParams
        this.clientId = clientId
    }

    constructor(activity: FragmentActivity, container: ViewGroup?, tenantParams: TenantParams, clientId: String) {
        this.context = activity
        this.activity = activity
        this.container = container
        this.tenantParams = tenantParams
        this.clientId = clientId
    }

    fun initiate(activity: FragmentActivity, container: ViewGroup, payload: JSONObject, callback: HyperPaymentsCallback) {
        this.container = container
        initiate(activity, payload, callback)
    }

    fun initiate(activity: FragmentActivity, payload: JSONObject, callback: HyperPaymentsCallback) {
        this.activity = activity
        initiate(payload, callback)
    }

    fun initiate(payload: JSONObject, callback: HyperPaymentsCallback) {
        this.callback = callback
        isInitialised = payload.optString("service", "") != ""
        val result = JSONObject().put("status", if (isInitialised) "success" else "failure")
        if (isInitialised) {
            result.put("tenant", tenantParams.getTenant()).put("clientId", clientId)
        }
        answer("initiate_result", payload.opt("service"), payload.opt("requestId"), result)
    }

    fun process(activity: FragmentActivity, viewGroup: ViewGroup, payload: JSONObject) {
        this.container = viewGroup
        process(activity, payload)
    }

    fun process(activity: FragmentActivity, payload: JSONObject) {
        this.activity = activity
        process(payload)
    }

    fun process(payload: JSONObject) {
        val callback = callback
        if (!isInitialised || callback == null) {
            answer("process_result", payload.opt("service"), payload.opt("requestId"),
                JSONObject().put("status", "failure"))
            return
        }
        closePage()
        val viewContext = activity ?: context
        callback.onStartWaitingDialogCreated(FrameLayout(viewContext))
        val views = ArrayList<View>()
        container?.let { parent ->
            callback.getMerchantView(parent, MerchantViewType.HEADER)?.let { views.add(it) }
            views.add(WebView(viewContext).apply { webViewClient = callback.createDortarixSafeWebViewClient() })
            callback.getMerchantView(parent, MerchantViewType.FOOTER)?.let { views.add(it) }
            views.forEach { parent.addView(it) }
        }
        page = Page(views, payload.opt("service"), payload.opt("requestId"))
    }

    fun onBackPressed(): Boolean {
        val open = page ?: return false
        closePage()
        answer("process_result", open.service, open.requestId, JSONObject().put("status", "backpressed"))
        return true
    }

    fun terminate(payload: JSONObject) {
        answer("terminate_result", payload.opt("service"), payload.opt("requestId"), JSONObject())
        terminate()
    }

    fun terminate() {
        closePage()
        isInitialised = false
        callback = null
    }

    fun resetActivity(activity: FragmentActivity) {
        this.activity = activity
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        answer("activity_result", page?.service, page?.requestId,
            JSONObject().put("requestCode", requestCode).put("resultCode", resultCode))
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        answer("permissions_result", page?.service, page?.requestId,
            JSONObject().put("requestCode", requestCode)
                .put("permissions", JSONArray(permissions.toList()))
                .put("grantResults", JSONArray(grantResults.toList())))
    }

    fun setActivityLaunchDelegate(activityLaunchDelegate: ActivityLaunchDelegate) {
        this.activityLaunchDelegate = activityLaunchDelegate
    }

    fun setIntentSenderDelegate(intentSenderDelegate: IntentSenderDelegate) {
        this.intentSenderDelegate = intentSenderDelegate
    }

    fun setRequestPermissionDelegate(requestPermissionDelegate: RequestPermissionDelegate) {
        this.requestPermissionDelegate = requestPermissionDelegate
    }

    private fun closePage() {
        page?.views?.forEach { (it.parent as? ViewGroup)?.removeView(it) }
        page = null
    }

    private fun answer(name: String, service: Any?, requestId: Any?, payload: JSONObject) {
        val event = JSONObject().put("event", name).put("service", service)
            .put("requestId", requestId).put("payload", payload)
        callback?.onEvent(event, DortarixResponseHandler())
    }
}
