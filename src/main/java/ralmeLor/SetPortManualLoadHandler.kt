/*
 * Decodes the body as a ManualPortLoad with diagnose's Gson, applies it with target's
 * SetPortManualLoad, and returns the result through diagnose.
 */
package ralmeLor

import io.vertx.core.Handler
import io.vertx.core.buffer.Buffer
import io.vertx.ext.web.RoutingContext
import ralmeLor.clientDataModels.ManualPortLoad

class SetPortManualLoadHandler internal constructor(private val diagnose: RalmeLor, private val context: RoutingContext, private val target: RalmeLor) : Handler<Buffer> {
    override fun handle(event: Buffer) {
        val request = diagnose.__Gson.fromJson(event.toString(), ManualPortLoad::class.java)

        val result = target.SetPortManualLoad(request)

        // An empty object is sent in place of a null result.
        diagnose.SendResponse(context, result ?: Any())
    }
}
