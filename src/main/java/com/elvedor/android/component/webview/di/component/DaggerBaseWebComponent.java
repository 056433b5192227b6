/*
 * Wires a BaseWebPresenter into a BaseWebActivity from two inputs, a view and an AppComponent,
 * which the builder requires before build. initialize builds a chain of providers: the repository
 * manager and the Application come from AppComponent only when first asked for, the model is built
 * from the repository manager, and the presenter from model, view and Application. Model and
 * presenter are wrapped in DoubleCheck, so each is created once per component and then reused. The
 * call order is builder(), view and appComponent in either order, build, then inject.
 */
package com.elvedor.android.component.webview.di.component;

import android.app.Application;

import com.elvedor.android.component.webview.mvp.contract.BaseWebContract;
import com.elvedor.android.component.webview.mvp.model.BaseWebModel;
import com.elvedor.android.component.webview.mvp.model.BaseWebModel_Factory;
import com.elvedor.android.component.webview.mvp.presenter.BaseWebPresenter;
import com.elvedor.android.component.webview.mvp.presenter.BaseWebPresenter_Factory;
import com.elvedor.android.component.webview.mvp.ui.base.BaseWebActivity;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import io.galvafen.library.mvp.ui.mvp.base.IBaseActivity_MembersInjector;
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent;
import io.galvafen.library.mvp.ui.mvp.integration.IRepositoryManager;

import javax.inject.Provider;

public final class DaggerBaseWebComponent implements BaseWebComponent {
  private ApplicationProvider applicationProvider;

  private Provider<BaseWebContract.View> viewProvider;

  private RepositoryManagerProvider repositoryManagerProvider;

  private Provider<BaseWebModel> baseWebModelProvider;

  private Provider<BaseWebPresenter> baseWebPresenterProvider;

  private DaggerBaseWebComponent(Builder builder) {
    initialize(builder);
  }

  public static BaseWebComponent.Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    // Only keeps the AppComponent; repositoryManager() is not called until the model is first
    // built.
    this.repositoryManagerProvider =
        new RepositoryManagerProvider(builder.appComponent);
    // DoubleCheck builds the BaseWebModel on the first get and returns that same instance on every
    // later get, so one model is shared.
    this.baseWebModelProvider =
        DoubleCheck.provider(
            BaseWebModel_Factory.create(
                repositoryManagerProvider));
    // Returns on every get the view handed to the builder, which the builder has already checked
    // is not null.
    this.viewProvider =
        InstanceFactory.create(builder.view);
    this.applicationProvider = new ApplicationProvider(builder.appComponent);
    // BaseWebModel is supplied where BaseWebContract.Model is expected
    this.baseWebPresenterProvider =
        DoubleCheck.provider(
            BaseWebPresenter_Factory.create(
                (Provider) baseWebModelProvider, viewProvider, applicationProvider));
  }

  @Override
  public void inject(BaseWebActivity activity) {
    injectBaseWebActivity(activity);
  }

  private BaseWebActivity injectBaseWebActivity(
      BaseWebActivity instance) {
    // The first call builds the whole chain (presenter, then model, repository manager and
    // Application); later calls on this component reuse the same presenter.
    IBaseActivity_MembersInjector.injectMPresenter(instance, baseWebPresenterProvider.get());
    return instance;
  }

  private static final class Builder implements BaseWebComponent.Builder {
    private BaseWebContract.View view;

    private AppComponent appComponent;

    @Override
    public Builder view(BaseWebContract.View view) {
      // checkNotNull throws at once on a null argument, so build's own checks only catch a setter
      // that was never called.
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public Builder appComponent(AppComponent appComponent) {
      this.appComponent = Preconditions.checkNotNull(appComponent);
      return this;
    }

    @Override
    public BaseWebComponent build() {
      // appComponent is checked before view, so when both are missing the message names
      // AppComponent.
      if (appComponent == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName()
            + " must be set");
      }
      if (view == null) {
        throw new IllegalStateException(BaseWebContract.View.class.getCanonicalName()
            + " must be set");
      }
      return new DaggerBaseWebComponent(this);
    }
  }

  private static class RepositoryManagerProvider implements Provider<IRepositoryManager> {
    private final AppComponent appComponent;

    RepositoryManagerProvider(AppComponent appComponent) {
      this.appComponent = appComponent;
    }

    @Override
    public IRepositoryManager get() {
      // A null repository manager throws here, when the model is first built, not when the
      // component is built.
      return Preconditions.checkNotNull(appComponent.repositoryManager(), "Cannot return null from a non-@Nullable component method");
    }
  }

  private static class ApplicationProvider implements Provider<Application> {
    private final AppComponent appComponent;

    ApplicationProvider(AppComponent appComponent) {
      this.appComponent = appComponent;
    }

    @Override
    public Application get() {
      // Looked up only when the presenter is first built; a null Application throws at that point.
      return Preconditions.checkNotNull(appComponent.application(), "Cannot return null from a non-@Nullable component method");
    }
  }
}
