/*
 * Shows a success screen built from intent extras: a title, an optional image, an optional
 * headline and message, and a data string. Tapping the back text hands the data string to one
 * GarvoRixMax listener, picked by the title, and then closes the activity. open writes all five
 * extras under the same key strings that initData reads, so the two sets of keys must match.
 */
package com.garvorix.max_library.common

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.common.route.StartUtlis

class SuccessActivity :BaseActivity<Psuccer>(){

    override fun getLayoutId(): Int = R.layout.activity_succer

    override fun initData(savedInstanceState: Bundle?) {
        val title =  getIntent().getStringExtra("title");
        // A missing extra gives 0. The check below treats any value not above 0 as having no image
        // and leaves the image set in the layout.
        val imgSuccer =  getIntent().getIntExtra("imgSuccer",0)
        val succerTitleMsg =  getIntent().getStringExtra("succerTitleMsg")
        val succerMsg =  getIntent().getStringExtra("succerMsg")
        val succerData =  getIntent().getStringExtra("succerData")
        findViewById<TextView>(R.id.tv_title).setText(title)
        // INVISIBLE, unlike GONE, keeps the empty view's space, so the views around it do not
        // shift.
        if(TextUtils.isEmpty(succerTitleMsg)) {
            findViewById<TextView>(R.id.tv_msg_title).visibility = View.INVISIBLE
        }else{
            findViewById<TextView>(R.id.tv_msg_title).setText(succerTitleMsg)
        }
        if(TextUtils.isEmpty(succerMsg)){
            findViewById<TextView>(R.id.tv_succer_msg).visibility = View.INVISIBLE
        }else{
            findViewById<TextView>(R.id.tv_succer_msg).setText(succerMsg)
        }
        if(imgSuccer>0){
            findViewById<ImageView>(R.id.iv_succer).setImageResource(imgSuccer)
        }
        // This sets the message again whatever its value. When the message is empty, the view is
        // still hidden by the earlier step.
        findViewById<TextView>(R.id.tv_succer_msg).text = succerMsg
        findViewById<TextView>(R.id.text_back).setOnClickListener {
            // A title that matches no branch calls no listener, but the activity still finishes.
            // succerData is null if the extra was never put.
            when(title){
                 "证件识别"-> GarvoRixMax.idcard?.onSuccess(succerData)

                "活体检测"-> GarvoRixMax.liveListener?.onSuccess(succerData)
                
                "机动车登记证"-> GarvoRixMax.MVRC?.onSuccess(succerData)

                "身份认证" -> GarvoRixMax.authentication?.onSuccess(succerData)

            }
            finish()
        }
    }

    override fun newP()= Psuccer()


    companion object{
        // imgSuccer is used as a drawable resource id only when it is above 0.
        fun open(imgSuccer:Int,title:String,succerTitleMsg:String,succerMsg:String,succerData:String){
            StartUtlis.build(SuccessActivity::class.java)
                .putInt("imgSuccer",imgSuccer)
                .putString("title",title)
                .putString("succerTitleMsg",succerTitleMsg)
                .putString("succerMsg",succerMsg)
                .putString("succerData",succerData).navigation();
        }
    }



}
