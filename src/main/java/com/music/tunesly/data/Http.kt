package com.music.tunesly.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The app's one OkHttp client, and the plain JSON GET/POST calls the service clients make with it. */
object Http {
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    /** GET [base] + [path] (which may carry its own query) with [query] added; blocks, so call it off Main. */
    fun get(base: String, path: String, query: Map<String, Any?> = emptyMap()): JsonElement =
        call(Request.Builder().url(url(base, path, query)).build())

    fun post(base: String, path: String, body: JsonElement): JsonElement =
        call(Request.Builder().url(url(base, path, emptyMap())).post(body.toString().toRequestBody(JSON_TYPE)).build())

    private fun url(base: String, path: String, query: Map<String, Any?>): HttpUrl {
        val builder = (base.trimEnd('/') + path).toHttpUrl().newBuilder()
        query.forEach { (k, v) -> if (v != null) builder.addQueryParameter(k, v.toString()) }
        return builder.build()
    }

    /** A non-2xx answer throws, so callers' runCatching turns it into a failed Result. */
    private fun call(request: Request): JsonElement = client.newCall(request).execute().use { response ->
        if (!response.isSuccessful) throw IOException("HTTP ${response.code} from ${request.url.encodedPath}")
        Json.parseToJsonElement(response.body?.string().orEmpty().ifBlank { "null" })
    }
}

/** A string field of a JSON object; null when missing or JSON null. */
internal fun JsonElement.str(key: String): String? =
    ((this as? JsonObject)?.get(key) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

/** An array field of a JSON object; empty when missing. */
internal fun JsonElement.arr(key: String): List<JsonElement> = ((this as? JsonObject)?.get(key) as? JsonArray).orEmpty()
