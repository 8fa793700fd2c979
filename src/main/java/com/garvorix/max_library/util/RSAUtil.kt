/*
 * Signs a UTF-8 string with SHA256withRSA using a Base64 PKCS#8 private key and returns the
 * signature in Base64; any failure is logged and gives null.
 */
package com.garvorix.max_library.util

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec

/**
 * RSA 签名
 */
object RSAUtil {

    /**
     * 用 PKCS8 私钥(Base64)对数据做 SHA256withRSA 签名
     * @return Base64 签名, 私钥不可用时为 null
     */
    fun getSignByRespData(privateKey: String, data: String): String? {
        return try {
            val key = KeyFactory.getInstance("RSA")
                .generatePrivate(PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT)))
            val signature = Signature.getInstance("SHA256withRSA")
            signature.initSign(key)
            signature.update(data.toByteArray(Charsets.UTF_8))
            // NO_WRAP keeps the encoded signature on a single line with no line breaks.
            Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
        } catch (e: Exception) {
            LogUtil.e("RSAUtil", "签名失败:$e")
            null
        }
    }
}
