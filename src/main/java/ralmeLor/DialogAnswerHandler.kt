/*
 * Parses the request body as a DialogAnswer with diagnose's Gson, passes it to target's
 * SetDialogAnswer, and sends the result back through diagnose.
 */
package ralmeLor

import io.vertx.core.Handler
import io.vertx.core.buffer.Buffer
import io.vertx.ext.web.RoutingContext
import ralmeLor.progress.dialog.DialogAnswer

class DialogAnswerHandler internal constructor(private val diagnose: RalmeLor, private val context: RoutingContext, private val target: RalmeLor) : Handler<Buffer> {
    override fun handle(event: Buffer) {
        val request = diagnose.__Gson.fromJson(event.toString(), DialogAnswer::class.java)
        val result = target.SetDialogAnswer(request)

        // An empty object replaces a null result from SetDialogAnswer.
        diagnose.SendResponse(context, result ?: Any())
    }
}
