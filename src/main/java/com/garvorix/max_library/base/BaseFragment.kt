/*
 * Base fragment that shows and hides one loading dialog, built on first use and reused afterwards,
 * and closes it when the view is destroyed.
 */
package com.garvorix.max_library.base

import com.garvorix.max_library.view.dialog.LoadingDialog
import jmvp.mvp.IPresent
import jmvp.mvp.JFragment

/**
 * fragment的基类
 */
abstract class BaseFragment<P : IPresent<*>?> : JFragment<P?>() {
    /**
     * The activity must be attached when the dialog is first used.
     */
    private val loadingDialog: LoadingDialog by lazy { LoadingDialog(activity!!) }
    /**
     * 显示加载dialog
     */
    fun showLoading(msg: String = "加载中...") {
        loadingDialog.show(msg)
    }

    /**
     * 关闭加载dialog
     */
    fun stopLoading() {
        loadingDialog.dismiss()
    }

    override fun onDestroyView() {
        stopLoading()
        super.onDestroyView()
    }
}
