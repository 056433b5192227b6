/*
 * Caches one Retrofit proxy per service interface, so repeated requests for the same interface
 * return the same object.
 */
package io.galvafen.library.mvp.ui.mvp.integration;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Retrofit;

/**
 * Creates each Retrofit service once and keeps it.
 */
public class RepositoryManager implements IRepositoryManager {
    private final Retrofit retrofit;
    private final Map<Class<?>, Object> services = new HashMap<>();

    public RepositoryManager(Retrofit retrofit) {
        this.retrofit = retrofit;
    }

    /**
     * Being synchronized keeps two threads from creating and storing separate proxies for one
     * interface; the cast holds because each entry was made by retrofit.create for its own key.
     */
    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> T obtainRetrofitService(Class<T> service) {
        Object cached = services.get(service);
        if (cached == null) {
            cached = retrofit.create(service);
            services.put(service, cached);
        }
        return (T) cached;
    }
}
