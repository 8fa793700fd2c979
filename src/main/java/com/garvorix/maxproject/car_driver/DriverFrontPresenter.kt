/*
 * Binds BaseActivityP to DriverFrontFragment and adds nothing of its own.
 */
package com.garvorix.maxproject.car_driver

import com.garvorix.max_library.base.BaseActivityP

class DriverFrontPresenter : BaseActivityP<DriverFrontFragment>()
