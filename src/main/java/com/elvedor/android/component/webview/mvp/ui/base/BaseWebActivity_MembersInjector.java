/*
 * Puts a BaseWebPresenter into a BaseWebActivity by handing it to
 * IBaseActivity_MembersInjector.injectMPresenter. Each injectMembers call asks the provider for a
 * presenter; a memoizing provider, such as the one in DaggerBaseWebComponent, returns the same
 * presenter each time.
 */
package com.elvedor.android.component.webview.mvp.ui.base;

import com.elvedor.android.component.webview.mvp.presenter.BaseWebPresenter;

import dagger.MembersInjector;

import io.galvafen.library.mvp.ui.mvp.base.IBaseActivity_MembersInjector;

import javax.inject.Provider;

public final class BaseWebActivity_MembersInjector implements MembersInjector<BaseWebActivity> {
  private final Provider<BaseWebPresenter> mPresenterProvider;

  public BaseWebActivity_MembersInjector(Provider<BaseWebPresenter> mPresenterProvider) {
    this.mPresenterProvider = mPresenterProvider;
  }

  public static MembersInjector<BaseWebActivity> create(
      Provider<BaseWebPresenter> mPresenterProvider) {
    return new BaseWebActivity_MembersInjector(mPresenterProvider);
  }


  @Override
  public void injectMembers(BaseWebActivity instance) {
    IBaseActivity_MembersInjector.injectMPresenter(instance, mPresenterProvider.get());
  }
}
