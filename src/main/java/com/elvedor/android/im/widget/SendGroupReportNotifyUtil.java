/*
 * Sends a group-wide CMD message tagged refresh_group_report_action that carries the group id.
 * Once the send succeeds, it posts an ACTION_GROUP_REPORT bus event for that group. Nothing is
 * stored locally, and a failed send is dropped with no event.
 */
package com.elvedor.android.im.widget;

import com.elvedor.android.commonsdk.event.BusProvider;
import com.elvedor.android.im.event.IMBusEvent;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;

public class SendGroupReportNotifyUtil {

    public static void sendGroupReportAckMessage(final String hx_group_id) {
        EMMessage cmd_message = EMMessage.createSendMessage(EMMessage.Type.CMD);
        cmd_message.setChatType(EMMessage.ChatType.GroupChat);
        EMCmdMessageBody cmdBody = new EMCmdMessageBody("refresh_group_report_action");
        cmd_message.addBody(cmdBody);
        cmd_message.setTo(hx_group_id);
        cmd_message.setAttribute("message_extra_hx_group_id", hx_group_id);
        // The bus event is posted only from onSuccess, so listeners hear of a report only after
        // the CMD message was sent. onError and onProgress do nothing.
        cmd_message.setMessageStatusCallback(new EMCallBack() {

            @Override
            public void onSuccess() {
                //发送通知
                BusProvider.getInstance().post(new IMBusEvent.ACTION_GROUP_REPORT(hx_group_id));
            }

            @Override
            public void onError(int i, String s) {

            }

            @Override
            public void onProgress(int i, String s) {

            }
        });
        EMClient.getInstance().chatManager().sendMessage(cmd_message);
    }
}
