/*
 * Click handler that opens the shared WebViewActivity on a fixed contact page with a fixed title.
 * The companion's single instance, get, is reused by every view that registers it.
 */
package com.garvorix.maxproject.setting

import android.view.View
import com.garvorix.max_library.common.WebViewActivity
import com.garvorix.max_library.common.route.StartUtlis

class ContactUsClickListener : View.OnClickListener {

    companion object {

        val get = ContactUsClickListener()
    }

    override fun onClick(view: View?) {
        StartUtlis.build(WebViewActivity::class.java)
            .putString("title", "示例公司")
            .putString("loadUrl", "https://www.company.example/#/")
            .navigation()
    }
}
