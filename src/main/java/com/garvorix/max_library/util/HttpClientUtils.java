package com.garvorix.max_library.util;

/**
 * 网络请求入口: get(url) / post(url) 返回 {@link HttpURLBuild}, 设置请求头和参数后 build() 发起请求.
 */
public class HttpClientUtils {

    public HttpURLBuild get(String url) {
        return new HttpURLBuild(url, "GET");
    }

    public HttpURLBuild post(String url) {
        return new HttpURLBuild(url, "POST");
    }

    /**
     * 请求结果回调, 在主线程回调
     */
    public interface OnRequestCallBack {
        void onSuccess(String json);

        void onError(String errorMsg);
    }
}
