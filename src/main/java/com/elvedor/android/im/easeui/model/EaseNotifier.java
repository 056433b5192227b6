/*
 * Decides how a new message is announced. onNewMsg drops silent messages, messages the settings
 * forbid and messages of the conversation on screen. It posts a status-bar notification only while
 * the app is in the background, then hands over to vibrateAndPlayTone. The chat screen sets
 * activeConversationId through setActiveConversationId. The onNewMsg and vibrateAndPlayTone
 * methods are synchronized, so the tone interval held in lastToneTime is shared safely between
 * threads.
 */
package com.elvedor.android.im.easeui.model;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.elvedor.android.im.easeui.controller.EaseUI;
import com.elvedor.android.im.easeui.utils.EaseCommonUtils;
import com.hyphenate.chat.EMMessage;

import io.galvafen.library.mvp.util.AppUtils;

/**
 * Tells the user about new messages: a tone and vibration (as the settings allow, at most one per
 * second), and a status-bar notification while the app is in the background. Silent messages and
 * the conversation on screen make no sound.
 */
public class EaseNotifier {
    private static final String CHANNEL_ID = "im_messages";
    /**
     * Every notification uses this one id, so each new notification replaces the previous one
     * instead of stacking up.
     */
    private static final int NOTIFY_ID = 341;
    private static final long MIN_TONE_INTERVAL_MILLIS = 1000;

    /** The texts and screen of a message's notification. */
    public interface EaseNotificationInfoProvider {
        String getTickerText(EMMessage message);

        String getNotifyTitle(EMMessage message);

        Intent getLaunchIntent(EMMessage message);

        String getNotifyBody(EMMessage message, int fromUsersNum, int messageNum);

        int getSmallIcon(EMMessage message);
    }

    private final Context appContext;
    private EaseNotificationInfoProvider notificationInfoProvider;
    /**
     * Null when no chat is on screen, in which case the check in onNewMsg never matches.
     */
    private String activeConversationId;
    /**
     * Starts at 0, so the first tone always plays.
     */
    private long lastToneTime;

    public EaseNotifier(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public void setNotificationInfoProvider(EaseNotificationInfoProvider provider) {
        this.notificationInfoProvider = provider;
    }

    public String getActiveConversationId() {
        return activeConversationId;
    }

    /** The conversation on screen, or null. */
    public void setActiveConversationId(String conversationId) {
        this.activeConversationId = conversationId;
    }

    /** A new message arrived: notify unless it is silent or on screen. */
    public synchronized void onNewMsg(EMMessage message) {
        if (EaseCommonUtils.isSilentMessage(message)) {
            return;
        }
        EaseUI.EaseSettingsProvider settings = EaseUI.getInstance().getSettingsProvider();
        // Without a settings provider, every message is allowed.
        if (settings != null && !settings.isMsgNotifyAllowed(message)) {
            return;
        }
        if (message.conversationId() != null && message.conversationId().equals(activeConversationId)) {
            return;
        }
        // In the foreground, only the tone and vibration remain.
        if (!AppUtils.isAppForeground()) {
            sendNotification(message);
        }
        vibrateAndPlayTone(message);
    }

    /** Plays the tone and vibrates as the settings allow; message may be null (e.g. a friend request). */
    public synchronized void vibrateAndPlayTone(EMMessage message) {
        long now = System.currentTimeMillis();
        // Example: after a tone at 5000 ms, a message at 5600 ms is skipped (600 < 1000), while
        // one at 6100 ms plays.
        if (now - lastToneTime < MIN_TONE_INTERVAL_MILLIS) {
            return;
        }
        // The time is stored before the ringer check, so a message in silent mode still starts a
        // new one-second interval.
        lastToneTime = now;
        EaseUI.EaseSettingsProvider settings = EaseUI.getInstance().getSettingsProvider();
        AudioManager audio = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        // Silent ringer mode stops both the vibration and the sound.
        if (audio != null && audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return;
        }
        if (settings == null || settings.isMsgVibrateAllowed(message)) {
            Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // Waits 0 ms, vibrates 180 ms, pauses 80 ms, then vibrates 120 ms; -1 means the
                // pattern does not repeat.
                vibrator.vibrate(new long[]{0, 180, 80, 120}, -1);
            }
        }
        if (settings == null || settings.isMsgSoundAllowed(message)) {
            Ringtone ringtone = RingtoneManager.getRingtone(appContext,
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) {
                ringtone.play();
            }
        }
    }

    private void sendNotification(EMMessage message) {
        if (notificationInfoProvider == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels are required from Android O on. Creating the same channel again on each call
        // leaves it as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "IM",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The body is built with one sender and one message, whatever number of messages actually
        // arrived.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(notificationInfoProvider.getSmallIcon(message))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(notificationInfoProvider.getNotifyTitle(message))
                .setTicker(notificationInfoProvider.getTickerText(message))
                .setContentText(notificationInfoProvider.getNotifyBody(message, 1, 1));
        Intent intent = notificationInfoProvider.getLaunchIntent(message);
        if (intent != null) {
            // FLAG_UPDATE_CURRENT replaces the extras of the earlier PendingIntent with the same
            // request code, so tapping opens the latest message's screen. FLAG_IMMUTABLE is
            // required by newer Android versions.
            builder.setContentIntent(PendingIntent.getActivity(appContext, NOTIFY_ID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        manager.notify(NOTIFY_ID, builder.build());
    }
}
