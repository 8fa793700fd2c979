/*
 * Presenter bound to PlatformNoActivity; adds nothing beyond BaseActivityP's view binding.
 */
package app.mvp.present.setting

import com.garvorix.max_library.base.BaseActivityP
import com.garvorix.maxproject.setting.PlatformNoActivity

class PlatformNoPresenter : BaseActivityP<PlatformNoActivity>()
