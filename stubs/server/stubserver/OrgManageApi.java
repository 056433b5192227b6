package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hyphenate.chat.IMServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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
 * The endpoints of the stand-in backend for a group's detail and its management, over OrgApi's model:
 * nickname, red-packet board, share, report, settings (group/modify, code by make/code or for gold by
 * pay/code), mute-all, titles, managers, blacklist, mute list, warnings and freezes with their fines,
 * and the system and upgrade notices (seeded in seed-org.json). What the backend's other side does is
 * a public method for tests: moderate a report, record a red packet, publish a notice.
 */
public final class OrgManageApi {
    /** Free code changes used up (ServerErrorCode). */
    static final int CODE_FREE_CODE_USED = 50001;
    /** Warning / freeze records (OrgFreezeNotification.status). */
    public static final int WARNING = 1, FROZEN = 2;
    private static final int MAX_NAME = 12;

    private final StubServer server;
    private final JsonObject seed;
    /** Reports, by report id. */
    private final Map<String, Report> reports = new LinkedHashMap<>();
    /** Red packets sent in each group, by hx_group_id. */
    private final Map<String, List<RedPacket>> redPackets = new HashMap<>();
    /** Code changes made per group, and the code last handed to each account (by user id) for saving. */
    private final Map<String, Integer> codeChanges = new HashMap<>();
    private final Map<String, String> issuedCodes = new HashMap<>();
    private final List<Map<String, String>> office = new ArrayList<>();
    private final List<Map<String, String>> versions = new ArrayList<>();
    private int lastReport;

    private OrgManageApi(StubServer server, JsonObject seed) {
        this.server = server;
        this.seed = seed;
        for (JsonElement element : seed.getAsJsonArray("office")) {
            office.add(0, strings(element.getAsJsonObject()));
        }
        for (JsonElement element : seed.getAsJsonArray("version")) {
            versions.add(0, strings(element.getAsJsonObject()));
        }
    }

    static OrgManageApi install(StubServer server) throws IOException {
        JsonObject seed;
        try (Reader reader = new InputStreamReader(
                OrgManageApi.class.getResourceAsStream("seed-org.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        OrgManageApi api = new OrgManageApi(server, seed);
        server.route("POST", "v1/set/nick/name", true, api::setNickname);
        server.route("GET", "v1/send/detail", true, api::leaderBoard);
        server.route("GET", "v1/share/group", true, api::share);
        server.route("POST", "v1/report/group", true, api::report);
        server.route("POST", "v1/group/modify", true, api::modify);
        server.route("POST", "v1/make/code", true, api::makeCode);
        server.route("POST", "v1/pay/code", true, api::payCode);
        server.route("POST", "v1/set/mutable", true, api::muteAll);
        server.route("POST", "v1/set/title", true, api::setTitle);
        server.route("POST", "v1/set/manager", true, call -> api.setManager(call, true));
        server.route("POST", "v1/cancel/manager", true, call -> api.setManager(call, false));
        server.route("POST", "v1/block/member", true, api::block);
        server.route("POST", "v1/cancel/block", true, api::unblock);
        server.route("POST", "v1/block/list", true, api::blockList);
        server.route("POST", "v1/shut/up", true, api::shutUp);
        server.route("POST", "v1/cancel/shut", true, api::cancelShutUp);
        server.route("POST", "v1/shut/list", true, api::shutList);
        server.route("GET", "v1/frost/msg", true, api::freezeNotices);
        server.route("POST", "v1/pay/freeze/group", true, api::payFine);
        server.route("GET", "v2/office", true, call -> ok("", OrgApi.page(call.query, listed(api.office))));
        server.route("GET", "v2/version", true, call -> ok("", OrgApi.page(call.query, listed(api.versions))));
        server.route("GET", "v2/info/detail", true, call -> ok("", detail(api.office, call.query.get("office_id"))));
        server.route("GET", "v2/ver/detail", true, call -> ok("", detail(api.versions, call.query.get("version_id"))));
        return api;
    }

    // ---------------------------------------------------------------- the backend's other side

    /**
     * Moderation of a report: a warning (status 1) or a freeze (status 2) with fine (yuan) that
     * unfreezes the group once paid; the owner gets a "freeze" notice.
     */
    public synchronized void moderate(String reportId, int status, String text, String fine) {
        Report report = reports.get(reportId);
        if (report == null || (status != WARNING && status != FROZEN)) {
            throw new IllegalArgumentException("no report " + reportId + " or bad status " + status);
        }
        Group group = server.org.groups().get(report.hxGroupId);
        report.status = status;
        report.moderatedAt = now();
        group.reportId = reportId;
        group.frost = status;
        if (status == WARNING) {
            report.postil = text;
            group.postil = text;
        } else {
            report.postilFreeze = text;
            report.fineCash = new BigDecimal(fine).setScale(2).toPlainString();
            group.postilFreeze = text;
            group.fineCash = report.fineCash;
        }
        notice(group.owner, "freeze", group.hxGroupId, (status == WARNING ? "组织警告：" : "组织冻结：") + text);
    }

    /** The last report made about the group, or null. */
    public synchronized String lastReport(String hxGroupId) {
        String last = null;
        for (Report report : reports.values()) {
            if (report.hxGroupId.equals(hxGroupId)) {
                last = report.id;
            }
        }
        return last;
    }

    /** The report's picture addresses, comma-joined as sent, or null. */
    public synchronized String reportImages(String reportId) {
        Report report = reports.get(reportId);
        return report == null ? null : report.images;
    }

    /** A red packet of cash (yuan) sent by the account (by mobile) in the group, for the leader board. */
    public synchronized void redPacketSent(String hxGroupId, String mobile, String cash) {
        redPackets.computeIfAbsent(hxGroupId, id -> new ArrayList<>())
                .add(new RedPacket(server.account(mobile), new BigDecimal(cash)));
    }

    /** Publishes a system ("sys") or upgrade ("upgrade") notice and sends it to every account; returns its id. */
    public synchronized String publish(String type, String name, String content) {
        List<Map<String, String>> list = type.equals("sys") ? office : versions;
        Map<String, String> row = new LinkedHashMap<>();
        row.put("id", String.valueOf(list.size() + 1));
        row.put("name", name);
        row.put("content", content);
        row.put("image", "");
        row.put("create_time", now());
        list.add(0, row);
        for (Account account : server.accounts()) {
            notice(account, type, null, name);
        }
        return row.get("id");
    }

    // ---------------------------------------------------------------- a member's view

    /** The caller's own name in the group, in the group's nickname format if it has one. */
    private StubServer.Reply setNickname(Call call) throws Refusal {
        Group group = server.org.group(call.field("hx_group_id"));
        Member member = server.org.member(group, call.account);
        String content = call.field("content").trim();
        if (content.getBytes(StandardCharsets.UTF_8).length > 41) {
            throw new Refusal(CODE_REFUSED, "组织昵称太长");
        }
        member.memberName = content;
        return ok("设置成功");
    }

    /** Per member, the red-packet money sent in the group, most first (OrgRPRecord). */
    private StubServer.Reply leaderBoard(Call call) throws Refusal {
        Group group = server.org.group(call.query.get("hx_group_id"));
        server.org.member(group, call.account);
        Map<Account, BigDecimal> sums = new LinkedHashMap<>();
        for (RedPacket packet : redPackets.getOrDefault(group.hxGroupId, List.of())) {
            sums.merge(packet.sender, packet.cash, BigDecimal::add);
        }
        List<Map.Entry<Account, BigDecimal>> ranked = new ArrayList<>(sums.entrySet());
        ranked.sort((a, b) -> b.getValue().compareTo(a.getValue()));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<Account, BigDecimal> entry : ranked) {
            Member member = group.member(entry.getKey());
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("cash", entry.getValue().setScale(2).toPlainString());
            row.put("member_name", member == null ? "" : member.memberName);
            row.put("rank", member == null ? "" : member.rank);
            row.put("is_owner", entry.getKey() == group.owner ? 1 : 0);
            row.put("is_admin", member != null && member.admin ? 1 : 0);
            row.put("user", OrgApi.user(entry.getKey()));
            rows.add(row);
        }
        return ok("", OrgApi.page(call.query, rows));
    }

    private StubServer.Reply share(Call call) throws Refusal {
        Group group = server.org.group(call.query.get("hx_group_id"));
        server.org.member(group, call.account);
        Map<String, String> info = new LinkedHashMap<>();
        info.put("groupname", group.name);
        info.put("code", group.code);
        info.put("description", group.description);
        info.put("share", seed.get("share").getAsString());
        return ok("", info);
    }

    /** Keeps a member's report (reason and at least one picture) for moderation. */
    private StubServer.Reply report(Call call) throws Refusal {
        Group group = server.org.group(call.field("hx_group_id"));
        server.org.member(group, call.account);
        String content = call.field("content").trim();
        String images = call.field("image");
        lastReport++;
        Report report = new Report(String.valueOf(lastReport), group.hxGroupId, call.account, content, images);
        reports.put(report.id, report);
        return ok("举报成功，我们会尽快处理");
    }

    // ---------------------------------------------------------------- settings

    /** type 1 introduction, 2 announcement, 3 code, 6 nickname format (owner); 4 avatar, 5 name (owner and admins). */
    private StubServer.Reply modify(Call call) throws Refusal {
        Group group = server.org.group(call.field("hx_group_id"));
        String type = call.field("type");
        String content = call.body.get("content") == null ? "" : call.body.get("content").trim();
        if (type.equals("4") || type.equals("5")) {
            server.org.manager(group, call.account);
        } else {
            owner(group, call.account);
        }
        switch (type) {
            case "1":
                group.description = content;
                break;
            case "2":
                group.callBoard = content;
                break;
            case "3":
                if (!content.equals(issuedCodes.get(call.account.userId))) {
                    throw new Refusal(CODE_REFUSED, "请先生成新的组织代码");
                }
                issuedCodes.remove(call.account.userId);
                group.code = content;
                codeChanges.merge(group.hxGroupId, 1, Integer::sum);
                break;
            case "4":
                group.avatar = call.field("content");
                break;
            case "5":
                if (content.isEmpty() || content.length() > MAX_NAME) {
                    throw new Refusal(CODE_REFUSED, "组织名称为1到" + MAX_NAME + "个字");
                }
                group.name = content;
                break;
            case "6":
                group.nickFormat = content;
                break;
            default:
                throw new Refusal(CODE_BAD_REQUEST, "修改类型错误");
        }
        return ok("修改成功");
    }

    /** A new unused code, free while the group has changes left (free_code_changes), else 50001. */
    private StubServer.Reply makeCode(Call call) throws Refusal {
        Group group = server.org.group(call.field("hx_group_id"));
        owner(group, call.account);
        if (codeChanges.getOrDefault(group.hxGroupId, 0) >= seed.get("free_code_changes").getAsInt()) {
            throw new Refusal(CODE_FREE_CODE_USED, "免费更换次数已用完，继续更换需支付"
                    + seed.get("code_price_gold").getAsInt() + "金币");
        }
        return ok("", code(call.account));
    }

    /** A new code for code_price_gold gold, after the pay password; 50002 without one, 50004 short of gold. */
    private StubServer.Reply payCode(Call call) throws Refusal {
        Account account = call.account;
        if (account.payPassword == null) {
            throw new Refusal(WalletApi.CODE_PAY_NO_PASSWORD, "请先设置支付密码");
        }
        if (!account.payPassword.equals(call.field("pay_password"))) {
            throw new Refusal(CODE_REFUSED, "支付密码错误");
        }
        int price = seed.get("code_price_gold").getAsInt();
        if (account.gold < price) {
            throw new Refusal(WalletApi.CODE_PAY_BALANCE_LOW, "金币不足");
        }
        server.wallet.spendGold(account, price, "更换组织代码");
        return ok("", code(account));
    }

    private Map<String, String> code(Account account) {
        String code = server.org.newCode();
        issuedCodes.put(account.userId, code);
        return Map.of("code", code);
    }

    /** Mute-all, read back by v1/check/group. */
    private StubServer.Reply muteAll(Call call) throws Refusal {
        Group group = server.org.group(call.field("hx_group_id"));
        server.org.manager(group, call.account);
        group.mutable = call.field("is_mutable").equals("1");
        return ok(group.mutable ? "已开启全体禁言" : "已关闭全体禁言");
    }

    // ---------------------------------------------------------------- members

    private StubServer.Reply setTitle(Call call) throws Refusal {
        Group group = server.org.group(call.field("hx_group_id"));
        owner(group, call.account);
        Member member = target(group, call);
        String title = call.body.get("content") == null ? "" : call.body.get("content").trim();
        member.rank = title;
        return ok("设置成功");
    }

    /** The owner makes a member an admin (title "管理员") or takes it back (title cleared); the IM group follows. */
    private StubServer.Reply setManager(Call call, boolean admin) throws Refusal {
        Group group = server.org.group(call.field("hx_group_id"));
        owner(group, call.account);
        Member member = target(group, call);
        if (member.account == group.owner) {
            throw new Refusal(CODE_REFUSED, "不能更改群主");
        }
        member.admin = admin;
        member.rank = admin ? "管理员" : "";
        IMServer.Group imGroup = IMServer.getInstance().getGroup(group.hxGroupId);
        if (imGroup != null) {
            if (admin) {
                imGroup.admins.add(member.account.hxUser);
            } else {
                imGroup.admins.remove(member.account.hxUser);
            }
        }
        return ok(admin ? "已设为管理员" : "已取消管理员");
    }

    /** A manager removes a member from the group and its IM group and keeps them from joining again. */
    private StubServer.Reply block(Call call) throws Refusal {
        Group group = server.org.group(call.field("hx_group_id"));
        Member member = moderated(group, call);
        group.blocked.add(member.account.userId);
        server.org.removeMember(group, member.account, true);
        return ok("已拉黑");
    }

    private StubServer.Reply unblock(Call call) throws Refusal {
        Group group = server.org.group(call.field("hx_group_id"));
        server.org.manager(group, call.account);
        if (!group.blocked.remove(call.field("user_id"))) {
            throw new Refusal(CODE_REFUSED, "该用户不在黑名单中");
        }
        return ok("已移出黑名单");
    }

    private StubServer.Reply blockList(Call call) throws Refusal {
        Group group = server.org.group(call.field("hx_group_id"));
        server.org.manager(group, call.account);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String userId : group.blocked) {
            Account account = server.accountById(userId);
            if (account != null) {
                rows.add(OrgApi.memberJson(group, new Member(account)));
            }
        }
        return ok("", OrgApi.page(call.body, rows));
    }

    /** A manager mutes a member for day (a whole number of) days. */
    private StubServer.Reply shutUp(Call call) throws Refusal {
        Group group = server.org.group(call.field("hx_group_id"));
        Member member = moderated(group, call);
        int days;
        try {
            days = Integer.parseInt(call.field("day").trim());
        } catch (NumberFormatException e) {
            days = 0;
        }
        if (days < 1) {
            throw new Refusal(CODE_REFUSED, "禁言天数须为正整数");
        }
        member.shutupUntil = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days);
        return ok("已禁言" + days + "天");
    }

    private StubServer.Reply cancelShutUp(Call call) throws Refusal {
        Group group = server.org.group(call.field("hx_group_id"));
        server.org.manager(group, call.account);
        target(group, call).shutupUntil = 0;
        return ok("已解除禁言");
    }

    private StubServer.Reply shutList(Call call) throws Refusal {
        Group group = server.org.group(call.field("hx_group_id"));
        server.org.manager(group, call.account);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Member member : group.members.values()) {
            if (member.isShutup()) {
                rows.add(OrgApi.memberJson(group, member));
            }
        }
        return ok("", OrgApi.page(call.body, rows));
    }

    // ---------------------------------------------------------------- warnings, freezes, fines

    /** Warnings and freezes of the groups the caller owns, newest first (OrgFreezeNotification). */
    private StubServer.Reply freezeNotices(Call call) throws Refusal {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Report report : reports.values()) {
            Group group = server.org.groups().get(report.hxGroupId);
            if (report.status != 0 && group != null && group.owner == call.account) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", report.id);
                row.put("postil", report.postil);
                row.put("postil_freeze", report.postilFreeze);
                row.put("fine_cash", report.fineCash);
                row.put("status", report.status);
                row.put("create_time", report.moderatedAt);
                rows.add(0, row);
            }
        }
        return ok("", OrgApi.page(call.query, rows));
    }

    /** The owner pays the fine of a freeze from the wallet (type 1), which unfreezes the group. */
    private StubServer.Reply payFine(Call call) throws Refusal {
        Report report = reports.get(call.field("report_id"));
        Group group = report == null ? null : server.org.groups().get(report.hxGroupId);
        if (group == null || report.status != FROZEN || !report.id.equals(group.reportId)) {
            throw new Refusal(CODE_REFUSED, "该组织没有待缴的罚款");
        }
        owner(group, call.account);
        BigDecimal cash;
        try {
            cash = new BigDecimal(call.field("cash"));
        } catch (NumberFormatException e) {
            throw new Refusal(CODE_BAD_REQUEST, "金额格式不正确");
        }
        if (cash.compareTo(new BigDecimal(report.fineCash)) != 0) {
            throw new Refusal(CODE_REFUSED, "金额与罚款不符");
        }
        if (!call.field("type").equals("1")) {
            // WeChat and Alipay orders are not made here: their stand-ins never pay
            throw new Refusal(CODE_REFUSED, "暂不支持该支付方式");
        }
        server.wallet.checkWalletPay(call.account, call.field("pay_password"), cash);
        server.wallet.pay(call.account, cash.setScale(2), "组织罚款：" + group.name);
        report.status = 0;
        group.frost = 0;
        group.postil = "";
        group.postilFreeze = "";
        group.reportId = "";
        group.fineCash = "";
        return ok("支付成功，组织已解冻");
    }

    // ---------------------------------------------------------------- helpers

    private static void owner(Group group, Account account) throws Refusal {
        if (account != group.owner) {
            throw new Refusal(CODE_REFUSED, "只有群主可以操作");
        }
    }

    /** The member named by the body's user_id, else a refusal. */
    private Member target(Group group, Call call) throws Refusal {
        Account account = server.accountById(call.field("user_id"));
        Member member = account == null ? null : group.member(account);
        if (member == null) {
            throw new Refusal(CODE_REFUSED, "该用户不是组织成员");
        }
        return member;
    }

    /** The member a manager acts on: the owner over anyone else, an admin over plain members. */
    private Member moderated(Group group, Call call) throws Refusal {
        server.org.manager(group, call.account);
        Member member = target(group, call);
        if (member.account == group.owner || member.account == call.account
                || (call.account != group.owner && member.admin)) {
            throw new Refusal(CODE_REFUSED, "没有权限操作该成员");
        }
        return member;
    }

    private static Map<String, String> detail(List<Map<String, String>> list, String id) throws Refusal {
        for (Map<String, String> row : list) {
            if (row.get("id").equals(id)) {
                Map<String, String> detail = new LinkedHashMap<>();
                detail.put("title", row.get("name"));
                detail.put("content", row.get("content"));
                return detail;
            }
        }
        throw new Refusal(CODE_REFUSED, "通知不存在");
    }

    /** The list entries: each notice's content as plain text (its HTML is for the detail only). */
    private static List<Map<String, String>> listed(List<Map<String, String>> list) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> row : list) {
            Map<String, String> entry = new LinkedHashMap<>(row);
            entry.put("content", row.get("content").replaceAll("(?i)<br\\s*/?>|</p>", "\n").replaceAll("<[^>]*>", "")
                    .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&amp;", "&").trim());
            rows.add(entry);
        }
        return rows;
    }

    private static Map<String, String> strings(JsonObject object) {
        Map<String, String> row = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            row.put(entry.getKey(), entry.getValue().getAsString());
        }
        return row;
    }

    /** A system notice, sent as Notices does. */
    private static void notice(Account to, String type, String hxGroupId, String text) {
        Notices.send(to.hxUser, type, text, hxGroupId, null, null);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    /** A member's report about a group and what moderation made of it (status 0 until then, and after the fine is paid). */
    private static final class Report {
        final String id;
        final String hxGroupId;
        final Account reporter;
        final String content;
        final String images;
        int status;
        String postil = "";
        String postilFreeze = "";
        String fineCash = "";
        String moderatedAt = "";

        Report(String id, String hxGroupId, Account reporter, String content, String images) {
            this.id = id;
            this.hxGroupId = hxGroupId;
            this.reporter = reporter;
            this.content = content;
            this.images = images;
        }
    }

    private static final class RedPacket {
        final Account sender;
        final BigDecimal cash;

        RedPacket(Account sender, BigDecimal cash) {
            this.sender = sender;
            this.cash = cash;
        }
    }
}
