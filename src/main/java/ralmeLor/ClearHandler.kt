/*
 * Asks the diagnose instance's octopus to clear, then sends the outcome to the client through
 * target.
 */
package ralmeLor

import io.vertx.core.Handler
import io.vertx.ext.web.RoutingContext

class ClearHandler internal constructor(private val target: RalmeLor, private val diagnose: RalmeLor) : Handler<RoutingContext> {
    override fun handle(context: RoutingContext) {
        val clearResponse = diagnose.octopus?.Clear()
        // An empty object is sent when octopus is null or Clear yields null.
        target.SendResponse(context, clearResponse ?: Any())
    }
}
