/*
 * Sends synchronous HTTP requests through one lazily built OkHttp client and returns each outcome
 * as a SimpleDataResponse instead of throwing network errors. doSyncronousRequest picks a request
 * body by the body's runtime type, adds the caller's headers, builds the request and runs it on
 * the client from getClient, which builds the shared client on first use. performDownload is a GET
 * with no headers or body that goes the same way. getMimeType works on its own and does not use
 * the network.
 */
package de.elbetec.libs.common.networking

import de.elbetec.libs.common.CommonUtils
import de.elbetec.libs.common.json.JSON
import android.content.ContentResolver
import android.net.TrafficStats
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

/**
 * Network role services
 */
class NetworkingService {

    /**
     * Volatile, so the double check in getClient lets other threads see the client once one thread
     * has assigned it.
     */
    @Volatile
    private var client: OkHttpClient? = null

    /**
     * appends query parameters to url
     */
    private fun createGETURL(url: String, params: Map<String, String>): String {
        val okUrl = url.toHttpUrlOrNull()
        // toHttpUrlOrNull gives null for anything that is not an http or https URL, so the !!
        // throws here, outside doSyncronousRequest's try blocks.
        val newURLBuilder = okUrl!!.newBuilder()
        for ((param, value) in params) {
            newURLBuilder.addQueryParameter(param, value)
        }
        return newURLBuilder.build().toString()
    }

    private fun getClient(): OkHttpClient {
        // This is built on every call but only used when the client is first created. It limits
        // connections to TLS 1.2 and the four listed suites, and with no cleartext spec in the
        // list OkHttp refuses plain http.
        val cm =
            ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2)
                .cipherSuites(
                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
                    CipherSuite.TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256,
                    CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA
                ).build()

        // Double-checked locking: the second check inside synchronized stops two threads from each
        // building a client.
        if (client == null) {
            synchronized(this) {
                if (client == null) {
                    val headerInterceptor = HttpLoggingInterceptor().apply {
                        // Level NONE, so this interceptor logs nothing.
                        level = HttpLoggingInterceptor.Level.NONE
                    }
                    val builder = OkHttpClient.Builder()
                        .addInterceptor(headerInterceptor)
                    builder.connectTimeout(30L, TimeUnit.SECONDS)
                    builder.readTimeout(30L, TimeUnit.SECONDS)
                    builder.writeTimeout(30L, TimeUnit.SECONDS)
                    builder.retryOnConnectionFailure(true)
                    builder.connectionSpecs(listOf(cm))

                    client = builder.build()
                }
            }
        }
        return client!!
    }

    /**
     * Executes a request synchronously. For GET, map parameters are attached to the url;
     * for other methods they are sent as form body.
     */
    fun doSyncronousRequest(method: String, urlString: String, headers: Map<String, String>?, body: Any?, mimeType: String?): SimpleDataResponse {

        // Holds the body after any QueryBuilder is built; it is read only to log the body's class
        // name.
        var b: Any? = body
        var urlStringFinal: String = urlString
        val requestBuilder: Request.Builder = Request.Builder()

        val rebody: RequestBody? = if (body != null) {
            var thebody = body
            // A QueryBuilder is built first, so its result goes through the type checks below.
            if (thebody is QueryBuilder) {
                thebody = thebody.build()
                b = thebody
            }
            if (thebody is String) {
                // assume that a string is already in the correct format

                var type: String = mimeType ?: "text/plain"

                // toMediaType throws IllegalArgumentException on a malformed mime type, and this
                // is not caught here.
                val mt = type.toMediaType()
                val rb = RequestBody.create(mt, thebody.toString())
                rb
            }
            else if (thebody is JSON) {

                val mt = "application/json".toMediaType()
                (RequestBody.create(mt, thebody.toString()))
            }
            else if (thebody is RequestBody) {
                thebody
            }
            else if (thebody is Map<*, *>) {
                // The cast is unchecked; keys or values that are not Strings fail with
                // ClassCastException when the loops read them.
                @Suppress("UNCHECKED_CAST") val theProps = thebody as Map<String, String>

                // let op: in geval GET moet de informatie hier aan de URL worden meegegeven
                when (method) {
                    "GET" -> {
                        // For GET the map goes into the URL and the body becomes null, because
                        // OkHttp rejects a GET that has a body.
                        urlStringFinal = createGETURL(urlStringFinal, theProps)
                        null
                    }
                    else -> {
                        val formBuilder = FormBody.Builder()
                        for ((key, value) in theProps) {
                            formBuilder.add(key, value)
                        }
                        formBuilder.build()
                    }
                }
            }
            else {
                // Bodies of any other type are dropped, and the request is sent with no body.
                null
            }
        }
        else null

        headers?.let {
            for ((key, value) in it) {
                requestBuilder.addHeader(key, value)
            }
        }

        try {
            // method throws when the body does not fit the method, such as a POST with a null
            // body; that ends here with an error response and no status code.
            requestBuilder.method(method, rebody)
        } catch (e: IllegalArgumentException) {
            Log.e("nw:", "Request error: ${e.message}, type: $e")
            val failed = SimpleDataResponse()
            failed.error = RuntimeException(e.message)
            return failed
        }

        // Request.Builder.url(String) also maps the schemes 'ws' and 'wss' to 'http' and 'https'
        requestBuilder.url(urlStringFinal)
        // header replaces rather than appends, so this overrides any Accept value the caller
        // passed.
        requestBuilder.header("Accept", "*/*")

        val request = requestBuilder.build()

        // The query is stripped before logging, so GET parameters stay out of the log.
        val loggedUrl = request.url.newBuilder().query(null).build()
        val sb = StringBuffer().append("Request: ").append(request.method).append(" ").append(loggedUrl)
        if (b != null) {
            sb.append(" ").append(b.javaClass.simpleName)
        }

        Log.d("nw:", "get URL: $loggedUrl")
        Log.d("nw:", sb.toString())
        Log.d("nw:", "headers: ${request.headers.names()}")
        val ret: SimpleDataResponse = SimpleDataResponse()
        var error: Exception? = null
        try {
            TrafficStats.setThreadStatsTag(Thread.currentThread().hashCode())
            val call = getClient().newCall(request)
            // execute blocks the calling thread. Non-2xx codes come back as normal responses with
            // statusCode set; only exceptions set error.
            val response = call.execute()
            val message = response.message
            val code = response.code
            ret.statusCode = code
            ret.message = message
            val responseBody = response.body
            if (responseBody != null) {
                // bytes reads the whole body into memory.
                ret.data = responseBody.bytes()
            }
            for (name in response.headers.names()) {
                // header(name) returns only the last value, so repeated headers keep one value per
                // name.
                ret.headers[name] = response.header(name)
            }
            Log.d("nw:", "Response: ${code} ${message}")
            return ret
        } catch (es: Exception) {
            error = es
        }
        Log.e("nw:", "Response error: ${error?.message}, type: $error")
        // statusCode stays unset on this path, so callers tell failure apart by error.
        ret.error = RuntimeException(error?.message)
        return ret
    }

    /**
     * Retrieve the mime type for a uri: through the content resolver for 'content' uris,
     * otherwise from the file extension.
     *
     * @return The mime type, or null if it cannot be determined.
     */
    fun getMimeType(fileUri: Uri): String? {
        var mimeType: String? = null
        if (fileUri.scheme == ContentResolver.SCHEME_CONTENT) {
            try {
                // If the application cannot be found through reflection, the exception is caught
                // and the result stays null.
                val cr = CommonUtils.getApplicationUsingReflection().getContentResolver()
                mimeType = cr.getType(fileUri)
            } catch (e: Exception) {
                e.printStackTrace()
                mimeType = null
            }

        } else {
            // A URL without an extension gives an empty extension, and the lookup then returns
            // null.
            val extension: String = MimeTypeMap.getFileExtensionFromUrl(fileUri.toString())
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                extension.lowercase()
            )
        }
        return mimeType
    }

    public fun performDownload(fileUrl: String): SimpleDataResponse {
        val sdr =
            doSyncronousRequest("GET", fileUrl, HashMap<String, String>(), null, null)

        return sdr
    }
}
