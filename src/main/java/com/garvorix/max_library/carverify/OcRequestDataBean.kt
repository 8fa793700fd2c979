/*
 * Holds an outside_no and a timestamp, copied from the constructor into mutable properties.
 */
package com.garvorix.max_library.carverify

class OcRequestDataBean(outside_no:String,timestamp:String) {
    var outside_no: String = ""
    // 请求时间戳
    var timestamp: String = ""

    init {
        this.outside_no = outside_no
        this.timestamp = timestamp
    }
}
