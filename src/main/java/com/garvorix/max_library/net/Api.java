package com.garvorix.max_library.net;

/**
 * 服务地址. 每个地址读 JVM 系统属性, 没有设置时用默认值:
 * <pre>
 *   garvorix.api             API_BASE_URL             身份验证/留言服务 (set/identity_verify, set/sendMsg.json)
 *   garvorix.api2            API_BASE_URL_2           识别服务 (gauss/...)
 *   garvorix.invoice.verify  INVOICE_VERIFY_BASE_URL  发票核验结果上传 (invoice/app/verify/upload_verify_result.json)
 *   garvorix.invoice.bx      INVOICE_BX_BASE_URL      报销发票结果上传 (invoice/app/reimbursement/upload_verify_result.json)
 *   garvorix.oss             OSS_BASE_URL             OSS 图片上传 (HTTP PUT 到 OSS_BASE_URL + 目录/文件名)
 * </pre>
 * 例: -Dgarvorix.api2=http://127.0.0.1:8080/ . 地址都以 "/" 结尾.
 */
public class Api {
    public static String API_BASE_URL = System.getProperty("garvorix.api", "https://api.garvorix.example/");
    public static String API_BASE_URL_2 = System.getProperty("garvorix.api2", "https://gauss.garvorix.example/");
    public static String INVOICE_VERIFY_BASE_URL = System.getProperty("garvorix.invoice.verify", "https://verify.example/");
    public static String INVOICE_BX_BASE_URL = System.getProperty("garvorix.invoice.bx", "https://verify.example/");
    public static String OSS_BASE_URL = System.getProperty("garvorix.oss", "https://oss.garvorix.example/");

    public static String getAPI_BASE_URL() {
        return API_BASE_URL;
    }

    public static String getAPI_BASE_URL_2() {
        return API_BASE_URL_2;
    }
}
