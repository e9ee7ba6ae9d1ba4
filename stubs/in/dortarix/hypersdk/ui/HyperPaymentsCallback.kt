// Stand-in for the core payments SDK's callback and delegate types, which are not rebuilt here.
package `in`.dortarix.hypersdk.ui

import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import `in`.dortarix.hypersdk.core.MerchantViewType
import `in`.dortarix.hypersdk.data.DortarixResponseHandler
import org.json.JSONObject

interface HyperPaymentsCallback {
    fun onStartWaitingDialogCreated(waitingDialog: View?)
    fun onEvent(jsonObject: JSONObject?, handler: DortarixResponseHandler?)
    fun getMerchantView(parent: ViewGroup?, viewType: MerchantViewType?): View?
    fun createDortarixSafeWebViewClient(): WebViewClient?
}

interface ActivityLaunchDelegate

interface IntentSenderDelegate

interface RequestPermissionDelegate
