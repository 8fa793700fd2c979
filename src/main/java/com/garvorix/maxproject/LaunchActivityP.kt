package com.garvorix.maxproject

import com.garvorix.max_library.base.BaseActivityP

/**
 * Binds BaseActivityP to LaunchActivity and adds nothing of its own.
 */
class LaunchActivityP : BaseActivityP<LaunchActivity>()
