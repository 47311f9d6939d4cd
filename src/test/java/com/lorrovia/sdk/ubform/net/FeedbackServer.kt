package com.lorrovia.sdk.ubform.net

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.Collections

/**
 * A feedback server on 127.0.0.1 that answers each request with the status statusFor gives its body,
 * and keeps what it was sent as (method, Content-Type, body).
 */
class FeedbackServer(private val statusFor: (String) -> Int = { 200 }) : AutoCloseable {
    val received: MutableList<Triple<String, String?, String>> = Collections.synchronizedList(mutableListOf())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            received.add(Triple(exchange.requestMethod, exchange.requestHeaders.getFirst("Content-Type"), body))
            val answer = "answer to $body".toByteArray(Charsets.UTF_8)
            exchange.sendResponseHeaders(statusFor(body), answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        start()
    }
    val address = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}

/** Runs the main looper, where Volley answers, until done() holds or timeoutMillis pass. */
fun idleMainLooperUntil(timeoutMillis: Long = 10_000, done: () -> Boolean = { false }) {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (!done() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}
