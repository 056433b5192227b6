package com.elvedor.android.commonsdk.helper

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.exception.NoRouteFoundException
import com.alibaba.android.arouter.facade.enums.RouteType
import com.alibaba.android.arouter.facade.service.DegradeService
import com.alibaba.android.arouter.launcher.ARouter

/**
 * Opens an ARouter path for a result from a Fragment, so the result comes back to that
 * fragment's onActivityResult (ARouter itself starts for a result only from an Activity).
 * Interceptors are not run.
 */
class FragmentResultRouter private constructor(private val fragment: Fragment, path: String) {

    private val postcard = ARouter.getInstance().build(path)

    fun with(bundle: Bundle?): FragmentResultRouter {
        postcard.with(bundle)
        return this
    }

    /**
     * A path with no route, or one that is not an activity, starts nothing; a lost path goes to
     * the app's DegradeService.
     */
    fun navigation(requestCode: Int) {
        val context = fragment.context ?: return
        try {
            LogisticsCenter.completion(postcard)
        } catch (e: NoRouteFoundException) {
            ARouter.getInstance().navigation(DegradeService::class.java)?.onLost(context, postcard)
            return
        }
        if (postcard.type != RouteType.ACTIVITY) {
            return
        }
        val intent = Intent(context, postcard.destination).putExtras(postcard.extras)
        fragment.openActivityForResult(intent, requestCode)
    }

    companion object {
        @JvmStatic
        fun build(fragment: Fragment, path: String): FragmentResultRouter {
            return FragmentResultRouter(fragment, path)
        }
    }
}
