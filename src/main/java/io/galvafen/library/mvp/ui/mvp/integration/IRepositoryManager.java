package io.galvafen.library.mvp.ui.mvp.integration;

/**
 * Hands out the app's Retrofit service implementations.
 */
public interface IRepositoryManager {
    <T> T obtainRetrofitService(Class<T> service);
}
