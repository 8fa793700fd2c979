/*
 * Keeps downloaded model files in step with a list of model records, reusing a cached file when
 * its stored version matches and downloading it otherwise. handlerModelVersion decides for each
 * record, and startDownLoadModel writes the file as <modelCode>.pb in the external cache
 * directory. Shared preferences hold each model's path and version under <modelCode>_path and
 * <modelCode>_version. Once a model is ready, stateListener is told through modelIsDone.
 */
package com.garvorix.max_library.util

import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.bean.ModelDataBean
import com.garvorix.max_library.interfaces.inside.DownloadListener
import jmvp.utils.AppSharePreferenceMgr
import jmvp.utils.ToastUtilsShargoo
import java.io.File

/**
 * Both arguments are optional: with no activity there is no loading view or failure toast, and
 * with no stateListener a ready model is not reported.
 */
class ModelDownLoadHelper(var stateListener: ModelStateListener?=null,
                          var activity: BaseActivity<*>?=null){
    val TAG: String = "ModelDownLoadHelper"

    interface ModelStateListener{
        fun modelIsDone(path: String?,modelCode:String)
    }

    /**
     * Returns at once, because the download runs on the network executor and its outcome arrives
     * only through the listener callbacks below.
     */
    private fun startDownLoadModel(modelCode:String,url:String,version:String) {
        activity?.showLoading("加载数据...")
        // Falls back to the application's external cache directory when no activity is set.
        var fileDir=if (activity==null) GarvoRixMax.application?.externalCacheDir else activity!!.externalCacheDir
        AppExecutors.getInstance().networkIO().execute {
            //文件下载到外部缓存目录
            val fileName = fileDir?.absolutePath + File.separator +modelCode +".pb"
            DownloadHttpUtils.downloadFile(
                url, fileName, object : DownloadListener {
                    override fun onStart() {
                        LogUtil.i(TAG, "开始下载")
                    }

                    override fun onProgress(progress: Int) {
                        LogUtil.i(TAG, "progress,进度:" + progress + "%")
                        activity?.showLoading("加载数据...")
                    }

                    override fun onFinish(path: String?) {
                        LogUtil.i(TAG, "下载完成taskEnd,realCause=" + path)
                        // Path and version are saved only on success, so after a failed download
                        // there is no record and the next handlerModelVersion call fetches the
                        // model again.
                        AppSharePreferenceMgr.put(GarvoRixMax.application,modelCode+"_path",fileName)
                        AppSharePreferenceMgr.put(GarvoRixMax.application,modelCode+"_version",version)
                        activity?.stopLoading()
                        stateListener?.modelIsDone(path,modelCode)
                    }

                    override fun onFail(errorInfo: String?) {
                        activity?.stopLoading()
                        LogUtil.e(TAG, "下载出错" + errorInfo)
                        activity?.runOnUiThread { ToastUtilsShargoo.Toast(activity, "下载出错" + errorInfo) }
                    }
                })
        }
    }

    fun handlerModelVersion(dataList: List<ModelDataBean>) {
        dataList.forEach {
            // Any model code containing ios is skipped.
            if (it.modelCode.contains("ios")) {
                return@forEach
            }
            var path = AppSharePreferenceMgr.get(GarvoRixMax.application, "${it.modelCode}_path","")as String
            if (path == "") {
                startDownLoadModel(it.modelCode,it.url,it.version)
            }else{
                path=AppSharePreferenceMgr.get(GarvoRixMax.application, "${it.modelCode}_path","")as String
                val file = File(path)
                //判断文件是否存在
                if (file.exists()) {
                    var version=AppSharePreferenceMgr.get(GarvoRixMax.application,"${it.modelCode}_version","")
                    // For example, stored version 1 against record version 2 deletes the old file
                    // and downloads again, while equal versions report the cached path at once.
                    if (version != it.version) {
                        if (path!=""){
                            val oldModelFile=File(path)
                            if (oldModelFile.exists()){
                                oldModelFile.delete()
                            }
                        }
                        startDownLoadModel(it.modelCode,it.url,it.version)
                    }else{
                        stateListener?.modelIsDone(path, it.modelCode)
                    }
                }else{
                    // The path is recorded but the file is gone, so the model is fetched again.
                    startDownLoadModel(it.modelCode,it.url,it.version)
                }
            }
        }
    }
}
