package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import stubserver.StubServer.Account;
import stubserver.StubServer.Call;
import stubserver.StubServer.Refusal;

import static stubserver.StubServer.CODE_BAD_REQUEST;
import static stubserver.StubServer.CODE_REFUSED;
import static stubserver.StubServer.ok;

/**
 * The money endpoints of the stand-in backend (wallet, withdrawals, gold, payment orders, friend /
 * withdraw / refund notifications), and as public methods what the backend's other side does.
 */
public final class WalletApi {
    /** v1/check/withdraw and v1/withdraw: no pay password set yet. */
    static final int CODE_NO_PAY_PASSWORD = 90000;
    /** A payment by wallet elsewhere (red packets, group joins, fines): no pay password, balance short. */
    static final int CODE_PAY_NO_PASSWORD = 50002, CODE_PAY_BALANCE_LOW = 50004;

    /** Money log types (the client has an icon for each; 5 shares 1's). */
    private static final int MONEY_WITHDRAW = 1, MONEY_PAID = 2, MONEY_RECEIVED = 3, MONEY_REFUND = 4, MONEY_WITHDRAW_RETURNED = 5;
    /** Gold log type of a recharge. */
    private static final int GOLD_RECHARGE = 1;
    /** Gold log type of a purchase. */
    private static final int GOLD_SPENT = 2;
    /** Withdraw notification states. */
    private static final String WITHDRAW_PAID = "2", WITHDRAW_FAILED = "3";
    /** The `type` of v1/withdraw and of withdraw notifications. */
    private static final String TO_ALIPAY = "1", TO_WECHAT = "2";
    /** The `type` of v1/pay. */
    private static final String PAY_WECHAT = "1", PAY_ALIPAY = "2";

    private final StubServer server;
    private final JsonObject seed;
    private final SecureRandom random = new SecureRandom();
    /** Per account (by user id): what is not a balance. */
    private final Map<String, Ledger> ledgers = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private int lastOrder;

    private WalletApi(StubServer server, JsonObject seed) {
        this.server = server;
        this.seed = seed;
    }

    static WalletApi install(StubServer server) throws IOException {
        JsonObject seed;
        try (Reader reader = new InputStreamReader(
                WalletApi.class.getResourceAsStream("seed-wallet.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        WalletApi api = new WalletApi(server, seed);
        server.route("GET", "v1/curr/money", true, call -> {
            Map<String, String> remain = new LinkedHashMap<>();
            remain.put("money", call.account.money);
            remain.put("withdraw", format(api.ledger(call.account).pendingWithdraw()));
            return ok("", remain);
        });
        server.route("GET", "v1/money/log", true, call -> ok("", page(call, api.ledger(call.account).moneyLog)));
        server.route("POST", "v1/check/withdraw", true, call -> {
            requirePayPassword(call.account);
            return ok("");
        });
        server.route("GET", "v1/withdraw/rate", true, call -> {
            Map<String, String> rate = new LinkedHashMap<>();
            rate.put("withdraw_rate", seed.get("withdraw_rate").getAsString());
            return ok("", rate);
        });
        server.route("GET", "v1/get/ali/account", true, call -> {
            Map<String, String> accounts = new LinkedHashMap<>();
            accounts.put("ali_account", api.ledger(call.account).aliAccount);
            // a WeChat account is only kept by the client (IncBindWeChatActivity)
            accounts.put("wx_account", null);
            return ok("", accounts);
        });
        server.route("POST", "v1/bind/ali/account", true, call -> {
            String account = call.field("account").trim();
            String realName = call.field("real_ali_name").trim();
            Ledger ledger = api.ledger(call.account);
            if (ledger.aliAccount != null) {
                throw new Refusal(CODE_REFUSED, "已绑定支付宝账号，不支持修改");
            }
            ledger.aliAccount = account;
            ledger.aliRealName = realName;
            return ok("绑定成功");
        });
        server.route("POST", "v1/withdraw", true, call -> api.withdraw(call));
        server.route("GET", "v1/curr/gold", true, call -> {
            Map<String, Integer> remain = new LinkedHashMap<>();
            remain.put("gold", call.account.gold);
            return ok("", remain);
        });
        server.route("GET", "v1/gold/log", true, call -> ok("", page(call, api.ledger(call.account).goldLog)));
        server.route("GET", "v1/get/gold", true, call -> {
            String type = call.query.getOrDefault("type", "2");
            List<Map<String, Object>> packages = new ArrayList<>();
            for (JsonElement element : seed.getAsJsonArray("gold_packages")) {
                JsonObject gold = element.getAsJsonObject();
                if (gold.get("type").getAsString().equals(type)) {
                    Map<String, Object> info = new LinkedHashMap<>();
                    info.put("id", gold.get("id").getAsInt());
                    info.put("name", gold.get("name").getAsString());
                    info.put("price", gold.get("price").getAsString());
                    info.put("product_id", gold.get("product_id").getAsString());
                    packages.add(info);
                }
            }
            return ok("", packages);
        });
        server.route("POST", "v1/pay", true, call -> api.createOrder(call));
        server.route("GET", "v1/friend/msg", true, call -> ok("", page(call, api.ledger(call.account).friendNotices)));
        server.route("GET", "v1/with/msg", true, call -> ok("", page(call, api.ledger(call.account).withdrawNotices)));
        server.route("GET", "v1/back/msg", true, call -> ok("", page(call, api.ledger(call.account).refundNotices)));
        return api;
    }

    // ---------------------------------------------------------------- the backend's other side

    /**
     * Settles every pending withdrawal of the account: paid, or failed with remark (the amount goes
     * back to the balance). Each gets a withdraw notification. Returns how many were settled.
     */
    public int settleWithdrawals(String mobile, boolean paid, String remark) {
        synchronized (server) {
            Account account = existing(mobile);
            Ledger ledger = ledger(account);
            int settled = 0;
            for (Iterator<Withdrawal> it = ledger.pending.iterator(); it.hasNext(); ) {
                Withdrawal withdrawal = it.next();
                it.remove();
                Map<String, String> notice = new LinkedHashMap<>();
                notice.put("type", withdrawal.type);
                notice.put("amount", format(withdrawal.amount));
                notice.put("create_time", now());
                if (paid) {
                    notice.put("status", WITHDRAW_PAID);
                    notice.put("remark", "手续费" + format(withdrawal.fee) + "元，实际到账"
                            + format(withdrawal.amount.subtract(withdrawal.fee)) + "元");
                } else {
                    notice.put("status", WITHDRAW_FAILED);
                    notice.put("remark", remark);
                    account.money = format(money(account).add(withdrawal.amount));
                    log(ledger.moneyLog, MONEY_WITHDRAW_RETURNED, "提现退回", "+" + format(withdrawal.amount));
                }
                ledger.withdrawNotices.add(0, notice);
                Notices.send(account.hxUser, Notices.WITHDRAW, paid ? "您的提现已到账" : "您的提现未成功，金额已退回");
                settled++;
            }
            return settled;
        }
    }

    /** The payment provider reports the order paid: the package's gold is credited once. */
    public void orderPaid(String orderNo) {
        synchronized (server) {
            Order order = orders.get(orderNo);
            if (order == null) {
                throw new IllegalArgumentException("no order " + orderNo);
            }
            if (order.paid) {
                return;
            }
            order.paid = true;
            order.account.gold += order.gold;
            log(ledger(order.account).goldLog, GOLD_RECHARGE, "充值" + order.name, "+" + order.gold);
        }
    }

    /** The number of the account's last payment order, or null. */
    public String lastOrder(String mobile) {
        synchronized (server) {
            Account account = existing(mobile);
            String last = null;
            for (Order order : orders.values()) {
                if (order.account == account) {
                    last = order.orderNo;
                }
            }
            return last;
        }
    }

    /** A red packet the account sent ran out unclaimed: what is left goes back to its wallet. */
    public void refundRedPacket(String mobile, String amount, String remark) {
        synchronized (server) {
            Account account = existing(mobile);
            BigDecimal back = new BigDecimal(amount).setScale(2, RoundingMode.UNNECESSARY);
            account.money = format(money(account).add(back));
            Ledger ledger = ledger(account);
            log(ledger.moneyLog, MONEY_REFUND, "红包退款", "+" + format(back));
            Map<String, String> notice = new LinkedHashMap<>();
            notice.put("remark", remark);
            notice.put("create_time", now());
            ledger.refundNotices.add(0, notice);
            Notices.send(account.hxUser, Notices.REFUND, remark);
        }
    }

    /** The user with fromMobile likes the one with toMobile, who gets a friend notification. */
    public void like(String fromMobile, String toMobile) {
        synchronized (server) {
            friendNotice(existing(fromMobile), existing(toMobile));
        }
    }

    /** The friend notification of a like (v1/like/she): in to's list and as a friend notice to IM. */
    void friendNotice(Account from, Account to) {
        Map<String, Object> notice = new LinkedHashMap<>();
        notice.put("create_time", now());
        notice.put("user", OrgApi.user(from));
        ledger(to).friendNotices.add(0, notice);
        Notices.send(to.hxUser, Notices.FRIEND, "有人喜欢了你", null, from.hxUser, from.card.get("nick_name"));
    }

    /**
     * Moves amount (checked by the caller against the balance) from the payer's balance to the
     * payee's, with a record on each side: type 2 paid out, type 3 received.
     */
    void transfer(Account payer, Account payee, BigDecimal amount, String payerRecord, String payeeRecord) {
        payer.money = format(money(payer).subtract(amount));
        payee.money = format(money(payee).add(amount));
        log(ledger(payer).moneyLog, MONEY_PAID, payerRecord, "-" + format(amount));
        log(ledger(payee).moneyLog, MONEY_RECEIVED, payeeRecord, "+" + format(amount));
    }

    /** Spends gold the caller has checked is there (a purchase), with its gold log. */
    void spendGold(Account account, int gold, String name) {
        account.gold -= gold;
        log(ledger(account).goldLog, GOLD_SPENT, name, "-" + gold);
    }

    /** The checks before the payer pays amount by wallet: a pay password set, the given one right, the balance enough. */
    void checkWalletPay(Account payer, String payPassword, BigDecimal amount) throws Refusal {
        if (payer.payPassword == null) {
            throw new Refusal(CODE_PAY_NO_PASSWORD, "请先设置支付密码");
        }
        if (!payer.payPassword.equals(payPassword)) {
            throw new Refusal(CODE_REFUSED, "支付密码错误");
        }
        if (amount.compareTo(money(payer)) > 0) {
            throw new Refusal(CODE_PAY_BALANCE_LOW, "余额不足");
        }
    }

    /** Takes amount (checked by the caller against the balance) from the account, with a type 2 record. */
    void pay(Account payer, BigDecimal amount, String record) {
        payer.money = format(money(payer).subtract(amount));
        log(ledger(payer).moneyLog, MONEY_PAID, record, "-" + format(amount));
    }

    /** Adds amount to the account's balance, with a type 3 record. */
    void receive(Account payee, BigDecimal amount, String record) {
        payee.money = format(money(payee).add(amount));
        log(ledger(payee).moneyLog, MONEY_RECEIVED, record, "+" + format(amount));
    }

    // ---------------------------------------------------------------- endpoints

    /**
     * Checks the pay password, the account to pay to, the amount (at least min_withdraw, at most
     * two decimals, not above the balance), then moves the amount from the balance to pending.
     */
    private StubServer.Reply withdraw(Call call) throws Refusal {
        Account account = call.account;
        Ledger ledger = ledger(account);
        String type = call.field("type");
        String to = call.field("account").trim();
        BigDecimal amount;
        try {
            amount = new BigDecimal(call.field("amount"));
        } catch (NumberFormatException e) {
            throw new Refusal(CODE_BAD_REQUEST, "提现金额格式不正确");
        }
        String payPassword = call.field("pay_password");
        requirePayPassword(account);
        if (!account.payPassword.equals(payPassword)) {
            throw new Refusal(CODE_REFUSED, "支付密码错误");
        }
        if (type.equals(TO_ALIPAY)) {
            if (ledger.aliAccount == null) {
                throw new Refusal(CODE_REFUSED, "请先绑定支付宝账号");
            }
            if (!ledger.aliAccount.equals(to)) {
                throw new Refusal(CODE_REFUSED, "提现账号与绑定的支付宝账号不符");
            }
        } else if (!type.equals(TO_WECHAT)) {
            throw new Refusal(CODE_BAD_REQUEST, "提现方式错误");
        }
        if (amount.stripTrailingZeros().scale() > 2) {
            throw new Refusal(CODE_BAD_REQUEST, "提现金额最多两位小数");
        }
        BigDecimal minimum = new BigDecimal(seed.get("min_withdraw").getAsString());
        if (amount.compareTo(minimum) < 0) {
            throw new Refusal(CODE_REFUSED, "单笔提现金额不能低于" + format(minimum) + "元");
        }
        amount = amount.setScale(2, RoundingMode.UNNECESSARY);
        BigDecimal balance = money(account);
        if (amount.compareTo(balance) > 0) {
            throw new Refusal(CODE_REFUSED, "余额不足");
        }
        BigDecimal rate = new BigDecimal(seed.get("withdraw_rate").getAsString());
        BigDecimal fee = amount.multiply(rate).divide(BigDecimal.valueOf(100), 2, RoundingMode.CEILING);
        account.money = format(balance.subtract(amount));
        ledger.pending.add(new Withdrawal(type, amount, fee));
        log(ledger.moneyLog, MONEY_WITHDRAW, type.equals(TO_ALIPAY) ? "提现到支付宝" : "提现到微信", "-" + format(amount));
        return ok("提现申请已提交");
    }

    /** Makes an unpaid order for a gold package and the data the chosen provider's SDK is started with. */
    private StubServer.Reply createOrder(Call call) throws Refusal {
        String payType = call.field("type");
        if (!payType.equals(PAY_WECHAT) && !payType.equals(PAY_ALIPAY)) {
            throw new Refusal(CODE_BAD_REQUEST, "支付方式错误");
        }
        String id = call.field("id");
        JsonObject gold = null;
        for (JsonElement element : seed.getAsJsonArray("gold_packages")) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id)) {
                gold = element.getAsJsonObject();
            }
        }
        if (gold == null) {
            throw new Refusal(CODE_REFUSED, "充值套餐不存在");
        }
        lastOrder++;
        String orderNo = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date()) + lastOrder;
        Order order = new Order(orderNo, call.account, gold.get("name").getAsString(), gold.get("gold").getAsInt(),
                gold.get("price").getAsString());
        orders.put(orderNo, order);

        return ok("", providerOrder(payType, orderNo, order.price, order.name));
    }

    /** The WeChat (PayReq fields, signed) or Alipay (signed order string in sign) data of an order. */
    Map<String, String> providerOrder(String payType, String orderNo, String price, String subject) {
        Map<String, String> payment = new LinkedHashMap<>();
        if (payType.equals(PAY_WECHAT)) {
            // the fields WeChat's PayReq is signed over, signed as WeChat Pay v2 does (MD5 with the API key)
            TreeMap<String, String> signed = new TreeMap<>();
            signed.put("appid", seed.get("wechat_app_id").getAsString());
            signed.put("partnerid", seed.get("wechat_mch_id").getAsString());
            signed.put("prepayid", "wx" + orderNo);
            signed.put("package", "Sign=WXPay");
            signed.put("noncestr", randomHex(16));
            signed.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, String> entry : signed.entrySet()) {
                text.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
            }
            text.append("key=").append(seed.get("wechat_api_key").getAsString());
            payment.put("appid", signed.get("appid"));
            payment.put("mch_id", signed.get("partnerid"));
            payment.put("prepay_id", signed.get("prepayid"));
            payment.put("nonce_str", signed.get("noncestr"));
            payment.put("time", signed.get("timestamp"));
            payment.put("sign", digest("MD5", text.toString()).toUpperCase(Locale.ROOT));
        } else {
            // Alipay takes the whole signed order string; no private key is held here, so the
            // signature is a digest standing in for the RSA2 one
            String orderString = "app_id=" + seed.get("alipay_app_id").getAsString()
                    + "&biz_content={\"out_trade_no\":\"" + orderNo + "\",\"total_amount\":\"" + price
                    + "\",\"subject\":\"" + subject + "\",\"product_code\":\"QUICK_MSECURITY_PAY\"}"
                    + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&version=1.0";
            payment.put("sign", orderString + "&sign=" + digest("SHA-256", orderString));
        }
        return payment;
    }

    // ---------------------------------------------------------------- helpers

    private static void requirePayPassword(Account account) throws Refusal {
        if (account.payPassword == null) {
            throw new Refusal(CODE_NO_PAY_PASSWORD, "请先设置支付密码");
        }
    }

    private Ledger ledger(Account account) {
        return ledgers.computeIfAbsent(account.userId, id -> new Ledger());
    }

    private Account existing(String mobile) {
        Account account = server.account(mobile);
        if (account == null) {
            throw new IllegalArgumentException("no account " + mobile);
        }
        return account;
    }

    private static BigDecimal money(Account account) {
        return new BigDecimal(account.money);
    }

    private static String format(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.UNNECESSARY).toPlainString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    /** Adds a record ({type, name, remark, create_time}) at the top of a log. */
    private static void log(List<Map<String, Object>> log, int type, String name, String remark) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("type", type);
        record.put("name", name);
        record.put("remark", remark);
        record.put("create_time", now());
        log.add(0, record);
    }

    /** The page the call asks for (page from 1, size 20 unless given) in the pageable shape. */
    private static Map<String, Object> page(Call call, List<?> all) throws Refusal {
        return StubServer.page(call.query, all, 20);
    }

    private String randomHex(int bytes) {
        byte[] buffer = new byte[bytes];
        random.nextBytes(buffer);
        return hex(buffer);
    }

    private static String digest(String algorithm, String text) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** An account's logs, bound Alipay account, pending withdrawals and notifications, newest first. */
    private static final class Ledger {
        final List<Map<String, Object>> moneyLog = new ArrayList<>();
        final List<Map<String, Object>> goldLog = new ArrayList<>();
        final List<Withdrawal> pending = new ArrayList<>();
        final List<Map<String, Object>> friendNotices = new ArrayList<>();
        final List<Map<String, String>> withdrawNotices = new ArrayList<>();
        final List<Map<String, String>> refundNotices = new ArrayList<>();
        String aliAccount;
        String aliRealName;

        BigDecimal pendingWithdraw() {
            BigDecimal sum = BigDecimal.ZERO;
            for (Withdrawal withdrawal : pending) {
                sum = sum.add(withdrawal.amount);
            }
            return sum;
        }
    }

    private static final class Withdrawal {
        final String type;
        final BigDecimal amount;
        final BigDecimal fee;

        Withdrawal(String type, BigDecimal amount, BigDecimal fee) {
            this.type = type;
            this.amount = amount;
            this.fee = fee;
        }
    }

    private static final class Order {
        final String orderNo;
        final Account account;
        final String name;
        final int gold;
        final String price;
        boolean paid;

        Order(String orderNo, Account account, String name, int gold, String price) {
            this.orderNo = orderNo;
            this.account = account;
            this.name = name;
            this.gold = gold;
            this.price = price;
        }
    }
}
