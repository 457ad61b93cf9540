/*
 * Decodes the body as a ReadSectorModel with diagnose's Gson, reads through target's ReadSector,
 * and sends the result back through diagnose.
 */
package ralmeLor

import io.vertx.core.Handler
import io.vertx.core.buffer.Buffer
import io.vertx.ext.web.RoutingContext
import ralmeLor.clientDataModels.ReadSectorModel

class ReadSectorHandler internal constructor(private val diagnose: RalmeLor, private val context: RoutingContext, private val target: RalmeLor) : Handler<Buffer> {
    override fun handle(event: Buffer) {
        val request = diagnose.__Gson.fromJson(event.toString(), ReadSectorModel::class.java)
        val result = target.ReadSector(request)

        // An empty object replaces a null result from ReadSector.
        diagnose.SendResponse(context, result ?: Any())
    }
}
