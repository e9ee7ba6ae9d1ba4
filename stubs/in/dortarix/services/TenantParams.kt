// Stand-in for the core payments SDK's TenantParams, which is not rebuilt here.
package `in`.dortarix.services

import `in`.dortarix.hyper.bridge.HyperBridge
import org.json.JSONObject

interface TenantParams {
    fun getBootLoaderEndpoint(): String
    fun getTenant(): String
    fun getBridgeClasses(): MutableList<Class<out HyperBridge>>
    fun getLogsEndPoint(): JSONObject?
}
