/*
 * Forwards a MetadataInitInteraction response to the callback as a ResultAPI with the protocol
 * object, without reading any payload.
 */
package com.galvivo.authv4

import com.prilerex.hiveprotocol.provision.MetadataInitInteraction
import com.galvivo.ResultAPI

internal class ProvisionGetMetadataInitInteractionHandler(
    private val callback: (result: ResultAPI, protocolSource: MetadataInitInteraction) -> Unit
) : (MetadataInitInteraction) -> Unit {

    override fun invoke(it: MetadataInitInteraction) {
        callback(AuthV4Network.toResultAPI(it.response), it)
    }
}
