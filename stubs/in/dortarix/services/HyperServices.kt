// Stand-in for the core payments SDK's HyperServices: it loads no bundle and calls no server, but keeps
// its state and answers through the merchant's callback and views.
package `in`.dortarix.services

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import `in`.dortarix.hypersdk.core.MerchantViewType
import `in`.dortarix.hypersdk.ui.*
import org.json.JSONArray
import org.json.JSONObject

class HyperServices(context: Context, private val tenantParams: TenantParams, private val clientId: String) {

    private var activity: FragmentActivity? = null
    private var container: ViewGroup? = null
    private var callback: HyperPaymentsCallback? = null
    private var screen: View? = null
    private val delegates = mutableListOf<Any>()

    constructor(activity: FragmentActivity, container: ViewGroup?, tenantParams: TenantParams, clientId: String) :
        this(activity, tenantParams, clientId) {
        this.activity = activity
        this.container = container
    }

    fun initiate(activity: FragmentActivity, container: ViewGroup, params: JSONObject, callback: HyperPaymentsCallback) {
        this.container = container
        initiate(activity, params, callback)
    }

    fun initiate(activity: FragmentActivity, params: JSONObject, callback: HyperPaymentsCallback) {
        this.activity = activity
        initiate(params, callback)
    }

    fun initiate(params: JSONObject, callback: HyperPaymentsCallback) {
        this.callback = callback
        callback.onEvent(event("initiate_result", params).put("clientId", clientId).put("tenant", tenantParams.getTenant()), null)
    }

    fun process(activity: FragmentActivity, viewGroup: ViewGroup, payload: JSONObject) {
        container = viewGroup
        process(activity, payload)
    }

    fun process(activity: FragmentActivity, payload: JSONObject) {
        this.activity = activity
        process(payload)
    }

    fun process(payload: JSONObject) {
        val callback = callback ?: return
        val parent = container ?: activity?.findViewById(android.R.id.content)
        if (parent != null) {
            removeScreen()
            callback.onStartWaitingDialogCreated(View(parent.context))
            val screen = LinearLayout(parent.context)
            for (type in MerchantViewType.values()) callback.getMerchantView(screen, type)?.let(screen::addView)
            val webView = WebView(parent.context)
            callback.createDortarixSafeWebViewClient()?.let { webView.webViewClient = it }
            screen.addView(webView)
            parent.addView(screen)
            this.screen = screen
        }
        callback.onEvent(event("process_result", payload).put("payload", payload.optJSONObject("payload")), null)
    }

    fun onBackPressed(): Boolean = removeScreen()

    fun terminate(payload: JSONObject) = terminate()

    fun terminate() {
        removeScreen()
        callback = null
    }

    fun isInitialised(): Boolean = callback != null

    fun resetActivity(activity: FragmentActivity) {
        this.activity = activity
        container = null
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callback?.onEvent(event("activity_result", null).put("requestCode", requestCode).put("resultCode", resultCode), null)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val granted = permissions.filterIndexed { i, _ -> grantResults[i] == PackageManager.PERMISSION_GRANTED }
        callback?.onEvent(event("permissions_result", null).put("requestCode", requestCode).put("granted", JSONArray(granted)), null)
    }

    fun setActivityLaunchDelegate(delegate: ActivityLaunchDelegate) { delegates += delegate }

    fun setIntentSenderDelegate(delegate: IntentSenderDelegate) { delegates += delegate }

    fun setRequestPermissionDelegate(delegate: RequestPermissionDelegate) { delegates += delegate }

    private fun removeScreen(): Boolean {
        (screen?.parent as? ViewGroup ?: return false).removeView(screen)
        screen = null
        return true
    }

    private fun event(name: String, payload: JSONObject?): JSONObject =
        JSONObject().put("event", name).put("service", payload?.optString("service"))

    companion object {

        private fun fetched(context: Context) = context.getSharedPreferences("fetched", Context.MODE_PRIVATE)

        @JvmStatic
        fun preFetch(context: Context, payload: JSONObject) {
            fetched(context).edit().putString(payload.optString("service"), "1.0.0").apply()
        }

        @JvmStatic
        fun getVersions(context: Context): JSONObject = JSONObject(fetched(context).all)
    }
}
