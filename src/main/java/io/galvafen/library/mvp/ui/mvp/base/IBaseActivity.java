/*
 * Creates each screen in a fixed order. First the subclass injects its presenter from the
 * application's AppComponent, then the presenter is registered as a lifecycle observer and the
 * layout is set. View, listener and data setup run last. It can also pin the font scale to 1, so
 * that text ignores the system font size.
 */
package io.galvafen.library.mvp.ui.mvp.base;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleObserver;

import io.galvafen.library.mvp.ui.mvp.IPresenter;
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent;
import io.galvafen.library.mvp.util.CBaseUtils;

/**
 * Base of every screen: injects the presenter through {@link #setupActivityComponent}, sets the
 * layout (none when {@link #getLayoutResourceId} is 0), then runs initView, initListener and
 * initData.
 */
public abstract class IBaseActivity<P extends IPresenter> extends AppCompatActivity {
    protected P mPresenter;

    public abstract int getLayoutResourceId();

    public abstract void setupActivityComponent(AppComponent appComponent);

    public abstract void initView();

    public abstract void initListener();

    public abstract void initData();

    /** True keeps the layout's text sizes whatever the system font scale. */
    protected boolean ignoreSystemFontScale() {
        return false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the observer check below, because mPresenter is only set by the
        // injection done here.
        setupActivityComponent(CBaseUtils.obtainAppComponentFromContext(this));
        if (mPresenter instanceof LifecycleObserver) {
            // Registering here lets a LifecycleObserver presenter receive ON_DESTROY when this
            // screen is destroyed.
            getLifecycle().addObserver((LifecycleObserver) mPresenter);
        }
        int layoutResId = getLayoutResourceId();
        if (layoutResId != 0) {
            setContentView(layoutResId);
        }
        initView();
        initListener();
        initData();
    }

    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        // The Resources are updated in place. For example, a system fontScale of 1.3 becomes 1, so
        // sp sizes render as at default scale.
        if (ignoreSystemFontScale() && resources.getConfiguration().fontScale != 1f) {
            Configuration configuration = new Configuration(resources.getConfiguration());
            configuration.fontScale = 1f;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return resources;
    }
}
