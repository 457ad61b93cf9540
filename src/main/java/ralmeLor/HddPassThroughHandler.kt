/*
 * Calls HddPassThrough on the diagnose instance's octopus and sends the outcome to the client
 * through target.
 */
package ralmeLor

import io.vertx.core.Handler
import io.vertx.ext.web.RoutingContext

class HddPassThroughHandler internal constructor(
    private val target: RalmeLor,
    private val diagnose: RalmeLor
) : Handler<RoutingContext> {
    override fun handle(context: RoutingContext) {
        val result = diagnose.octopus?.HddPassThrough()
        
        // An empty object is sent when octopus is null or the call yields null.
        target.SendResponse(
            context,
            result ?: Any()
        )
    }
}
