/*
 * Checks EaseCommonUtils on a local group conversation and on a freshly built expression message.
 * Pin and mute are set and cleared independently in the conversation's ext field. A big expression
 * with no text gets the expression label as its digest.
 */
package com.elvedor.android.im.easeui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.android.arouter.launcher.ARouter;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pinning and muting a conversation (kept in its ext field) and message digests, on the IM SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EaseCommonUtilsTest {

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void pinAndMuteAreKeptApartInTheExtField() {
        // The true flag creates the conversation if absent, so the flags are written to a real
        // conversation object.
        EMConversation conversation = EMClient.getInstance().chatManager()
                .getConversation("g-pin", EMConversation.EMConversationType.GroupChat, true);

        EaseCommonUtils.setConversationToTop(conversation);
        EaseCommonUtils.setConversationToMute(conversation);
        // Unpinning after muting must leave mute set, so the two flags cannot overwrite each other
        // in ext.
        EaseCommonUtils.unsetConversationToTop(conversation);

        assertFalse(EaseCommonUtils.isTopConversation(conversation));
        assertTrue(EaseCommonUtils.isMutableConversation(conversation));
    }

    @Test
    public void bigExpressionWithoutTextIsDigestedAsAnExpression() {
        // The empty text argument gives a message with no text, so the digest falls back to the
        // expression label.
        EMMessage message = EaseCommonUtils.createExpressionMessage("g-expr", "", "http://e/1.gif");

        assertEquals("[动画表情]", EaseCommonUtils.getMessageDigest(message, RuntimeEnvironment.getApplication()));
    }
}
