/*
 * Registers the account routes on a StubServer through install; each handler either returns
 * ok(...) or throws a Refusal with a code and message. Sign-up, password reset and change,
 * pay-password and mobile handlers check their fields with the shared mobile and password checks,
 * then check the account's state, then consume a one-time code through server.useCode, keyed by
 * the number and the code's purpose. Those codes are issued by v1/send/code, whose sendCode
 * applies per-purpose rules before calling server.sendCode. Changing the mobile number needs a
 * call to v1/old/mobile first, which sets oldMobileVerified; v1/modify/mobile clears it again
 * after the change.
 */
package stubserver;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import stubserver.StubServer.Account;
import stubserver.StubServer.Call;
import stubserver.StubServer.Refusal;

import static stubserver.StubServer.CODE_BAD_REQUEST;
import static stubserver.StubServer.CODE_REFUSED;
import static stubserver.StubServer.ok;

/**
 * The account endpoints of the stand-in backend: one-time codes, sign-up, sign-in, password and
 * mobile changes, the own card and wallet summary, a user's nickname by IM id, and the texts the
 * account screens show.
 */
final class AccountApi {
    private static final Pattern MOBILE = Pattern.compile("1\\d{10}");
    private static final Pattern PAY_PASSWORD = Pattern.compile("\\d{6}");
    private static final String[] CARD_FIELDS = {"nick_name", "avatar", "sex", "height", "weight", "birthday",
            "home", "location", "education", "profession", "salary", "qq", "wechat", "signature"};

    /** The `type` of v1/send/code: what a code is for. */
    private static final int REGISTER = 1, LOGIN = 2, FORGET_PASSWORD = 3, MODIFY_PASSWORD = 4,
            MODIFY_PAY_PASSWORD = 5, OLD_MOBILE = 6, NEW_MOBILE = 7;

    private AccountApi() {
    }

    static void install(StubServer server) {
        server.route("POST", "v1/send/code", false, call -> sendCode(server, call));
        server.route("POST", "v1/register", false, call -> {
            String mobile = mobile(call);
            String password = password(call);
            if (server.account(mobile) != null) {
                throw new Refusal(CODE_REFUSED, "该手机号已注册");
            }
            server.useCode(mobile, REGISTER, call.field("code"));
            Account account = server.createAccount(mobile, password);
            account.card.put("nick_name", server.seed.get("default_nick_prefix").getAsString()
                    + mobile.substring(mobile.length() - 4));
            return ok("注册成功");
        });
        server.route("POST", "v1/login", false, call -> {
            String mobile = mobile(call);
            Account account = server.account(mobile);
            String type = call.field("type");
            if (!type.equals("1") && !type.equals("2")) {
                throw new Refusal(CODE_BAD_REQUEST, "登录方式错误");
            }
            if (account == null) {
                throw new Refusal(CODE_REFUSED, "该手机号未注册");
            }
            if (type.equals("1")) {
                if (!account.password.equals(call.field("password"))) {
                    throw new Refusal(CODE_REFUSED, "手机号或密码错误");
                }
            } else {
                server.useCode(mobile, LOGIN, call.field("code"));
            }
            Map<String, String> token = new LinkedHashMap<>();
            token.put("token", server.issueToken(account));
            token.put("hx_user", account.hxUser);
            token.put("hx_pwd", account.hxPwd);
            token.put("user_id", account.userId);
            return ok("登录成功", token);
        });
        server.route("POST", "v1/forget", false, call -> {
            String mobile = mobile(call);
            String password = password(call);
            Account account = server.account(mobile);
            if (account == null) {
                throw new Refusal(CODE_REFUSED, "该手机号未注册");
            }
            server.useCode(mobile, FORGET_PASSWORD, call.field("code"));
            account.password = password;
            return ok("密码重置成功");
        });
        server.route("POST", "v1/modify/pwd", true, call -> {
            String password = password(call);
            server.useCode(call.account.mobile, MODIFY_PASSWORD, call.field("code"));
            call.account.password = password;
            return ok("登录密码修改成功");
        });
        server.route("POST", "v1/pay/pwd", true, call -> {
            String payPassword = call.field("password");
            if (!PAY_PASSWORD.matcher(payPassword).matches()) {
                throw new Refusal(CODE_BAD_REQUEST, "支付密码须为6位数字");
            }
            server.useCode(call.account.mobile, MODIFY_PAY_PASSWORD, call.field("code"));
            boolean firstTime = call.account.payPassword == null;
            call.account.payPassword = payPassword;
            return ok(firstTime ? "支付密码设置成功" : "支付密码修改成功");
        });
        server.route("POST", "v1/old/mobile", true, call -> {
            if (!call.field("mobile").equals(call.account.mobile)) {
                throw new Refusal(CODE_REFUSED, "手机号与当前账号不符");
            }
            server.useCode(call.account.mobile, OLD_MOBILE, call.field("code"));
            call.account.oldMobileVerified = true;
            return ok("原手机号验证成功");
        });
        server.route("POST", "v1/modify/mobile", true, call -> {
            if (!call.account.oldMobileVerified) {
                throw new Refusal(CODE_REFUSED, "请先验证原手机号");
            }
            String mobile = mobile(call);
            if (server.account(mobile) != null) {
                throw new Refusal(CODE_REFUSED, "该手机号已被注册");
            }
            server.useCode(mobile, NEW_MOBILE, call.field("code"));
            server.changeMobile(call.account, mobile);
            call.account.oldMobileVerified = false;
            return ok("手机号修改成功");
        });
        server.route("POST", "v1/user/info", true, call -> {
            // with a body {id}: another user's card, whose QQ and WeChat only v1/like/status reveals
            Account owner = call.body.containsKey("id") ? server.accountById(call.field("id")) : call.account;
            if (owner == null) {
                throw new Refusal(CODE_REFUSED, "用户不存在");
            }
            Map<String, String> card = new LinkedHashMap<>();
            for (String field : CARD_FIELDS) {
                card.put(field, owner == call.account || !(field.equals("qq") || field.equals("wechat"))
                        ? owner.card.get(field) : null);
            }
            return ok("", card);
        });
        server.route("GET", "v1/get/nick", true, call -> {
            String hxUserId = call.query.get("hx_user_id");
            for (Account owner : server.accounts()) {
                if (owner.hxUser.equals(hxUserId)) {
                    Map<String, String> nick = new LinkedHashMap<>();
                    nick.put("nick_name", owner.card.get("nick_name"));
                    return ok("", nick);
                }
            }
            throw new Refusal(CODE_REFUSED, "用户不存在");
        });
        server.route("POST", "v1/my", true, call -> {
            Account account = call.account;
            Map<String, Object> wallet = new LinkedHashMap<>();
            wallet.put("avatar", account.card.get("avatar"));
            wallet.put("nick_name", account.card.get("nick_name"));
            wallet.put("create_time", new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(account.createdAt)));
            wallet.put("money", account.money);
            wallet.put("gold", account.gold);
            wallet.put("seniority", TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - account.createdAt));
            return ok("", wallet);
        });
        server.route("GET", "v1/lose/mobile", true, call -> {
            JsonObject tips = new JsonObject();
            tips.add("lose", server.seed.get("lose_mobile_tips"));
            return ok("", tips);
        });
        server.route("GET", "v1/lead", true, call -> ok("", server.seed.get("novice_guide")));
        // what the user has equipped per store category; nothing can be bought yet
        server.route("GET", "v1/get/store", true, call -> ok("", null));
    }

    /**
     * Codes 1..3 go to any well-formed number (1 only to a new one, 2 and 3 only to a registered
     * one); 4..6 need the signed-in user's own number, 7 a number nobody has.
     */
    private static StubServer.Reply sendCode(StubServer server, Call call) throws Refusal {
        int type;
        try {
            type = Integer.parseInt(call.field("type"));
        } catch (NumberFormatException e) {
            type = 0;
        }
        if (type < REGISTER || type > NEW_MOBILE) {
            throw new Refusal(CODE_BAD_REQUEST, "验证码类型错误");
        }
        String mobile = mobile(call);
        boolean registered = server.account(mobile) != null;
        if (type >= MODIFY_PASSWORD && call.account == null) {
            throw StubServer.tokenInvalid();
        }
        if (type == REGISTER && registered) {
            throw new Refusal(CODE_REFUSED, "该手机号已注册");
        }
        if ((type == LOGIN || type == FORGET_PASSWORD) && !registered) {
            throw new Refusal(CODE_REFUSED, "该手机号未注册");
        }
        if ((type == MODIFY_PASSWORD || type == MODIFY_PAY_PASSWORD || type == OLD_MOBILE)
                && !mobile.equals(call.account.mobile)) {
            throw new Refusal(CODE_REFUSED, "手机号与当前账号不符");
        }
        if (type == NEW_MOBILE && registered) {
            throw new Refusal(CODE_REFUSED, "该手机号已被注册");
        }
        server.sendCode(mobile, type);
        return ok("验证码已发送");
    }

    private static String mobile(Call call) throws Refusal {
        String mobile = call.field("mobile");
        if (!MOBILE.matcher(mobile).matches()) {
            throw new Refusal(CODE_BAD_REQUEST, "手机号格式不正确");
        }
        return mobile;
    }

    private static String password(Call call) throws Refusal {
        String password = call.field("password");
        if (password.length() < 6 || password.length() > 20) {
            throw new Refusal(CODE_BAD_REQUEST, "密码须为6-20位");
        }
        return password;
    }
}
