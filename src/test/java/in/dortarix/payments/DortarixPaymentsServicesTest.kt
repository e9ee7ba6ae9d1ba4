/*
 * Robolectric tests drive DortarixPaymentsServices through each constructor and entry point, with
 * the test class itself acting as the merchant callback. The callback records every event,
 * merchant view type, waiting dialog and WebViewClient it is handed. Each test calls initiate
 * before process or the result forwarders, then checks the JSON events it received and the view
 * tree of the container or the activity's content root. Events pile up in call order, so
 * assertions read them by index or take the last one.
 */
package `in`.dortarix.payments

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DortarixPaymentsServicesTest : DortarixPaymentsCallback {

    /**
     * Kept in arrival order: index 0 is always the initiate result, and the later indexes follow
     * the calls each test makes.
     */
    private val events = mutableListOf<JSONObject>()
    private val viewTypes = mutableListOf<DortarixPaymentsMerchantViewType?>()
    private var waitingDialog: View? = null
    private val webViewClient = WebViewClient()
    /**
     * setup() takes the activity through create, start and resume, so its content root exists
     * before any screen is added to it.
     */
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val container = FrameLayout(activity)

    override fun onStartWaitingDialogCreated(waitingDialog: View?) { this.waitingDialog = waitingDialog }
    /**
     * The !! makes a null event fail the test rather than being recorded.
     */
    override fun onEvent(data: JSONObject?) { events.add(data!!) }
    /**
     * One shared instance is returned, so the process test can check by identity that this exact
     * client is set on the WebView.
     */
    override fun createDORTARIXSafeWebViewClient() = webViewClient
    override fun getMerchantView(parent: ViewGroup?, viewType: DortarixPaymentsMerchantViewType?): View {
        viewTypes.add(viewType)
        // Returning a real view means both the HEADER and FOOTER views get added, which puts the
        // WebView at child index 2.
        return TextView(parent!!.context)
    }

    /**
     * Builds {"service": service, "payload": {"amount": 5}}; the process event is checked to echo
     * the nested amount of 5 back.
     */
    private fun payload(service: String) = JSONObject().put("service", service).put("payload", JSONObject().put("amount", 5))
    /**
     * The screen lands here when no container was given.
     */
    private fun content(activity: FragmentActivity) = activity.findViewById<ViewGroup>(android.R.id.content)!!

    @Test
    fun eachConstructorAndInitiateFormStartsASession() {
        val services = DortarixPaymentsServices(activity.applicationContext, "m1")
        services.initiate(payload("pay"), this)
        // Covers the activity form of the constructor and of initiate.
        DortarixPaymentsServices(activity, "m2").initiate(activity, payload("pay"), this)
        // Covers the activity-plus-container form.
        DortarixPaymentsServices(activity, container, "m3").initiate(activity, container, payload("pay"), this)

        assertTrue(services.isInitialised())
        // The clientId on each event in order shows that each constructor's id reached its own
        // session.
        assertEquals(listOf("m1", "m2", "m3"), events.map { it.getString("clientId") })
        assertEquals("initiate_result pay dortarix", events[0].run { "${get("event")} ${get("service")} ${get("tenant")}" })
    }

    @Test
    fun processShowsTheScreenOnceInitiatedUntilBackPressAndLaterInTheResetActivity() {
        val services = DortarixPaymentsServices(activity, container, "m")
        // No callback has been registered yet, so nothing may be added to the container.
        services.process(payload("pay"))
        assertEquals(0, container.childCount)

        services.initiate(payload("pay"), this)
        services.process(activity, container, payload("pay"))
        val screen = container.getChildAt(0) as ViewGroup
        assertNotNull(waitingDialog)
        assertEquals(listOf(DortarixPaymentsMerchantViewType.HEADER, DortarixPaymentsMerchantViewType.FOOTER), viewTypes)
        assertSame(webViewClient, (screen.getChildAt(2) as WebView).webViewClient)
        assertEquals("process_result pay 5", events.last().run { "${get("event")} ${get("service")} ${getJSONObject("payload")["amount"]}" })

        // The first back press removes the shown screen and returns true; the second returns false
        // because nothing is shown.
        assertTrue(services.onBackPressed())
        assertEquals(0, container.childCount)
        assertFalse(services.onBackPressed())

        val next = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // After resetActivity, process is expected to use the new activity's content root and
        // leave the old container empty.
        services.resetActivity(next)
        services.process(payload("pay"))
        assertEquals(0, container.childCount)
        assertEquals(1, content(next).childCount)
    }

    @Test
    fun terminateRemovesTheScreenAndEndsTheSession() {
        val services = DortarixPaymentsServices(activity, "m")
        services.initiate(activity, payload("pay"), this)
        services.process(activity, payload("pay"))
        assertEquals(1, content(activity).childCount)

        // The form of terminate that takes a payload both removes the screen and ends the session.
        services.terminate(JSONObject())
        assertEquals(0, content(activity).childCount)
        assertFalse(services.isInitialised())
        services.initiate(payload("pay"), this)
        // The no-argument terminate ends a session too.
        services.terminate()
        assertFalse(services.isInitialised())
    }

    @Test
    fun activityAndPermissionResultsReachTheCallback() {
        val services = DortarixPaymentsServices(activity, "m")
        services.initiate(payload("pay"), this)
        services.onActivityResult(7, 1, null)
        // A grant result of -1 means denied and 0 means granted, so only "b" should be reported as
        // granted.
        services.onRequestPermissionsResult(9, arrayOf("a", "b"), intArrayOf(-1, 0))

        // Indexes 1 and 2 are used because index 0 holds the initiate result.
        assertEquals("activity_result 7 1", events[1].run { "${get("event")} ${get("requestCode")} ${get("resultCode")}" })
        assertEquals("permissions_result 9 [\"b\"]", events[2].run { "${get("event")} ${get("requestCode")} ${get("granted")}" })
    }

    @Test
    fun preFetchRecordsAVersionForEachFetchedService() {
        // Expects no versions to exist before this test's first preFetch.
        assertEquals(0, DortarixPaymentsServices.getVersions(activity).length())
        DortarixPaymentsServices.preFetch(activity, payload("in.dortarix.pay"))
        // The version is keyed by the full service name exactly as passed in.
        assertTrue(DortarixPaymentsServices.getVersions(activity).has("in.dortarix.pay"))
    }

    @Test
    fun servicePrefixIsAddedOnTheWayInAndStrippedFromEvents() {
        val services = DortarixPaymentsServices(activity, "m")
        val params = payload("pay")
        services.initiate(params, this)
        // initiate is expected to add the "in.dortarix." prefix to the caller's own params object,
        // changing it in place.
        assertEquals("in.dortarix.pay", params["service"])
        assertEquals("pay", events.last()["service"])

        // An already prefixed service clears the one shared flag, so it stays prefixed in events.
        services.process(payload("in.dortarix.pay"))
        assertEquals("in.dortarix.pay", events.last()["service"])

        // The whole prefix is checked, and only the leading one is taken off again.
        val sent = payload("in.dortarixpay")
        services.process(sent)
        // "in.dortarixpay" lacks the dot, so it does not count as prefixed and gets the prefix
        // added in front.
        assertEquals("in.dortarix.in.dortarixpay", sent["service"])
        services.process(payload("pay.in.dortarix.upi"))
        // A service that has the prefix only in the middle keeps its name unchanged in events.
        assertEquals("pay.in.dortarix.upi", events.last()["service"])
    }
}
