/*
 * NanoHTTPD server on the given port that hands every request to InAppWebServer.serveInternal.
 */
package com.jaltalix.music.media

import fi.iki.elonen.NanoHTTPD

class InAppWebServerCandidate(port: Int, private val server: InAppWebServer) : NanoHTTPD(port) {
    override fun serve(session: IHTTPSession): Response = server.serveInternal(session)
}
