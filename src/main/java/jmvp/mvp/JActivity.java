/*
 * Base activity for this mvp package: onCreate sets the layout when getLayoutId is positive,
 * creates and attaches the presenter through getP, then calls initData, and onDestroy detaches the
 * presenter.
 */
package jmvp.mvp;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

/**
 * mvp 的 Activity 基类：onCreate 中设置布局、创建并绑定 presenter，然后 initData
 */
public abstract class JActivity<P extends IPresent> extends AppCompatActivity implements IView<P> {
    protected Activity context;
    protected P p;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        if (getLayoutId() > 0) {
            setContentView(getLayoutId());
        }
        // The presenter exists before initData runs, so subclasses can use p there.
        getP();
        initData(savedInstanceState);
    }

    public P getP() {
        // p is created once; if newP returns null, each later getP call tries again.
        if (p == null) {
            p = newP();
            if (p != null) {
                p.attachV(this);
            }
        }
        return p;
    }

    @Override
    public int getOptionsMenuId() {
        return 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getOptionsMenuId() > 0) {
            getMenuInflater().inflate(getOptionsMenuId(), menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (p != null) {
            p.detachV();
        }
    }
}
