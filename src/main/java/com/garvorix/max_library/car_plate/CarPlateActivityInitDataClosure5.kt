/*
 * Shows a cancelable confirmation dialog on click; confirming reports a manual-entry choice to the
 * library's plate listener and closes the activity, while cancelling only dismisses the dialog.
 */
package com.garvorix.max_library.car_plate

import android.view.View
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.view.dialog.MsgShargooDialog
import org.json.JSONObject

class CarPlateActivityInitDataClosure5(private val activity: CarPlateActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        MsgShargooDialog
            .MsgBuild(activity)
            .setCancelable_2(true)
            .setTitle_2("确定手动输入?")
            .setCancelListener("取消"){
                it.dismiss()
            }
            .setYesListener("确定") {
                it.dismiss()
                // The listener receives {"type":"2"} rather than plate data; the null-safe call
                // skips reporting when no listener is registered.
                val jsonObject = JSONObject()
                jsonObject.put("type", "2")
                GarvoRixMax.carPlateLinstener?.onSuccess(jsonObject.toString())
                activity.finish()
            }.show()
    }
}
