/*
 * Uploads a file with an HTTP PUT to the OSS base URL plus a directory and a millis-prefixed file
 * name, as a task given to ThreadPoolService. The endpoint is read from Api.OSS_BASE_URL on the
 * first upload, or earlier through initRun. Each request carries a JPEG content type, a GMT Date
 * header and the SDK token. The callback gets true only for a 2xx response.
 */
package com.garvorix.max_library.util

import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.net.Api
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 采集的图片上传到 OSS: 在 ThreadPoolService 的线程池里 HTTP PUT 到 Api.OSS_BASE_URL + 目录/文件名
 */
object AliOssUtils {
    private const val TAG = "AliOssUtils"

    val uploader: AliOssUtils get() = this

    private var endpoint: String? = null

    /** 当前时间的 GMT 格式, 作 OSS 请求头 Date */
    val contentGMTTime: String
        get() {
            // Locale.US keeps the day and month names in English on any device, and the GMT zone
            // makes the literal suffix true.
            val format = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
            format.timeZone = TimeZone.getTimeZone("GMT")
            return format.format(Date())
        }

    /** 初始化上传地址 */
    fun initRun() {
        endpoint = Api.OSS_BASE_URL
    }

    /**
     * 上传图片
     * @param dir OSS 上的目录
     * @param callback 是否上传成功(在上传线程回调)
     */
    fun upImgOssFile(file: File, dir: String, callback: (Boolean) -> Unit) {
        if (endpoint == null) initRun()
        // With endpoint E/ and dir receipt, a.jpg goes to E/receipt/<millis>_a.jpg. The millis are
        // taken now, before the task runs.
        val url = "$endpoint$dir/${System.currentTimeMillis()}_${file.name}"
        ThreadPoolService.newTask {
            var conn: HttpURLConnection? = null
            val success = try {
                conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "PUT"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "image/jpeg")
                conn.setRequestProperty("Date", contentGMTTime)
                conn.setRequestProperty("token", GarvoRixMax.token)
                conn.outputStream.use { out -> file.inputStream().use { it.copyTo(out) } }
                conn.responseCode in 200..299
            } catch (e: IOException) {
                LogUtil.e(TAG, "上传失败:$e")
                false
            } finally {
                // The connection is closed on success and on failure alike, before the callback
                // runs.
                conn?.disconnect()
            }
            LogUtil.d(TAG, "上传 $url 结果:$success")
            callback(success)
        }
    }
}
