/*
 * Runs the Application's start and end for the ConfigModules declared in the manifest. The
 * constructor parses the modules and gathers their AppLifecycles and activity lifecycle callbacks,
 * and attachBaseContext forwards to the gathered AppLifecycles. onCreate first records the
 * Application in AppUtils and lets every module fill one GlobalConfigModule builder. It then
 * builds the AppComponent from that builder, registers the callbacks and forwards onCreate.
 * getAppComponent returns null until onCreate has run.
 */
package io.galvafen.library.mvp.ui.mvp.base.delegate;

import android.app.Application;
import android.content.Context;

import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent;
import io.galvafen.library.mvp.ui.mvp.di.module.GlobalConfigModule;
import io.galvafen.library.mvp.ui.mvp.integration.ConfigModule;
import io.galvafen.library.mvp.ui.mvp.integration.IRepositoryManager;
import io.galvafen.library.mvp.ui.mvp.integration.ManifestParser;
import io.galvafen.library.mvp.ui.mvp.integration.RepositoryManager;
import io.galvafen.library.mvp.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Runs the Application's start on behalf of the ConfigModules declared in the manifest: their
 * AppLifecycles, activity lifecycle callbacks and global options, from which it builds the
 * AppComponent.
 */
public final class AppDelegate implements AppLifecycles {
    private final List<ConfigModule> modules;
    private final List<AppLifecycles> appLifecycles = new ArrayList<>();
    private final List<Application.ActivityLifecycleCallbacks> activityLifecycles = new ArrayList<>();
    private AppComponent appComponent;

    public AppDelegate(Context context) {
        // Each module adds to the shared lists in the order parse returns the modules, and the
        // lifecycles are later called in that same order.
        modules = new ManifestParser(context).parse();
        for (ConfigModule module : modules) {
            module.injectAppLifecycle(context, appLifecycles);
            module.injectActivityLifecycle(context, activityLifecycles);
        }
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }

    @Override
    public void attachBaseContext(Context base) {
        for (AppLifecycles lifecycle : appLifecycles) {
            lifecycle.attachBaseContext(base);
        }
    }

    @Override
    public void onCreate(Application application) {
        // Done first, so that anything run below can already reach the Application through
        // AppUtils.
        AppUtils.init(application);
        GlobalConfigModule.Builder builder = GlobalConfigModule.builder();
        // All modules write into one builder, and build() is called only once, after every module
        // has applied its options.
        for (ConfigModule module : modules) {
            module.applyOptions(application, builder);
        }
        // The component is built before any AppLifecycles.onCreate runs, so getAppComponent
        // already returns it while they run.
        appComponent = new DefaultAppComponent(application, builder.build());
        for (Application.ActivityLifecycleCallbacks callbacks : activityLifecycles) {
            application.registerActivityLifecycleCallbacks(callbacks);
        }
        for (AppLifecycles lifecycle : appLifecycles) {
            lifecycle.onCreate(application);
        }
    }

    @Override
    public void onTerminate(Application application) {
        // Unregisters the same callbacks registered in onCreate, then forwards termination to the
        // AppLifecycles.
        for (Application.ActivityLifecycleCallbacks callbacks : activityLifecycles) {
            application.unregisterActivityLifecycleCallbacks(callbacks);
        }
        for (AppLifecycles lifecycle : appLifecycles) {
            lifecycle.onTerminate(application);
        }
    }

    private static final class DefaultAppComponent implements AppComponent {
        private final Application application;
        private final OkHttpClient okHttpClient;
        private final IRepositoryManager repositoryManager;
        /**
         * A cached pool creates threads as tasks need them, and idle threads end after 60 seconds.
         */
        private final ExecutorService executorService = Executors.newCachedThreadPool();

        DefaultAppComponent(Application application, GlobalConfigModule config) {
            this.application = application;
            // The 10 s connect and read timeouts apply to every request. Interceptors run in the
            // order the config returns them.
            OkHttpClient.Builder client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS);
            for (Interceptor interceptor : config.getInterceptors()) {
                client.addInterceptor(interceptor);
            }
            okHttpClient = client.build();
            // Scalars is added before Gson so that String and primitive bodies are handled as
            // plain text. Retrofit picks the first converter that accepts a type, and Gson accepts
            // any type.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(config.getBaseUrl())
                    .client(okHttpClient)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            // Every model obtains its services through this one Retrofit, so all of them share the
            // client, its timeouts and its interceptors.
            repositoryManager = new RepositoryManager(retrofit);
        }

        @Override
        public Application application() {
            return application;
        }

        @Override
        public IRepositoryManager repositoryManager() {
            return repositoryManager;
        }

        @Override
        public OkHttpClient okHttpClient() {
            return okHttpClient;
        }

        @Override
        public ExecutorService executorService() {
            return executorService;
        }
    }
}
