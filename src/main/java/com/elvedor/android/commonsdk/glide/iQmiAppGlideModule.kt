/*
 * Configures Glide's global caches and decode defaults when Glide initializes. The memory cache
 * and bitmap pool are sized at 1.2 times the device-based defaults from MemorySizeCalculator. The
 * disk cache is capped at a fixed size in a "glide" folder. Every request decodes with an RGB_565
 * preference unless it overrides that.
 */
package com.elvedor.android.commonsdk.glide

import android.content.Context
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool
import com.bumptech.glide.load.engine.cache.ExternalPreferredCacheDiskCacheFactory
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions

class iQmiAppGlideModule : AppGlideModule() {

    // Disk cache size
    val IMAGE_DISK_CACHE_MAX_SIZE = 100 * 1024 * 1024

    override fun isManifestParsingEnabled(): Boolean = false

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        // calculate memory cache size and bitmap pool size
        val calculator = MemorySizeCalculator.Builder(context).build()
        val memoryCacheSize = calculator.memoryCacheSize
        val bitmapPoolSize = calculator.bitmapPoolSize
        // Scales the device default by 1.2 and truncates to Long; e.g. a default of 20,000,000
        // bytes becomes 24,000,000.
        val customMemoryCacheSize = (1.2 * memoryCacheSize).toLong()
        val customBitmapPoolSize = (1.2 * bitmapPoolSize).toLong()


        // Custom memory cache size & bitmapPool
        builder.setMemoryCache(LruResourceCache(customMemoryCacheSize))
        builder.setBitmapPool(LruBitmapPool(customBitmapPoolSize));

        // Set cache dir, cache name, max cache size
        builder.setDiskCache(
            ExternalPreferredCacheDiskCacheFactory(
                context,
                "glide",
                IMAGE_DISK_CACHE_MAX_SIZE.toLong()
            )
        )

        // Set default request options
        val defaultOption = RequestOptions().format(DecodeFormat.PREFER_RGB_565)
        builder.setDefaultRequestOptions(defaultOption)
    }
}
