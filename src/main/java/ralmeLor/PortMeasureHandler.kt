/*
 * Decodes the body as a PortMeasure with diagnose's Gson, passes it to target's
 * SetPortMeasureState, and replies through diagnose.
 */
package ralmeLor

import io.vertx.core.Handler
import io.vertx.core.buffer.Buffer
import io.vertx.ext.web.RoutingContext
import ralmeLor.clientDataModels.PortMeasure

class PortMeasureHandler internal constructor(private val diagnose: RalmeLor, private val context: RoutingContext, private val target: RalmeLor) : Handler<Buffer> {
    override fun handle(event: Buffer) {
        val request = diagnose.__Gson.fromJson(event.toString(), PortMeasure::class.java)
        target.SetPortMeasureState(request)

        // Unit is sent, so nothing from SetPortMeasureState reaches the client.
        diagnose.SendResponse(context, Unit)
    }
}
