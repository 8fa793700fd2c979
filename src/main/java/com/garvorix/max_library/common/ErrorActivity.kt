/*
 * Shows an error screen filled from intent extras. Tapping the back text reports the code and
 * message to one GarvoRixMax listener, chosen by the title, and then closes the screen. open
 * stores the values under the keys that initData reads.
 */
package com.garvorix.max_library.common

import android.os.Bundle
import android.widget.TextView
import com.garvorix.max_library.R
import com.garvorix.max_library.base.BaseActivity
import com.garvorix.max_library.base.GarvoRixMax
import com.garvorix.max_library.common.route.StartUtlis

class ErrorActivity :BaseActivity<Perror>(){
    override fun getLayoutId(): Int = R.layout.activity_error

    override fun initData(savedInstanceState: Bundle?) {
        val title =  getIntent().getStringExtra("title");
        // If the extra is missing, errorCode falls back to -1, and that value is still passed to
        // the listener.
        val errorCode =  getIntent().getIntExtra("errorCode",-1);
        val errorMsg =  getIntent().getStringExtra("errorMsg");
        findViewById<TextView>(R.id.tv_title).setText(title)
        findViewById<TextView>(R.id.tv_succer_msg).text = errorMsg
        findViewById<TextView>(R.id.text_back).setOnClickListener {
            // A title that matches no branch notifies nobody, and a null listener is skipped, but
            // finish still runs in both cases.
            when(title){
                "车辆登记证书" -> GarvoRixMax.MVRC?.onError(errorCode,errorMsg)

                "活体验证" -> GarvoRixMax.liveListener?.onError(errorCode,errorMsg)

                "身份认证" -> GarvoRixMax.authentication?.onError(errorCode,errorMsg)
            }
            finish()
        }
    }

    override fun newP()= Perror()

    companion object{
        fun open(title:String,errorCode:Int,errorMsg:String){
            StartUtlis.build(ErrorActivity::class.java)
                .putString("title",title)
                .putInt("errorCode",errorCode)
                .putString("errorMsg",errorMsg)
                .navigation();
        }
    }



}
