/*
 * Downloads a URL into a file on the calling thread and reports start, whole-percent progress,
 * finish with the absolute path, or failure to the listener. A non-2xx response fails before the
 * file is opened, and an IOException deletes whatever was written.
 */
package com.garvorix.max_library.util

import com.garvorix.max_library.interfaces.inside.DownloadListener
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * 文件下载(在调用线程里同步执行)
 */
object DownloadHttpUtils {

    fun downloadFile(url: String, filePath: String, listener: DownloadListener) {
        listener.onStart()
        val file = File(filePath)
        var conn: HttpURLConnection? = null
        try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            val code = conn.responseCode
            if (code !in 200..299) {
                listener.onFail("下载失败: $code ${conn.responseMessage}")
                return
            }
            val total = conn.contentLengthLong
            var current = 0L
            var progress = -1
            conn.inputStream.use { input ->
                file.outputStream().use { out ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val len = input.read(buffer)
                        if (len == -1) break
                        out.write(buffer, 0, len)
                        current += len
                        // Progress fires only when the length is known and the integer percent
                        // changes. For 100000 bytes, 8192 read gives 8, and later chunks still at
                        // 8 send nothing. A length of -1 sends no progress.
                        if (total > 0 && (current * 100 / total).toInt() != progress) {
                            progress = (current * 100 / total).toInt()
                            listener.onProgress(progress)
                        }
                    }
                }
            }
            listener.onFinish(file.absolutePath)
        } catch (e: IOException) {
            file.delete()
            listener.onFail(e.toString())
        } finally {
            conn?.disconnect()
        }
    }
}
