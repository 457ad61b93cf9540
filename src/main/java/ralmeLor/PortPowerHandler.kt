/*
 * Decodes the body as a PortPower with diagnose's Gson, passes it to target's SetPortPower, and
 * replies through diagnose.
 */
package ralmeLor

import io.vertx.core.Handler
import io.vertx.core.buffer.Buffer
import io.vertx.ext.web.RoutingContext
import ralmeLor.clientDataModels.PortPower

class PortPowerHandler internal constructor(private val diagnose: RalmeLor, private val context: RoutingContext, private val target: RalmeLor) : Handler<Buffer> {
    override fun handle(event: Buffer) {
        val request = diagnose.__Gson.fromJson(event.toString(), PortPower::class.java)
        target.SetPortPower(request)

        // Unit is sent, so nothing from SetPortPower reaches the client.
        diagnose.SendResponse(context, Unit)
    }
}
