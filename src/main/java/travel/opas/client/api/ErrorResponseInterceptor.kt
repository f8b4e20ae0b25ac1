/*
 * OkHttp interceptor that turns error responses with a body into an IOException carrying a
 * localized message. intercept runs the request first. For status codes 400 to 599 it reads the
 * whole body through responseBody, parses it as ErrorBody and throws using ErrorMessageMapper.
 * Error responses without a body, and all other responses, are returned unchanged.
 */
package travel.opas.client.api

import android.content.Context

import java.io.IOException
import java.nio.charset.Charset

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import okhttp3.Interceptor
import okhttp3.Response

import okio.Buffer
import okio.GzipSource

import travel.opas.client.api.response.ErrorBody

class ErrorResponseInterceptor(private val applicationContext: Context) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())

        // The range is inclusive, so every 4xx and 5xx response is handled here.
        if (response.code in 400..599) {
            val body = responseBody(response)
            if (body != null) {
                // A 404 body of {"code":"NotFound"} throws an IOException whose message is the
                // error_not_found string. A missing code becomes an empty string, which maps to
                // error_backend.
                val parsedError = Json.decodeFromString<ErrorBody>(body)
                throw IOException(
                    ErrorMessageMapper.map(
                        applicationContext,
                        parsedError.code ?: ""
                    )
                )
            }
        }

        return response
    }

    /**
     * Returns null only when there is no body or its declared length is zero. An unknown length
     * (-1) is still read.
     */
    private fun responseBody(response: Response): String? {
        val responseBody = response.body

        if (responseBody == null || responseBody.contentLength() == 0L) {
            return null
        }

        val source = responseBody.source()
        // Buffers the entire body, so the buffer holds all of it before it is cloned.
        source.request(Long.MAX_VALUE)
        var buffer = source.buffer

        if ("gzip".equals(response.headers["Content-Encoding"], true)) {
            var gzippedResponseBody: GzipSource? = null
            try {
                // Decompresses a clone, leaving the source buffer itself untouched.
                gzippedResponseBody = GzipSource(buffer.clone())
                buffer = Buffer()
                buffer.writeAll(gzippedResponseBody)

            } finally {
                gzippedResponseBody?.close()
            }
        }

        // Uses the Content-Type charset when one is declared, and UTF-8 otherwise.
        var charset: Charset? = UTF8
        val contentType = responseBody.contentType()
        if (contentType != null) {
            charset = contentType.charset(UTF8)
        }

        if (charset == null) charset = UTF8

        return buffer.clone().readString(charset)
    }

    companion object {
        private val UTF8 = Charset.forName("UTF-8")
    }

}
