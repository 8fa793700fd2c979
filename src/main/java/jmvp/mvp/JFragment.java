/*
 * Base fragment for this mvp package: onCreateView inflates getLayoutId when it is positive, and
 * onViewCreated turns on the options menu when getOptionsMenuId is positive, creates and attaches
 * the presenter, then calls initData; onDestroy detaches it.
 */
package jmvp.mvp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * mvp 的 Fragment 基类：onCreateView 中加载布局，视图创建后绑定 presenter 并 initData
 */
public abstract class JFragment<P extends IPresent> extends Fragment implements IView<P> {
    private P p;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getLayoutId() > 0) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            return inflater.inflate(getLayoutId(), container, false);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(getOptionsMenuId() > 0);
        // The presenter is made only once, while initData runs every time the view is created
        // again.
        if (p == null) {
            p = newP();
            if (p != null) {
                p.attachV(this);
            }
        }
        initData(savedInstanceState);
    }

    @Override
    public int getOptionsMenuId() {
        return 0;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getOptionsMenuId() > 0) {
            inflater.inflate(getOptionsMenuId(), menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (p != null) {
            p.detachV();
        }
    }
}
