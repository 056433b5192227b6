package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for the app's REST backend (AppEnv.API_BASE_URL, which can't be had): a small HTTP
 * server on 127.0.0.1 that keeps accounts, one-time codes and tokens in memory and answers the
 * client's v1/... calls under /api in the {code, msg, data} envelope that APIResponse reads (10000 is
 * success, 40002 an expired or unknown token, 40003 none at all: only a signed-in user is told that
 * the account expired). SMS can't be sent, so every one-time code is logged to
 * System.out. Seed texts come from seed.json beside it.
 */
public final class StubServer {
    static final int CODE_OK = 10000;
    /** A required field is missing or malformed. */
    static final int CODE_BAD_REQUEST = 40000;
    /** The request is well formed but refused (wrong password or code, number taken, ...). */
    static final int CODE_REFUSED = 40001;
    static final int CODE_TOKEN_INVALID = 40002;
    /** An authenticated endpoint called with no token header, as a user who never signed in does. */
    static final int CODE_NOT_SIGNED_IN = 40003;

    /** A one-time code is valid this long after it was sent. */
    private static final long CODE_LIFETIME_MILLIS = TimeUnit.MINUTES.toMillis(10);

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    private final Map<String, Route> routes = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    final JsonObject seed;
    /** The money endpoints, and what the backend's other side does to wallets. */
    public final WalletApi wallet;
    /** The group red packets, and what the backend's other side does to them. */
    public final RedPacketApi redPacket;
    /** The groups and their endpoints. */
    public final OrgApi org;
    /** The shop endpoints, and what the backend's other side does to owned items. */
    public final ShopApi shop;
    /** A group's detail and management endpoints, and what moderation does. */
    public final OrgManageApi orgManage;

    private final Map<String, Account> accountsByMobile = new HashMap<>();
    private final Map<String, Account> accountsByToken = new HashMap<>();
    private final Map<String, OneTimeCode> codes = new HashMap<>();
    private int lastUserId = 10000;

    /** Starts a server on a free port of 127.0.0.1. */
    public static StubServer start() throws IOException {
        return new StubServer(0);
    }

    private StubServer(int port) throws IOException {
        try (Reader reader = new InputStreamReader(
                StubServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        AccountApi.install(this);
        wallet = WalletApi.install(this);
        // before the shop's ShopApi, which answers v1/bought/red in its place
        redPacket = RedPacketApi.install(this);
        ProfileApi.install(this);
        ExprApi.install(this);
        org = OrgApi.install(this);
        shop = ShopApi.install(this);
        orgManage = OrgManageApi.install(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The address the app takes as api.base.url. */
    public String getApiBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/api";
    }

    /** The unused code last sent to mobile for the purpose type (1..7), or null. */
    public synchronized String lastCode(String mobile, int type) {
        OneTimeCode code = codes.get(type + ":" + mobile);
        return code == null ? null : code.value;
    }

    public void stop() {
        http.stop(0);
    }

    // ---------------------------------------------------------------- endpoints' plumbing

    interface Endpoint {
        Reply handle(Call call) throws Refusal;
    }

    private static final class Route {
        final boolean authenticated;
        final Endpoint endpoint;

        Route(boolean authenticated, Endpoint endpoint) {
            this.authenticated = authenticated;
            this.endpoint = endpoint;
        }
    }

    /** Registers an endpoint, e.g. route("POST", "v1/login", false, ...); authenticated ones need a valid token header. */
    void route(String method, String path, boolean authenticated, Endpoint endpoint) {
        routes.put(method + " " + path, new Route(authenticated, endpoint));
    }

    static Refusal tokenInvalid() {
        return new Refusal(CODE_TOKEN_INVALID, "登录已失效，请重新登录");
    }

    /** One request: its query and JSON body fields, and the account its token belongs to (null without a valid token). */
    static final class Call {
        final Map<String, String> query;
        final Map<String, String> body;
        final Account account;
        /** The request body as sent, and its Content-Type (null if none): multipart uploads are read from these. */
        byte[] raw;
        String contentType;

        Call(Map<String, String> query, Map<String, String> body, Account account) {
            this.query = query;
            this.body = body;
            this.account = account;
        }

        /** A non-blank body field as sent, else a refusal naming it. */
        String field(String name) throws Refusal {
            String value = body.get(name);
            if (value == null || value.trim().isEmpty()) {
                throw new Refusal(CODE_BAD_REQUEST, "缺少参数：" + name);
            }
            return value;
        }
    }

    static final class Reply {
        final String msg;
        final Object data;
        /** A file sent as it is, instead of the envelope (with its Content-Type), or null. */
        byte[] file;
        String fileType;

        Reply(String msg, Object data) {
            this.msg = msg;
            this.data = data;
        }
    }

    /** The page asked for by params' page (from 1) and size (defaultSize unless given), in the pageable shape. */
    static Map<String, Object> page(Map<String, String> params, List<?> all, int defaultSize) throws Refusal {
        int page;
        int size;
        try {
            page = Integer.parseInt(params.getOrDefault("page", "1"));
            size = Integer.parseInt(params.getOrDefault("size", String.valueOf(defaultSize)));
        } catch (NumberFormatException e) {
            throw new Refusal(CODE_BAD_REQUEST, "分页参数错误");
        }
        if (page < 1 || size < 1) {
            throw new Refusal(CODE_BAD_REQUEST, "分页参数错误");
        }
        int from = (int) Math.min((long) (page - 1) * size, all.size());
        Map<String, Object> pageable = new LinkedHashMap<>();
        pageable.put("total", all.size());
        pageable.put("per_page", String.valueOf(size));
        pageable.put("current_page", page);
        pageable.put("last_page", Math.max(1, (all.size() + size - 1) / size));
        pageable.put("data", new ArrayList<>(all.subList(from, Math.min(from + size, all.size()))));
        return pageable;
    }

    static Reply ok(String msg) {
        return new Reply(msg, null);
    }

    static Reply ok(String msg, Object data) {
        return new Reply(msg, data);
    }

    static Reply file(String contentType, byte[] bytes) {
        Reply reply = new Reply("", null);
        reply.file = bytes;
        reply.fileType = contentType;
        return reply;
    }

    /** Ends a call with a failure code and message. */
    static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            Route route = routes.get(exchange.getRequestMethod() + " " + path);
            if (route == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            JsonObject envelope = new JsonObject();
            try {
                Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                byte[] raw = exchange.getRequestBody().readAllBytes();
                boolean multipart = contentType != null && contentType.startsWith("multipart/");
                Map<String, String> body = multipart ? new LinkedHashMap<>() : parseBody(new java.io.ByteArrayInputStream(raw));
                Reply reply;
                synchronized (this) {
                    String token = exchange.getRequestHeaders().getFirst("token");
                    Account account = token == null ? null : accountsByToken.get(token);
                    if (route.authenticated && token == null) {
                        throw new Refusal(CODE_NOT_SIGNED_IN, "请先登录");
                    }
                    if (route.authenticated && account == null) {
                        throw tokenInvalid();
                    }
                    Call call = new Call(query, body, account);
                    call.raw = raw;
                    call.contentType = contentType;
                    reply = route.endpoint.handle(call);
                }
                if (reply.file != null) {
                    exchange.getResponseHeaders().set("Content-Type", reply.fileType);
                    exchange.sendResponseHeaders(200, reply.file.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(reply.file);
                    }
                    return;
                }
                envelope.addProperty("code", CODE_OK);
                envelope.addProperty("msg", reply.msg);
                envelope.add("data", reply.data == null ? JsonNull.INSTANCE : GSON.toJsonTree(reply.data));
            } catch (Refusal refusal) {
                envelope.addProperty("code", refusal.code);
                envelope.addProperty("msg", refusal.getMessage());
                envelope.add("data", JsonNull.INSTANCE);
            }
            byte[] bytes = GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    /** The client sends a JSON object whose values are strings (APIDataHelper.generateRequestBody), or nothing. */
    private static Map<String, String> parseBody(InputStream in) throws IOException, Refusal {
        String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        Map<String, String> body = new LinkedHashMap<>();
        if (text.isEmpty()) {
            return body;
        }
        try {
            JsonElement json = JsonParser.parseString(text);
            if (!json.isJsonObject()) {
                throw new Refusal(CODE_BAD_REQUEST, "请求格式错误");
            }
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                body.put(entry.getKey(), value.isJsonNull() ? null
                        : value.isJsonPrimitive() ? value.getAsString() : value.toString());
            }
        } catch (JsonParseException e) {
            throw new Refusal(CODE_BAD_REQUEST, "请求格式错误");
        }
        return body;
    }

    // ---------------------------------------------------------------- state shared by the endpoints

    Account account(String mobile) {
        return accountsByMobile.get(mobile);
    }

    /** Every account. */
    java.util.Collection<Account> accounts() {
        return accountsByMobile.values();
    }

    /** The account with this user_id, or null. */
    Account accountById(String userId) {
        for (Account account : accountsByMobile.values()) {
            if (account.userId.equals(userId)) {
                return account;
            }
        }
        return null;
    }

    Account createAccount(String mobile, String password) {
        lastUserId++;
        Account account = new Account(String.valueOf(lastUserId), mobile, password,
                "hx" + lastUserId, randomHex(8), System.currentTimeMillis());
        accountsByMobile.put(mobile, account);
        com.hyphenate.chat.IMServer.getInstance().registerUser(account.hxUser, account.hxPwd);
        return account;
    }

    void changeMobile(Account account, String newMobile) {
        accountsByMobile.remove(account.mobile);
        account.mobile = newMobile;
        accountsByMobile.put(newMobile, account);
    }

    /** A new token for the account; the tokens it was given before stay valid. */
    String issueToken(Account account) {
        String token = randomHex(16);
        accountsByToken.put(token, account);
        return token;
    }

    /** Makes a new 6-digit code for (mobile, type), replacing an unused one, and logs it. */
    void sendCode(String mobile, int type) {
        String value = String.format("%06d", random.nextInt(1_000_000));
        codes.put(type + ":" + mobile, new OneTimeCode(value, System.currentTimeMillis() + CODE_LIFETIME_MILLIS));
        System.out.println("OTP for " + mobile + " type " + type + ": " + value);
    }

    /** Checks the code sent to (mobile, type) and uses it up; a wrong one leaves it for another try. */
    void useCode(String mobile, int type, String value) throws Refusal {
        String key = type + ":" + mobile;
        OneTimeCode code = codes.get(key);
        if (code == null || code.expiresAt < System.currentTimeMillis() || !code.value.equals(value)) {
            throw new Refusal(CODE_REFUSED, "验证码错误或已失效");
        }
        codes.remove(key);
    }

    private String randomHex(int bytes) {
        byte[] buffer = new byte[bytes];
        random.nextBytes(buffer);
        StringBuilder hex = new StringBuilder();
        for (byte b : buffer) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static final class OneTimeCode {
        final String value;
        final long expiresAt;

        OneTimeCode(String value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }

    /** An account, keyed by its mobile number. */
    static final class Account {
        final String userId;
        String mobile;
        String password;
        String payPassword;
        final String hxUser;
        final String hxPwd;
        final long createdAt;
        /** The profile card, as UserCardInfo reads it. */
        final Map<String, String> card = new LinkedHashMap<>();
        String money = "0.00";
        int gold;
        /** Set by v1/old/mobile, used up by v1/modify/mobile. */
        boolean oldMobileVerified;
        /** The user_ids this account has liked (v1/like/she). */
        final java.util.Set<String> likes = new java.util.LinkedHashSet<>();

        Account(String userId, String mobile, String password, String hxUser, String hxPwd, long createdAt) {
            this.userId = userId;
            this.mobile = mobile;
            this.password = password;
            this.hxUser = hxUser;
            this.hxPwd = hxPwd;
            this.createdAt = createdAt;
        }
    }
}
