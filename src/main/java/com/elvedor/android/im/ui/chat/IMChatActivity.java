/*
 * Hosts one chat screen. It reads the peer id from the launching intent's "userId" extra and
 * attaches an IMChatFragment to the container only when none has been restored there. While
 * started, it registers that id with the EaseUI notifier as the active conversation. A static
 * field holds the most recently started instance, so only that instance clears the active
 * conversation when destroyed. A new intent for a different user replaces the screen instead of
 * reusing it.
 */
package com.elvedor.android.im.ui.chat;

import android.content.Intent;

import com.elvedor.android.im.R;
import com.elvedor.android.im.easeui.controller.EaseUI;
import com.elvedor.android.im.easeui.ui.EaseBaseActivity;

public class IMChatActivity extends EaseBaseActivity {
    String toChatUsername;
    private IMChatFragment chatFragment;
    /**
     * Holds the last instance to reach onStart. onDestroy compares against it by identity, so an
     * older instance destroyed after a newer one has started leaves the newer one's active
     * conversation in place.
     */
    private static IMChatActivity activeInstance;

    @Override
    public int getLayoutResourceId() {
        return R.layout.im_activity_chat_session;
    }

    @Override
    public void initView() {
        toChatUsername = getIntent().getExtras().getString("userId");
        // After a configuration change the fragment manager restores the fragment with its
        // arguments. A new fragment is therefore created and added only when this lookup returns
        // null; adding one every time would stack two fragments in the container.
        chatFragment = (IMChatFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (chatFragment == null) {
            chatFragment = new IMChatFragment();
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

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        activeInstance = this;
        EaseUI.getInstance().getNotifier().setActiveConversationId(toChatUsername);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (activeInstance == this) {
            activeInstance = null;
            EaseUI.getInstance().getNotifier().setActiveConversationId(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String userId = intent.getStringExtra("userId");
        if (!toChatUsername.equals(userId)) {// the new intent is for another chat: restart with it
            finish();
            // finish() runs before startActivity, so a fresh instance reads the new user's extras
            // in initView.
            startActivity(intent);
        } else {
            super.onNewIntent(intent);
        }
    }

    public String getToChatUsername() {
        return toChatUsername;
    }
}
