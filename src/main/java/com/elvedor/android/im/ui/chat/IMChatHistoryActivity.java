package com.elvedor.android.im.ui.chat;

import com.elvedor.android.im.R;
import com.elvedor.android.im.easeui.ui.EaseBaseActivity;

/**
 * A group chat opened read-only at a message of its history (extras userId, chatType and
 * extra_chat_history_msg_id), from the chat history list.
 */
public class IMChatHistoryActivity extends EaseBaseActivity {

    @Override
    public int getLayoutResourceId() {
        return R.layout.im_activity_chat_session;
    }

    @Override
    public void initView() {
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {
            IMChatFragment chatFragment = new IMChatFragment();
            chatFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.container, chatFragment).commit();
        }
    }

    @Override
    public void initData() {
    }

    @Override
    public void initListener() {
    }
}
