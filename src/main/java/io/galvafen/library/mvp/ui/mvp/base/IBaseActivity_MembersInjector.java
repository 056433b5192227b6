package io.galvafen.library.mvp.ui.mvp.base;

import io.galvafen.library.mvp.ui.mvp.IPresenter;

/**
 * Sets an activity's presenter; called by the Dagger components of the screens.
 */
public final class IBaseActivity_MembersInjector {
    private IBaseActivity_MembersInjector() {
    }

    public static <P extends IPresenter> void injectMPresenter(IBaseActivity<P> instance, P presenter) {
        instance.mPresenter = presenter;
    }
}
