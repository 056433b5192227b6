/*
 * Tests the red-packet flow against StubBackend. Each test gets a fresh sender with 100.00 and a
 * pay password in a new two-person group, then composes a packet, pays by wallet or Alipay, and
 * checks the backend's packet, the wallet balance and what the chat shows. SentPackets is on the
 * bus only between @Before and @After, so each test sees only the SEND_RED_PACKET_ACTION events it
 * caused. The helpers chain: openComposer opens the screen, openPayment pays from it, and
 * payByWallet hands the result back. The chat tests also log into the Hyphenate client with
 * imLogin and find rows by walking views.
 */
package com.elvedor.android.im.ui.redpacket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.R;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.app.service.CoreService;
import com.elvedor.android.commonres.entity.Token;
import com.elvedor.android.commonres.util.UIHelper;
import com.elvedor.android.commonres.widget.SmartTitleBar;
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants;
import com.elvedor.android.commonsdk.event.BusProvider;
import com.elvedor.android.commonsdk.util.APIDataHelper;
import com.elvedor.android.im.api.IMService;
import com.elvedor.android.im.easeui.controller.EaseUI;
import com.elvedor.android.im.easeui.redpacket.RedPacketInfo;
import com.elvedor.android.im.event.IMBusEvent;
import com.elvedor.android.im.ui.chat.IMChatActivity;
import com.elvedor.android.im.ui.chat.IMChatFragment;
import com.elvedor.android.im.ui.dialog.RPOpenDialog;
import com.elvedor.android.im.widget.RedPacketUtil;
import com.elvedor.android.org.TestGroups;
import com.elvedor.android.usercenter.TestAccounts;
import com.elvedor.android.usercenter.TestWallets;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMOptions;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The red-packet jobs on the stand-in backend: composing a lucky and a member packet and paying it by
 * wallet, the refusals (pay password, the 10000 / 0.01 limits), and the balances that follow.
 */
@RunWith(RobolectricTestRunner.class)
public class IMRedPacketTest {
    /**
     * This is the sign-in password for every account made here; PAY_PASSWORD is the sender's
     * wallet pay password, set in senderInAGroup.
     */
    private static final String PASSWORD = "secret1";
    private static final String PAY_PASSWORD = "135790";

    /** Catches what the composer posts for the chat to send. */
    public static class SentPackets {
        /**
         * Intents are kept in the order they were posted, and the tests read index 0 as the packet
         * the composer sent.
         */
        final List<Intent> sent = new ArrayList<>();

        @Subscribe
        public void onSend(IMBusEvent.SEND_RED_PACKET_ACTION event) {
            sent.add(event.getData());
        }
    }

    /**
     * JUnit makes a new test object for each test, so this list starts empty every time.
     */
    private final SentPackets sentPackets = new SentPackets();
    private String sender;
    private String member;
    private String groupId;

    @BeforeClass
    public static void startBackend() throws Exception {
        StubBackend.start();
    }

    /**
     * The app's Retrofit services are made once per run; one made in a test class run before the
     * backend started still points at the default address, so both used here are made again.
     */
    @Before
    public void servicesOnTheBackend() throws Exception {
        StubBackend.serviceOnTheBackend(CoreService.Companion, "coreServiceAPI$delegate", CoreService.class);
        StubBackend.serviceOnTheBackend(IMService.Companion, "imServiceAPI$delegate", IMService.class);
        // Registered after both services are rebuilt and unregistered first in tearDown, which
        // JUnit runs even when the test fails.
        BusProvider.getInstance().register(sentPackets);
    }

    /** A signed-in sender with 100.00 and a pay password, in a group with one more member. */
    @Before
    public void senderInAGroup() throws Exception {
        // Fresh mobile numbers for every test keep one test's accounts, wallets and packets out of
        // the next.
        sender = StubBackend.newMobile();
        member = StubBackend.newMobile();
        TestAccounts.register(member, PASSWORD);
        // balance() and the composer act for whichever account is signed in, which is the sender
        // until a test signs in as the member.
        TestAccounts.signedIn(sender, PASSWORD);
        TestWallets.setPayPassword(sender, PAY_PASSWORD);
        // The wallet is credited with 100.00 through the backend's refund entry. Every later
        // figure (100.00, 97.00, 90.00) starts from this balance.
        StubBackend.server().wallet.refundRedPacket(sender, "100.00", "红包退款100.00元");
        groupId = TestGroups.create("红包测试组");
        TestGroups.addMember(groupId, member, PASSWORD);
    }

    @After
    public void tearDown() throws Exception {
        BusProvider.getInstance().unregister(sentPackets);
        // the payment and detail screens' loading and the IM sign-in are kept by the app's singletons
        UIHelper.hideLoading();
        // The IM client is logged out only if a test logged in, and the wait for the callback
        // makes the next test start logged out.
        if (EMClient.getInstance().isLoggedInBefore()) {
            boolean[] out = {false};
            EMClient.getInstance().logout(true, callback(out));
            StubBackend.await("IM logout", () -> out[0]);
        }
        ARouter.getInstance().destroy();
    }

    @Test
    public void aLuckyPacketPaidByWalletIsSentToTheChat() throws Exception {
        IMRPRedPacketActivity composer = openComposer();
        composer.findViewById(R.id.tvTypeLucky).performClick();
        type(composer, R.id.et_rp_money_amount, "10");
        type(composer, R.id.et_rp_money_count, "2");
        // For a lucky packet the typed amount is the total, so 10 in 2 shares shows ￥10.00.
        assertEquals("￥10.00", text(composer, R.id.tvToalMoney));

        Intent paid = payByWallet(composer, PAY_PASSWORD);

        // lastPacket gives the sender's newest packet id, or null when there is none; the payment
        // result and the posted message must both carry it.
        String id = StubBackend.server().redPacket.lastPacket(sender);
        assertEquals(id, paid.getStringExtra("ID"));
        assertEquals(1, sentPackets.sent.size());
        Intent message = sentPackets.sent.get(0);
        assertEquals(id, message.getStringExtra("ID"));
        // The lucky packet posts type "rand", and since no greeting was typed, the composer's
        // default greeting is sent.
        assertEquals("rand", message.getStringExtra("red_packet_type"));
        assertEquals("恭喜发财，大吉大利", message.getStringExtra("money_greeting"));
        assertTrue(composer.isFinishing());
    }

    @Test
    public void aMemberPacketGoesToTheChosenMembersOnly() throws Exception {
        IMRPRedPacketActivity composer = openComposer();
        composer.findViewById(R.id.tvTypeSpecial).performClick();
        composer.findViewById(R.id.chooseMembersHoverView).performClick();
        // The chooser is started for a result, so its intent comes from
        // getNextStartedActivityForResult and its reply is handed back with receiveResult below.
        Intent chooseIntent = shadowOf(composer).getNextStartedActivityForResult().intent;
        IMRPChooseMemberActivity chooser = Robolectric.buildActivity(IMRPChooseMemberActivity.class, chooseIntent)
                .setup().visible().get();
        RecyclerView members = chooser.findViewById(R.id.rvChooseMembers);
        // Waiting for at least three items means the member list has loaded; idling then lays out
        // the holders so findViewHolderForAdapterPosition(1) is not null.
        StubBackend.await("the owner and the member", () -> members.getAdapter().getItemCount() >= 3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        members.findViewHolderForAdapterPosition(1).itemView.performClick();
        SmartTitleBar toolbar = chooser.findViewById(R.id.qmi_title_bar);
        // The button text carries the chosen count, which is "(1)" after one tap.
        assertEquals("确定(1)", toolbar.getTvToolbarRightBtn().getText().toString());
        toolbar.getTvToolbarRightBtn().performClick();
        shadowOf(composer).receiveResult(chooseIntent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        // The group size 2 comes from groupMemberCount in openComposer, and one member is chosen.
        assertEquals("本组织共2人，已选1人", text(composer, R.id.tvRPMembers));
        type(composer, R.id.et_rp_money_amount, "3");
        // With chosen members the amount is the total: 3 shows ￥3.00, and paying it leaves 100.00
        // − 3.00 = 97.00.
        assertEquals("￥3.00", text(composer, R.id.tvToalMoney));

        payByWallet(composer, PAY_PASSWORD);

        assertEquals("member", sentPackets.sent.get(0).getStringExtra("red_packet_type"));
        assertEquals("97.00", balance());
        // only the chosen member may open it: the sender is told there is nothing for them
        String id = StubBackend.server().redPacket.lastPacket(sender);
        // The sender, who was not chosen, gets 80000 from the status call, while the chosen member
        // gets 10000.
        assertEquals(80000, status(TestGroups.ownToken(), id));
        assertEquals(10000, status(TestAccounts.login(member, PASSWORD).getData().getToken(), id));
    }

    @Test
    public void aMemberWhoseIdIsOnlyPartOfAChosenIdIsNotPreselected() throws Exception {
        String memberId = TestAccounts.login(member, PASSWORD).getData().getUser_id();
        // as the composer passes its chosen members: one chosen before whose id is the member's with a 9 after it
        Intent chooseIntent = new Intent(RuntimeEnvironment.getApplication(), IMRPChooseMemberActivity.class)
                .putExtra("hx_group_id", groupId).putExtra("chooseMemberUserIds", memberId + "9");
        ActivityController<IMRPChooseMemberActivity> controller = Robolectric.buildActivity(IMRPChooseMemberActivity.class, chooseIntent)
                .setup().visible();
        IMRPChooseMemberActivity chooser = controller.get();
        RecyclerView members = chooser.findViewById(R.id.rvChooseMembers);
        StubBackend.await("the owner and the member", () -> members.getAdapter().getItemCount() >= 3);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        SmartTitleBar toolbar = chooser.findViewById(R.id.qmi_title_bar);
        // With nothing preselected the button shows no "(n)" count and stays disabled.
        assertEquals("确定", toolbar.getTvToolbarRightBtn().getText().toString());
        assertFalse(toolbar.getTvToolbarRightBtn().isEnabled());
        // closed, so its member requests end with this test
        controller.pause().stop().destroy();
    }

    @Test
    public void aWrongPayPasswordIsRefusedAndNothingIsPaid() throws Exception {
        IMRPRedPacketActivity composer = openComposer();
        type(composer, R.id.et_rp_money_amount, "5");
        type(composer, R.id.et_rp_money_count, "2");

        // "000000" is not the pay password set in senderInAGroup.
        IMRPPaymentActivity payment = openPayment(composer, "000000");

        StubBackend.await("the refusal", () -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(payment.isFinishing());
        // A refused payment creates no packet and leaves the balance at the starting 100.00.
        assertNull(StubBackend.server().redPacket.lastPacket(sender));
        assertEquals("100.00", balance());
    }

    @Test
    public void moreThan10000OrLessThanACentEachIsRefused() throws Exception {
        IMRPRedPacketActivity composer = openComposer();
        composer.findViewById(R.id.tvTypeLucky).performClick();
        // 10001 is over the limit, so the warning shows as soon as the amount is typed, before any
        // count.
        type(composer, R.id.et_rp_money_amount, "10001");
        assertEquals("单次支付总额不可超过10000.00元", text(composer, R.id.tv_popup_msg));
        type(composer, R.id.et_rp_money_count, "1");
        composer.findViewById(R.id.btnSendRedPacket).performClick();
        // While the warning stands, the send tap starts no screen, and the app's started queue
        // gives null.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("单次支付总额不可超过10000.00元", text(composer, R.id.tv_popup_msg));

        // A second composer is opened; openComposer first drains the intents started before it.
        composer = openComposer();
        composer.findViewById(R.id.tvTypeLucky).performClick();
        // A lucky 0.01 split into 2 gives 0.005 a share, under a cent. The composer lets it
        // through, and the payment screen refuses it with a toast.
        type(composer, R.id.et_rp_money_amount, "0.01");
        type(composer, R.id.et_rp_money_count, "2");
        IMRPPaymentActivity payment = openPayment(composer, PAY_PASSWORD);
        StubBackend.await("the refusal of the share", () -> "单个红包金额不可低于0.01元".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(payment.isFinishing());
        assertNull(StubBackend.server().redPacket.lastPacket(sender));
        assertEquals("100.00", balance());
    }

    @Test
    public void anAveragePacketOfACentEachIsNotWarned() throws Exception {
        IMRPRedPacketActivity composer = openComposer();
        // No type is tapped, and here the amount is per share: 0.01 × 2 shows ￥0.02, so each share
        // is exactly a cent and the warning layout stays gone.
        type(composer, R.id.et_rp_money_amount, "0.01");
        type(composer, R.id.et_rp_money_count, "2");
        assertEquals(View.GONE, composer.findViewById(R.id.pop_layout).getVisibility());
        assertEquals("￥0.02", text(composer, R.id.tvToalMoney));
    }

    @Test
    public void payingByAlipayEndsUnpaidAndNothingLeavesTheWallet() throws Exception {
        IMRPRedPacketActivity composer = openComposer();
        type(composer, R.id.et_rp_money_amount, "5");
        type(composer, R.id.et_rp_money_count, "2");
        composer.findViewById(R.id.btnSendRedPacket).performClick();
        Intent intent = shadowOf(composer).getNextStartedActivityForResult().intent;
        IMRPPaymentActivity payment = Robolectric.buildActivity(IMRPPaymentActivity.class, intent).setup().get();

        payment.findViewById(R.id.ll_alipay).performClick();
        payment.findViewById(R.id.paymentNow).performClick();

        // Alipay still creates an order on the backend. The test waits for it, then idles so that
        // any reply handling has run before it checks that nothing was paid.
        StubBackend.await("the order", () -> StubBackend.server().redPacket.lastPacket(sender) != null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(payment.isFinishing());
        assertTrue(sentPackets.sent.isEmpty());
        assertEquals("100.00", balance());
        String id = StubBackend.server().redPacket.lastPacket(sender);
        // Until packetPaid is called, v1/red/is/pay answers 40001; afterwards the same call must
        // pass TestGroups.ok.
        assertEquals(40001, TestGroups.call(TestGroups.ownToken(), "POST", "v1/red/is/pay", Map.of("red_order_id", id)).get("code").getAsInt());
        StubBackend.server().redPacket.packetPaid(id);
        TestGroups.ok(TestGroups.call(TestGroups.ownToken(), "POST", "v1/red/is/pay", Map.of("red_order_id", id)));
    }

    @Test
    public void theDetailAddsUpAndTheGrabsReachTheWallets() throws Exception {
        // Type "2" is a lucky packet: 10.00 in two shares, paid from the sender's 100.00, which
        // leaves 90.00.
        String id = paidFromTheWallet("2");
        String memberToken = TestAccounts.login(member, PASSWORD).getData().getToken();
        // Both shares are grabbed, by the member and then with TestGroups.ownToken(). A second
        // grab by the member must answer 40004.
        TestGroups.ok(TestGroups.call(memberToken, "POST", "v1/rob/package", Map.of("red_order_id", id)));
        TestGroups.ok(TestGroups.call(TestGroups.ownToken(), "POST", "v1/rob/package", Map.of("red_order_id", id)));
        assertEquals(40004, TestGroups.call(memberToken, "POST", "v1/rob/package", Map.of("red_order_id", id)).get("code").getAsInt());

        // The detail screen is opened with the extras the chat gives it, for a "rand" packet.
        IMRPDetailActivity detail = openDetail(id, "rand");

        // The summary starts with the share count and total before the grabbed part, which is not
        // checked here.
        StubBackend.await("the summary", () -> text(detail, R.id.tv_rp_record_info).startsWith("2个红包共10.00元，"));
        RecyclerView records = detail.findViewById(R.id.rvRPDetail);
        StubBackend.await("the two grabs", () -> amounts(records).size() == 2);
        // Whatever the lucky split, the two grab rows must add up to the whole 10.00.
        BigDecimal sum = amounts(records).stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        assertEquals(new BigDecimal("10.00"), sum);
        // tvRobMoney reads like "￥4.21", so dropping the first character leaves the signed-in
        // account's own share.
        String own = text(detail, R.id.tvRobMoney).substring(1);
        // If own is 4.21, the sender's balance must be 90.00 + 4.21 = 94.21 and the member's 10.00
        // − 4.21 = 5.79, so the member is taken to start with nothing.
        assertEquals(new BigDecimal("90.00").add(new BigDecimal(own)).toPlainString(), balance());
        String memberBalance = TestGroups.call(memberToken, "GET", "v1/curr/money", null)
                .getAsJsonObject("data").get("money").getAsString();
        // BigDecimal.equals also compares scale, so the backend's balance string must have the
        // same two decimals as the difference.
        assertEquals(new BigDecimal("10.00").subtract(new BigDecimal(own)), new BigDecimal(memberBalance));
    }

    @Test
    public void aPacketPaidFromTheChatAppearsInIt() throws Exception {
        // IM login comes before the chat opens, so the chat can send the packet message once it is
        // paid.
        imLogin(sender);
        IMChatActivity chat = openChat();
        chat.findViewById(R.id.btn_set_mode_red_packet).performClick();
        // The chat's button starts the composer through the app, so startedFromTheApp finds its
        // intent among whatever the app has started.
        IMRPRedPacketActivity composer = Robolectric.buildActivity(IMRPRedPacketActivity.class,
                startedFromTheApp(IMRPRedPacketActivity.class)).setup().visible().get();
        composer.findViewById(R.id.tvTypeLucky).performClick();
        type(composer, R.id.et_rp_money_amount, "10");
        type(composer, R.id.et_rp_money_count, "2");

        payByWallet(composer, PAY_PASSWORD);

        // The packet's row is found by the default greeting text in the chat container.
        StubBackend.await("the packet's row", () -> TestWallets.texts(chat.findViewById(R.id.container)).contains("恭喜发财，大吉大利"));
        EMMessage packet = EMClient.getInstance().chatManager().getConversation(groupId, EMConversation.EMConversationType.GroupChat).getLastMessage();
        assertTrue(packet.getBooleanAttribute("is_money_msg", false));
        // The chat message carries the backend packet id under "ID" and the lucky type "rand"
        // under money_type_special.
        assertEquals(StubBackend.server().redPacket.lastPacket(sender), packet.getStringAttribute("ID", ""));
        assertEquals("rand", packet.getStringAttribute("money_type_special", ""));
    }

    @Test
    public void anotherMemberOpensThePacketInTheChatAndItsShareArrives() throws Exception {
        // Type "1" is an average packet: 10.00 in two shares of 5.00 each.
        String id = paidFromTheWallet("1");
        imLogin(sender);
        openedByTheMember(id);

        // Opening the packet starts the detail screen, and awaitStarted polls the app's started
        // intents until it appears.
        IMRPDetailActivity detail = Robolectric.buildActivity(IMRPDetailActivity.class,
                awaitStarted(IMRPDetailActivity.class)).setup().visible().get();
        // The summary must show one of the two shares taken.
        StubBackend.await("the summary", () -> text(detail, R.id.tv_rp_record_info).equals("2个红包共10.00元，已领取1/2"));
        StubBackend.await("the grab", () -> amounts(detail.findViewById(R.id.rvRPDetail)).size() == 1);
        assertEquals(List.of(new BigDecimal("5.00")), amounts(detail.findViewById(R.id.rvRPDetail)));
        assertEquals("￥5.00", text(detail, R.id.tvRobMoney));
        // balance() now reads the member's wallet because openedByTheMember signed the member in,
        // so the member has exactly the 5.00 share.
        assertEquals("5.00", balance());
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(groupId, EMConversation.EMConversationType.GroupChat);
        // On the member's device the packet message itself is now marked as opened.
        assertTrue(RedPacketUtil.isOpenedRedPacket(findPacket(conversation, id)));
    }

    @Test
    public void theSenderSeesTheTakenAckInTheChat() throws Exception {
        String id = paidFromTheWallet("1");
        imLogin(sender);
        ActivityController<IMChatActivity> memberChat = openedByTheMember(id);
        awaitStarted(IMRPDetailActivity.class);
        // The member's chat is closed before the test switches back to the sender.
        memberChat.pause().stop().destroy();

        // Signing in as the sender again and logging into IM lets the acknowledgement of the
        // member's opening arrive as a received message.
        TestGroups.signIn(sender, PASSWORD);
        imLogin(sender);
        EMConversation conversation = EMClient.getInstance().chatManager().getConversation(groupId, EMConversation.EMConversationType.GroupChat);
        StubBackend.await("the ACK", () -> conversation.getAllMessages().stream()
                .anyMatch(m -> m.direct() == EMMessage.Direct.RECEIVE && m.getBooleanAttribute("is_open_money_msg", false)));
        IMChatActivity chat = openChat();

        ListView messages = chat.findViewById(R.id.list);
        // Selection is set again on every poll because new rows can arrive between polls.
        StubBackend.await("the ACK row", () -> {
            messages.setSelection(messages.getCount() - 1); // scrolled down to the newest
            return TestWallets.texts(messages).stream().anyMatch(t -> t.endsWith("领取了你的红包"));
        });
    }

    // ---------------------------------------------------------------- helpers

    /** The sender sends packet id to the chat, then the member opens it there; returns the member's chat. */
    /** The signed-in sender's packet of 10.00 in two shares (type 1 average, 2 lucky), paid from the wallet; its id. */
    private String paidFromTheWallet(String type) {
        // Creates and pays the packet through the IM service in one blocking call, with pay_type
        // "1" and no exclusive ids, skipping the composer and payment screens; returns the
        // backend's red_order_id.
        return IMService.Companion.getImServiceAPI().issueCreateRPWithPay(APIDataHelper.INSTANCE.generateRequestBody(
                Map.of("type", type, "hx_group_id", groupId, "cash", "10.0", "person", "2", "pay_type", "1",
                        "pay_password", PAY_PASSWORD, "exclusive_ids", ""))).blockingFirst().getData().getRed_order_id();
    }

    private ActivityController<IMChatActivity> openedByTheMember(String id) throws Exception {
        // The sender's chat sends the packet message when it receives the bus event posted below.
        IMChatActivity senderChat = openChat();
        // what the composer posts once paid, for the chat to send
        BusProvider.getInstance().post(new IMBusEvent.SEND_RED_PACKET_ACTION(new Intent().putExtra("ID", id)
                .putExtra("money_greeting", "大吉大利").putExtra("red_packet_type", "avg")));
        StubBackend.await("the sent packet", () -> TestWallets.texts(senderChat.findViewById(R.id.container)).contains("大吉大利"));
        senderChat.finish();

        // The test switches to the member through app sign-in and then IM login, so that the
        // member's chat receives the sender's message.
        TestGroups.signIn(member, PASSWORD);
        imLogin(member);
        ActivityController<IMChatActivity> controller = Robolectric.buildActivity(IMChatActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), IMChatActivity.class).putExtra("userId", groupId).putExtra("chatType", 2))
                .setup().visible();
        IMChatActivity chat = controller.get();
        // The received bubble is polled for by its greeting and then tapped to show RPOpenDialog.
        StubBackend.await("the received packet", () -> bubbleOf(chat, "大吉大利") != null);
        bubbleOf(chat, "大吉大利").performClick();
        StubBackend.await("the open dialog", () -> dialogView(chat) != null);
        // Tapping open grabs the share, and the caller waits for the detail screen that follows.
        dialogView(chat).findViewById(R.id.iv_open_rp).performClick();
        return controller;
    }

    /** Opens the composer as the chat's red-packet button does, for the test group. */
    private IMRPRedPacketActivity openComposer() throws Exception {
        RedPacketInfo info = new RedPacketInfo();
        info.toGroupId = groupId;
        // groupMemberCount 2 is the sender plus the member, the figure the member-packet line
        // shows.
        info.groupMemberCount = 2;
        info.chatType = 2;
        // The loop has an empty body: it only drains the intents left by earlier steps, so the
        // next getNextStartedActivity returns the composer's.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens opened before
        }
        ARouter.getInstance().build(ARouterPathConstants.PATH_IM_RED_PACKET).withParcelable("red_packet_info", info).navigation();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        IMRPRedPacketActivity composer = Robolectric.buildActivity(IMRPRedPacketActivity.class, intent).setup().visible().get();
        RecyclerView skins = composer.findViewById(R.id.rvRPSkins);
        // The composer loads its skins from the backend, and waiting for at least one means that
        // request has answered before anything is typed.
        StubBackend.await("the skins", () -> skins.getAdapter().getItemCount() >= 1);
        return composer;
    }

    /** Sends the composed packet to its payment screen and pays by wallet with payPassword. */
    private IMRPPaymentActivity openPayment(IMRPRedPacketActivity composer, String payPassword) throws Exception {
        composer.findViewById(R.id.btnSendRedPacket).performClick();
        Intent intent = shadowOf(composer).getNextStartedActivityForResult().intent;
        IMRPPaymentActivity payment = Robolectric.buildActivity(IMRPPaymentActivity.class, intent).setup().get();
        View walletRow = payment.findViewById(R.id.ll_wallet);
        // The wallet row becomes visible asynchronously, so it is awaited before it is tapped.
        StubBackend.await("the wallet row", () -> walletRow.getVisibility() == View.VISIBLE);
        walletRow.performClick();
        payment.findViewById(R.id.paymentNow).performClick();
        TestWallets.enterPayPassword(payment, payPassword);
        return payment;
    }

    /** Pays and hands the payment's result back to the composer; returns that result. */
    private Intent payByWallet(IMRPRedPacketActivity composer, String payPassword) throws Exception {
        IMRPPaymentActivity payment = openPayment(composer, payPassword);
        // A finishing payment screen with RESULT_OK means the wallet payment passed; the
        // wrong-password test shows that a refusal keeps the screen open.
        StubBackend.await("the payment", payment::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        Intent result = shadowOf(payment).getResultIntent();
        // The payment was built as its own activity, so its result reaches the composer only
        // through this receiveResult call, after which the composer posts the send event.
        shadowOf(composer).receiveResult(payment.getIntent(), Activity.RESULT_OK, result);
        return result;
    }

    /** Logs the account into the IM stand-in, as sign-in does. */
    private static void imLogin(String mobile) throws Exception {
        // EaseUI is initialised with default EMOptions before every login.
        EaseUI.getInstance().init(RuntimeEnvironment.getApplication(), new EMOptions());
        Token token = TestAccounts.login(mobile, PASSWORD).getData();
        // Any earlier login is ended first, so the client can log in as the new account.
        if (EMClient.getInstance().isLoggedInBefore()) {
            boolean[] out = {false};
            EMClient.getInstance().logout(true, callback(out));
            StubBackend.await("IM logout", () -> out[0]);
        }
        boolean[] in = {false};
        EMClient.getInstance().login(token.getHx_user(), token.getHx_pwd(), callback(in));
        StubBackend.await("IM login", () -> in[0]);
    }

    /**
     * On success the callback sets done[0] so StubBackend.await can poll it. An IM error throws
     * AssertionError from inside the callback.
     */
    private static EMCallBack callback(boolean[] done) {
        return new EMCallBack() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(int code, String error) {
                throw new AssertionError(error);
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        };
    }

    /** The group's chat, as the conversations list opens it. */
    private IMChatActivity openChat() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IMChatActivity.class)
                .putExtra("userId", groupId).putExtra("chatType", 2);
        IMChatActivity chat = Robolectric.buildActivity(IMChatActivity.class, intent).setup().visible().get();
        // as before the user can send: the chat has the group's info
        StubBackend.await("group synced", () -> ((IMChatFragment) chat.getSupportFragmentManager()
                .findFragmentById(R.id.container)).mSessionGroupInfo != null);
        return chat;
    }

    /** The next screen of type started anywhere in the app, waiting for it. */
    private static Intent awaitStarted(Class<?> type) throws Exception {
        Intent[] found = {null};
        StubBackend.await(type.getSimpleName(), () -> {
            found[0] = startedFromTheApp(type);
            return found[0] != null;
        });
        return found[0];
    }

    private static Intent startedFromTheApp(Class<?> type) {
        Intent intent;
        // Each intent looked at is taken off the queue, so intents for other screens ahead of the
        // match are dropped. Returns null when none matches.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The bubble of the chat row showing text, or null. */
    private static View bubbleOf(Activity chat, String text) {
        List<View> bubbles = new ArrayList<>();
        // Every view in the window with the bubble id is gathered, and the first whose texts
        // include text is returned.
        collect(chat.getWindow().getDecorView(), R.id.bubble, bubbles);
        for (View bubble : bubbles) {
            if (TestWallets.texts(bubble).contains(text)) {
                return bubble;
            }
        }
        return null;
    }

    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), id, found);
            }
        }
    }

    /** The content of the RPOpenDialog the chat shows, or null. */
    private static View dialogView(IMChatActivity chat) {
        // The search looks only in each top fragment's child fragments, and skips an RPOpenDialog
        // whose dialog does not exist yet.
        for (Fragment fragment : chat.getSupportFragmentManager().getFragments()) {
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                if (child instanceof RPOpenDialog && ((RPOpenDialog) child).getDialog() != null) {
                    return ((RPOpenDialog) child).getDialog().getWindow().getDecorView();
                }
            }
        }
        return null;
    }

    private static EMMessage findPacket(EMConversation conversation, String id) {
        for (EMMessage message : conversation.getAllMessages()) {
            if (id.equals(message.getStringAttribute("ID", ""))) {
                return message;
            }
        }
        throw new AssertionError("no packet " + id);
    }

    /** The amounts of the grab rows ("1.23元") under view. */
    private static List<BigDecimal> amounts(View view) {
        List<BigDecimal> amounts = new ArrayList<>();
        for (String t : TestWallets.texts(view)) {
            // Only texts that are digits and dots followed by 元 count: "5.00元" gives 5.00, and any
            // other text is ignored.
            if (t.matches("[0-9.]+元")) {
                amounts.add(new BigDecimal(t.substring(0, t.length() - 1)));
            }
        }
        return amounts;
    }

    /** Opens the detail as the chat does after opening the packet. */
    private static IMRPDetailActivity openDetail(String id, String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IMRPDetailActivity.class)
                .putExtra("ID", id).putExtra("money_type_special", type).putExtra("money_greeting", "恭喜发财，大吉大利")
                .putExtra("extra_red_packet_sender_name", "发红包的人");
        return Robolectric.buildActivity(IMRPDetailActivity.class, intent).setup().visible().get();
    }

    /** The signed-in account's wallet balance, as the wallet screens read it. */
    private static String balance() {
        // This reads the wallet of whichever account is signed in when it is called.
        return CoreService.Companion.getCoreServiceAPI().issueGetWalletRemain().blockingFirst().getData().getMoney();
    }

    /** What v1/package/status answers the account with token for the packet. */
    private static int status(String token, String id) throws Exception {
        // Only the reply code is returned; "type" "3" is sent as given.
        return TestGroups.call(token, "POST", "v1/package/status", Map.of("red_order_id", id, "type", "3"))
                .get("code").getAsInt();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
