/*
 * Describes one HTTP request through chained setters; build() then runs it on the networkIO pool
 * through HttpURLConnection and posts the outcome to the main thread. GET sends parameters in the
 * query string. POST sends raw JSON, a multipart body of fields and files, or a form-encoded body,
 * checked in that order. A 200–299 status gives onSuccess with the body; any other status or an
 * IOException gives onError. cancel() suppresses results not yet delivered.
 */
package com.garvorix.max_library.util

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.garvorix.max_library.base.GarvoRixMax
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder

/**
 * 一次网络请求: 请求头、表单参数、原始数据(JSON)、文件(File 或 content Uri, 以 multipart 上传).
 * build() 在 networkIO 线程用 HttpURLConnection 发起请求, 结果在主线程回调; cancel() 取消后不再回调.
 */
class HttpURLBuild(private val url: String, private val method: String) {
    private val heads = LinkedHashMap<String, String>()
    private val params = LinkedHashMap<String, String>()
    /**
     * Values are only File or content Uri, as the two addFile overloads allow, and insertion order
     * becomes part order.
     */
    private val files = LinkedHashMap<String, Any>()
    private var rawData: String? = null
    private var callBack: HttpClientUtils.OnRequestCallBack? = null

    @Volatile
    private var isCancel = false

    @Volatile
    private var connection: HttpURLConnection? = null

    fun setHead(key: String, value: String?): HttpURLBuild {
        // Null values are dropped rather than sent as empty, and a repeated key keeps the last
        // value.
        if (value != null) heads[key] = value
        return this
    }

    fun addParameter(key: String, value: String?): HttpURLBuild {
        if (value != null) params[key] = value
        return this
    }

    fun addParameter(map: Map<String, String?>): HttpURLBuild {
        map.forEach { (key, value) -> addParameter(key, value) }
        return this
    }

    fun addFile(key: String, file: File): HttpURLBuild {
        files[key] = file
        return this
    }

    fun addFile(key: String, uri: Uri): HttpURLBuild {
        files[key] = uri
        return this
    }

    fun addRawData(data: String): HttpURLBuild {
        rawData = data
        return this
    }

    fun setCallBack(callBack: HttpClientUtils.OnRequestCallBack): HttpURLBuild {
        this.callBack = callBack
        return this
    }

    fun build(): HttpURLBuild {
        // Runs asynchronously; calling build() twice on the same instance sends the request twice.
        AppExecutors.getInstance().networkIO().execute { request() }
        return this
    }

    fun cancel() {
        // Disconnecting aborts an in-flight read. Results already posted are still dropped,
        // because delivery rechecks the flag.
        isCancel = true
        connection?.disconnect()
    }

    private fun request() {
        try {
            val query = params.entries.joinToString("&") {
                URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
            }
            val requestUrl = if (method == "GET" && query.isNotEmpty()) "$url?$query" else url
            val conn = URL(requestUrl).openConnection() as HttpURLConnection
            connection = conn
            conn.requestMethod = method
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            heads.forEach { (key, value) -> conn.setRequestProperty(key, value) }
            if (method == "POST") {
                conn.doOutput = true
                // Header names are matched case-insensitively; an empty result means the caller
                // set no Content-Type.
                val contentType = heads.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value ?: ""
                when {
                    // Raw data takes precedence, so files and parameters are not sent at all in
                    // such a POST.
                    rawData != null -> {
                        if (contentType.isEmpty()) conn.setRequestProperty("Content-Type", "application/json")
                        conn.outputStream.use { it.write(rawData!!.toByteArray(Charsets.UTF_8)) }
                    }
                    // writeMultipart replaces any Content-Type with one that carries its boundary.
                    files.isNotEmpty() || contentType.startsWith("multipart/form-data") -> writeMultipart(conn)
                    else -> {
                        if (contentType.isEmpty()) {
                            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                        }
                        conn.outputStream.use { it.write(query.toByteArray(Charsets.UTF_8)) }
                    }
                }
            }
            val code = conn.responseCode
            // Non-2xx bodies come from errorStream, which can be null; that gives an empty body.
            val stream: InputStream? = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            if (code in 200..299) {
                postResult { it.onSuccess(body) }
            } else {
                // For example, a 404 with the message "Not Found" and an empty body yields "404
                // Not Found" after trim.
                postResult { it.onError("$code ${conn.responseMessage ?: ""} $body".trim()) }
            }
        } catch (e: IOException) {
            postResult { it.onError(e.toString()) }
        } finally {
            connection?.disconnect()
        }
    }

    private fun writeMultipart(conn: HttpURLConnection) {
        val boundary = "----GarvoRixBoundary" + System.currentTimeMillis()
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        conn.outputStream.use { out ->
            params.forEach { (key, value) ->
                out.write("--$boundary\r\nContent-Disposition: form-data; name=\"$key\"\r\n\r\n".toByteArray(Charsets.UTF_8))
                out.write(value.toByteArray(Charsets.UTF_8))
                out.write("\r\n".toByteArray(Charsets.UTF_8))
            }
            // Files follow all text fields. Each part gets a filename and a content type guessed
            // from it: "a.jpg" gives image/jpeg, and an unknown name gives
            // application/octet-stream.
            files.forEach { (key, value) ->
                val input: InputStream
                val fileName: String
                if (value is File) {
                    input = value.inputStream()
                    fileName = value.name
                } else {
                    val uri = value as Uri
                    input = GarvoRixMax.application!!.contentResolver.openInputStream(uri)
                        ?: throw IOException("无法读取 $uri")
                    // A Uri with no last path segment uses the form key as its file name.
                    fileName = uri.lastPathSegment ?: key
                }
                val type = URLConnection.guessContentTypeFromName(fileName) ?: "application/octet-stream"
                out.write(("--$boundary\r\nContent-Disposition: form-data; name=\"$key\"; filename=\"$fileName\"\r\n" +
                        "Content-Type: $type\r\n\r\n").toByteArray(Charsets.UTF_8))
                input.use { it.copyTo(out) }
                out.write("\r\n".toByteArray(Charsets.UTF_8))
            }
            out.write("--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        }
    }

    private fun postResult(result: (HttpClientUtils.OnRequestCallBack) -> Unit) {
        // The callback and the cancel flag are read on the main thread at delivery time, so a
        // cancel or a callback change made before then takes effect.
        Handler(Looper.getMainLooper()).post {
            val back = callBack
            if (!isCancel && back != null) result(back)
        }
    }
}
