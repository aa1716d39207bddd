// Stand-in for NewPipe Extractor's downloader API (org.schabi.newpipe.extractor.downloader; not on
// Maven Central): only the members the app calls or implements.
package org.schabi.newpipe.extractor.downloader

import java.io.IOException

/** The extractor's HTTP layer: the app supplies one and NewPipe.init installs it. */
abstract class Downloader {
    @Throws(IOException::class)
    abstract fun execute(request: Request): Response
}

/** One HTTP request of the extractor; [headers] maps a name to its values. */
class Request(
    private val httpMethod: String,
    private val url: String,
    private val headers: Map<String, List<String>>,
    private val dataToSend: ByteArray?,
) {
    fun httpMethod(): String = httpMethod

    fun url(): String = url

    fun headers(): Map<String, List<String>> = headers

    fun dataToSend(): ByteArray? = dataToSend
}

/** The answer to a [Request]; [latestUrl] is the URL after redirects. */
class Response(
    val responseCode: Int,
    val responseMessage: String,
    val responseHeaders: Map<String, List<String>>,
    val responseBody: String?,
    val latestUrl: String?,
)
