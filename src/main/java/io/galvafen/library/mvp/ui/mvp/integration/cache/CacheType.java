package io.galvafen.library.mvp.ui.mvp.integration.cache;

/**
 * Names a kind of cache that a {@link Cache.Factory} builds.
 */
public interface CacheType {
}
