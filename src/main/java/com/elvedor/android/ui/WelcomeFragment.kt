/*
 * Shows one welcome page image with Glide, choosing the source from the argument key set by
 * WelcomeActivity. A "welcomePNG" string is checked before a "defaultPNG" drawable id, so the
 * string wins if both are present.
 */
package com.elvedor.android.ui

import android.view.View
import com.bumptech.glide.Glide
import com.elvedor.android.R
import com.elvedor.android.commonres.ui.BaseMVPFragment
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import kotlinx.android.synthetic.main.app_fragment_welcome.view.*

class WelcomeFragment : BaseMVPFragment<IPresenter>() {

    override fun initView(view: View) {
    }

    override fun initData() {
        when {
            arguments?.containsKey("welcomePNG") == true -> {
                arguments?.getString("welcomePNG")?.let {
                    // view!! relies on initData running after the fragment's view exists; the
                    // string goes to Glide as given.
                    Glide.with(this).load(it).into(view!!.lottie_welcome_animation)
                }
            }
            arguments?.containsKey("defaultPNG") == true -> {
                // getInt falls back to 0, but the containsKey check above means a real id is
                // present here.
                arguments?.getInt("defaultPNG")?.let {
                    Glide.with(this).load(it).into(view!!.lottie_welcome_animation)
                }
            }
        }
    }

    override fun getLayoutResourceId(): Int {
        return R.layout.app_fragment_welcome
    }

    override fun setupFragmentComponent(appComponent: AppComponent) {
    }

    override fun initListener() {
    }
}
