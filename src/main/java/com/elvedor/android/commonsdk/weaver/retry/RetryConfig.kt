package com.elvedor.android.commonsdk.weaver.retry

import io.reactivex.Single

/**
 * How a failed stream is retried: at most [maxRetries] times, [delay] ms apart, each time only if
 * [condition] answers true.
 */
class RetryConfig(
    val maxRetries: Int = DEFAULT_RETRY_TIMES,
    val delay: Long = DEFAULT_DELAY_MILLIS,
    val condition: () -> Single<Boolean> = { Single.just(false) }
) {
    companion object {
        private const val DEFAULT_RETRY_TIMES = 1
        private const val DEFAULT_DELAY_MILLIS = 1000L

        @JvmStatic
        fun none(): RetryConfig = RetryConfig(0)

        @JvmStatic
        fun simpleInstance(condition: () -> Single<Boolean>): RetryConfig =
            RetryConfig(condition = condition)
    }
}
