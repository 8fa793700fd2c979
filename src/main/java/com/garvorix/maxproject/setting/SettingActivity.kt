/*
 * Settings screen that wires four rows: merchant number, cache clearing, factory reset and contact
 * page. Cache clearing runs only after the dialog is confirmed, and it runs on the diskIO
 * executor. It blanks the path-like entries in the "share_data" preferences, empties the external
 * cache folder through deleteFolderFile, and then reports back on the UI thread.
 */
package com.garvorix.maxproject.setting

import app.mvp.present.setting.SettingPresenter
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.util.AppExecutors
import com.garvorix.max_library.util.SPUtlis
import com.garvorix.maxproject.R
import java.io.File
import jmvp.utils.ToastUtilsShargoo

class SettingActivity : BaseActivity<SettingPresenter>() {

    override fun getLayoutId(): Int {
        return R.layout.activity_setting;
    }

    override fun newP(): SettingPresenter {
        return SettingPresenter()
    }

    override fun initData(savedInstanceState: Bundle?) {
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_setting_merchant_no).setOnClickListener(
            PlatformNoClickListener.get
        )
        findViewById<TextView>(R.id.tv_cache).setOnClickListener {
            AlertDialog.Builder(context)
                .setMessage("确定清空缓存,可能会导致您的数据丢失")
                .setPositiveButton("确定") { dialog, which ->
                    AppExecutors.getInstance().diskIO().execute {
                        showLoading()
                        val sharedPreferences = getSharedPreferences("share_data", MODE_PRIVATE)
                        val edit = sharedPreferences.edit()
                        val all = sharedPreferences.all
                        for (entry in all.entries) {
                            val key = entry.key
                            // Matches "_path" anywhere in the key. Values are overwritten with ""
                            // rather than removed, so the keys themselves remain.
                            if (key.contains("_path")) {
                                edit.putString(key, "")
                            }
                        }
                        edit.apply()

                        // Passing true makes deleteFolderFile descend into subfolders, so files at
                        // every depth below the cache folder are removed.
                        deleteFolderFile(externalCacheDir!!.absolutePath, true)
                        deleteFolderFile(("${externalCacheDir!!.absolutePath}/saveimg/"), true)
                        stopLoading()
                        // The toast is posted to the main thread because this block runs on the
                        // disk executor.
                        this@SettingActivity.runOnUiThread {
                            ToastUtilsShargoo.Toast(
                                context,
                                "清空成功"
                            )
                        }
                    }
                }
                .setNegativeButton("取消", null)
                .show()
        }

        findViewById<TextView>(R.id.tv_reply_default).setOnClickListener {
            // The reset only blanks the merchant number. Other preferences are left untouched.
            SPUtlis.put(this, SPUtlis.getPlatformNo(), "")
            ToastUtilsShargoo.Toast(context, "恢复出厂设置成功")
        }

        findViewById<TextView>(R.id.tv_contact_us).setOnClickListener(
            ContactUsClickListener.get
        )
    }

    /**
     * Deletes files only; folders themselves are never deleted. With deleteThisPath false, only
     * the top-level files go. For example, cache/a.jpg and cache/saveimg/b.jpg are both removed,
     * but the saveimg folder remains.
     */
    fun deleteFolderFile(filePath: String, deleteThisPath: Boolean) {
        val file = File(filePath)
        val files = file.listFiles()
        // listFiles gives null for a missing or unreadable folder, and both that case and an empty
        // folder end the call.
        if (files == null || files.isEmpty()) return
        for (child in files) {
            if (child.isFile) {
                child.delete()
            } else if (deleteThisPath) {
                deleteFolderFile(child.absolutePath, deleteThisPath)
            }
        }
    }
}
