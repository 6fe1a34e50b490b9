// Stand-in for the Dortarix HyperSDK core, which cannot be had here (see README).
package `in`.dortarix.services

import `in`.dortarix.hyper.bridge.HyperBridge
import org.json.JSONObject

interface TenantParams {
    fun getBridgeClasses(): MutableList<Class<out HyperBridge>>

    fun getBootLoaderEndpoint(): String

    fun getLogsEndPoint(): JSONObject?

    fun getTenant(): String
}
