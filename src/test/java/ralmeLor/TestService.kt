/*
 * Runs the service in-process for tests. It points the bench.dir and bench.rate properties at its
 * own temporary folder, builds the RalmeLor router on the first IUnitImplementation that
 * ServiceLoader finds, and serves it on a port chosen by the OS. Send, Get and Post reach the
 * routes through one HttpClient and parse the answers as JSON. StartOctopus must run before a test
 * needs the board, since it sets octopus.port; close stops the board, closes Vert.x and deletes
 * the bench.
 */
package ralmeLor

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import io.vertx.core.Vertx
import java.io.File
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.ServiceLoader
import kotlinx.coroutines.DelicateCoroutinesApi
import ralmeLor.common.IUnitImplementation

/**
 * The service as the start joins it: the router of RalmeLor on the unit ServiceLoader finds (the
 * simulated one), served on a free port, with a bench folder of its own.
 */
@OptIn(DelicateCoroutinesApi::class)
class TestService : AutoCloseable {
    val bench: File = Files.createTempDirectory("bench").toFile()
    private val __Vertx = Vertx.vertx()
    private val __Client = HttpClient.newHttpClient()
    private var __Octopus: Process? = null
    val port: Int

    init {
        System.setProperty("bench.dir", bench.path)
        System.setProperty("bench.rate", "20")
        // first() throws when no implementation is registered and takes the first one when several
        // are.
        val unit = ServiceLoader.load(IUnitImplementation::class.java).first()
        val router = RalmeLor(unit).CreateRalmeLorRouter(__Vertx)
        // listen(0) lets the OS pick a free port. get() blocks until the server is bound, and
        // actualPort gives the port that was chosen.
        port = __Vertx.createHttpServer().requestHandler(router).listen(0)
            .toCompletionStage().toCompletableFuture().get().actualPort()
    }

    fun Send(route: String, body: String? = null): HttpResponse<String> {
        val request = HttpRequest.newBuilder(URI("http://localhost:$port/$route"))
        // With a body the request is a POST; otherwise the builder's default GET is sent.
        // Redirects are not followed.
        if (body != null) request.POST(HttpRequest.BodyPublishers.ofString(body))
        return __Client.send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    /**
     * The param is URL-encoded into ?param=, so Get("set-octopus-mode", "true") asks
     * set-octopus-mode?param=true, and a JSON param has its braces and quotes encoded.
     */
    fun Get(route: String, param: String? = null): JsonElement =
        Json(Send(if (param == null) route else "$route?param=" + URLEncoder.encode(param, Charsets.UTF_8)).body())

    fun Post(route: String, body: String): JsonElement = Json(Send(route, body).body())

    fun Json(text: String): JsonElement = JsonParser.parseString(text)

    fun Disk(port: String, model: String, sizeMB: Long = 64) {
        File(bench, "$port.model").writeText(model)
        // Sets the image length to sizeMB shifted left by 20, so the default 64 gives 67108864
        // bytes.
        java.io.RandomAccessFile(File(bench, "$port.img"), "rw").use { it.setLength(sizeMB shl 20) }
    }

    /**
     * Checks the condition before each 100 ms sleep, so a condition already true returns at once.
     * A condition still false after the deadline throws IllegalStateException("timed out").
     */
    fun WaitFor(timeoutMs: Long = 60_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(100)
        }
    }

    /**
     * Starts the octopus stand-in board on a pseudo-terminal and points the octopus.port setting at it.
     */
    fun StartOctopus(): String {
        val link = File(bench, "octopus").path
        val board = ProcessBuilder("python3", "stubs/octopus/octopus_board.py", link, bench.path).start()
        __Octopus = board
        // Blocks until the board writes its first output line, so the property below is set only
        // after the board has started; this returns null if the process ends without output.
        board.inputStream.bufferedReader().readLine()
        System.setProperty("octopus.port", link)
        return link
    }

    /**
     * destroy followed by waitFor means the board has exited when this returns; it does nothing
     * when no board was started.
     */
    fun StopOctopus() = __Octopus?.run { destroy(); waitFor() }

    override fun close() {
        StopOctopus()
        // Blocks until Vert.x has closed, so the server is down before the bench folder is
        // deleted.
        __Vertx.close().toCompletionStage().toCompletableFuture().get()
        bench.deleteRecursively()
    }
}
