package com.elvedor.android.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.StubBackend;
import com.elvedor.android.usercenter.TestAccounts;
import com.google.gson.JsonObject;
import com.hyphenate.chat.IMServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OrgBackendTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }

    @Test
    public void aGroupIsAnIMGroupItsMembersJoinAndLeave() throws Exception {
        String member = StubBackend.newMobile();
        TestAccounts.register(member, "secret1");
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        String hxGroupId = TestGroups.create("读书会");
        TestGroups.addMember(hxGroupId, member, "secret1");

        IMServer.Group imGroup = IMServer.getInstance().getGroup(hxGroupId);
        assertEquals(2, imGroup.members.size());
        JsonObject detail = TestGroups.ok(TestGroups.call(TestGroups.ownToken(), "GET",
                "v1/group/detail?type=1&hx_group_id=" + hxGroupId, null)).getAsJsonObject("data");
        assertEquals(2, detail.get("member_count").getAsInt());
        assertEquals(1, detail.get("is_owner").getAsInt());

        String memberToken = TestAccounts.login(member, "secret1").getData().getToken();
        String memberId = TestAccounts.login(member, "secret1").getData().getUser_id();
        TestGroups.ok(TestGroups.call(memberToken, "POST", "v1/kick/member",
                Map.of("hx_group_id", hxGroupId, "user_id", memberId, "hx_user", "")));
        assertEquals(1, imGroup.members.size());

        TestGroups.ok(TestGroups.call(TestGroups.ownToken(), "POST", "v1/dissolve/group", Map.of("hx_group_id", hxGroupId)));
        assertNull(IMServer.getInstance().getGroup(hxGroupId));
    }

    @Test
    public void aOneCharacterNameIsRefused() throws Exception {
        TestAccounts.signedIn(StubBackend.newMobile(), "secret1");
        JsonObject reply = TestGroups.call(TestGroups.ownToken(), "POST", "v1/create/org", Map.of("name", "书"));
        assertTrue(reply.get("code").getAsInt() != 10000);
    }
}
