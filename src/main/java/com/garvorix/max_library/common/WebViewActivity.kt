/*
 * Shows a screen with a title bar, a close button and one WebView that renders either a remote
 * page or an HTML string passed in. Callers start it through the companion's open, which puts
 * title and content into the launch intent, and initData reads the extras back under the same
 * keys. initData then configures the WebView and picks what to load. A non-empty loadUrl extra
 * takes precedence and the page is fetched; otherwise content is rendered as inline HTML. The
 * WebView settings and clients are set before either load call, so the first page already runs
 * with them.
 */
package com.garvorix.max_library.common

import android.annotation.SuppressLint
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.common.route.StartUtlis

/**
 * The generic argument ties this activity to WebViewActivityP, which is the type newP must return
 * for the base class.
 */
class WebViewActivity : BaseActivity<WebViewActivityP>() {
    /**
     * All three start as empty strings, but initData replaces them with getStringExtra results.
     * Those are null when an extra is absent, so each field may be null afterwards.
     */
    var title: String? = ""
    var content: String? = ""
    /**
     * Only a non-empty value here switches the page to network loading, and open never sets this
     * key.
     */
    var loadUrl: String? = ""
    /**
     * Supplies the layout to the base class. It must contain iv_close, tv_title and webview,
     * because initData looks up all three by id.
     */
    override fun getLayoutId(): Int {
        return R.layout.activity_web_view
    }

    /**
     * Reads the three extras, wires the close button and shows the title. It then configures the
     * WebView before choosing between URL and inline HTML.
     */
    override fun initData(savedInstanceState: Bundle?) {
        title = intent.getStringExtra("title")
        content = intent.getStringExtra("content")
        loadUrl = intent.getStringExtra("loadUrl")
        // Tapping the close icon finishes this activity.
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            finish()
        }
        // A null title is accepted here, and the TextView shows null text as empty.
        findViewById<TextView>(R.id.tv_title).text = title
        // Must run before the load calls below, so JavaScript, DOM storage and both clients are
        // already active for the first page.
        initWebview()
        // A missing extra (null) and an empty string both lead to the HTML branch. For example,
        // open("Terms", html) sets no loadUrl, so loadUrl is null and html is rendered inline.
        if (loadUrl.isNullOrEmpty()) {
            // The base URL and history URL are null, so the string is rendered as standalone UTF-8
            // HTML under the default about:blank origin. Relative links inside it have no page
            // address to resolve against.
            findViewById<WebView>(R.id.webview).loadDataWithBaseURL(null, content, "text/html", "utf-8", null)
        } else {
            // The !! cannot throw here, because this branch is reached only when loadUrl is
            // non-null. It is still needed because loadUrl is a mutable property, which Kotlin
            // will not smart-cast.
            findViewById<WebView>(R.id.webview).loadUrl(loadUrl!!)
        }
    }

    /**
     * The lint annotation silences the warning about turning JavaScript on. The method changes
     * settings and installs both clients on the single layout WebView, and initData calls it
     * before any content is loaded.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun initWebview() {
        // Each findViewById call in this method returns the same WebView instance from the layout.
        val webSettings = findViewById<WebView>(R.id.webview).settings
        webSettings.javaScriptEnabled = true //是否在WebView中支持Javascript脚本
        webSettings.domStorageEnabled = true //是否启用 DOM 存储
        webSettings.displayZoomControls = false //是否显示缩放按钮
        // An anonymous subclass with no overrides, so every callback keeps the base
        // WebChromeClient behaviour. Setting it gives the WebView a chrome client rather than
        // none.
        findViewById<WebView>(R.id.webview).webChromeClient = object : WebChromeClient() {}
        // This one is also empty. With any WebViewClient set, links clicked in the page load
        // inside this WebView instead of being handed to another app, because the default
        // shouldOverrideUrlLoading returns false.
        findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {}
    }

    /**
     * Creates a fresh WebViewActivityP each time the base class asks for one; nothing is cached
     * here.
     */
    override fun newP(): WebViewActivityP {
        return WebViewActivityP()
    }

    /**
     * Holds members reachable without an instance: the launcher and a prepared HTML string.
     */
    companion object {

        /**
         * 打开webview
         * @param title
         * @param content
         */
        fun open(title: String, content: String) {
            // Puts the extras under "title" and "content", matching the keys initData reads. No
            // "loadUrl" extra is added, so pages opened this way are always rendered from content
            // through loadDataWithBaseURL.
            StartUtlis.build(WebViewActivity::class.java)
                .putString("title", title)
                .putString("content", content)
                .navigation()
        }

        /**
         * A complete HTML fragment of styled paragraphs holding a Chinese personal-information
         * authorization text. It has the same form open's content argument expects, so it can be
         * passed straight to open and rendered inline. It is built once, when the companion object
         * is initialized.
         */
        val sqs = "<p class=\"MsoNormal\" align=\"center\" style=\"text-align:center;font-family:Calibri;font-size:10.5pt;\"><b><span style=\"font-family:宋体;color:#666666;font-size:18pt;background:#FFFFFF;\"><span>个人信息使用授权书</span></span></b><b><span style=\"font-family:宋体;color:#666666;font-size:18pt;background:#FFFFFF;\"></span></b></p><p class=\"MsoNormal\" align=\"center\" style=\"text-align:center;font-family:Calibri;font-size:10.5pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\">V1.1</span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></p><p class=\"MsoNormal\" style=\"text-align:justify;font-family:Calibri;font-size:10.5pt;text-indent:21pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>您</span> (即授权人本人，以下也称“本人”)正在使用示例市</span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>样本信息</span></span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>网络有限公司联合</span></span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>合作方</span></span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>公司向您提供的身份验证服务</span>(包括人脸识别、身份证 识别、银行卡识别等) (以下简称“本服务”) 为了保障您的合法权益，您应当阅读并遵守本授权书， 请您务必审慎阅读、充分理解授权书条款内容。在您选 择并点击同意本授权书后，即表示您已详细阅读如下条 款，并且您授权同意本服务按照本授权书获取、储存和 使用您的相关信息。</span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></p><p class=\"MsoNormal\" style=\"text-align:justify;font-family:Calibri;font-size:10.5pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\">1.&nbsp;</span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>本人同意并授权，示例市</span></span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>样本信息</span></span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>网络有限公司及为本服务提供必要技术支持的</span></span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>合作方</span></span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\">(以下统称 “被授权人”)，可收集并存储本人在注册、使用服务 时，所提供的姓名，身份证信息、影像，银行卡信息、 影像，身份验证过程中产生的图像视频数据等相关身份 信息以及使用本服务的相关操作及行为信息(例如，操作记录、设备型号、位置信息等)。本服务通过使用这些信息识别本人的身份，以便遵守国家相关法律法规的 规定，为本人提供服务。上述信息属于涉及个人敏感信息，如本人拒绝提供上述信息，被授权人将无法为本人提供本服务，但不影响其为本人提供其他服务。</span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></p><p class=\"MsoNormal\" style=\"text-align:justify;font-family:Calibri;font-size:10.5pt;text-indent:0pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\">2.&nbsp;</span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>本人同意并授权，为了保障本人的信息安全，被授权人会在现有技术水平下采取合理必要的措施来保护本人的信息，采取物理、技术和行政管理安全措施来降低丢失、误用、非授权访问、披露和更改的风险，包括但不限于传输层数据加密、防火墙和加密存储、物理访问控</span> <span>制以及信息访问授权控制。为此本服务设置了安全程序</span> <span>保护您的信息不会被未经授权的访问所窃取。</span></span><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>所有的个人信息被加密储存并放置于国内专业防火墙内，本人理解并明白，由于存在的各种各样的恶意手段，即便被授权人尽力采取上述措施，本人的信息仍有可能被泄漏、</span> <span>毁损或灭失。被授权人对此不承担任何承诺或保证。</span></span></b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></p><p class=\"MsoNormal\" style=\"text-align:justify;font-family:Calibri;font-size:10.5pt;text-indent:0pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\">3.&nbsp;</span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>本人同意并授权，基于国家相关法律法规的规定，以及为向本人提供服务及提升服务质量、</span></span><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>向本人提供安全、顺畅、高效和个性化的体验的目的</span>(包括支持开发新产品或完善已有产品功能)时，被授权人可能将收集的本人相关信息用作下列用途</span></b><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>：</span></span></b><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></b></p><p class=\"MsoNormal\" style=\"text-align:justify;font-family:Calibri;font-size:10.5pt;text-indent:21pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-weight:bold;font-size:10.5pt;background:#FFFFFF;\">(1)&nbsp;</span><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>基于国家相关主管部门的要求向相关部门进行报告；</span></span></b><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></b></p><p class=\"MsoNormal\" style=\"text-align:justify;font-family:Calibri;font-size:10.5pt;text-indent:21pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-weight:bold;font-size:10.5pt;background:#FFFFFF;\">(2)&nbsp;</span><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>在本人使用本服务时，被授权人将本人的信息用于身份验证、客户服务、安全防范、诈骗监测、存档和备份用途，确保被授权人提供的产品和服务的安全性；</span></span></b><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></b></p><p class=\"MsoNormal\" style=\"text-align:justify;font-family:Calibri;font-size:10.5pt;text-indent:21pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-weight:bold;font-size:10.5pt;background:#FFFFFF;\">(3)&nbsp;</span><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>帮助被授权人设计新产品及服务，改善现有服务；</span></span></b><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></b></p><p class=\"MsoNormal\" style=\"text-align:justify;font-family:Calibri;font-size:10.5pt;text-indent:21pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-weight:bold;font-size:10.5pt;background:#FFFFFF;\">(4)&nbsp;</span><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>使被授权人了解本人如何接入和使用本服务，从而满足本人的个性化需求；</span></span></b><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></b></p><p class=\"MsoNormal\" style=\"text-align:justify;font-family:Calibri;font-size:10.5pt;text-indent:21pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-weight:bold;font-size:10.5pt;background:#FFFFFF;\">(5)&nbsp;</span><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>开展市场调查与信息数据分析；</span></span></b><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></b></p><p class=\"MsoNormal\" style=\"text-align:justify;font-family:Calibri;font-size:10.5pt;text-indent:21pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-weight:bold;font-size:10.5pt;background:#FFFFFF;\">(6)&nbsp;</span><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>经本人授权的其他用途。</span></span></b><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></b></p><p class=\"MsoNormal\" style=\"text-align:justify;font-family:Calibri;font-size:10.5pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>授权人声明：</span></span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></p><p class=\"MsoNormal\" style=\"text-align:justify;font-family:Calibri;font-size:10.5pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>本授权书是本人向被授权人做出的单方承诺，效力具有独立性。</span> <span>若本人与被授权人发生任何纠纷或争议，首先应友好协商解决；</span></span><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>协商不成的，本人同意将纠纷或争议提交本授权书签订地</span>(即中国</span></b><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>某某省示例市样本</span></span></b><b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>区</span>)有管辖权的人民法院管辖。</span></b><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>本授权书的成立、生效、履行、解释及</span> <span>纠纷解决，适用中华人民共和国大陆地区法律</span>(不包括冲突法)本人已知悉本授权书所有内容(特别是加粗字体内容)</span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\">&nbsp;</span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>的意义以及由此产生的法律效力，自愿作出上述授权，</span> <span>本授权书是本人</span></span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>真实的意思表示，本人同</span></span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>意承担由此带来的一切法律后</span></span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>果</span></span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\">! &nbsp;</span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></p><p class=\"MsoNormal\" style=\"text-align:justify;font-family:Calibri;font-size:10.5pt;\"><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"><span>特此授权</span>!</span><span style=\"font-family:微软雅黑;color:#666666;font-size:10.5pt;background:#FFFFFF;\"></span></p><span style=\"display:none;\" id=\"__kindeditor_bookmark_start_9__\"></span><br>"
    }
}
