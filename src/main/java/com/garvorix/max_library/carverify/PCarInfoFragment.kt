/*
 * Presenter typed to CarInfoFragment; it inherits all behavior from BaseActivityP.
 */
package com.garvorix.max_library.carverify

import com.garvorix.max_library.base.BaseActivityP

class PCarInfoFragment : BaseActivityP<CarInfoFragment>()
