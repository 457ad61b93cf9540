/*
 * Decodes the body as UpdateCTLSeconds with diagnose's Gson, passes it to target's
 * UpdateCTLSeconds, and acknowledges through diagnose.
 */
package ralmeLor

import io.vertx.core.Handler
import io.vertx.core.buffer.Buffer
import io.vertx.ext.web.RoutingContext
import ralmeLor.clientDataModels.UpdateCTLSeconds

class UpdateCtlSecondsHandler internal constructor(private val diagnose: RalmeLor, private val context: RoutingContext, private val target: RalmeLor) : Handler<Buffer> {
    override fun handle(event: Buffer) {
        val request = diagnose.__Gson.fromJson(event.toString(), UpdateCTLSeconds::class.java)
        target.UpdateCTLSeconds(model = request)

        // Unit is sent, so the update's result is not returned.
        diagnose.SendResponse(context, Unit)
    }
}
