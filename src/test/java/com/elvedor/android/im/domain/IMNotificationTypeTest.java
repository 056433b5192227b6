/*
 * Checks IMNotificationType's parsing helpers on two received text messages built in memory. One
 * carries notification_type and hx_group_id attributes and the other carries neither. A notice
 * yields its type and group id, and a plain chat line yields no type at all.
 */
package com.elvedor.android.im.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.android.arouter.launcher.ARouter;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** System notices are told apart by their notification_type attribute; other chat messages are none. */
@RunWith(RobolectricTestRunner.class)
public class IMNotificationTypeTest {

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void aNoticeIsParsedByItsTypeAndAPlainMessageIsNot() {
        EMMessage notice = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        notice.addBody(new EMTextMessageBody("you were frozen"));
        notice.setAttribute("notification_type", "freeze");
        notice.setAttribute("hx_group_id", "g7");
        EMMessage chat = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
        chat.addBody(new EMTextMessageBody("hi"));

        // The attribute value "freeze" maps to FREEZE.
        assertEquals(IMNotificationType.FREEZE, IMNotificationType.parseValueToNotificationType(notice));
        assertEquals("g7", IMNotificationType.parseHxGroupIdFromNotification(notice));
        // The notice has no user-id attribute, and that case comes back as an empty string rather
        // than null.
        assertEquals("", IMNotificationType.parseHxUserIdFromNotification(notice));
        assertEquals("冻结通知", IMNotificationType.FREEZE.messageNotificationTitle());
        // Without notification_type the parser returns null, not a default type.
        assertNull(IMNotificationType.parseValueToNotificationType(chat));
    }
}
