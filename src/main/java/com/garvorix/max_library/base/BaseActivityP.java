/*
 * Keeps the view between attachV and detachV; getV returns null before attaching and after
 * detaching.
 */
package com.garvorix.max_library.base;

import jmvp.mvp.IPresent;

/**
 * presenter 基类：持有绑定的页面 v
 */
public class BaseActivityP<V> implements IPresent<V> {
    protected V v;

    @Override
    public void attachV(V view) {
        v = view;
    }

    @Override
    public void detachV() {
        v = null;
    }

    public V getV() {
        return v;
    }
}
