/*
 * Click handler that opens PlatformNoActivity with no extras. Its single shared instance, get, is
 * used by SettingActivity's merchant-number row.
 */
package com.garvorix.maxproject.setting

import android.view.View
import com.garvorix.max_library.common.route.StartUtlis

class PlatformNoClickListener : View.OnClickListener {

    companion object {

        val get = PlatformNoClickListener()
    }

    override fun onClick(view: View?) {
        StartUtlis.build(PlatformNoActivity::class.java).navigation()
    }
}
