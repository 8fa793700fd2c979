/*
 * Runnable that passes its stored JSON string to the activity's onSuccerData when run.
 */
package com.garvorix.max_library.car_driver

class CarDriverActivityRunModeClosure2(val activity: CarDriverActivity, val json: String) :
        Runnable {
    override fun run() {
        activity.onSuccerData(json)
    }
}
