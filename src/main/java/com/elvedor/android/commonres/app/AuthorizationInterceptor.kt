/*
 * An OkHttp interceptor that rewrites each request with the client headers from APITokenType. The
 * token type comes from the request's own tokenType header, or from the constructor default when
 * that header is absent or empty. If the response is a 300–307 redirect with a Location header,
 * the interceptor follows it once itself. It closes the first body, resolves the target against
 * the original URL, and keeps the token only when the host matches and the scheme is not
 * downgraded from https. Any other response is returned as it is.
 */
package com.elvedor.android.commonres.app

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class AuthorizationInterceptor @JvmOverloads constructor(private val preferredTokenType: APITokenType= APITokenType.loginTokenPreferred) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        val originalRequest = chain.request()
        // Lets a single call override the interceptor-wide token type by setting this header.
        val tokenTypeStr = originalRequest.header(TOKEN_TYPE)
        val headers = APITokenType.headers(
            if (tokenTypeStr != null && tokenTypeStr.isNotEmpty())
                APITokenType.getAPITokenType(tokenTypeStr)
            else
                preferredTokenType
        )


        val response = chain.proceed(generateNewRequest(originalRequest, originalRequest.url(), headers))
        val code = response.code()
        // The range check is inclusive, so 300 through 307 qualify; 308 is returned without
        // following.
        if (code in CODE_REDIRECT_START..CODE_REDIRECT_END) {
            val location = response.header(HEADER_LOCATION)
            if (location != null) {
                val body = response.body()
                // The first response is closed before a second proceed on the same chain, which
                // releases its connection.
                if (body != null) {
                    body!!.close()
                }
                // A relative Location such as "/v2/x" resolves against the original URL; resolve
                // yields null if the location cannot be parsed.
                val redirectUrl = originalRequest.url().resolve(location)
                val redirectHeaders =
                    if (redirectUrl != null && isSameHost(originalRequest.url(), redirectUrl))
                        headers
                    else
                        withoutAuthorization(headers)
                // newBuilder keeps the original request's headers, including tokenType, on the
                // redirected request as well.
                return chain.proceed(
                    generateNewRequest(
                        originalRequest,
                        redirectUrl,
                        redirectHeaders
                    )
                )
            }
        }
        return response
    }

    companion object {
        private const val HEADER_LOCATION = "Location"
        private const val TOKEN_TYPE = "tokenType"
        private const val CODE_REDIRECT_END = 307
        private const val CODE_REDIRECT_START = 300

        private fun isSameHost(original: HttpUrl, target: HttpUrl): Boolean {
            // A move from https to http counts as a different host, so the token is dropped on a
            // downgrade.
            if (original.isHttps && !target.isHttps) {
                return false
            }
            return original.host().equals(target.host(), ignoreCase = true)
        }

        /**
         * The copy leaves authorization at "", which generateNewRequest treats as no token.
         */
        private fun withoutAuthorization(headers: AccessHeader): AccessHeader {
            val copy = AccessHeader()
            copy.accept = headers.accept
            copy.xClientName = headers.xClientName
            copy.xClientVersion = headers.xClientVersion
            return copy
        }

        /**
         * Sets the URL and client headers, overwriting any values with the same names. The token
         * is sent under a "token" header, not "Authorization", and only when it is non-empty.
         */
        fun generateNewRequest(
            originalRequest: Request,
            appendLangUrl: HttpUrl?,
            headers: AccessHeader
        ): Request {
            val newRequestBuilder = originalRequest.newBuilder()
                .url(appendLangUrl)
                .header("Accept", headers.accept)
                .header("X-Client-Name", headers.xClientName)
                .header("X-Client-Version", headers.xClientVersion)
            if (headers.authorization.isNotEmpty()) {
                newRequestBuilder.header("token", headers.authorization)
            }

            return newRequestBuilder.build()
        }

        /**
         * Returns "null" for null input and removes newlines first. If any character is below 0x20
         * or at or above 0x7f, the whole string is URL-encoded. For example, "abc" is returned as
         * is, while "a\tb" becomes "a%09b".
         */
        fun getValueEncoded(value: String?): String {
            if (value == null) {
                return "null"
            }
            //不允许出现换行符
            val newValue = value.replace("\n", "")
            var rc = newValue
            val length = newValue.length
            for (off in 0 until length) {
                val ch = newValue[off]
                if (ch <= '\u001f' || ch >= '\u007f') {
                    try {
                        rc = URLEncoder.encode(newValue, "UTF-8")
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }

                    break
                }
            }
            return rc
        }
    }

}
