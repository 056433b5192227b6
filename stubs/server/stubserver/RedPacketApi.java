package stubserver;


import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubserver.OrgApi.Group;
import stubserver.OrgApi.Member;
import stubserver.StubServer.Account;
import stubserver.StubServer.Call;
import stubserver.StubServer.Refusal;

import static stubserver.StubServer.CODE_BAD_REQUEST;
import static stubserver.StubServer.CODE_REFUSED;
import static stubserver.StubServer.ok;

/**
 * The group red packets of the stand-in backend: v1/send/package (paid from the wallet with the pay
 * password, or an unpaid WeChat / Alipay order), red/is/pay, package/status, rob/package, rob/detail,
 * rob/record and only/yours, over OrgApi's groups and WalletApi's balances. A packet's total is split
 * when it is paid (evenly for avg and member packets, at random for lucky ones, at least 0.01 each);
 * each member grabs once and the share reaches the grabber's wallet. As public methods, what the
 * backend's other side does: a provider's payment notice and the expiry (the rest goes back).
 */
public final class RedPacketApi {
    /** package/status and rob/package: nothing left to grab for the caller, or the packet expired. */
    static final int CODE_NOT_GRABBABLE = 80000, CODE_EXPIRED = 80001;
    /** rob/package: the caller has grabbed this packet already. */
    static final int CODE_GRABBED = 40004;

    /** Packet types as the client sends them (RedPacketType's API value). */
    static final int TYPE_AVG = 1, TYPE_LUCKY = 2, TYPE_MEMBER = 3;
    private static final String PAY_WALLET = "1", PAY_WECHAT = "2", PAY_ALIPAY = "3";
    private static final BigDecimal MAX_TOTAL = new BigDecimal("10000");
    private static final long LIFETIME_MILLIS = TimeUnit.HOURS.toMillis(24);

    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Packet> packets = new LinkedHashMap<>();
    private int lastPacket;

    private RedPacketApi(StubServer server) {
        this.server = server;
    }

    static RedPacketApi install(StubServer server) throws IOException {
        RedPacketApi api = new RedPacketApi(server);
        server.route("POST", "v1/send/package", true, api::send);
        server.route("POST", "v1/red/is/pay", true, call -> {
            Packet packet = api.packets.get(call.field("red_order_id"));
            if (packet == null || packet.sender != call.account) {
                throw new Refusal(CODE_REFUSED, "红包不存在");
            }
            if (!packet.paid) {
                throw new Refusal(CODE_REFUSED, "支付结果确认中");
            }
            return ok("支付成功");
        });
        server.route("POST", "v1/package/status", true, call -> {
            Packet packet = api.packet(call.field("red_order_id"));
            api.mayGrab(packet, call.account);
            return ok("");
        });
        server.route("POST", "v1/rob/package", true, api::rob);
        server.route("GET", "v1/rob/detail", true, api::detail);
        server.route("GET", "v1/rob/record", true, call -> {
            Packet packet = api.visible(call.query.get("red_order_id"), call.account);
            List<Grab> grabs = new ArrayList<>(packet.grabs);
            if (packet.type == TYPE_LUCKY) {
                // the luckiest first: the client marks the first row
                grabs.sort((a, b) -> b.amount.compareTo(a.amount));
            } else {
                Collections.reverse(grabs);
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Grab grab : grabs) {
                rows.add(api.recordJson(packet, grab));
            }
            return ok("", OrgApi.page(call.query, rows));
        });
        server.route("GET", "v1/only/yours", true, call -> {
            Packet packet = api.visible(call.query.get("red_order_id"), call.account);
            List<Map<String, String>> users = new ArrayList<>();
            for (Account chosen : packet.chosen) {
                users.add(OrgApi.user(chosen));
            }
            return ok("", OrgApi.page(call.query, users));
        });
        // the red-packet skins the user bought: none until the shop's ShopApi, installed after this,
        // answers the same path from what was bought
        server.route("GET", "v1/bought/red", true, call -> ok("", OrgApi.page(call.query, new ArrayList<>())));
        return api;
    }

    // ---------------------------------------------------------------- the backend's other side

    /** The payment provider reports the packet's WeChat / Alipay order paid: it can be grabbed now. */
    public void packetPaid(String redOrderId) {
        synchronized (server) {
            Packet packet = packets.get(redOrderId);
            if (packet == null) {
                throw new IllegalArgumentException("no red packet " + redOrderId);
            }
            packet.paid = true;
            server.orgManage.redPacketSent(packet.group.hxGroupId, packet.sender.mobile, packet.total.toPlainString());
        }
    }

    /** The packet's 24 hours are over: it can't be grabbed any more and what is left goes back to the sender. */
    public void expire(String redOrderId) {
        synchronized (server) {
            Packet packet = packets.get(redOrderId);
            if (packet == null) {
                throw new IllegalArgumentException("no red packet " + redOrderId);
            }
            packet.createdAt = Math.min(packet.createdAt, System.currentTimeMillis() - LIFETIME_MILLIS);
            settleExpiry(packet);
        }
    }

    /** The id of the last red packet the account sent, or null. */
    public String lastPacket(String mobile) {
        synchronized (server) {
            String last = null;
            for (Packet packet : packets.values()) {
                if (packet.sender.mobile.equals(mobile)) {
                    last = packet.id;
                }
            }
            return last;
        }
    }

    // ---------------------------------------------------------------- endpoints

    /**
     * Checks the packet (type, group, count, total at most 10000 and at least 0.01 a share, the chosen
     * members of a member packet), then takes the total from the wallet (pay password and balance
     * checked) or makes an unpaid order with the data the chosen provider's SDK is started with.
     */
    private StubServer.Reply send(Call call) throws Refusal {
        int type;
        int count;
        BigDecimal total;
        try {
            type = Integer.parseInt(call.field("type"));
            count = Integer.parseInt(call.field("person"));
            total = new BigDecimal(call.field("cash")).setScale(2, RoundingMode.HALF_UP);
        } catch (NumberFormatException e) {
            throw new Refusal(CODE_BAD_REQUEST, "红包金额或个数格式不正确");
        }
        if (type != TYPE_AVG && type != TYPE_LUCKY && type != TYPE_MEMBER) {
            throw new Refusal(CODE_BAD_REQUEST, "红包类型错误");
        }
        Group group = server.org.group(call.field("hx_group_id"));
        server.org.member(group, call.account);
        List<Account> chosen = new ArrayList<>();
        if (type == TYPE_MEMBER) {
            String ids = call.body.get("exclusive_ids");
            for (String id : ids == null ? new String[0] : ids.split(",")) {
                Account account = server.accountById(id.trim());
                if (account == null || group.member(account) == null) {
                    throw new Refusal(CODE_REFUSED, "专属成员不是该组织成员");
                }
                if (!chosen.contains(account)) {
                    chosen.add(account);
                }
            }
            if (chosen.isEmpty()) {
                throw new Refusal(CODE_REFUSED, "请选择领取红包的成员");
            }
            if (count != chosen.size()) {
                throw new Refusal(CODE_REFUSED, "红包个数与所选成员人数不符");
            }
        }
        if (count < 1) {
            throw new Refusal(CODE_REFUSED, "红包个数至少为1个");
        }
        if (count > group.members.size()) {
            throw new Refusal(CODE_REFUSED, "红包个数不能超过组织人数");
        }
        if (total.compareTo(MAX_TOTAL) > 0) {
            throw new Refusal(CODE_REFUSED, "单次支付总额不可超过10000元");
        }
        if (total.movePointRight(2).longValueExact() < count) {
            throw new Refusal(CODE_REFUSED, "单个红包金额不可低于0.01元");
        }
        String payType = call.field("pay_type");
        if (!payType.equals(PAY_WALLET) && !payType.equals(PAY_WECHAT) && !payType.equals(PAY_ALIPAY)) {
            throw new Refusal(CODE_BAD_REQUEST, "支付方式错误");
        }
        if (payType.equals(PAY_WALLET)) {
            server.wallet.checkWalletPay(call.account, call.body.get("pay_password"), total);
        }

        lastPacket++;
        String id = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date()) + lastPacket;
        Packet packet = new Packet(id, call.account, group, type, total, split(type, total, count), chosen);
        packets.put(id, packet);
        Map<String, String> payment = new LinkedHashMap<>();
        payment.put("red_order_id", id);
        if (payType.equals(PAY_WALLET)) {
            server.wallet.pay(call.account, total, "发红包：" + group.name);
            packet.paid = true;
            server.orgManage.redPacketSent(group.hxGroupId, call.account.mobile, total.toPlainString());
            return ok("支付成功", payment);
        }
        payment.putAll(server.wallet.providerOrder(payType, id, total.toPlainString(), "红包"));
        return ok("", payment);
    }

    /** Grabs the next share for the caller: it goes to the caller's wallet. */
    private StubServer.Reply rob(Call call) throws Refusal {
        Packet packet = packet(call.field("red_order_id"));
        if (packet.grabOf(call.account) != null) {
            throw new Refusal(CODE_GRABBED, "你已经领取过该红包");
        }
        mayGrab(packet, call.account);
        BigDecimal share = packet.shares.remove(0);
        packet.grabs.add(new Grab(call.account, share));
        server.wallet.receive(call.account, share, "领红包：" + nickName(packet.sender));
        Map<String, String> grabbed = new LinkedHashMap<>();
        grabbed.put("price", share.toPlainString());
        return ok("领取成功", grabbed);
    }

    /**
     * The summary: count and total, the caller's share, how long grabbing all took, how many are
     * left, is_expire (1 while the packet runs, 0 once expired, as the detail screen reads it) and what
     * was grabbed of it.
     */
    private StubServer.Reply detail(Call call) throws Refusal {
        Packet packet = visible(call.query.get("red_order_id"), call.account);
        settleExpiry(packet);
        Grab own = packet.grabOf(call.account);
        BigDecimal grabbed = BigDecimal.ZERO.setScale(2);
        for (Grab grab : packet.grabs) {
            grabbed = grabbed.add(grab.amount);
        }
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("red_sum", packet.count);
        detail.put("red_price_sum", packet.total.toPlainString());
        detail.put("rob_price", own == null ? null : own.amount.toPlainString());
        Integer minutes = null;
        if (packet.shares.isEmpty() && !packet.grabs.isEmpty()) {
            long took = packet.grabs.get(packet.grabs.size() - 1).at - packet.createdAt;
            minutes = (int) Math.max(1, (took + TimeUnit.MINUTES.toMillis(1) - 1) / TimeUnit.MINUTES.toMillis(1));
        }
        detail.put("rob_finish_time", minutes);
        detail.put("surplus_red", packet.shares.size());
        detail.put("is_expire", packet.expired() ? 0 : 1);
        detail.put("expire_surplus_red", packet.grabs.size());
        detail.put("expire_surplus_price", grabbed.toPlainString());
        return ok("", detail);
    }

    // ---------------------------------------------------------------- helpers

    private Packet packet(String id) throws Refusal {
        Packet packet = id == null ? null : packets.get(id);
        if (packet == null || !packet.paid) {
            throw new Refusal(CODE_REFUSED, "红包不存在");
        }
        return packet;
    }

    /** The packet, for its sender or a member of its group. */
    private Packet visible(String id, Account account) throws Refusal {
        Packet packet = packet(id);
        if (packet.sender != account) {
            server.org.member(server.org.group(packet.group.hxGroupId), account);
        }
        return packet;
    }

    /** Refuses a caller who may not grab the packet now: not in the group, expired, none left, or not chosen. */
    private void mayGrab(Packet packet, Account account) throws Refusal {
        server.org.member(server.org.group(packet.group.hxGroupId), account);
        settleExpiry(packet);
        if (packet.expired()) {
            throw new Refusal(CODE_EXPIRED, "该红包已超过24小时，已过期");
        }
        if (packet.grabOf(account) != null) {
            throw new Refusal(CODE_NOT_GRABBABLE, "你已经领取过该红包");
        }
        if (packet.type == TYPE_MEMBER && !packet.chosen.contains(account)) {
            throw new Refusal(CODE_NOT_GRABBABLE, "该红包为专属红包，你不在领取范围内");
        }
        if (packet.shares.isEmpty()) {
            throw new Refusal(CODE_NOT_GRABBABLE, "手慢了，红包派完了");
        }
    }

    /** Once a packet is over its time, what is left of it goes back to the sender, once. */
    private void settleExpiry(Packet packet) {
        if (!packet.expired() || packet.refunded) {
            return;
        }
        packet.refunded = true;
        BigDecimal left = BigDecimal.ZERO.setScale(2);
        for (BigDecimal share : packet.shares) {
            left = left.add(share);
        }
        packet.shares.clear();
        if (left.signum() > 0) {
            server.wallet.refundRedPacket(packet.sender.mobile, left.toPlainString(),
                    "红包过期未领取，退回" + left.toPlainString() + "元");
        }
    }

    /**
     * The shares, in cents: even (the first ones take a cent more when the total does not divide) for
     * avg and member packets; for lucky ones each is drawn at random between 0.01 and twice the mean of
     * what is left, keeping 0.01 for each of the rest, and the last takes what remains.
     */
    private List<BigDecimal> split(int type, BigDecimal total, int count) {
        long cents = total.movePointRight(2).longValueExact();
        List<BigDecimal> shares = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int left = count - i;
            long share;
            if (type != TYPE_LUCKY) {
                share = cents / left + (cents % left == 0 ? 0 : 1);
            } else if (left == 1) {
                share = cents;
            } else {
                long max = Math.min(cents - (left - 1), cents * 2 / left);
                share = 1 + (long) (random.nextDouble() * Math.max(1, max));
                share = Math.min(share, max);
            }
            cents -= share;
            shares.add(BigDecimal.valueOf(share, 2));
        }
        return shares;
    }

    /** A row of rob/record (IMRPRecord): the share, when, and the grabber's place in the group. */
    private Map<String, Object> recordJson(Packet packet, Grab grab) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("price", grab.amount.toPlainString());
        row.put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(grab.at)));
        Member member = packet.group.member(grab.account);
        row.put("member_name", member == null ? "" : member.memberName);
        row.put("rank", member == null ? "" : member.rank);
        row.put("is_owner", grab.account == packet.group.owner ? 1 : 0);
        row.put("is_admin", member != null && member.admin ? 1 : 0);
        row.put("user", OrgApi.user(grab.account));
        return row;
    }

    private static String nickName(Account account) {
        String nick = account.card.get("nick_name");
        return nick == null ? "" : nick;
    }

    /** A red packet: who sent it to which group, its shares still to grab, the chosen members and the grabs. */
    private static final class Packet {
        final String id;
        final Account sender;
        final Group group;
        final int type;
        final BigDecimal total;
        final int count;
        final List<BigDecimal> shares;
        final List<Account> chosen;
        final List<Grab> grabs = new ArrayList<>();
        long createdAt = System.currentTimeMillis();
        boolean paid;
        boolean refunded;

        Packet(String id, Account sender, Group group, int type, BigDecimal total, List<BigDecimal> shares,
               List<Account> chosen) {
            this.id = id;
            this.sender = sender;
            this.group = group;
            this.type = type;
            this.total = total;
            this.count = shares.size();
            this.shares = shares;
            this.chosen = chosen;
        }

        boolean expired() {
            return System.currentTimeMillis() - createdAt >= LIFETIME_MILLIS;
        }

        Grab grabOf(Account account) {
            for (Grab grab : grabs) {
                if (grab.account == account) {
                    return grab;
                }
            }
            return null;
        }
    }

    private static final class Grab {
        final Account account;
        final BigDecimal amount;
        final long at = System.currentTimeMillis();

        Grab(Account account, BigDecimal amount) {
            this.account = account;
            this.amount = amount;
        }
    }
}
