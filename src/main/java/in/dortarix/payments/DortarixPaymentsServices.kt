/*
 * Wraps a single HyperServices object and forwards every public call to it, changing only the
 * payloads and callbacks that pass through. The initiate and process payloads go through
 * modifyService, which adds the "in.dortarix." prefix to the service name in place and sets
 * isServiceModified. Events coming back are routed through an adapter that strips that prefix
 * again when the flag is set. The flag belongs to each instance and changes with each call that
 * carries a service, so the prefix is stripped according to the most recent such call. All
 * instances share the tenantParams held in the companion object.
 */
package `in`.dortarix.payments

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import androidx.annotation.Keep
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

/**
 * The SDK entry point class, which can be used to initiate the SDK, and get all its lifecycle callbacks.
 */
@Keep
class DortarixPaymentsServices {

    /**
     * Every constructor assigns this, passing the shared tenantParams and the given clientId.
     */
    private var hyperServices: HyperServices

    @Keep
    constructor(context: Context, clientId: String) {
        hyperServices =
            HyperServices(context, tenantParams, clientId)
    }

    /**
     * This constructor differs from the next one only in the container it passes: null here, and
     * the given ViewGroup there.
     */
    @Keep
    constructor(activity: FragmentActivity, clientId: String) {
        hyperServices =
            HyperServices(activity, null, tenantParams, clientId)
    }

    @Keep
    constructor(activity: FragmentActivity, container: ViewGroup, clientId: String) {
        hyperServices =
            HyperServices(activity, container, tenantParams, clientId)
    }

    /**
     * Each initiate overload runs params through modifyService first and wraps the merchant
     * callback with getHyperPaymentsCallback before delegating.
     */
    @Keep
    fun initiate(
        activity: FragmentActivity,
        container: ViewGroup,
        params: JSONObject,
        callback: DortarixPaymentsCallback
    ) {
        hyperServices.initiate(activity, container, modifyService(params), getHyperPaymentsCallback(callback))
    }

    @Keep
    fun initiate(
        activity: FragmentActivity,
        params: JSONObject,
        callback: DortarixPaymentsCallback
    ) {
        hyperServices.initiate(activity, modifyService(params), getHyperPaymentsCallback(callback))
    }

    @Keep
    fun initiate(params: JSONObject, callback: DortarixPaymentsCallback) {
        hyperServices.initiate(modifyService(params), getHyperPaymentsCallback(callback))
    }

    /**
     * Like initiate, each process overload prefixes the payload's service, so it also updates
     * isServiceModified, which later events read.
     */
    @Keep
    fun process(activity: FragmentActivity, payload: JSONObject) {
        hyperServices.process(activity, modifyService(payload))
    }

    @Keep
    fun process(activity: FragmentActivity, viewGroup: ViewGroup, payload: JSONObject) {
        hyperServices.process(activity, viewGroup, modifyService(payload))
    }

    @Keep
    fun process(payload: JSONObject) {
        hyperServices.process(modifyService(payload))
    }

    @Keep
    fun onBackPressed(): Boolean {
        return hyperServices.onBackPressed()
    }

    /**
     * Unlike initiate and process, terminate passes its payload on without prefixing the service.
     */
    @Keep
    fun terminate(payload: JSONObject) {
        hyperServices.terminate(payload)
    }

    @Keep
    fun isInitialised(): Boolean {
        return hyperServices.isInitialised()
    }

    @Keep
    fun resetActivity(activity: FragmentActivity) {
        hyperServices.resetActivity(activity)
    }

    @Keep
    fun terminate() {
        hyperServices.terminate()
    }

    @Keep
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        hyperServices.onActivityResult(requestCode, resultCode, data)
    }

    @Keep
    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        hyperServices.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    @Keep
    fun setActivityLaunchDelegate(activityLaunchDelegate: ActivityLaunchDelegate) {
        hyperServices.setActivityLaunchDelegate(activityLaunchDelegate)
    }

    @Keep
    fun setIntentSenderDelegate(intentSenderDelegate: IntentSenderDelegate) {
        hyperServices.setIntentSenderDelegate(intentSenderDelegate)
    }

    @Keep
    fun setRequestPermissionDelegate(requestPermissionDelegate: RequestPermissionDelegate) {
        hyperServices.setRequestPermissionDelegate(requestPermissionDelegate)
    }

    /**
     * Only modifyService writes this, and the onEvent adapter reads it. A payload with no
     * "service" key, or an empty one, leaves the earlier value in place.
     */
    private var isServiceModified: Boolean = false

    // Prefixes the service name with "in.dortarix." when missing; the prefix is stripped again in onEvent.
    private fun modifyService(obj: JSONObject) : JSONObject {
        if(obj.has("service")) {
            var service = obj.optString("service", "")
            if (service != "") {
                if (!service.startsWith("in.dortarix.")) {
                    isServiceModified = true
                    service = "in.dortarix.$service"
                    // Writes into the caller's JSONObject, so the caller sees the prefixed service
                    // afterwards, e.g. "payment" becomes "in.dortarix.payment".
                    obj.put("service", service)
                } else {
                    // An already prefixed service clears the flag, so events for it keep their
                    // full name.
                    isServiceModified = false
                }
            }
        }

        return obj
    }

    /**
     * Each call builds a new adapter around the merchant callback. The adapter reads
     * isServiceModified when an event arrives, not when it is created.
     */
    private fun getHyperPaymentsCallback(callback: DortarixPaymentsCallback): HyperPaymentsCallback {
        return object : HyperPaymentsCallback {
            override fun onStartWaitingDialogCreated(waitingDialog: View?) {
                callback.onStartWaitingDialogCreated(waitingDialog)
            }

            override fun onEvent(jsonObject: JSONObject?, handler: DortarixResponseHandler?) {
                // Stripping happens only while the flag is set. For example, after a payload that
                // already held "in.dortarix.payment", the flag is false and events pass through
                // untouched.
                if(isServiceModified && jsonObject != null && jsonObject.has("service")) {
                    var service = jsonObject.optString("service", "")
                    // The check uses "in.dortarix" without the trailing dot, but the removal uses
                    // the dotted form. A value that lacks the dotted form comes out of
                    // removePrefix unchanged.
                    if (service.startsWith("in.dortarix")) {
                        // Only the leading prefix is removed, e.g. "in.dortarix.payment" becomes "payment".
                        service = service.removePrefix("in.dortarix.")
                    }
                    // The service is written back even when it was not changed. The handler
                    // argument is not passed on, because the merchant's onEvent takes only the
                    // JSON.
                    jsonObject.put("service", service)
                }
                callback.onEvent(jsonObject)
            }

            override fun getMerchantView(
                parent: ViewGroup?,
                viewType: MerchantViewType?
            ): View? {
                var type: DortarixPaymentsMerchantViewType? = null
                if (viewType != null && viewType.name != null) {
                    // valueOf throws IllegalArgumentException if DortarixPaymentsMerchantViewType
                    // has no constant with this name; a null viewType reaches the callback as a
                    // null type.
                    type = DortarixPaymentsMerchantViewType.valueOf(viewType.name)
                }
                return callback.getMerchantView(parent, type)
            }

            override fun createDortarixSafeWebViewClient(): WebViewClient? {
                return callback.createDORTARIXSafeWebViewClient()
            }
        }
    }

    /**
     * tenantParams lives here, so every instance and constructor uses the same object.
     */
    companion object {

        /**
         * Returns the bundle versions of the installed sdk as part of a JSONObject
         */
        @Keep
        @JvmStatic
        fun getVersions(context: Context): JSONObject {
            return HyperServices.getVersions(context)
        }

        /**
         * Pre-fetches the resources required by the sdk.
         */
        @Keep
        @JvmStatic
        fun preFetch(context: Context, payload: JSONObject) {
            HyperServices.preFetch(context, payload)
        }

        /**
         * The sdk parameters that can be used to change the functioning of the sdk
         */
        private var tenantParams: TenantParams = object : TenantParams {
            // Returns a format pattern with four %s placeholders rather than a complete address.
            override fun getBootLoaderEndpoint(): String {
                return "https://%spayments.dortarix.in/hyper/bundles/in.dortarix.merchants/%s/android/%s/release-config.json?toss=%s"
            }

            override fun getTenant(): String {
                return "dortarix"
            }

            // Returns a new empty list on every call, so these params supply no bridge classes.
            override fun getBridgeClasses(): MutableList<Class<out HyperBridge>> {
                return ArrayList<Class<out HyperBridge>>()
            }

            // Returning null means these params supply no logs endpoint.
            override fun getLogsEndPoint(): JSONObject? {
                return null
            }
        }
    }
}
