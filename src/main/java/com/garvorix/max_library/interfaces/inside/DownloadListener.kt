/*
 * Download callbacks for start, percent progress, finish with a file path, or failure text.
 */
package com.garvorix.max_library.interfaces.inside

/**
 * 文件下载状态回调
 */
interface DownloadListener {
    fun onStart()

    /** @param progress 进度百分比 0..100 */
    fun onProgress(progress: Int)

    fun onFinish(path: String?)

    fun onFail(errorInfo: String?)
}
