// Stand-in for the kiosk panel (https://kiosk-panel.example), which can't be had here: a small server
// on the JDK's own HTTP server for the start command. validate.php is the licence check, so it always
// refuses; location_update.php records each location report, prints it and answers OK.
package com.example.smartkiosk.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

object PanelServer {
    val reports = mutableListOf<Map<String, String>>()

    // Starts on a free port of this machine.
    fun start(): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/android-panel/api/kiosk/validate.php") { answer(it, """{"success":false}""") }
        server.createContext("/android-panel/api/kiosk/location_update.php") { ex ->
            // The app posts a form: kiosk_code, lat, lng, accuracy, provider, device_model, android_version.
            val report = String(ex.requestBody.readBytes()).split("&").associate { pair ->
                val (key, value) = pair.split("=", limit = 2).map { URLDecoder.decode(it, "UTF-8") }
                key to value
            }
            synchronized(reports) { reports += report }
            println("location report: $report")
            answer(ex, "OK")
        }
        server.start()
        return server
    }

    private fun answer(ex: HttpExchange, body: String) {
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
