package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer.Account;
import stubserver.StubServer.Call;
import stubserver.StubServer.Refusal;

import static stubserver.StubServer.CODE_BAD_REQUEST;
import static stubserver.StubServer.CODE_REFUSED;
import static stubserver.StubServer.ok;

/**
 * The profile endpoints of the stand-in backend: profile edits, QQ and WeChat ids, uploaded files
 * (kept in memory and served back by URL), other users' likes, and the help, about, recommend and
 * feedback texts (from seed-profile.json).
 */
final class ProfileApi {
    /** What v1/modify/base may change; QQ and WeChat have their own endpoints. */
    private static final Set<String> BASE_FIELDS = Set.of("nick_name", "avatar", "sex", "height", "weight",
            "birthday", "home", "location", "education", "profession", "salary", "signature");
    /** The app's GENDER_SAMPLE_PARAM codes and the text the card shows for them. */
    private static final Map<String, String> GENDERS = Map.of("1", "男", "2", "女");
    private static final int NICKNAME_MAX_BYTES = 40;
    private static final int SIGNATURE_MAX_CHARS = 60;
    private static final Pattern QQ = Pattern.compile("[1-9]\\d{4,10}");
    private static final Pattern WECHAT = Pattern.compile("[A-Za-z][-_A-Za-z0-9]{5,19}");
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern DISPOSITION_NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern DISPOSITION_FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");
    /** v1/single/up `type`: 1 avatar, 2 group avatar, 3 expression, 4 group report. */
    private static final Set<String> UPLOAD_TYPES = Set.of("1", "2", "3", "4");

    private ProfileApi() {
    }

    static void install(StubServer server) throws IOException {
        JsonObject seed;
        try (Reader reader = new InputStreamReader(
                ProfileApi.class.getResourceAsStream("seed-profile.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        Map<String, String[]> files = new HashMap<>();
        List<String> feedback = new ArrayList<>();

        server.route("POST", "v1/modify/base", true, call -> {
            Map<String, String> changes = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : call.body.entrySet()) {
                if (!BASE_FIELDS.contains(entry.getKey())) {
                    throw new Refusal(CODE_BAD_REQUEST, "不支持修改：" + entry.getKey());
                }
                changes.put(entry.getKey(), baseValue(entry.getKey(), call.field(entry.getKey())));
            }
            if (changes.isEmpty()) {
                throw new Refusal(CODE_BAD_REQUEST, "没有要修改的资料");
            }
            call.account.card.putAll(changes);
            return ok("修改成功");
        });
        server.route("POST", "v1/modify/qq", true, call -> {
            String qq = call.field("qq").trim();
            if (!QQ.matcher(qq).matches()) {
                throw new Refusal(CODE_BAD_REQUEST, "QQ号格式不正确");
            }
            call.account.card.put("qq", qq);
            return ok("修改成功");
        });
        server.route("POST", "v1/modify/wx", true, call -> {
            String wechat = call.field("wechat").trim();
            if (!WECHAT.matcher(wechat).matches()) {
                throw new Refusal(CODE_BAD_REQUEST, "微信号须为6-20位字母、数字、下划线或减号，并以字母开头");
            }
            call.account.card.put("wechat", wechat);
            return ok("修改成功");
        });

        server.route("POST", "v1/single/up", true, call -> {
            Map<String, String[]> parts = multipart(call);
            String[] type = parts.get("type");
            String[] image = parts.get("image");
            if (type == null || !UPLOAD_TYPES.contains(type[2])) {
                throw new Refusal(CODE_BAD_REQUEST, "缺少参数：type");
            }
            if (image == null || image[0] == null || image[2].isEmpty()) {
                throw new Refusal(CODE_BAD_REQUEST, "缺少参数：image");
            }
            String id = call.account.userId + "-" + (files.size() + 1);
            files.put(id, image);
            Map<String, String> uploaded = new LinkedHashMap<>();
            uploaded.put("url", server.getApiBaseUrl() + "/v1/file?id=" + id);
            return ok("上传成功", uploaded);
        });
        server.route("GET", "v1/file", false, call -> {
            String[] file = files.get(call.query.get("id"));
            if (file == null) {
                throw new Refusal(CODE_REFUSED, "文件不存在");
            }
            return StubServer.file(file[1].contains("*") ? "application/octet-stream" : file[1], file[2].getBytes(StandardCharsets.ISO_8859_1));
        });

        server.route("POST", "v1/like/she", true, call -> {
            Account target = server.accountById(call.field("id"));
            if (target == null) {
                throw new Refusal(CODE_REFUSED, "用户不存在");
            }
            if (target == call.account) {
                throw new Refusal(CODE_REFUSED, "不能喜欢自己");
            }
            if (!call.account.likes.add(target.userId)) {
                throw new Refusal(CODE_REFUSED, "你已经喜欢过TA了");
            }
            server.wallet.friendNotice(call.account, target);
            return ok(target.likes.contains(call.account.userId) ? "你们互相喜欢了" : "已喜欢");
        });
        server.route("GET", "v1/like/status", true, call -> {
            String id = call.query.get("id");
            Account target = id == null ? null : server.accountById(id);
            if (target == null) {
                throw new Refusal(CODE_REFUSED, "用户不存在");
            }
            boolean liked = call.account.likes.contains(target.userId);
            // contacts only once both like each other
            boolean mutual = liked && target.likes.contains(call.account.userId);
            Map<String, Object> status = new LinkedHashMap<>();
            status.put("is_like", liked ? 1 : 0);
            status.put("we_chat", mutual ? target.card.get("wechat") : null);
            status.put("qq", mutual ? target.card.get("qq") : null);
            return ok("", status);
        });

        server.route("GET", "v1/about", false, call -> ok("", seed.get("about")));
        server.route("GET", "v1/recommend", false, call -> {
            JsonObject recommend = new JsonObject();
            recommend.add("recommend", seed.get("recommend"));
            return ok("", recommend);
        });
        server.route("GET", "v1/help", false, call -> {
            JsonArray topics = new JsonArray();
            for (JsonElement topic : seed.getAsJsonArray("help")) {
                JsonObject row = new JsonObject();
                row.add("id", topic.getAsJsonObject().get("id"));
                row.add("name", topic.getAsJsonObject().get("name"));
                topics.add(row);
            }
            return ok("", topics);
        });
        server.route("POST", "v1/help", false, call -> {
            String id = call.field("id");
            for (JsonElement topic : seed.getAsJsonArray("help")) {
                if (topic.getAsJsonObject().get("id").getAsString().equals(id)) {
                    JsonObject item = new JsonObject();
                    item.add("content", topic.getAsJsonObject().get("content"));
                    return ok("", item);
                }
            }
            throw new Refusal(CODE_REFUSED, "帮助内容不存在");
        });
        server.route("POST", "v1/suggest", true, call -> {
            String content = call.field("content");
            if (content.length() > 500) {
                throw new Refusal(CODE_BAD_REQUEST, "反馈内容不能超过500字");
            }
            feedback.add(call.account.userId + ": " + content);
            System.out.println("Feedback from " + call.account.userId + ": " + content);
            return ok("提交成功");
        });
    }

    /** Checks one v1/modify/base value and gives the text the card keeps for it. */
    private static String baseValue(String field, String value) throws Refusal {
        switch (field) {
            case "nick_name":
                String nick = value.trim();
                if (nick.getBytes(StandardCharsets.UTF_8).length > NICKNAME_MAX_BYTES) {
                    throw new Refusal(CODE_BAD_REQUEST, "昵称过长");
                }
                return nick;
            case "sex":
                String gender = GENDERS.get(value);
                if (gender == null) {
                    throw new Refusal(CODE_BAD_REQUEST, "性别错误");
                }
                return gender;
            case "birthday":
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                format.setLenient(false);
                try {
                    if (format.parse(value).after(new Date())) {
                        throw new Refusal(CODE_BAD_REQUEST, "生日不能大于当前日期");
                    }
                } catch (ParseException e) {
                    throw new Refusal(CODE_BAD_REQUEST, "生日格式错误");
                }
                return value;
            case "signature":
                if (value.length() > SIGNATURE_MAX_CHARS) {
                    throw new Refusal(CODE_BAD_REQUEST, "个性签名不能超过" + SIGNATURE_MAX_CHARS + "字");
                }
                return value;
            default:
                return value;
        }
    }

    /**
     * The parts of a multipart/form-data body by name: {filename or null, Content-Type, content as
     * ISO-8859-1 text (byte for byte)}.
     */
    private static Map<String, String[]> multipart(Call call) throws Refusal {
        Matcher boundary = call.contentType == null ? null : BOUNDARY.matcher(call.contentType);
        if (boundary == null || !call.contentType.startsWith("multipart/form-data") || !boundary.find()) {
            throw new Refusal(CODE_BAD_REQUEST, "请求格式错误");
        }
        String body = new String(call.raw, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.group(1);
        Map<String, String[]> parts = new LinkedHashMap<>();
        int at = body.indexOf(delimiter);
        while (at >= 0) {
            int start = at + delimiter.length();
            if (body.startsWith("--", start)) {
                break;
            }
            int next = body.indexOf("\r\n" + delimiter, start);
            if (next < 0) {
                break;
            }
            String part = body.substring(start + 2, next);
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0) {
                String headers = part.substring(0, headerEnd);
                String type = "text/plain";
                String name = null;
                String filename = null;
                for (String header : headers.split("\r\n")) {
                    String lower = header.toLowerCase(Locale.ROOT);
                    if (lower.startsWith("content-disposition:")) {
                        Matcher n = DISPOSITION_NAME.matcher(header);
                        name = n.find() ? n.group(1) : null;
                        Matcher f = DISPOSITION_FILENAME.matcher(header);
                        filename = f.find() ? f.group(1) : null;
                    } else if (lower.startsWith("content-type:")) {
                        type = header.substring("content-type:".length()).trim();
                    }
                }
                if (name != null) {
                    parts.put(name, new String[]{filename, type, part.substring(headerEnd + 4)});
                }
            }
            at = next + 2;
        }
        return parts;
    }
}
