package com.elvedor.android.component.webview.di.component

import com.elvedor.android.component.webview.mvp.contract.BaseWebContract
import com.elvedor.android.component.webview.mvp.ui.base.BaseWebActivity

import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent

/**
 * Injects the browser screen's presenter; DaggerBaseWebComponent implements it (written out by
 * hand, so this interface carries no @Component for kapt to generate a second one).
 */
interface BaseWebComponent {

    fun inject(activity: BaseWebActivity)

    interface Builder {
        fun view(view: BaseWebContract.View): Builder

        fun appComponent(appComponent: AppComponent): Builder

        fun build(): BaseWebComponent
    }
}
