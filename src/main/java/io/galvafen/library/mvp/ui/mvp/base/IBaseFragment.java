/*
 * Builds each fragment in order. The host context is kept on attach, and the presenter is injected
 * in onCreate from the AppComponent reached through that context. The layout is then inflated
 * without attaching it to the container, and view, listener and data setup run once the view
 * exists. Visibility to the user combines resumed state, hidden state and the user-visible hint,
 * and onFragmentVisibleChange fires only when the combined value changes.
 */
package io.galvafen.library.mvp.ui.mvp.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.galvafen.library.mvp.ui.mvp.IPresenter;
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent;
import io.galvafen.library.mvp.util.CBaseUtils;

/**
 * Base of every fragment: inflates {@link #getLayoutResourceId}, then runs initView, initListener
 * and initData once the view exists, and reports when it becomes visible or hidden to the user.
 */
public abstract class IBaseFragment<P extends IPresenter> extends Fragment {
    protected P mPresenter;
    /**
     * Set in onAttach, which the framework calls before onCreate, so injection can already use it.
     */
    protected Context mHostContext;
    /**
     * The last visibility reported. It starts false, so the first report is always a change to
     * true.
     */
    private boolean visibleToUser;

    public abstract int getLayoutResourceId();

    public abstract void setupFragmentComponent(AppComponent appComponent);

    public abstract void initView(View view);

    public abstract void initListener();

    public abstract void initData();

    /** Called each time the fragment turns visible to the user or stops being so. */
    public void onFragmentVisibleChange(boolean isVisible) {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mHostContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupFragmentComponent(CBaseUtils.obtainAppComponentFromContext(mHostContext));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutResourceId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        initListener();
        initData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment that is hidden or not hinted visible stays invisible while resumed, e.g. an
        // off-screen ViewPager page.
        updateVisibility(!isHidden() && getUserVisibleHint());
    }

    @Override
    public void onPause() {
        super.onPause();
        updateVisibility(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        updateVisibility(!hidden && isResumed());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint may arrive before the fragment is resumed. In that case the visible report
        // waits for onResume.
        updateVisibility(isVisibleToUser && isResumed() && !isHidden());
    }

    private void updateVisibility(boolean visible) {
        // Repeated calls with the same value do nothing, so onResume after
        // setUserVisibleHint(true) does not report twice.
        if (visible != visibleToUser) {
            visibleToUser = visible;
            onFragmentVisibleChange(visible);
        }
    }
}
