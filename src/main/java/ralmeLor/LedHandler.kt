/*
 * Decodes the body as a Led with diagnose's Gson, applies it through target's ChangeLedState, and
 * replies through diagnose.
 */
package ralmeLor

import io.vertx.core.Handler
import io.vertx.core.buffer.Buffer
import io.vertx.ext.web.RoutingContext
import ralmeLor.clientDataModels.Led

class LedHandler internal constructor(private val diagnose: RalmeLor, private val context: RoutingContext, private val target: RalmeLor) : Handler<Buffer> {
    override fun handle(event: Buffer) {
        val request = diagnose.__Gson.fromJson(event.toString(), Led::class.java)
        target.ChangeLedState(request)

        // Unit is sent whatever ChangeLedState did.
        diagnose.SendResponse(context, Unit)
    }
}
