/*
 * Holds one app-wide instance that starts the IM client, owns the notifier and keeps the app's
 * avatar, profile and settings providers. init must run first: it sets up the IM client, creates
 * the EaseNotifier and registers a message listener. Until then getNotifier returns null. The
 * notifier itself reads the settings provider from here on every message, so a provider set later
 * takes effect at once.
 */
package com.elvedor.android.im.easeui.controller;

import android.content.Context;

import com.elvedor.android.im.easeui.domain.EaseAvatarOptions;
import com.elvedor.android.im.easeui.domain.EaseGroupUserInfo;
import com.elvedor.android.im.easeui.model.EaseAtMessageHelper;
import com.elvedor.android.im.easeui.model.EaseNotifier;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;

import java.util.List;

/**
 * The chat UI kit's entry: starts the IM client once per app, and holds the notifier and the
 * providers of avatars, user profiles and settings.
 */
public class EaseUI {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final EaseUI INSTANCE = new EaseUI();

    /** The profile of a user in a group. */
    public interface EaseUserProfileProvider {
        EaseGroupUserInfo getUser(String groupId, String hxUserId);
    }

    /** The user's message settings. */
    public interface EaseSettingsProvider {
        boolean isMsgNotifyAllowed(EMMessage message);

        boolean isMsgSoundAllowed(EMMessage message);

        boolean isMsgVibrateAllowed(EMMessage message);

        boolean isSpeakerOpened();
    }

    private Context appContext;
    private EaseNotifier notifier;
    private EaseAvatarOptions avatarOptions;
    private EaseUserProfileProvider userProvider;
    private EaseSettingsProvider settingsProvider;

    public static EaseUI getInstance() {
        return INSTANCE;
    }

    /** Starts the IM client for this app; false when it was started already. */
    public synchronized boolean init(Context context, EMOptions options) {
        // Comparing application contexts means any Activity or Service of the same app counts as a
        // repeat call. Because the method is synchronized, two threads cannot both pass this
        // check.
        Context app = context.getApplicationContext();
        if (app == appContext) {
            return false;
        }
        appContext = app;
        // The client must be initialised before chatManager is used below.
        EMClient.getInstance().init(app, options);
        notifier = new EaseNotifier(app);
        // The listener is added once per init, so received messages are never parsed twice.
        EMClient.getInstance().chatManager().addMessageListener(new EMMessageListener() {
            @Override
            public void onMessageReceived(List<EMMessage> messages) {
                // Only received messages are acted on: the groups that mention the signed-in user
                // are recorded for hasAtMeMsg. The other callbacks are left empty.
                EaseAtMessageHelper.get().parseMessages(messages);
            }

            @Override
            public void onCmdMessageReceived(List<EMMessage> messages) {
            }

            @Override
            public void onMessageRead(List<EMMessage> messages) {
            }

            @Override
            public void onMessageDelivered(List<EMMessage> messages) {
            }

            @Override
            public void onMessageRecalled(List<EMMessage> messages) {
            }

            @Override
            public void onMessageChanged(EMMessage message, Object change) {
            }
        });
        return true;
    }

    public EaseNotifier getNotifier() {
        return notifier;
    }

    public EaseAvatarOptions getAvatarOptions() {
        return avatarOptions;
    }

    public void setAvatarOptions(EaseAvatarOptions avatarOptions) {
        this.avatarOptions = avatarOptions;
    }

    public EaseUserProfileProvider getUserProfileProvider() {
        return userProvider;
    }

    public void setUserProfileProvider(EaseUserProfileProvider userProvider) {
        this.userProvider = userProvider;
    }

    public EaseSettingsProvider getSettingsProvider() {
        return settingsProvider;
    }

    public void setSettingsProvider(EaseSettingsProvider settingsProvider) {
        this.settingsProvider = settingsProvider;
    }
}
