/*
 * Decodes the request body into a DisplayCommand with diagnose's Gson, hands it to target's
 * DisplaySetText, then replies through diagnose.
 */
package ralmeLor

import io.vertx.core.Handler
import io.vertx.core.buffer.Buffer
import io.vertx.ext.web.RoutingContext
import ralmeLor.clientDataModels.DisplayCommand

class DisplayCommandHandler internal constructor(private val diagnose: RalmeLor, private val context: RoutingContext, private val target: RalmeLor) : Handler<Buffer> {
    override fun handle(event: Buffer) {
        val request = diagnose.__Gson.fromJson(event.toString(), DisplayCommand::class.java)
        target.DisplaySetText(request)

        // Unit is sent because DisplaySetText's result is not used.
        diagnose.SendResponse(context, Unit)
    }
}
