/*
 * Dagger members injector for BaseMVPActivity. It keeps a presenter provider, and each
 * injectMembers call hands a presenter from that provider to the base activity injector, which
 * assigns the presenter field.
 */
package com.elvedor.android.commonres.ui;

import dagger.MembersInjector;

import io.galvafen.library.mvp.ui.mvp.IPresenter;
import io.galvafen.library.mvp.ui.mvp.base.IBaseActivity_MembersInjector;

import javax.inject.Provider;

public final class BaseMVPActivity_MembersInjector<P extends IPresenter>
    implements MembersInjector<BaseMVPActivity<P>> {
  private final Provider<P> mPresenterProvider;

  public BaseMVPActivity_MembersInjector(Provider<P> mPresenterProvider) {
    this.mPresenterProvider = mPresenterProvider;
  }

  public static <P extends IPresenter> MembersInjector<BaseMVPActivity<P>> create(Provider<P> mPresenterProvider) {
      return new BaseMVPActivity_MembersInjector<P>(mPresenterProvider);
  }

  @Override
  public void injectMembers(BaseMVPActivity<P> instance) {
    // get() is called once per injected instance, so the provider's scope decides whether
    // activities share a presenter.
    IBaseActivity_MembersInjector.injectMPresenter(instance, mPresenterProvider.get());
  }
}
