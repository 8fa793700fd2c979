/*
 * Image helpers for the capture screens: a blur test, JPEG saving and Base64 encoding, mapping an
 * on-screen view onto a camera frame's pixel rectangle, resolving a picked image's Uri to a path,
 * and building the gallery Intent. Only checkImagVague needs an instance; the rest live in the
 * companion.
 */
package com.garvorix.max_library.util

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import com.garvorix.max_library.base.GarvoRixMax
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.Rect
import org.opencv.imgproc.Imgproc
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * 图片工具
 */
class BitmapUtils {

    /**
     * 模糊检测: 灰度图拉普拉斯算子结果的方差小于阈值认为模糊
     * @return true 模糊
     */
    fun checkImagVague(bitmap: Bitmap): Boolean {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val gray = ByteArray(pixels.size)
        for (i in pixels.indices) {
            val p = pixels[i]
            // Computes luma with BT.601 weights in integer math. Pure red gives 255*299/1000 = 76,
            // and white gives 255. toByte makes values above 127 negative, but the bits land
            // unchanged in the unsigned 8-bit Mat.
            gray[i] = ((((p shr 16) and 0xff) * 299 + ((p shr 8) and 0xff) * 587 + (p and 0xff) * 114) / 1000).toByte()
        }
        val grayMat = Mat(height, width, CvType.CV_8UC1)
        grayMat.put(0, 0, gray)
        val laplacian = Mat()
        // The 64-bit float output keeps negative Laplacian responses that an 8-bit result would
        // clip.
        Imgproc.Laplacian(grayMat, laplacian, CvType.CV_64F)
        val mean = MatOfDouble()
        val stdDev = MatOfDouble()
        Core.meanStdDev(laplacian, mean, stdDev)
        // A stdDev of 8 gives variance 64, under the 100 threshold, so the image counts as blurry.
        // A stdDev of 12 gives 144 and passes.
        val variance = stdDev.get(0, 0)[0] * stdDev.get(0, 0)[0]
        grayMat.release()
        laplacian.release()
        mean.release()
        stdDev.release()
        LogUtil.d("BitmapUtils", "拉普拉斯方差:$variance")
        return variance < VAGUE_THRESHOLD
    }

    companion object {
        /** 拉普拉斯方差阈值 */
        private const val VAGUE_THRESHOLD = 100.0

        /**
         * 保存为 JPEG 到 externalCacheDir/saveimg/
         * @return 文件绝对路径
         */
        fun saveFile(bitmap: Bitmap?, fileName: String): String {
            // Throws if GarvoRixMax.application is null, and an existing file with the same name
            // is overwritten.
            val dir = File(GarvoRixMax.application!!.externalCacheDir, "saveimg")
            if (!dir.exists()) dir.mkdirs()
            val file = File(dir, fileName)
            // Quality 100 is the highest JPEG setting. A null bitmap throws here, after the file
            // has been opened.
            FileOutputStream(file).use { bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            return file.absolutePath
        }

        /** JPEG 编码后转 Base64 (不换行) */
        fun bitmapToBase64(bitmap: Bitmap?): String {
            val out = ByteArrayOutputStream()
            bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, out)
            // NO_WRAP keeps the whole Base64 text on one line.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }

        /**
         * 相机 view 上显示的整帧区域在帧 Mat 上的矩形
         */
        fun getPreviewRect(cameraView: View, mat: Mat): Rect = getCenterPreviewRect(cameraView, cameraView, mat)

        /**
         * view(取景框) 覆盖的相机预览区域换算到帧 Mat 上的矩形, 限制在 Mat 内.
         * 预览按比例铺满相机 view 并居中显示.
         */
        fun getCenterPreviewRect(cameraView: View, view: View, mat: Mat): Rect {
            val cameraLocation = IntArray(2)
            val viewLocation = IntArray(2)
            cameraView.getLocationOnScreen(cameraLocation)
            view.getLocationOnScreen(viewLocation)
            val x = (viewLocation[0] - cameraLocation[0]).toFloat()
            val y = (viewLocation[1] - cameraLocation[1]).toFloat()
            // The frame is scaled to cover the camera view, so the larger ratio wins and the
            // overflow is cropped equally on both sides. For a 1080x1920 view, a 720x1000 frame
            // gives scale 1.92 and offsetX = (720*1.92-1080)/2 = 151.2.
            val scale = Math.max(cameraView.width.toFloat() / mat.cols(), cameraView.height.toFloat() / mat.rows())
            val offsetX = (mat.cols() * scale - cameraView.width) / 2
            val offsetY = (mat.rows() * scale - cameraView.height) / 2
            // The view position is shifted by the cropped margin and divided by scale. With scale
            // 1.5 and no offset, a box at x=150 that is 600 wide maps to left 100 and right 500.
            val left = ((x + offsetX) / scale).toInt().coerceIn(0, mat.cols())
            val top = ((y + offsetY) / scale).toInt().coerceIn(0, mat.rows())
            // Clamping right and bottom to at least left and top turns a view outside the frame
            // into a zero-size rect.
            val right = ((x + view.width + offsetX) / scale).toInt().coerceIn(left, mat.cols())
            val bottom = ((y + view.height + offsetY) / scale).toInt().coerceIn(top, mat.rows())
            return Rect(left, top, right - left, bottom - top)
        }

        /**
         * 由图片 Uri 得到文件路径, 得不到时返回 ""
         */
        fun getPath(context: Context, uri: Uri?): String {
            if (uri == null) return ""
            if (ContentResolver.SCHEME_FILE == uri.scheme) return uri.path ?: ""
            // Reads the DATA column; a null cursor, no row or a null value gives an empty string,
            // and a missing column throws.
            context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use {
                if (it.moveToFirst()) {
                    return it.getString(it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) ?: ""
                }
            }
            return ""
        }

        /** 从相册选择图片的 Intent */
        fun getGalleryIntent(intent: Intent): Intent {
            // Modifies the passed Intent and returns that same object.
            intent.action = Intent.ACTION_PICK
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
            return intent
        }
    }
}
