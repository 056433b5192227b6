/*
 * Writes an Application into the mApplication field of a presenter that has already been
 * constructed. injectMembers asks the provider on each call, and the static injectMApplication
 * does the plain assignment that BaseWebPresenter_Factory calls.
 */
package com.elvedor.android.component.webview.mvp.presenter;

import android.app.Application;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseWebPresenter_MembersInjector implements MembersInjector<BaseWebPresenter> {
  private final Provider<Application> mApplicationProvider;

  public BaseWebPresenter_MembersInjector(Provider<Application> mApplicationProvider) {
    this.mApplicationProvider = mApplicationProvider;
  }

  public static MembersInjector<BaseWebPresenter> create(
      Provider<Application> mApplicationProvider) {
    return new BaseWebPresenter_MembersInjector(mApplicationProvider);
  }


  @Override
  public void injectMembers(BaseWebPresenter instance) {
    injectMApplication(instance, mApplicationProvider.get());
  }

  public static void injectMApplication(BaseWebPresenter instance, Application mApplication) {
    // A direct field write from another class, so mApplication must be visible in this package and
    // cannot be private.
    instance.mApplication = mApplication;
  }
}
