package com.garvorix.max_library.aifont

/**
 * AI字体采集结果 img 图片地址, type 0 拍照 1 我的作品 2-4 选项
 */
class AiFontBean(var img: String = "", var type: Int = 0)
