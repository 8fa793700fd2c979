/*
 * Copies asset files into the app's external cache directory and reads asset text into one string.
 * copyAsstesToSD requires GarvoRixMax.application to be set first. It returns an already cached
 * file as is; otherwise it streams the asset through copyToSD and deletes the partial file if an
 * IO error occurs. getJson joins the asset's lines with no line breaks and returns null if reading
 * fails.
 */
package com.garvorix.max_library.util

import android.content.Context
import com.garvorix.max_library.base.GarvoRixMax
import java.io.BufferedReader
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream

/**
 * assets资源文件获取
 */
class GetJsonDataUtils {


    companion object {
        /**
         * 把assets中的文件复制到外部缓存目录，已存在则直接返回其路径，复制失败返回null
         */
        fun copyAsstesToSD(context: Context, resFileName: String, desFileName: String): String? {
            // Throws IllegalArgumentException before any file work when GarvoRixMax.application
            // has not been set.
            require(GarvoRixMax.application != null) { "出错了虎B,初始化Application了吗?就保存文件" }
            val app = GarvoRixMax.application!!
            val dirpath =
                (app.externalCacheDir!!

                        ).absolutePath + "/"
            val dirfile = File(dirpath)
            if (!dirfile.exists())
                dirfile.mkdirs()

            val file = File(dirpath + desFileName)
            // An existing file is returned without comparing it to the asset, so a changed asset
            // is not copied again.
            if (file.exists()) {
                return file.absolutePath
            }
            file.createNewFile()

            try {
                context.assets.open(resFileName).use { assestInput ->
                    FileOutputStream(file).use { fileout ->
                        copyToSD(assestInput, fileout)
                        fileout.flush()
                    }
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
                // Deleting the partial file makes the final exists check return null.
                file.delete()
            } catch (e: IOException) {
                e.printStackTrace()
                file.delete()
            }

            return if (file.exists()) file.absolutePath else null
        }

        /**
         * 从assets中读取文本数据（不保留换行），读取失败返回null
         */
        fun getJson(fileName: String?, context: Context): String? {
            val stringBuilder = StringBuilder()
            var bf: BufferedReader? = null
            try {
                val assetManager = context.getAssets()
                bf = BufferedReader(
                    InputStreamReader(
                        assetManager.open(fileName!!)
                    )
                )
                do  {
                    // readLine drops line terminators, so lines "a" and "b" come back as "ab".
                    val s=bf.readLine()?:break
                    stringBuilder.append(s)
                }while (true)

            } catch (e: IOException) {
                e.printStackTrace()
                return null
            } finally {
                bf?.close()
            }

            return stringBuilder.toString()

        }


        /**
         * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; the
         * caller's use blocks close them.
         */
        private fun copyToSD(instream: InputStream, outputStream: OutputStream) {
            val buffer = ByteArray(1024)
            while (true) {
                val len = instream.read(buffer)
                if (-1 == len) {
                    return
                }
                outputStream.write(buffer, 0, len)
            }
        }

    }

}
