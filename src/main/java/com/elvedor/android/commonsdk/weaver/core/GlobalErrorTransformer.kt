package com.elvedor.android.commonsdk.weaver.core

import com.elvedor.android.commonsdk.weaver.retry.RetryConfig
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.ObservableTransformer
import java.util.concurrent.TimeUnit

/**
 * Applies the app's global error handling to an Observable: each value goes through
 * [valueMapper] (which may turn it into an error), each error through [throwableMapper], failed
 * streams are retried as [retrySupplier] says, and a final error is handed to
 * [onGlobalErrorAction] before it reaches the subscriber.
 */
class GlobalErrorTransformer<T>(
    private val valueMapper: (T) -> Observable<T>,
    private val throwableMapper: (Throwable) -> Observable<T>,
    private val retrySupplier: (Throwable) -> RetryConfig,
    private val onGlobalErrorAction: (Throwable) -> Unit
) : ObservableTransformer<T, T> {

    override fun apply(upstream: Observable<T>): ObservableSource<T> {
        return upstream
            .flatMap { valueMapper(it) }
            .onErrorResumeNext { error: Throwable -> throwableMapper(error) }
            .retryWhen { errors ->
                var retried = 0
                errors.flatMap { error ->
                    val config = retrySupplier(error)
                    if (retried < config.maxRetries) {
                        config.condition().toObservable().flatMap { retry ->
                            if (retry) {
                                retried++
                                Observable.timer(config.delay, TimeUnit.MILLISECONDS)
                            } else {
                                Observable.error<Long>(error)
                            }
                        }
                    } else {
                        Observable.error<Long>(error)
                    }
                }
            }
            .doOnError { onGlobalErrorAction(it) }
    }
}
