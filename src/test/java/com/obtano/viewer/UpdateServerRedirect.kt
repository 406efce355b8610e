/*
 * Test and launcher setting: sends the update checker's https requests to the stand-in update
 * server on this machine (stubs/host/updateserver) instead of the official host, keeping the path.
 * The base address lives in a system property, so every Robolectric sandbox sees the same one.
 */
package com.obtano.viewer

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object UpdateServerRedirect {
    private const val BASE = "goblin.update.base"

    fun install(base: String) {
        synchronized(System.getProperties()) {
            val first = System.getProperty(BASE) == null
            System.setProperty(BASE, base.trimEnd('/'))
            if (!first) return
        }
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "https") return@setURLStreamHandlerFactory null
            object : URLStreamHandler() {
                override fun openConnection(url: URL): URLConnection =
                    URL(System.getProperty(BASE) + url.file).openConnection()
            }
        }
    }
}
