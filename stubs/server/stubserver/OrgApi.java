package stubserver;

import com.hyphenate.chat.IMServer;
import com.hyphenate.exceptions.HyphenateException;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer.Account;
import stubserver.StubServer.Call;
import stubserver.StubServer.Refusal;

import static stubserver.StubServer.CODE_BAD_REQUEST;
import static stubserver.StubServer.CODE_REFUSED;
import static stubserver.StubServer.ok;

/**
 * The group ("org") model of the stand-in backend and its endpoints for creating, finding, joining,
 * leaving and dissolving groups, each group mirrored by an IM group in com.hyphenate.chat.IMServer:
 * v1/create/org, search, join/org, my/create, group/detail, group/member, check/group, kick/member,
 * dissolve/group, look/way, set/way, apply, pay/group, notice, apply/detail, rec/deny, apply/msg,
 * user/msg. Other *Api files add their endpoints over the same model (groups(), group(...)).
 */
public final class OrgApi {
    /** Application states. */
    static final int APPLY_PENDING = 1, APPLY_ACCEPTED = 2, APPLY_DENIED = 3;
    /** Separator of the questions and answers the client joins (OrgJoinWay.Question). */
    static final String TAU = "τ";
    private static final int MAX_QUESTIONS = 10;
    private static final BigDecimal MIN_MONEY = new BigDecimal("0.5");

    private final StubServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final List<Application> applications = new ArrayList<>();
    private int lastGroup;
    private int lastApply;

    private OrgApi(StubServer server) {
        this.server = server;
    }

    static OrgApi install(StubServer server) {
        OrgApi api = new OrgApi(server);
        server.route("POST", "v1/create/org", true, api::create);
        server.route("POST", "v1/search", true, api::search);
        server.route("GET", "v1/join/org", true, call -> ok("", page(call, api.groupRows(call.account, false))));
        server.route("GET", "v1/my/create", true, call -> ok("", page(call, api.groupRows(call.account, true))));
        server.route("GET", "v1/group/detail", true, api::detail);
        server.route("POST", "v1/group/member", true, api::members);
        server.route("POST", "v1/check/group", true, api::status);
        server.route("POST", "v1/kick/member", true, api::kick);
        server.route("POST", "v1/dissolve/group", true, api::dissolve);
        server.route("GET", "v1/look/way", true, api::lookWay);
        server.route("POST", "v1/set/way", true, api::setWay);
        server.route("POST", "v1/apply", true, api::apply);
        server.route("POST", "v1/pay/group", true, api::payToJoin);
        server.route("GET", "v1/notice", true, call -> ok("", page(call, api.applicationRows(call.account, true))));
        server.route("GET", "v1/apply/msg", true, call -> ok("", page(call, api.applicationRows(call.account, false))));
        server.route("GET", "v1/apply/detail", true, call -> {
            Application application = api.application(call.query.get("apply_id"));
            api.manager(application.group, call.account);
            return ok("", application.json(call.account));
        });
        server.route("GET", "v1/user/msg", true, call -> {
            Application application = api.application(call.query.get("apply_id"));
            if (application.applicant != call.account) {
                throw new Refusal(CODE_REFUSED, "申请不存在");
            }
            return ok("", application.json(call.account));
        });
        server.route("POST", "v1/rec/deny", true, api::decide);
        return api;
    }

    // ---------------------------------------------------------------- the model

    /** A group: its IM group id, texts, owner and members (by user id, in joining order), blacklist, join way and state. */
    static final class Group {
        final String hxGroupId;
        String name;
        String code;
        String avatar = "";
        String description = "";
        String callBoard = "";
        String nickFormat = "";
        Account owner;
        final Map<String, Member> members = new LinkedHashMap<>();
        /** User ids that may not join again. */
        final Set<String> blocked = new LinkedHashSet<>();
        /** Join ways: direct, verify message, questions, cipher, money (a red packet to the owner). */
        boolean isCheck;
        boolean isVerify = true;
        boolean isQuestion;
        final List<String> questions = new ArrayList<>();
        boolean isCipher;
        String cipher = "";
        boolean isMoney;
        String money = "";
        /** Mute-all. */
        boolean mutable;
        /** 0 normal, 1 warned, 2 frozen, with the texts and the fine that unfreezes it. */
        int frost;
        String postil = "";
        String postilFreeze = "";
        String reportId = "";
        String fineCash = "";

        Group(String hxGroupId, String name, String code, Account owner) {
            this.hxGroupId = hxGroupId;
            this.name = name;
            this.code = code;
            this.owner = owner;
        }

        Member member(Account account) {
            return account == null ? null : members.get(account.userId);
        }

        boolean isManager(Account account) {
            Member member = member(account);
            return member != null && (account == owner || member.admin);
        }
    }

    /** A member's place in a group. */
    static final class Member {
        final Account account;
        boolean admin;
        String memberName = "";
        String rank = "";
        /** Muted until then (epoch millis), 0 if not muted. */
        long shutupUntil;

        Member(Account account) {
            this.account = account;
        }

        boolean isShutup() {
            return shutupUntil > System.currentTimeMillis();
        }
    }

    /** An application to join (verify message or answers) and what a manager decided. */
    static final class Application {
        final String applyId;
        final Account applicant;
        final Group group;
        final String createTime;
        String verify;
        /** Question to answer, in the group's order; null for a verify message. */
        Map<String, String> answers;
        int status = APPLY_PENDING;
        String reason;
        Account receiver;

        Application(String applyId, Account applicant, Group group) {
            this.applyId = applyId;
            this.applicant = applicant;
            this.group = group;
            this.createTime = now();
        }

        /** The OrgGroupNotification shape, with the viewer's role in the group. */
        Map<String, Object> json(Account viewer) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("apply_id", applyId);
            row.put("user", user(applicant));
            row.put("hx_group_id", group.hxGroupId);
            row.put("status", status);
            row.put("create_time", createTime);
            Map<String, String> info = new LinkedHashMap<>();
            info.put("hx_group_id", group.hxGroupId);
            info.put("groupname", group.name);
            info.put("avatar_group", group.avatar);
            row.put("group", info);
            row.put("is_verify", answers == null ? 1 : 0);
            row.put("verify", verify);
            row.put("is_question", answers == null ? 0 : 1);
            row.put("question", answers);
            row.put("reason", reason);
            row.put("is_owner", viewer == group.owner ? 1 : 0);
            Member member = group.member(viewer);
            row.put("is_admin", member != null && member.admin ? 1 : 0);
            row.put("receiver", receiver == null ? null : user(receiver));
            return row;
        }
    }

    /** The groups, by hx_group_id. */
    Map<String, Group> groups() {
        return groups;
    }

    /** The group with this hx_group_id, else a refusal. */
    Group group(String hxGroupId) throws Refusal {
        Group group = hxGroupId == null ? null : groups.get(hxGroupId);
        if (group == null) {
            throw new Refusal(CODE_REFUSED, "该组织不存在或已解散");
        }
        return group;
    }

    /** The caller's membership of the group, else a refusal. */
    Member member(Group group, Account account) throws Refusal {
        Member member = group.member(account);
        if (member == null) {
            throw new Refusal(CODE_REFUSED, "你不是该组织成员");
        }
        return member;
    }

    /** Refuses a caller who is neither the group's owner nor one of its admins. */
    void manager(Group group, Account account) throws Refusal {
        if (!group.isManager(account)) {
            throw new Refusal(CODE_REFUSED, "只有群主和管理员可以操作");
        }
    }

    /** Adds the account to the group and its IM group. */
    void addMember(Group group, Account account) {
        group.members.put(account.userId, new Member(account));
        try {
            IMServer.getInstance().addMember(group.hxGroupId, account.hxUser);
        } catch (HyphenateException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Takes the account out of the group and its IM group; kicked tells a removal by a manager from leaving. */
    void removeMember(Group group, Account account, boolean kicked) {
        group.members.remove(account.userId);
        try {
            IMServer.getInstance().removeMember(group.hxGroupId, account.hxUser, kicked);
        } catch (HyphenateException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The CoreUserInfo shape of an account. */
    static Map<String, String> user(Account account) {
        Map<String, String> user = new LinkedHashMap<>();
        user.put("hx_user", account.hxUser);
        user.put("id", account.userId);
        user.put("nick_name", account.card.get("nick_name"));
        user.put("avatar", account.card.get("avatar"));
        user.put("coloured_name", null);
        return user;
    }

    /** The OrgGroupMember shape of a member. */
    static Map<String, Object> memberJson(Group group, Member member) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("hx_group_id", group.hxGroupId);
        row.put("is_admin", member.admin ? 1 : 0);
        row.put("is_block", group.blocked.contains(member.account.userId) ? 1 : 0);
        row.put("is_shutup", member.isShutup() ? 1 : 0);
        row.put("is_owner", member.account == group.owner ? 1 : 0);
        long left = member.shutupUntil - System.currentTimeMillis();
        row.put("expire_time", left > 0 ? (left + TimeUnit.DAYS.toMillis(1) - 1) / TimeUnit.DAYS.toMillis(1) + "天" : "");
        row.put("rank", member.rank);
        row.put("member_name", member.memberName);
        row.put("user", user(member.account));
        return row;
    }

    // ---------------------------------------------------------------- create, find, lists

    private StubServer.Reply create(Call call) throws Refusal {
        String name = call.field("name").trim();
        if (name.length() < 2) {
            throw new Refusal(CODE_REFUSED, "组织名称至少2个字");
        }
        lastGroup++;
        String hxGroupId = String.valueOf(110000000000000L + lastGroup);
        Group group = new Group(hxGroupId, name, newCode(), call.account);
        group.members.put(call.account.userId, new Member(call.account));
        groups.put(hxGroupId, group);
        IMServer.getInstance().createGroup(hxGroupId, name, call.account.hxUser);
        return ok("创建成功", groupRow(group));
    }

    /** A 6-digit code no group has. */
    String newCode() {
        while (true) {
            String code = String.valueOf(100000 + random.nextInt(900000));
            boolean taken = false;
            for (Group group : groups.values()) {
                taken |= group.code.equals(code);
            }
            if (!taken) {
                return code;
            }
        }
    }

    /** The group whose code, else whose name, is the search text. */
    private StubServer.Reply search(Call call) throws Refusal {
        String content = call.field("content").trim();
        Group found = null;
        for (Group group : groups.values()) {
            if (group.code.equals(content)) {
                found = group;
            }
        }
        for (Group group : groups.values()) {
            if (found == null && group.name.equals(content)) {
                found = group;
            }
        }
        if (found == null) {
            throw new Refusal(CODE_REFUSED, "没有找到该组织");
        }
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("hx_group_id", found.hxGroupId);
        row.put("groupname", found.name);
        row.put("description", found.description);
        row.put("avatar_group", found.avatar);
        row.put("peoples", found.members.size());
        row.put("in_group", found.member(call.account) != null ? 1 : 0);
        return ok("", row);
    }

    /** The groups the account owns (owned) or has joined without owning them, newest first. */
    private List<Map<String, String>> groupRows(Account account, boolean owned) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Group group : groups.values()) {
            if (group.member(account) != null && (group.owner == account) == owned) {
                rows.add(0, groupRow(group));
            }
        }
        return rows;
    }

    private static Map<String, String> groupRow(Group group) {
        Map<String, String> row = new LinkedHashMap<>();
        row.put("hx_group_id", group.hxGroupId);
        row.put("groupname", group.name);
        row.put("avatar_group", group.avatar);
        return row;
    }

    // ---------------------------------------------------------------- a member's view

    /** type 1: a member's view; type 2: the manage view (owner and admins). */
    private StubServer.Reply detail(Call call) throws Refusal {
        Group group = group(call.query.get("hx_group_id"));
        Member member = member(group, call.account);
        if ("2".equals(call.query.get("type"))) {
            manager(group, call.account);
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("groupname", group.name);
        info.put("avatar_group", group.avatar);
        info.put("nick_format", group.nickFormat);
        info.put("code", group.code);
        info.put("description", group.description);
        info.put("call_board", group.callBoard);
        info.put("rank", member.rank);
        info.put("member_name", member.memberName);
        info.put("member_count", group.members.size());
        info.put("is_owner", call.account == group.owner ? 1 : 0);
        info.put("is_admin", member.admin ? 1 : 0);
        return ok("", info);
    }

    /** type 1: plain members; 2: owner and admins; 3: everyone. Paged by the body's page and size. */
    private StubServer.Reply members(Call call) throws Refusal {
        Group group = group(call.field("hx_group_id"));
        member(group, call.account);
        String type = call.field("type");
        if (!type.equals("1") && !type.equals("2") && !type.equals("3")) {
            throw new Refusal(CODE_BAD_REQUEST, "成员类型错误");
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Member member : group.members.values()) {
            boolean managing = member.account == group.owner || member.admin;
            if (type.equals("3") || managing == type.equals("2")) {
                rows.add(memberJson(group, member));
            }
        }
        return ok("", page(call.body, rows));
    }

    /** Freeze state, mute-all and whether the caller is muted (OrgStatus). */
    private StubServer.Reply status(Call call) throws Refusal {
        Group group = group(call.field("hx_group_id"));
        Member member = member(group, call.account);
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("is_frost", group.frost);
        status.put("postil", group.postil);
        status.put("postil_freeze", group.postilFreeze);
        status.put("is_mutable", group.mutable ? 1 : 0);
        status.put("is_shutup", member.isShutup() ? 1 : 0);
        status.put("report_id", group.reportId);
        status.put("fine_cash", group.fineCash);
        return ok("", status);
    }

    /** A member leaves (user_id is the caller), or a manager removes one: the owner anyone, an admin plain members. */
    private StubServer.Reply kick(Call call) throws Refusal {
        Group group = group(call.field("hx_group_id"));
        member(group, call.account);
        Account target = server.accountById(call.field("user_id"));
        Member member = target == null ? null : group.member(target);
        if (member == null) {
            throw new Refusal(CODE_REFUSED, "该用户不是组织成员");
        }
        if (target == group.owner) {
            throw new Refusal(CODE_REFUSED, "群主不能退出组织，请解散组织");
        }
        if (target == call.account) {
            removeMember(group, target, false);
            return ok("已退出组织");
        }
        manager(group, call.account);
        if (call.account != group.owner && member.admin) {
            throw new Refusal(CODE_REFUSED, "管理员不能移除管理员");
        }
        removeMember(group, target, true);
        return ok("已移出组织");
    }

    private StubServer.Reply dissolve(Call call) throws Refusal {
        Group group = group(call.field("hx_group_id"));
        if (call.account != group.owner) {
            throw new Refusal(CODE_REFUSED, "只有群主可以解散组织");
        }
        groups.remove(group.hxGroupId);
        try {
            IMServer.getInstance().destroyGroup(group.hxGroupId);
        } catch (HyphenateException e) {
            throw new IllegalStateException(e);
        }
        return ok("组织已解散");
    }

    // ---------------------------------------------------------------- join ways

    /** The join way; the cipher only for managers (applicants see the others to pick a way). */
    private StubServer.Reply lookWay(Call call) throws Refusal {
        Group group = group(call.query.get("hx_group_id"));
        Map<String, Object> way = new LinkedHashMap<>();
        way.put("group_id", (int) (Long.parseLong(group.hxGroupId) - 110000000000000L));
        way.put("is_check", group.isCheck ? 1 : 0);
        way.put("is_verify", group.isVerify ? 1 : 0);
        way.put("is_question", group.isQuestion ? 1 : 0);
        way.put("question", new ArrayList<>(group.questions));
        way.put("is_cipher", group.isCipher ? 1 : 0);
        way.put("cipher", group.isManager(call.account) ? group.cipher : "");
        way.put("is_money", group.isMoney ? 1 : 0);
        way.put("money", group.money);
        return ok("", way);
    }

    /** The owner sets the join way: direct or verify alone, or any of questions, cipher and money. */
    private StubServer.Reply setWay(Call call) throws Refusal {
        Group group = group(call.field("hx_group_id"));
        if (call.account != group.owner) {
            throw new Refusal(CODE_REFUSED, "只有群主可以设置入群方式");
        }
        boolean check = flag(call, "is_check");
        boolean verify = flag(call, "is_verify");
        boolean question = flag(call, "is_question");
        boolean cipher = flag(call, "is_cipher");
        boolean money = flag(call, "is_money");
        int ways = (check ? 1 : 0) + (verify ? 1 : 0) + (question ? 1 : 0) + (cipher ? 1 : 0) + (money ? 1 : 0);
        if (ways == 0) {
            throw new Refusal(CODE_REFUSED, "请选择入群方式");
        }
        if ((check || verify) && ways > 1) {
            throw new Refusal(CODE_REFUSED, "直接加入和验证加入不能与其他方式同时使用");
        }
        List<String> questions = new ArrayList<>();
        if (question) {
            for (String text : call.body.getOrDefault("question", "").split(TAU, -1)) {
                if (text.trim().isEmpty()) {
                    throw new Refusal(CODE_REFUSED, "问题不能为空");
                }
                questions.add(text.trim());
            }
            if (questions.size() > MAX_QUESTIONS) {
                throw new Refusal(CODE_REFUSED, "最多设置" + MAX_QUESTIONS + "个问题");
            }
        }
        if (cipher && call.body.getOrDefault("cipher", "").trim().isEmpty()) {
            throw new Refusal(CODE_REFUSED, "请输入口令");
        }
        BigDecimal price = null;
        if (money) {
            try {
                price = new BigDecimal(call.field("money").trim());
            } catch (NumberFormatException e) {
                throw new Refusal(CODE_BAD_REQUEST, "金额格式不正确");
            }
            if (price.compareTo(MIN_MONEY) < 0 || price.stripTrailingZeros().scale() > 2) {
                throw new Refusal(CODE_REFUSED, "金额不能低于0.5元，最多两位小数");
            }
        }
        group.isCheck = check;
        group.isVerify = verify;
        group.isQuestion = question;
        group.questions.clear();
        group.questions.addAll(questions);
        group.isCipher = cipher;
        group.cipher = cipher ? call.body.get("cipher").trim() : "";
        group.isMoney = money;
        group.money = money ? price.setScale(2).toPlainString() : "";
        return ok("设置成功");
    }

    private static boolean flag(Call call, String name) {
        return "1".equals(call.body.get(name));
    }

    /**
     * Joins by the way the body names: direct and a right cipher join at once; a verify message or
     * the answers make an application the managers decide on.
     */
    private StubServer.Reply apply(Call call) throws Refusal {
        Group group = group(call.field("hx_group_id"));
        mayJoin(group, call.account);
        if (flag(call, "is_cipher")) {
            if (!group.isCipher) {
                throw new Refusal(CODE_REFUSED, "该组织不支持口令加入");
            }
            if (!group.cipher.equals(call.body.getOrDefault("cipher", "").trim())) {
                throw new Refusal(CODE_REFUSED, "口令错误");
            }
            addMember(group, call.account);
            return ok("加入成功");
        }
        if (flag(call, "is_verify") || flag(call, "is_question")) {
            for (Application pending : applications) {
                if (pending.group == group && pending.applicant == call.account && pending.status == APPLY_PENDING) {
                    throw new Refusal(CODE_REFUSED, "已提交申请，请等待审核");
                }
            }
            lastApply++;
            Application application = new Application(String.valueOf(lastApply), call.account, group);
            if (flag(call, "is_verify")) {
                if (!group.isVerify) {
                    throw new Refusal(CODE_REFUSED, "该组织不支持验证加入");
                }
                application.verify = call.body.getOrDefault("verify", "").trim();
            } else {
                if (!group.isQuestion) {
                    throw new Refusal(CODE_REFUSED, "该组织不支持回答问题加入");
                }
                List<String> answers = Arrays.asList(call.body.getOrDefault("question", "").split(TAU, -1));
                if (answers.size() != group.questions.size() || answers.stream().anyMatch(a -> a.trim().isEmpty())) {
                    throw new Refusal(CODE_REFUSED, "请回答全部问题");
                }
                application.answers = new LinkedHashMap<>();
                for (int i = 0; i < answers.size(); i++) {
                    application.answers.put(group.questions.get(i), answers.get(i).trim());
                }
            }
            applications.add(application);
            for (Member member : group.members.values()) {
                if (member.account == group.owner || member.admin) {
                    notice(member.account, "org", group.hxGroupId, null, nickName(call.account),
                            nickName(call.account) + "申请加入" + group.name);
                }
            }
            return ok("申请已提交，请等待审核");
        }
        if (call.body.containsKey("is_check")) {
            // the search screen sends is_check "0" for a direct join (the group's own flag is 1)
            if (!group.isCheck) {
                throw new Refusal(CODE_REFUSED, "该组织需要验证才能加入");
            }
            addMember(group, call.account);
            return ok("加入成功");
        }
        throw new Refusal(CODE_BAD_REQUEST, "缺少参数：入群方式");
    }

    /** Refuses members and blacklisted users. */
    private static void mayJoin(Group group, Account account) throws Refusal {
        if (group.member(account) != null) {
            throw new Refusal(CODE_REFUSED, "你已是该组织成员");
        }
        if (group.blocked.contains(account.userId)) {
            throw new Refusal(CODE_REFUSED, "你已被该组织拉黑，无法加入");
        }
    }

    /** Pays the group's price to the owner from the wallet (type 1) and joins. */
    private StubServer.Reply payToJoin(Call call) throws Refusal {
        Group group = group(call.field("hx_group_id"));
        mayJoin(group, call.account);
        if (!group.isMoney) {
            throw new Refusal(CODE_REFUSED, "该组织不支持付费加入");
        }
        BigDecimal cash;
        try {
            cash = new BigDecimal(call.field("cash"));
        } catch (NumberFormatException e) {
            throw new Refusal(CODE_BAD_REQUEST, "金额格式不正确");
        }
        if (cash.compareTo(new BigDecimal(group.money)) != 0) {
            throw new Refusal(CODE_REFUSED, "金额与入群红包不符");
        }
        if (!call.field("type").equals("1")) {
            // WeChat and Alipay orders are not made here: their stand-ins never pay
            throw new Refusal(CODE_REFUSED, "暂不支持该支付方式");
        }
        server.wallet.checkWalletPay(call.account, call.field("pay_password"), cash);
        server.wallet.transfer(call.account, group.owner, cash.setScale(2),
                "入群红包：" + group.name, "入群红包：" + nickName(call.account));
        addMember(group, call.account);
        return ok("支付成功");
    }

    // ---------------------------------------------------------------- applications

    private Application application(String applyId) throws Refusal {
        for (Application application : applications) {
            if (application.applyId.equals(applyId)) {
                return application;
            }
        }
        throw new Refusal(CODE_REFUSED, "申请不存在");
    }

    /** Applications to the groups the account manages (managing), or the account's own; newest first. */
    private List<Map<String, Object>> applicationRows(Account account, boolean managing) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Application application : applications) {
            if (managing ? application.group.isManager(account) : application.applicant == account) {
                rows.add(0, application.json(account));
            }
        }
        return rows;
    }

    /** A manager approves (type 1) or denies (type 2, reason, denyAlways blacklists) a pending application. */
    private StubServer.Reply decide(Call call) throws Refusal {
        Application application = application(call.field("apply_id"));
        Group group = application.group;
        if (!groups.containsKey(group.hxGroupId)) {
            throw new Refusal(CODE_REFUSED, "该组织不存在或已解散");
        }
        manager(group, call.account);
        if (application.status != APPLY_PENDING) {
            throw new Refusal(CODE_REFUSED, "该申请已处理");
        }
        String type = call.field("type");
        Account applicant = application.applicant;
        if (type.equals("1")) {
            if (group.member(applicant) == null) {
                addMember(group, applicant);
            }
            application.status = APPLY_ACCEPTED;
            application.receiver = call.account;
            notice(applicant, "org_applier", group.hxGroupId, applicant.hxUser, nickName(applicant),
                    "你已加入" + group.name);
            return ok("已同意");
        }
        if (!type.equals("2")) {
            throw new Refusal(CODE_BAD_REQUEST, "处理类型错误");
        }
        application.status = APPLY_DENIED;
        application.reason = call.body.getOrDefault("reason", "");
        application.receiver = call.account;
        if ("1".equals(call.body.get("denyAlways"))) {
            group.blocked.add(applicant.userId);
        }
        notice(applicant, "org_applier", group.hxGroupId, null, null, "你加入" + group.name + "的申请被拒绝");
        return ok("已拒绝");
    }

    // ---------------------------------------------------------------- helpers

    private static String nickName(Account account) {
        String nick = account.card.get("nick_name");
        return nick == null ? "" : nick;
    }

    /** A system notice, sent as Notices does. */
    private static void notice(Account to, String type, String hxGroupId, String hxUserId, String userNickname, String text) {
        Notices.send(to.hxUser, type, text, hxGroupId, hxUserId, userNickname);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    /** The page asked for by params' page (from 1) and size (20 unless given), in the pageable shape. */
    static Map<String, Object> page(Map<String, String> params, List<?> all) throws Refusal {
        return StubServer.page(params, all, 20);
    }

    private static Map<String, Object> page(Call call, List<?> all) throws Refusal {
        return page(call.query, all);
    }
}
