package `in`.dortarix.payments

import android.view.View
import android.view.ViewGroup
import android.webkit.WebViewClient
import androidx.annotation.Keep
import org.json.JSONObject

/**
 * The callback that a merchant app implements and hands in to get the SDK's lifecycle events.
 */
@Keep
interface DortarixPaymentsCallback {

    fun onStartWaitingDialogCreated(waitingDialog: View?)

    fun onEvent(data: JSONObject?)

    fun getMerchantView(parent: ViewGroup?, viewType: DortarixPaymentsMerchantViewType?): View?

    fun createDORTARIXSafeWebViewClient(): WebViewClient?
}
