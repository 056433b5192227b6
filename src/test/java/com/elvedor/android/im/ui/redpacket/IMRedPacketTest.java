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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.elvedor.android.R;
import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.app.service.CoreService;
import com.elvedor.android.commonres.widget.SmartTitleBar;
import com.elvedor.android.commonsdk.arouter.ARouterPathConstants;
import com.elvedor.android.commonsdk.event.BusProvider;
import com.elvedor.android.im.api.IMService;
import com.elvedor.android.im.easeui.redpacket.RedPacketInfo;
import com.elvedor.android.im.event.IMBusEvent;
import com.elvedor.android.org.TestGroups;
import com.elvedor.android.usercenter.TestAccounts;
import com.elvedor.android.usercenter.TestWallets;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import io.galvafen.library.mvp.util.CBaseUtils;

/**
 * The red-packet jobs on the stand-in backend: composing a lucky and a member packet and paying it by
 * wallet, the refusals (pay password, the 10000 / 0.01 limits), and the balances that follow.
 */
@RunWith(RobolectricTestRunner.class)
public class IMRedPacketTest {
    private static final String PASSWORD = "secret1";
    private static final String PAY_PASSWORD = "135790";

    /** Catches what the composer posts for the chat to send. */
    public static class SentPackets {
        final List<Intent> sent = new ArrayList<>();

        @Subscribe
        public void onSend(IMBusEvent.SEND_RED_PACKET_ACTION event) {
            sent.add(event.getData());
        }
    }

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
        reset(CoreService.Companion, "coreServiceAPI$delegate", CoreService.class);
        reset(IMService.Companion, "imServiceAPI$delegate", IMService.class);
        BusProvider.getInstance().register(sentPackets);
    }

    /** A signed-in sender with 100.00 and a pay password, in a group with one more member. */
    @Before
    public void senderInAGroup() throws Exception {
        sender = StubBackend.newMobile();
        member = StubBackend.newMobile();
        TestAccounts.register(member, PASSWORD);
        TestAccounts.signedIn(sender, PASSWORD);
        TestWallets.setPayPassword(sender, PAY_PASSWORD);
        StubBackend.server().wallet.refundRedPacket(sender, "100.00", "红包退款100.00元");
        groupId = TestGroups.create("红包测试组");
        TestGroups.addMember(groupId, member, PASSWORD);
    }

    @After
    public void tearDown() {
        BusProvider.getInstance().unregister(sentPackets);
        ARouter.getInstance().destroy();
    }

    @Test
    public void aLuckyPacketPaidByWalletIsSentToTheChat() throws Exception {
        IMRPRedPacketActivity composer = openComposer();
        composer.findViewById(R.id.tvTypeLucky).performClick();
        type(composer, R.id.et_rp_money_amount, "10");
        type(composer, R.id.et_rp_money_count, "2");
        assertEquals("￥10.00", text(composer, R.id.tvToalMoney));

        Intent paid = payByWallet(composer, PAY_PASSWORD);

        String id = StubBackend.server().redPacket.lastPacket(sender);
        assertEquals(id, paid.getStringExtra("ID"));
        assertEquals(1, sentPackets.sent.size());
        Intent message = sentPackets.sent.get(0);
        assertEquals(id, message.getStringExtra("ID"));
        assertEquals("rand", message.getStringExtra("red_packet_type"));
        assertEquals("恭喜发财，大吉大利", message.getStringExtra("money_greeting"));
        assertTrue(composer.isFinishing());
    }

    @Test
    public void aMemberPacketGoesToTheChosenMembersOnly() throws Exception {
        IMRPRedPacketActivity composer = openComposer();
        composer.findViewById(R.id.tvTypeSpecial).performClick();
        composer.findViewById(R.id.chooseMembersHoverView).performClick();
        Intent chooseIntent = shadowOf(composer).getNextStartedActivityForResult().intent;
        IMRPChooseMemberActivity chooser = Robolectric.buildActivity(IMRPChooseMemberActivity.class, chooseIntent)
                .setup().visible().get();
        RecyclerView members = chooser.findViewById(R.id.rvChooseMembers);
        StubBackend.await("the owner and the member", () -> members.getAdapter().getItemCount() >= 3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        members.findViewHolderForAdapterPosition(1).itemView.performClick();
        SmartTitleBar toolbar = chooser.findViewById(R.id.qmi_title_bar);
        assertEquals("确定(1)", toolbar.getTvToolbarRightBtn().getText().toString());
        toolbar.getTvToolbarRightBtn().performClick();
        shadowOf(composer).receiveResult(chooseIntent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        assertEquals("本组织共2人，已选1人", text(composer, R.id.tvRPMembers));
        type(composer, R.id.et_rp_money_amount, "3");
        assertEquals("￥3.00", text(composer, R.id.tvToalMoney));

        payByWallet(composer, PAY_PASSWORD);

        assertEquals("member", sentPackets.sent.get(0).getStringExtra("red_packet_type"));
        assertEquals("97.00", balance());
        // only the chosen member may open it: the sender is told there is nothing for them
        String id = StubBackend.server().redPacket.lastPacket(sender);
        assertEquals(80000, status(TestGroups.ownToken(), id));
        assertEquals(10000, status(TestAccounts.login(member, PASSWORD).getData().getToken(), id));
    }

    @Test
    public void aWrongPayPasswordIsRefusedAndNothingIsPaid() throws Exception {
        IMRPRedPacketActivity composer = openComposer();
        type(composer, R.id.et_rp_money_amount, "5");
        type(composer, R.id.et_rp_money_count, "2");

        IMRPPaymentActivity payment = openPayment(composer, "000000");

        StubBackend.await("the refusal", () -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(payment.isFinishing());
        assertNull(StubBackend.server().redPacket.lastPacket(sender));
        assertEquals("100.00", balance());
    }

    @Test
    public void moreThan10000OrLessThanACentEachIsRefused() throws Exception {
        IMRPRedPacketActivity composer = openComposer();
        composer.findViewById(R.id.tvTypeLucky).performClick();
        type(composer, R.id.et_rp_money_amount, "10001");
        assertEquals("单次支付总额不可超过10000.00元", text(composer, R.id.tv_popup_msg));
        type(composer, R.id.et_rp_money_count, "1");
        IMRPPaymentActivity payment = openPayment(composer, PAY_PASSWORD);
        StubBackend.await("the refusal of the total", () -> "单次支付总额不可超过10000元".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(payment.isFinishing());

        composer = openComposer();
        composer.findViewById(R.id.tvTypeLucky).performClick();
        type(composer, R.id.et_rp_money_amount, "0.01");
        type(composer, R.id.et_rp_money_count, "2");
        payment = openPayment(composer, PAY_PASSWORD);
        StubBackend.await("the refusal of the share", () -> "单个红包金额不可低于0.01元".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(payment.isFinishing());
        assertNull(StubBackend.server().redPacket.lastPacket(sender));
        assertEquals("100.00", balance());
    }

    // ---------------------------------------------------------------- helpers

    /** Opens the composer as the chat's red-packet button does, for the test group. */
    private IMRPRedPacketActivity openComposer() throws Exception {
        RedPacketInfo info = new RedPacketInfo();
        info.toGroupId = groupId;
        info.groupMemberCount = 2;
        info.chatType = 2;
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens opened before
        }
        ARouter.getInstance().build(ARouterPathConstants.PATH_IM_RED_PACKET).withParcelable("red_packet_info", info).navigation();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        IMRPRedPacketActivity composer = Robolectric.buildActivity(IMRPRedPacketActivity.class, intent).setup().visible().get();
        RecyclerView skins = composer.findViewById(R.id.rvRPSkins);
        StubBackend.await("the skins", () -> skins.getAdapter().getItemCount() >= 1);
        return composer;
    }

    /** Sends the composed packet to its payment screen and pays by wallet with payPassword. */
    private IMRPPaymentActivity openPayment(IMRPRedPacketActivity composer, String payPassword) throws Exception {
        composer.findViewById(R.id.btnSendRedPacket).performClick();
        Intent intent = shadowOf(composer).getNextStartedActivityForResult().intent;
        IMRPPaymentActivity payment = Robolectric.buildActivity(IMRPPaymentActivity.class, intent).setup().get();
        View walletRow = payment.findViewById(R.id.ll_wallet);
        StubBackend.await("the wallet row", () -> walletRow.getVisibility() == View.VISIBLE);
        walletRow.performClick();
        payment.findViewById(R.id.paymentNow).performClick();
        TestWallets.enterPayPassword(payment, payPassword);
        return payment;
    }

    /** Pays and hands the payment's result back to the composer; returns that result. */
    private Intent payByWallet(IMRPRedPacketActivity composer, String payPassword) throws Exception {
        IMRPPaymentActivity payment = openPayment(composer, payPassword);
        StubBackend.await("the payment", payment::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());
        Intent result = shadowOf(payment).getResultIntent();
        shadowOf(composer).receiveResult(payment.getIntent(), Activity.RESULT_OK, result);
        return result;
    }

    /** The signed-in account's wallet balance, as the wallet screens read it. */
    private static String balance() {
        return CoreService.Companion.getCoreServiceAPI().issueGetWalletRemain().blockingFirst().getData().getMoney();
    }

    /** What v1/package/status answers the account with token for the packet. */
    private static int status(String token, String id) throws Exception {
        return TestGroups.call(token, "POST", "v1/package/status", java.util.Map.of("red_order_id", id, "type", "3"))
                .get("code").getAsInt();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void reset(Object companion, String delegateName, Class<?> service) throws Exception {
        Field delegate = companion.getClass().getDeclaredField(delegateName);
        delegate.setAccessible(true);
        Object lazy = delegate.get(null);
        Field value = lazy.getClass().getDeclaredField("_value");
        value.setAccessible(true);
        value.set(lazy, CBaseUtils.obtainAppComponentFromContext(RuntimeEnvironment.getApplication())
                .repositoryManager().obtainRetrofitService(service));
    }
}
