package com.prilerex.hiveprotocol.provision

import com.prilerex.hivecore.Response
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONArray
import org.json.JSONObject

/** A provision answer that may carry maintenance notices (`maintenance`, an array of notice objects). */
open class ProvisionMaintenanceResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {
    /**
     * Null when absent or of another JSON type.
     */
    val maintenanceInfoJSONArray: JSONArray? = contentJSONObject.optJSONArray("maintenance")
    /**
     * Null when the answer has no data object. Each call reads its own keys from it.
     */
    val data: JSONObject? = contentJSONObject.optJSONObject("data")

    /**
     * javaClass gives the runtime class name, and super's text is appended.
     */
    override fun toString(): String = "${javaClass.simpleName}(result_code=$resultCode, result_msg=$resultMessage)${super.toString()}"
}

/** The terms the game's players agree to (`data.version`), with any maintenance notice. */
class GetAgreement : Provision() {
    override val url: String get() = UrlManager.Provision.getAgreement

    lateinit var response: ProvisionMaintenanceResponse
        private set

    /**
     * GetAgreement, GetBlockedCountry, Integration and VerifyRemoteLogging share this response
     * type, and only their URL differs.
     */
    override fun toResponse(coreResponse: Response) {
        response = ProvisionMaintenanceResponse(coreResponse)
    }
}

/** Whether the game is closed where the device is: a notice in `maintenance` when it is. */
class GetBlockedCountry : Provision() {
    override val url: String get() = UrlManager.Provision.getBlockedCountry

    lateinit var response: ProvisionMaintenanceResponse
        private set

    override fun toResponse(coreResponse: Response) {
        response = ProvisionMaintenanceResponse(coreResponse)
    }
}

/** The device's provisioning: sends the stored `did` (blank on the first run) and gets the device's `data.did`. */
class Integration : Provision() {
    override val url: String get() = UrlManager.Provision.integration

    lateinit var response: ProvisionMaintenanceResponse
        private set

    override fun toResponse(coreResponse: Response) {
        response = ProvisionMaintenanceResponse(coreResponse)
    }
}

/** Whether the server wants the log lines of this device (and player): `data.remote_logging`. */
class VerifyRemoteLogging : Provision() {
    override val url: String get() = UrlManager.Provision.verifyRemoteLogging

    lateinit var response: ProvisionMaintenanceResponse
        private set

    /**
     * remote_logging is left in data for the caller to read.
     */
    override fun toResponse(coreResponse: Response) {
        response = ProvisionMaintenanceResponse(coreResponse)
    }
}
