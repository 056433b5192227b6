/*
 * Shows a swipeable welcome pager of full-screen images and then closes with RESULT_OK. The pages
 * come from a comma-separated "novicePNGs" intent extra when it has any entries, and from the five
 * bundled drawables otherwise. That choice feeds the page limit, the page count and each page's
 * WelcomeFragment argument. Skipping and pressing back both end in onBackPressed, which finishes
 * the screen.
 */
package com.elvedor.android.ui

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.core.os.bundleOf
import com.alibaba.android.arouter.facade.annotation.Route
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.elvedor.android.R
import com.elvedor.android.commonres.ui.BaseMVPActivity
import io.galvafen.library.mvp.Config
import io.galvafen.library.mvp.ui.mvp.IPresenter
import io.galvafen.library.mvp.ui.mvp.di.component.AppComponent
import kotlinx.android.synthetic.main.app_activity_welcome.*

@Route(path = ARouterPathConstants.PATH_APP_WELCOME)
class WelcomeActivity : BaseMVPActivity<IPresenter>() {

    // Page index to bundled drawable; the keys 0 to 4 match the positions the pager asks for when
    // there are no dynamic images.
    private val defaultPNGs = mapOf(
        0 to R.drawable.app_welcome_1,
        1 to R.drawable.app_welcome_2,
        2 to R.drawable.app_welcome_3,
        3 to R.drawable.app_welcome_4,
        4 to R.drawable.app_welcome_5)

    // Blank pieces are dropped, so a missing extra, "" or "a.png,,b.png" gives [] or [a.png,
    // b.png], and an empty list switches every pager method to the defaults.
    private val dynamicPNGs: List<String> by lazy {
        val args = intent.getStringExtra("novicePNGs") ?: ""
        args.split(",").filter {  it.isNotEmpty() }
    }

    override fun changeStatusColor(): Boolean {
        return false
    }

    override fun getLayoutResourceId(): Int = R.layout.app_activity_welcome

    override fun setupActivityComponent(appComponent: AppComponent) {
    }

    override fun initListener() {
    }

    override fun initView() {
        // One less than the page count keeps every page loaded, for example 4 for the five
        // defaults.
        vp_welcome.offscreenPageLimit = if (dynamicPNGs.isNotEmpty()) {
            dynamicPNGs.size  - 1
        } else {
            defaultPNGs.size - 1
        }

        vp_welcome.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                // A dynamic page gets a string under "welcomePNG" and a default page an Int under
                // "defaultPNG"; WelcomeFragment checks for these keys.
                return if (dynamicPNGs.isNotEmpty()) {
                    Fragment.instantiate(this@WelcomeActivity, WelcomeFragment::class.java.name, bundleOf(
                        "welcomePNG" to dynamicPNGs[position]))
                }
                else {
                    Fragment.instantiate(this@WelcomeActivity, WelcomeFragment::class.java.name, bundleOf(
                        "defaultPNG" to defaultPNGs[position]!!
                    ))
                }
            }

            override fun getCount(): Int {
                // Uses the same emptiness test as getItem so the count and the pages come from the
                // same source.
                return if (dynamicPNGs.isNotEmpty()) {
                    dynamicPNGs.size
                } else {
                    defaultPNGs.size
                }
            }
        }

        vp_welcome.setViewPagerScroller()
    }

    override fun initData() {
        // Clears this stored flag each time the welcome screen sets up its data.
        Config.putBoolean("config_launch_after_download", false)
    }

    // The unused View parameter fits a click-handler signature; skipping reuses the back path, so
    // it also returns RESULT_OK.
    fun skipWelcome(view: View) {
        onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The cutout mode is set on the window before super.onCreate, and the system UI flags are
        // applied after it.
        fullP()
        super.onCreate(savedInstanceState)
        hideNavigationBar()
    }


    private fun hideNavigationBar() {
        // From API 21 the layout runs behind a transparent, hidden navigation bar; older versions
        // hide the status bar as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            window.navigationBarColor = Color.TRANSPARENT
        } else {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

        }
    }

    // Lets the content extend into the display cutout area.
    private fun fullP() {
        // layoutInDisplayCutoutMode only exists from API 28; the changed attributes are assigned
        // back so the window picks them up.
        if (Build.VERSION.SDK_INT >= 28) {
            window.attributes.also {
                it.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }.also {
                window.attributes = it
            }
        }
    }

    // Replaces normal back handling, so every way out of this screen reports RESULT_OK.
    override fun onBackPressed() {
        setResult(Activity.RESULT_OK)
        finish()
    }
}
