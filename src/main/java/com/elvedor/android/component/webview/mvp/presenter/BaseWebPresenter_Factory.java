/*
 * Builds a BaseWebPresenter in two steps: the constructor takes the model and the view, and then
 * the Application is written into the finished object through BaseWebPresenter_MembersInjector.
 * Each get asks all three providers once and returns a new presenter, so sharing depends on the
 * wrapper around the factory.
 */
package com.elvedor.android.component.webview.mvp.presenter;

import android.app.Application;

import com.elvedor.android.component.webview.mvp.contract.BaseWebContract;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BaseWebPresenter_Factory implements Factory<BaseWebPresenter> {
  private final Provider<BaseWebContract.Model> modelProvider;

  private final Provider<BaseWebContract.View> rootViewProvider;

  private final Provider<Application> mApplicationProvider;

  public BaseWebPresenter_Factory(Provider<BaseWebContract.Model> modelProvider,
      Provider<BaseWebContract.View> rootViewProvider,
      Provider<Application> mApplicationProvider) {
    this.modelProvider = modelProvider;
    this.rootViewProvider = rootViewProvider;
    this.mApplicationProvider = mApplicationProvider;
  }

  @Override
  public BaseWebPresenter get() {
    return provideInstance(modelProvider, rootViewProvider, mApplicationProvider);
  }

  public static BaseWebPresenter provideInstance(Provider<BaseWebContract.Model> modelProvider,
      Provider<BaseWebContract.View> rootViewProvider,
      Provider<Application> mApplicationProvider) {
    // The model provider is asked before the view provider; both values go straight into the
    // constructor.
    BaseWebPresenter instance = new BaseWebPresenter(modelProvider.get(), rootViewProvider.get());
    // The Application is set only after construction, so the presenter's constructor runs before
    // mApplication is assigned and cannot use it.
    BaseWebPresenter_MembersInjector.injectMApplication(instance, mApplicationProvider.get());
    return instance;
  }

  public static BaseWebPresenter_Factory create(Provider<BaseWebContract.Model> modelProvider,
      Provider<BaseWebContract.View> rootViewProvider,
      Provider<Application> mApplicationProvider) {
    return new BaseWebPresenter_Factory(modelProvider, rootViewProvider, mApplicationProvider);
  }

  /**
   * Builds a presenter without setting mApplication; a caller of this method has to inject the
   * Application itself.
   */
  public static BaseWebPresenter newBaseWebPresenter(BaseWebContract.Model model, BaseWebContract.View rootView) {
    return new BaseWebPresenter(model, rootView);
  }
}
