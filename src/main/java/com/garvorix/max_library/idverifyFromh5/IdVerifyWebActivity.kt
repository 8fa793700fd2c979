/*
 * Sets up a WebView and asks its presenter for a verification URL built from the intent's name and
 * ID number plus a signed timestamp. The activity then loads whatever URL getParamUrlSuccess
 * receives.
 */
package com.garvorix.max_library.idverifyFromh5

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebViewClient
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.util.RSAUtil
import kotlinx.android.synthetic.main.activity_id_verify_web.*

/**
 * H5 身份验证：获取带参数的验证地址并在 WebView 中打开
 */
class IdVerifyWebActivity : BaseActivity<PIdVerifyWeb>() {
    override fun getLayoutId(): Int {
        return R.layout.activity_id_verify_web
    }

    override fun newP(): PIdVerifyWeb {
        return PIdVerifyWeb()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun initData(savedInstanceState: Bundle?) {
        webview.settings.javaScriptEnabled = true
        webview.settings.domStorageEnabled = true
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing links
        // to a browser.
        webview.webViewClient = WebViewClient()
        // The same millisecond timestamp is both sent and signed, so both values must come from
        // this one reading. A null signature becomes an empty string.
        val time = System.currentTimeMillis().toString()
        p.getParam_url(
            intent.getStringExtra("name") ?: "",
            intent.getStringExtra("idno") ?: "",
            "",
            time,
            RSAUtil.getSignByRespData("YOUR_RSA_PRIVATE_KEY", time) ?: "",
            "",
            ""
        )
    }

    fun getParamUrlSuccess(url: String) {
        webview.loadUrl(url)
    }
}
