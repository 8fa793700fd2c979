/*
 * Initialises GarvoRixMax with this application as the app process starts.
 */
package com.garvorix.maxproject

import android.app.Application
import com.garvorix.max_library.base.GarvoRixMax

class MaxApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        GarvoRixMax.init(this)
    }
}
