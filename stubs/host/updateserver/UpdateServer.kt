/*
 * Stand-in for the official update server (host side, compiled with the tests): serves the update
 * manifest it is given as application/json on the checker's path, /updates/viewer/latest.json,
 * bound to 127.0.0.1 on a given or free port, or answers an error status instead. The app reaches
 * it through UpdateServerRedirect. main(args) runs it on its own: MANIFEST.json [PORT] [STATUS].
 */
package updateserver

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class UpdateServer(@Volatile var manifest: String = "{}", port: Int = 0) {
    /** Any status but 200 is answered with an empty body instead of the manifest. */
    @Volatile var status = 200
    /** When set, each answer waits for it to open (10 s at most), so a check can be seen in progress. */
    @Volatile var gate: CountDownLatch? = null
    /** Requests received so far. */
    val requests = AtomicInteger()

    private val pool = Executors.newCachedThreadPool { Thread(it, "UpdateServer").apply { isDaemon = true } }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        executor = pool
        createContext(PATH) { exchange ->
            try {
                requests.incrementAndGet()
                gate?.await(10, TimeUnit.SECONDS)
                val body = if (status == 200) manifest.toByteArray(Charsets.UTF_8) else ByteArray(0)
                exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
                exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
                if (body.isNotEmpty()) exchange.responseBody.write(body)
            } finally {
                exchange.close()
            }
        }
        start()
    }

    val base = "http://127.0.0.1:${server.address.port}"

    /** Stops answering; a request held by the gate is dropped without an answer. */
    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    companion object {
        const val PATH = "/updates/viewer/latest.json"
    }
}

fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "usage: MANIFEST.json [PORT] [STATUS]" }
    val server = UpdateServer(File(args[0]).readText(), args.getOrNull(1)?.toInt() ?: 0)
    args.getOrNull(2)?.let { server.status = it.toInt() }
    println("Update server stand-in: ${server.base}${UpdateServer.PATH} (stop with Ctrl-C)")
    Thread.currentThread().join()
}
