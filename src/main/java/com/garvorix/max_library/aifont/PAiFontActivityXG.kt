/*
 * Presenter for AiFontActivityXG, declaring no members beyond its BaseActivityP parent.
 */
package com.garvorix.max_library.aifont

import com.garvorix.max_library.base.BaseActivityP

class PAiFontActivityXG : BaseActivityP<AiFontActivityXG>()
