package com.music.tunesly.data.innertube

import com.music.tunesly.data.Http
import okhttp3.Request.Builder
import okhttp3.RequestBody.Companion.toRequestBody
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response

/** Stream resolution through the NewPipe extractor; [OkHttpDownloader] is the extractor's HTTP layer. */
object StreamResolver {
    /** NewPipe's downloader on the app's OkHttp client: the request's method, headers and body go out as given. */
    class OkHttpDownloader : Downloader() {
        override fun execute(request: Request): Response {
            val builder = Builder().url(request.url())
            request.headers().forEach { (name, values) ->
                builder.removeHeader(name)
                values.forEach { builder.addHeader(name, it) }
            }
            // OkHttp wants a body for POST and none for GET/HEAD.
            val body = request.dataToSend()?.toRequestBody()
            builder.method(request.httpMethod(), body ?: if (request.httpMethod() == "POST") ByteArray(0).toRequestBody() else null)
            Http.client.newCall(builder.build()).execute().use { response ->
                return Response(
                    response.code,
                    response.message,
                    response.headers.toMultimap(),
                    response.body?.string(),
                    response.request.url.toString(),
                )
            }
        }
    }
}
