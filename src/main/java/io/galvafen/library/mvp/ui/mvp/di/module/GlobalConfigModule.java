/*
 * Collects the API base URL and OkHttp interceptors through a Builder that ConfigModules fill in,
 * then freezes them into an unchangeable snapshot when build is called; build refuses to finish
 * until some module has set the URL.
 */
package io.galvafen.library.mvp.ui.mvp.di.module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Interceptor;

/**
 * The options that ConfigModules set at start: the API's base URL and the interceptors of the
 * app's OkHttpClient.
 */
public final class GlobalConfigModule {
    private final String baseUrl;
    private final List<Interceptor> interceptors;

    private GlobalConfigModule(Builder builder) {
        this.baseUrl = builder.baseUrl;
        // The builder's list is copied, so interceptors added after build do not reach this
        // instance, and it is wrapped so callers of getInterceptors cannot change it.
        this.interceptors = Collections.unmodifiableList(new ArrayList<>(builder.interceptors));
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public List<Interceptor> getInterceptors() {
        return interceptors;
    }

    public static final class Builder {
        private String baseUrl;
        private final List<Interceptor> interceptors = new ArrayList<>();

        private Builder() {
        }

        /** The Retrofit base URL; a missing trailing slash is added. */
        public Builder baseurl(String url) {
            // A null url throws NullPointerException here, and each call overwrites the last, so
            // the final module to call wins; "v1" is stored as "v1/".
            this.baseUrl = url.endsWith("/") ? url : url + "/";
            return this;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public GlobalConfigModule build() {
            if (baseUrl == null) {
                throw new IllegalStateException("No ConfigModule set a base url");
            }
            return new GlobalConfigModule(this);
        }
    }
}
