/*
 * Listens for the model download to finish, logs the path and code, and hands the path to the
 * presenter's view, if present.
 */
package com.garvorix.max_library.receipt_multiple

import com.garvorix.max_library.util.LogUtil
import com.garvorix.max_library.util.ModelDownLoadHelper

class PReceiptSacnMultipleActivityGetModelBuildOnSuccessInlinedLetLambda1x1(private val callback: PReceiptSacnMultipleActivityGetModelBuildClosure) : ModelDownLoadHelper.ModelStateListener {
    override fun modelIsDone(path: String?,code: String) {
        LogUtil.e(callback.presenter.TAG,"发票模型下载成功 path=$path code=$code")
        callback.presenter.view()?.modelHaveDone(path)
    }
}
