package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stubserver.StubServer.Account;
import stubserver.StubServer.Call;
import stubserver.StubServer.Refusal;

import static stubserver.StubServer.CODE_BAD_REQUEST;
import static stubserver.StubServer.CODE_REFUSED;
import static stubserver.StubServer.ok;

/**
 * The expression endpoints of the stand-in backend: each user's big-expression groups (name, sort
 * order) and the expressions in them (an uploaded image's address and its creation time).
 * v1/rename/cate renames groups (type 1) or re-sorts them (type 2).
 */
final class ExprApi {
    /** The same limits as the app's (EaseConstant): group names, groups per user, expressions per group. */
    private static final int NAME_MAX_CHARS = 4;
    private static final int MAX_GROUPS = 10;
    private static final int MAX_EXPRS = 100;

    /** A user's expression group. */
    private static final class Group {
        final int id;
        String name;
        int sort;
        final List<Expr> exprs = new ArrayList<>();

        Group(int id, String name, int sort) {
            this.id = id;
            this.name = name;
            this.sort = sort;
        }
    }

    /** One expression: id, image address and creation time in seconds (the client reads create_time). */
    private static final class Expr {
        final int id;
        final String image;
        final long createTime;

        Expr(int id, String image, long createTime) {
            this.id = id;
            this.image = image;
            this.createTime = createTime;
        }
    }

    /** Each user's groups, by user_id, in creation order. */
    private final Map<String, List<Group>> groupsByUser = new HashMap<>();
    private int lastGroupId;
    private int lastExprId;

    private ExprApi() {
    }

    static void install(StubServer server) {
        ExprApi api = new ExprApi();

        server.route("GET", "v1/face/group", true, call -> {
            List<Map<String, Object>> groups = new ArrayList<>();
            for (Group group : api.sorted(call.account)) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", group.id);
                row.put("name", group.name);
                groups.add(row);
            }
            return ok("", page(call, groups));
        });
        server.route("GET", "v1/face", true, call -> {
            Group group = api.group(call.account, call.query.get("id"));
            List<Map<String, Object>> exprs = new ArrayList<>();
            // newest first
            for (int i = group.exprs.size() - 1; i >= 0; i--) {
                exprs.add(row(group.exprs.get(i)));
            }
            return ok("", page(call, exprs));
        });
        server.route("POST", "v1/create/group", true, call -> {
            List<Group> groups = api.groups(call.account);
            String name = checkName(call.field("name"));
            if (groups.size() >= MAX_GROUPS) {
                throw new Refusal(CODE_REFUSED, "最多创建" + MAX_GROUPS + "个分组");
            }
            for (Group group : groups) {
                if (group.name.equals(name)) {
                    throw new Refusal(CODE_REFUSED, "您已创建同名分组（" + name + "）");
                }
            }
            api.lastGroupId++;
            // sorted by its id, as the app does with a new group, so it comes last
            Group group = new Group(api.lastGroupId, name, api.lastGroupId);
            groups.add(group);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("id", group.id);
            data.put("name", group.name);
            return ok("创建成功", data);
        });
        server.route("POST", "v1/rename/cate", true, call -> {
            String type = call.field("type");
            Map<Group, String> changes = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : sorts(call.field("sorts")).entrySet()) {
                changes.put(api.group(call.account, entry.getKey()), entry.getValue());
            }
            if ("1".equals(type)) {
                Map<Group, String> names = new HashMap<>();
                for (Group group : api.groups(call.account)) {
                    names.put(group, group.name);
                }
                for (Map.Entry<Group, String> change : changes.entrySet()) {
                    names.put(change.getKey(), checkName(change.getValue()));
                }
                if (new HashSet<>(names.values()).size() < names.size()) {
                    throw new Refusal(CODE_REFUSED, "分组名称不能重复");
                }
                names.forEach((group, name) -> group.name = name);
                return ok("修改成功");
            }
            if ("2".equals(type)) {
                Map<Group, Integer> order = new HashMap<>();
                for (Map.Entry<Group, String> change : changes.entrySet()) {
                    try {
                        order.put(change.getKey(), Integer.parseInt(change.getValue()));
                    } catch (NumberFormatException e) {
                        throw new Refusal(CODE_BAD_REQUEST, "排序格式错误");
                    }
                }
                order.forEach((group, sort) -> group.sort = sort);
                return ok("排序成功");
            }
            throw new Refusal(CODE_BAD_REQUEST, "缺少参数：type");
        });
        server.route("POST", "v1/delete/cate", true, call -> {
            Group group = api.group(call.account, call.field("id"));
            api.groups(call.account).remove(group);
            return ok("删除成功");
        });
        server.route("POST", "v1/create/face", true, call -> {
            Group group = api.group(call.account, call.field("id"));
            String image = call.field("image");
            if (group.exprs.size() >= MAX_EXPRS) {
                throw new Refusal(CODE_REFUSED, "每个分组最多" + MAX_EXPRS + "个表情");
            }
            api.lastExprId++;
            Expr expr = new Expr(api.lastExprId, image, System.currentTimeMillis() / 1000);
            group.exprs.add(expr);
            return ok("添加成功", row(expr));
        });
        server.route("POST", "v1/delete/face", true, call -> {
            Set<Integer> ids = new HashSet<>();
            for (String id : call.field("ids").split(",")) {
                try {
                    ids.add(Integer.parseInt(id.trim()));
                } catch (NumberFormatException e) {
                    throw new Refusal(CODE_BAD_REQUEST, "缺少参数：ids");
                }
            }
            int deleted = 0;
            for (Group group : api.groups(call.account)) {
                int before = group.exprs.size();
                group.exprs.removeIf(expr -> ids.contains(expr.id));
                deleted += before - group.exprs.size();
            }
            if (deleted == 0) {
                throw new Refusal(CODE_REFUSED, "表情不存在");
            }
            return ok("删除成功");
        });
    }

    private List<Group> groups(Account account) {
        return groupsByUser.computeIfAbsent(account.userId, id -> new ArrayList<>());
    }

    /** The user's groups by their sort value. */
    private List<Group> sorted(Account account) {
        List<Group> groups = new ArrayList<>(groups(account));
        groups.sort((a, b) -> Integer.compare(a.sort, b.sort));
        return groups;
    }

    /** The user's group with this id, else a refusal. */
    private Group group(Account account, String id) throws Refusal {
        for (Group group : groups(account)) {
            if (String.valueOf(group.id).equals(id)) {
                return group;
            }
        }
        throw new Refusal(CODE_REFUSED, "分组不存在");
    }

    private static String checkName(String name) throws Refusal {
        String trimmed = name == null ? "" : name.trim();
        if (trimmed.isEmpty()) {
            throw new Refusal(CODE_BAD_REQUEST, "缺少参数：name");
        }
        if (trimmed.codePointCount(0, trimmed.length()) > NAME_MAX_CHARS) {
            throw new Refusal(CODE_REFUSED, "分组名称最多" + NAME_MAX_CHARS + "个字");
        }
        return trimmed;
    }

    /** The sorts field: a JSON array of one-entry objects, [{"<group id>": name or sort}, ...]. */
    private static Map<String, String> sorts(String json) throws Refusal {
        Map<String, String> sorts = new LinkedHashMap<>();
        try {
            for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
                for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                    sorts.put(entry.getKey(), entry.getValue().getAsString());
                }
            }
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException e) {
            throw new Refusal(CODE_BAD_REQUEST, "缺少参数：sorts");
        }
        return sorts;
    }

    private static Map<String, Object> row(Expr expr) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", expr.id);
        row.put("image", expr.image);
        row.put("create_time", expr.createTime);
        return row;
    }

    /** The page the call asks for (page from 1, size 100 unless given) in the pageable shape. */
    private static Map<String, Object> page(Call call, List<?> all) throws Refusal {
        return StubServer.page(call.query, all, 100);
    }
}
