/*
 * Handles the server reply for the model download request. A failed request, or a reply with
 * success false, is shown as a toast on presenter.v. A successful reply has its data handed to
 * ModelDownLoadHelper, which handles the model version and reports back through a callback that
 * wraps this closure.
 */
package com.garvorix.max_library.receipt_multiple

import com.google.gson.Gson
import com.garvorix.max_library.bean.ModelBean
import com.garvorix.max_library.util.HttpClientUtils
import com.garvorix.max_library.util.ModelDownLoadHelper
import jmvp.utils.ToastUtilsShargoo

/**
 * 下载模型 返回的回调
 */
class PReceiptSacnMultipleActivityGetModelBuildClosure constructor(presenter: PReceiptSacnMultipleActivity) : HttpClientUtils.OnRequestCallBack {
    /**
     * The view held by this presenter is the context for every toast and for the download helper.
     */
    val presenter: PReceiptSacnMultipleActivity = presenter


    override fun onError(errorMsg: String?) {
        ToastUtilsShargoo.Toast(presenter.v,errorMsg)
    }

    override fun onSuccess(json: String?) {
        // A reply that parses to null is dropped without any message, so the user sees nothing in
        // that case.
        val RespondBag: ModelBean? = Gson().fromJson(json, ModelBean::class.java)
        if (RespondBag!=null){
            if (RespondBag.success){
                //模型版本更新
                val ModeldataArr = RespondBag.data
                // The callback object gets this closure, so the helper's result can reach the
                // presenter after the version check.
                ModelDownLoadHelper(PReceiptSacnMultipleActivityGetModelBuildOnSuccessInlinedLetLambda1x1(this), presenter.v)
                    .handlerModelVersion(ModeldataArr)
            } else{
                // The server's own message is shown as it is; a null message is passed straight to
                // the toast helper.
                ToastUtilsShargoo.Toast(
                    presenter.v,
                    RespondBag.message
                )
            }
        }
    }
}
