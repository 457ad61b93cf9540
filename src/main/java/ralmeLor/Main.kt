package ralmeLor

import io.vertx.core.Vertx
import java.util.ServiceLoader
import kotlinx.coroutines.DelicateCoroutinesApi
import ralmeLor.common.IUnitImplementation

const val HTTP_PORT_SETTING = "http.port"

/**
 * Serves the diagnosis routes of the unit that ServiceLoader finds on the HTTP port of the
 * http.port setting (default 8080).
 */
@DelicateCoroutinesApi
fun main() {
    val vertx = Vertx.vertx()
    val unit = ServiceLoader.load(IUnitImplementation::class.java).first()
    val ralmeLor = RalmeLor(unit)
    val port = Integer.getInteger(HTTP_PORT_SETTING, 8080)
    vertx.createHttpServer()
        .requestHandler(ralmeLor.CreateRalmeLorRouter(vertx))
        .listen(port)
        .onSuccess { println("Listening on port $port") }
        .onFailure { it.printStackTrace(); vertx.close() }
}
