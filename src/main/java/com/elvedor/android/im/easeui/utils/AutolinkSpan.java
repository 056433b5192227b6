/*
 * Link span that opens its URL in the in-app web browser route with an empty title, and draws the
 * link without an underline. If the widget carries a tag under the long_click id, the click only
 * clears that tag and does not navigate, so the next click opens the link.
 */
package com.elvedor.android.im.easeui.utils;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import com.elvedor.android.im.easeui.R;

import io.galvafen.library.mvp.arouter.ARouterUtils;
import io.galvafen.library.mvp.arouter.BundleHelper;

public class AutolinkSpan extends URLSpan {

    public AutolinkSpan(String url) {
        super(url);
    }

    @Override
    public void onClick(View widget) {
        if (widget.getTag(R.id.long_click) != null) {
            widget.setTag(R.id.long_click, null);
        } else {
            ARouterUtils.navigation("/LibWeb/WebBrowser", -1,
                    new BundleHelper()
                            .putString("param_web_url", getURL())
                            .putString("title", "")
                            .build(), R.anim.cbase__slide_in_from_right, R.anim.cbase__alpha_out_activity);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Keeps the link styling from the base class but turns off the underline.
        ds.setUnderlineText(false);
    }

}
