/*
 * Shows a title and one or more result fragments placed one after another in a LinearLayout. open
 * packs fragment class names and their data strings into two parallel intent lists; initData gives
 * each pair its own container and, on a fresh start, creates the fragment with its string under
 * "data" in the arguments.
 */
package com.garvorix.maxproject.home

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garvorix.max_library.base.BaseEmptyActivity
import com.garvorix.maxproject.R

/**
 * 识别结果页：按顺序展示结果fragment，每个fragment的arguments里放"data"
 */
class FragmentHostActivity : BaseEmptyActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_fragment_host
    }

    override fun initData() {
        findViewById<TextView>(R.id.tv_host_title).text = intent.getStringExtra("title")
        val names = intent.getStringArrayListExtra("fragments") ?: return
        val datas = intent.getStringArrayListExtra("datas") ?: return
        // After recreation the fragment manager already holds the fragments, so only the
        // containers are rebuilt for them to return into.
        val restored = supportFragmentManager.fragments.isNotEmpty()
        val transaction = supportFragmentManager.beginTransaction()
        for (i in names.indices) {
            val container = FrameLayout(this)
            // Ids follow the list order starting from 1, so they match between creations and each
            // restored fragment finds the same container again.
            container.id = i + 1
            findViewById<LinearLayout>(R.id.ll_fragments).addView(container)
            if (!restored) {
                val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, names[i])
                fragment.arguments = Bundle().apply { putString("data", datas[i]) }
                transaction.add(container.id, fragment)
            }
        }
        transaction.commit()
    }

    companion object {
        fun open(context: Context, title: String, vararg fragments: Pair<Class<out Fragment>, String>) {
            val intent = Intent(context, FragmentHostActivity::class.java)
            intent.putExtra("title", title)
            intent.putStringArrayListExtra("fragments", ArrayList(fragments.map { it.first.name }))
            intent.putStringArrayListExtra("datas", ArrayList(fragments.map { it.second }))
            context.startActivity(intent)
        }
    }
}
