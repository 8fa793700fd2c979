package com.garvorix.max_library.base

import androidx.appcompat.app.AppCompatActivity

/**
 * 不带 presenter 的页面基类，子类自己设置布局
 */
abstract class BasePureActivity : AppCompatActivity()
