/*
 * Saves two invite messages through IMRealmHelper, the newer one first, and reads them all back.
 * The stored list must be ordered by time and must keep the values as they were when saved.
 */
package com.elvedor.android.im.realm;

import static org.junit.Assert.assertEquals;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.im.domain.IMInviteMessage;
import com.elvedor.android.im.domain.InviteMessageStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Invite messages kept in the IM database come back oldest first, as copies of what was saved. */
@RunWith(RobolectricTestRunner.class)
public class IMRealmHelperTest {

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void inviteMessagesComeBackOldestFirst() {
        // Bob, time 200, is saved before Alice, time 100, yet Alice comes back first, so order is
        // by time, not insertion.
        IMRealmHelper.saveIMInviteMessage(invite("bob", 200L));
        IMInviteMessage alice = invite("alice", 100L);
        IMRealmHelper.saveIMInviteMessage(alice);
        // Changing the object after saving must not change what was stored; the query below still
        // reads "alice".
        alice.setFrom("changed after saving");

        List<IMInviteMessage> stored = IMRealmHelper.queryAllInviteMessage();

        assertEquals(2, stored.size());
        assertEquals("alice", stored.get(0).getFrom());
        assertEquals("bob", stored.get(1).getFrom());
        // Status is stored as the enum constant's name string.
        assertEquals(InviteMessageStatus.BEAGREED.name(), stored.get(0).getStatus());
    }

    private static IMInviteMessage invite(String from, long time) {
        IMInviteMessage message = new IMInviteMessage();
        message.setFrom(from);
        message.setTime(time);
        message.setStatus(InviteMessageStatus.BEAGREED.name());
        return message;
    }
}
