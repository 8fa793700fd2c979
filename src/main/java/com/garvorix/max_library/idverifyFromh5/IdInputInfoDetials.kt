/*
 * Presenter class typed to IdInputInfoDetialsActivity, adding nothing to BaseActivityP.
 */
package com.garvorix.max_library.idverifyFromh5

import com.garvorix.max_library.base.BaseActivityP

class IdInputInfoDetials : BaseActivityP<IdInputInfoDetialsActivity>()
