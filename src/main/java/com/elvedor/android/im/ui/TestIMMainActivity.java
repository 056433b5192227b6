/*
 * Main screen opened after login; it only supplies its layout and leaves the view, data and
 * listener hooks empty.
 */
package com.elvedor.android.im.ui;

import com.elvedor.android.im.R;
import com.elvedor.android.im.easeui.ui.EaseBaseActivity;

public class TestIMMainActivity extends EaseBaseActivity {
    @Override
    public int getLayoutResourceId() {
        return R.layout.im_test_activity_main;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initData() {

    }

    @Override
    public void initListener() {

    }
}
