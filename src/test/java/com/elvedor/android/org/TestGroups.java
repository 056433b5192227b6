package com.elvedor.android.org;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elvedor.android.StubBackend;
import com.elvedor.android.commonres.app.AppAccount;
import com.elvedor.android.commonres.entity.HxUserInfo;
import com.elvedor.android.commonres.entity.IncUserInfo;
import com.elvedor.android.commonres.entity.Token;
import com.elvedor.android.commonsdk.util.APIDataHelper;
import com.elvedor.android.org.api.OrgJoinWay;
import com.elvedor.android.org.api.OrgService;
import com.elvedor.android.usercenter.api.IncServiceKtKt;
import com.elvedor.android.usercenter.TestAccounts;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test helper: groups made through the stand-in backend's HTTP endpoints, owned by the signed-in test
 * account (TestAccounts.signedIn), other registered accounts added to them as members, switching the
 * signed-in account, and the owner's join-way setting through OrgService.
 */
public final class TestGroups {

    private TestGroups() {
    }

    /** Creates a group named name owned by the signed-in account; returns its hx_group_id. */
    public static String create(String name) throws IOException {
        JsonObject data = ok(call(ownToken(), "POST", "v1/create/org", Map.of("name", name))).getAsJsonObject("data");
        return data.get("hx_group_id").getAsString();
    }

    /**
     * Adds the registered account mobile/password to the signed-in account's group: it applies
     * with a verify message and the owner approves.
     */
    public static void addMember(String hxGroupId, String mobile, String password) throws IOException {
        String token = TestAccounts.login(mobile, password).getData().getToken();
        ok(call(token, "POST", "v1/apply", Map.of("hx_group_id", hxGroupId, "is_verify", "1", "verify", "hello")));
        String applyId = null;
        for (JsonElement row : ok(call(ownToken(), "GET", "v1/notice?page=1&size=100", null))
                .getAsJsonObject("data").getAsJsonArray("data")) {
            JsonObject application = row.getAsJsonObject();
            if (applyId == null && application.get("status").getAsInt() == 1
                    && application.get("hx_group_id").getAsString().equals(hxGroupId)) {
                applyId = application.get("apply_id").getAsString();
            }
        }
        ok(call(ownToken(), "POST", "v1/rec/deny", Map.of("apply_id", applyId, "type", "1")));
    }

    /** Makes the registered account mobile/password the signed-in one, as TestAccounts.signedIn leaves it; returns its token. */
    public static Token signIn(String mobile, String password) {
        Token token = TestAccounts.login(mobile, password).getData();
        AppAccount.INSTANCE.setLoginToken(token);
        AppAccount.INSTANCE.setLoginMobileNumber(mobile);
        IncUserInfo account = IncServiceKtKt.getUserCardInfoAndWalletInfo().blockingFirst();
        account.setHxUserInfo(new HxUserInfo(token.getHx_user(), token.getHx_pwd()));
        account.setUser_id(token.getUser_id());
        AppAccount.INSTANCE.setIncUserInfo(account);
        return token;
    }

    /**
     * The owner (signed in) sets the group's join way through OrgService, e.g. OrgJoinWay.Cipher;
     * the other ways are sent as off.
     */
    public static void setJoinWay(String hxGroupId, OrgJoinWay... ways) {
        Map<String, String> params = new HashMap<>();
        params.put("hx_group_id", hxGroupId);
        for (OrgJoinWay way : new OrgJoinWay[]{new OrgJoinWay.Directly(false), new OrgJoinWay.Verify(false),
                new OrgJoinWay.Question(false, List.of()), new OrgJoinWay.Cipher(false, ""), new OrgJoinWay.Money(false, "")}) {
            params.putAll(way.apiParameters());
        }
        for (OrgJoinWay way : ways) {
            params.putAll(way.apiParameters());
        }
        assertTrue(OrgService.Companion.getOrgServiceAPI().issueSetGroupJoinWay(
                APIDataHelper.INSTANCE.generateRequestBody(params)).blockingFirst().isSuccessful());
    }

    /** The group's code, as the owner (signed in) sees it. */
    public static String code(String hxGroupId) {
        return OrgService.Companion.getOrgServiceAPI().issueGetGroupDetailInfo(hxGroupId, "1").blockingFirst().getData().getCode();
    }

    /** The signed-in account's token. */
    public static String ownToken() {
        return AppAccount.INSTANCE.getLoginToken().getToken();
    }

    /** Calls the backend with token (body as JSON for POST, null for GET); returns the envelope. */
    public static JsonObject call(String token, String method, String path, Map<String, String> body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                StubBackend.server().getApiBaseUrl() + "/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("token", token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } finally {
            connection.disconnect();
        }
    }

    /** Asserts the envelope's code is success and returns it. */
    public static JsonObject ok(JsonObject envelope) {
        assertEquals(envelope.toString(), 10000, envelope.get("code").getAsInt());
        return envelope;
    }
}
