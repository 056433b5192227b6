package io.galvafen.library.mvp.ui.mvp.base.delegate;

import android.app.Application;
import android.content.Context;

/**
 * Hooks into the Application's lifecycle; each ConfigModule contributes its own.
 */
public interface AppLifecycles {
    void attachBaseContext(Context base);

    void onCreate(Application application);

    void onTerminate(Application application);
}
