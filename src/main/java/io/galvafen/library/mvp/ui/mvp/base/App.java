package io.galvafen.library.mvp.ui.mvp.base;

import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent;

/**
 * Implemented by the Application, which owns the AppComponent.
 */
public interface App {
    AppComponent getAppComponent();
}
