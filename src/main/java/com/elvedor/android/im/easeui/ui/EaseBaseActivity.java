package com.elvedor.android.im.easeui.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** Base of the chat UI kit's screens: sets the layout, then runs initView, initData and initListener. */
public abstract class EaseBaseActivity extends AppCompatActivity {

    public abstract int getLayoutResourceId();

    public abstract void initView();

    public abstract void initData();

    public abstract void initListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResourceId());
        initView();
        initData();
        initListener();
    }
}
