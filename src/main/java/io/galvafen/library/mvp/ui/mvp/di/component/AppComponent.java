package io.galvafen.library.mvp.ui.mvp.di.component;

import android.app.Application;

import io.galvafen.library.mvp.ui.mvp.integration.IRepositoryManager;

import java.util.concurrent.ExecutorService;

import okhttp3.OkHttpClient;

/**
 * The app-wide objects that activities, fragments and services obtain through
 * CBaseUtils.obtainAppComponentFromContext.
 */
public interface AppComponent {
    Application application();

    IRepositoryManager repositoryManager();

    OkHttpClient okHttpClient();

    ExecutorService executorService();
}
