/*
 * Builds BaseWebModel objects from a provider of IRepositoryManager. get and provideInstance ask
 * the provider again and return a new model on each call, unless a caller wraps the factory, as
 * DaggerBaseWebComponent does with DoubleCheck. newBaseWebModel skips the provider and takes a
 * repository manager that is already in hand.
 */
package com.elvedor.android.component.webview.mvp.model;

import dagger.internal.Factory;

import io.galvafen.library.mvp.ui.mvp.integration.IRepositoryManager;

import javax.inject.Provider;

public final class BaseWebModel_Factory implements Factory<BaseWebModel> {
  private final Provider<IRepositoryManager> repositoryManagerProvider;

  public BaseWebModel_Factory(Provider<IRepositoryManager> repositoryManagerProvider) {
    this.repositoryManagerProvider = repositoryManagerProvider;
  }

  @Override
  public BaseWebModel get() {
    return provideInstance(repositoryManagerProvider);
  }

  public static BaseWebModel provideInstance(Provider<IRepositoryManager> repositoryManagerProvider) {
    return new BaseWebModel(repositoryManagerProvider.get());
  }

  public static BaseWebModel_Factory create(Provider<IRepositoryManager> repositoryManagerProvider) {
    return new BaseWebModel_Factory(repositoryManagerProvider);
  }

  public static BaseWebModel newBaseWebModel(IRepositoryManager repositoryManager) {
    return new BaseWebModel(repositoryManager);
  }
}
