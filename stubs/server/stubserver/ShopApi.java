package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import stubserver.StubServer.Account;
import stubserver.StubServer.Call;
import stubserver.StubServer.Refusal;

import static stubserver.StubServer.CODE_BAD_REQUEST;
import static stubserver.StubServer.CODE_REFUSED;
import static stubserver.StubServer.ok;

/**
 * The shop endpoints of the stand-in backend: the catalogue from seed-shop.json (categories, the
 * commodities with their price lists and images), buying and renewing with gold, ownership with
 * expiry, one equipped item per kind, the colorful-nick colour, the store notifications (also sent to
 * IM as single-chat notices of type "shop") and the commodity images, which are placeholders.
 */
public final class ShopApi {
    /** v1/check/pwd and v1/buy/product: no pay password set yet. */
    static final int CODE_NO_PAY_PASSWORD = 50002;
    /** v1/buy/product: not enough gold. */
    static final int CODE_GOLD_LACK = 50004;

    /** is_adorn of v1/product/adorn. */
    private static final int NOT_BOUGHT = 0, OWNED = 1, EQUIPPED = 2, EXPIRED = 3;
    /** The type of a store notification. */
    private static final int NOTICE_PURCHASE = 1, NOTICE_EXPIRED = 3;
    /** The store kind (cate_id) of colorful nicks and red-packet skins. */
    private static final String COLORFUL_NICK = "6", RP_SKIN = "4";
    private static final String IMAGE_PATH = "v1/shop/img/";
    private static final Pattern COLOR = Pattern.compile("#[0-9A-Fa-f]{6}");

    private final StubServer server;
    private final Map<Integer, JsonObject> products = new LinkedHashMap<>();
    /** What is left to sell, per product id. */
    private final Map<Integer, Integer> stock = new HashMap<>();
    /** Per user id: the items owned and the store notifications (newest first). */
    private final Map<String, List<Ownership>> owned = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> notices = new HashMap<>();
    private int lastAdornId;

    private ShopApi(StubServer server, JsonObject seed) {
        this.server = server;
        for (JsonElement element : seed.getAsJsonArray("products")) {
            JsonObject product = element.getAsJsonObject();
            products.put(product.get("id").getAsInt(), product);
            stock.put(product.get("id").getAsInt(), product.get("stock").getAsInt());
        }
    }

    static ShopApi install(StubServer server) throws IOException {
        JsonObject seed;
        try (Reader reader = new InputStreamReader(
                ShopApi.class.getResourceAsStream("seed-shop.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        ShopApi api = new ShopApi(server, seed);
        server.route("GET", "v1/cate", true, call -> ok("", seed.getAsJsonArray("categories")));
        server.route("GET", "v1/last/recommend", true, call -> {
            String flag;
            switch (call.query.getOrDefault("type", "")) {
                case "1": flag = "recommend"; break;
                case "2": flag = "new"; break;
                case "3": flag = "special"; break;
                default: throw new Refusal(CODE_BAD_REQUEST, "类型错误");
            }
            List<Map<String, Object>> items = new ArrayList<>();
            for (JsonObject product : api.products.values()) {
                if (product.get(flag).getAsBoolean()) {
                    items.add(api.item(product));
                }
            }
            return ok("", page(call, items));
        });
        server.route("GET", "v1/product/cate", true, call -> {
            String category = call.query.getOrDefault("id", "");
            List<Map<String, Object>> items = new ArrayList<>();
            for (JsonObject product : api.products.values()) {
                if (product.get("category_id").getAsString().equals(category)) {
                    items.add(api.item(product));
                }
            }
            return ok("", items);
        });
        server.route("GET", "v1/detail", true, call -> api.detail(api.product(call.query.get("id"))));
        server.route("GET", "v1/product/adorn", true, call -> api.adornState(call));
        server.route("POST", "v1/check/pwd", true, call -> {
            requirePayPassword(call.account);
            return ok("");
        });
        server.route("POST", "v1/buy/product", true, call -> api.buy(call));
        server.route("POST", "v1/set/adorn", true, call -> {
            Ownership ownership = api.ownership(call);
            if (ownership.expired()) {
                throw new Refusal(CODE_REFUSED, "商品已过期，请先续费");
            }
            for (Ownership other : api.owned(call.account)) {
                if (other.category().equals(ownership.category())) {
                    other.equipped = false;
                }
            }
            ownership.equipped = true;
            return ok("装备成功");
        });
        server.route("POST", "v1/cancel/adorn", true, call -> {
            api.ownership(call).equipped = false;
            return ok("已取消装备");
        });
        // replaces AccountApi's answer (nothing equipped) now that things can be bought
        server.route("GET", "v1/get/store", true, call -> api.active(call));
        server.route("POST", "v1/set/nick/color", true, call -> {
            String color = call.field("color");
            if (!COLOR.matcher(color).matches()) {
                throw new Refusal(CODE_BAD_REQUEST, "颜色格式应为#RRGGBB");
            }
            Ownership nick = api.equipped(call.account, COLORFUL_NICK);
            if (nick == null) {
                throw new Refusal(CODE_REFUSED, "请先装备彩色昵称");
            }
            nick.color = color.toUpperCase(Locale.ROOT);
            return ok("设置成功");
        });
        server.route("GET", "v1/my/house", true, call -> {
            List<Map<String, Object>> items = new ArrayList<>();
            for (Ownership ownership : api.owned(call.account)) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("expire_time", ownership.expireText());
                item.put("product", api.item(ownership.product));
                items.add(item);
            }
            return ok("", page(call, items));
        });
        server.route("GET", "v1/store/msg", true, call ->
                ok("", page(call, api.notices.getOrDefault(call.account.userId, new ArrayList<>()))));
        server.route("GET", "v1/bought/red", true, call -> {
            List<Map<String, Object>> skins = new ArrayList<>();
            for (Ownership ownership : api.owned(call.account)) {
                if (ownership.category().equals(RP_SKIN) && !ownership.expired()) {
                    Map<String, Object> product = new LinkedHashMap<>();
                    product.put("id", ownership.product.get("id").getAsInt());
                    product.put("name", ownership.product.get("name").getAsString());
                    product.putAll(api.fields(ownership.product));
                    Map<String, Object> skin = new LinkedHashMap<>();
                    skin.put("product", product);
                    skins.add(skin);
                }
            }
            return ok("", page(call, skins));
        });
        for (String image : api.imageNames()) {
            byte[] png = placeholder(image);
            server.route("GET", IMAGE_PATH + image, false, call -> StubServer.file("image/png", png));
        }
        return api;
    }

    // ---------------------------------------------------------------- the backend's other side

    /**
     * Time runs out for what the account owns of the product: it expires and is taken off, and the
     * owner gets a store notification (type 3).
     */
    public void expire(String mobile, int productId) {
        synchronized (server) {
            Account account = server.account(mobile);
            for (Ownership ownership : owned(account)) {
                if (ownership.productId() == productId) {
                    ownership.expireAt = System.currentTimeMillis() - 1000;
                    ownership.equipped = false;
                    notify(account, ownership.product, NOTICE_EXPIRED,
                            "您的" + ownership.product.get("name").getAsString() + "已到期，续费后可继续使用");
                }
            }
        }
    }

    // ---------------------------------------------------------------- endpoints

    private StubServer.Reply detail(JsonObject product) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", product.get("id").getAsInt());
        info.put("name", product.get("name").getAsString());
        info.put("image", url(product.get("image").getAsString()));
        info.put("demonstration", url(product.get("demonstration").getAsString()));
        info.put("category_id", product.get("category_id").getAsString());
        info.put("desc", product.get("desc").getAsString());
        info.put("stock", stock.get(product.get("id").getAsInt()));
        List<Map<String, String>> prices = new ArrayList<>();
        for (JsonElement element : product.getAsJsonArray("prices")) {
            Map<String, String> price = new LinkedHashMap<>();
            price.put("day", element.getAsJsonObject().get("day").getAsString());
            price.put("price", element.getAsJsonObject().get("price").getAsString());
            prices.add(price);
        }
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("product", info);
        detail.put("price_list", prices);
        return ok("", detail);
    }

    private StubServer.Reply adornState(Call call) throws Refusal {
        JsonObject product = product(call.query.get("id"));
        Map<String, Object> state = new LinkedHashMap<>();
        Ownership ownership = find(call.account, product.get("id").getAsInt());
        if (ownership == null) {
            state.put("adorn_id", null);
            state.put("is_adorn", NOT_BOUGHT);
            state.put("expire_time", null);
        } else {
            state.put("adorn_id", ownership.adornId);
            state.put("is_adorn", ownership.expired() ? EXPIRED : ownership.equipped ? EQUIPPED : OWNED);
            state.put("expire_time", TimeUnit.MILLISECONDS.toSeconds(ownership.expireAt));
        }
        return ok("", state);
    }

    /**
     * Buys the product for the chosen entry of its price list, or renews it when already owned:
     * the pay password and the gold are checked, the gold is spent (with its log), the ownership
     * is made or extended by the entry's days (0 is for ever), and a store notice is sent.
     */
    private StubServer.Reply buy(Call call) throws Refusal {
        Account account = call.account;
        JsonObject product = product(call.field("product_id"));
        String day = call.field("day");
        String priceText = call.field("price");
        String payPassword = call.field("pay_password");
        JsonObject price = null;
        for (JsonElement element : product.getAsJsonArray("prices")) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.get("day").getAsString().equals(day) && entry.get("price").getAsString().equals(priceText)) {
                price = entry;
            }
        }
        if (price == null) {
            throw new Refusal(CODE_BAD_REQUEST, "价格已变动，请重新选择");
        }
        requirePayPassword(account);
        if (!account.payPassword.equals(payPassword)) {
            throw new Refusal(CODE_REFUSED, "支付密码错误");
        }
        int productId = product.get("id").getAsInt();
        Ownership ownership = find(account, productId);
        if (ownership != null && ownership.expireAt == 0) {
            throw new Refusal(CODE_REFUSED, "您已永久拥有此商品");
        }
        if (ownership == null && stock.get(productId) <= 0) {
            throw new Refusal(CODE_REFUSED, "商品已售罄");
        }
        int gold = price.get("price").getAsInt();
        if (account.gold < gold) {
            throw new Refusal(CODE_GOLD_LACK, "金币不足，请先充值");
        }
        String name = product.get("name").getAsString();
        boolean renewal = ownership != null;
        server.wallet.spendGold(account, gold, (renewal ? "续费" : "购买") + name);
        int days = price.get("days").getAsInt();
        if (!renewal) {
            stock.put(productId, stock.get(productId) - 1);
            ownership = new Ownership(++lastAdornId, product);
            owned(account).add(0, ownership);
        }
        long now = System.currentTimeMillis();
        ownership.expireAt = days == 0 ? 0 : Math.max(now, ownership.expireAt) + TimeUnit.DAYS.toMillis(days);
        notify(account, product, NOTICE_PURCHASE,
                "您花费" + gold + "金币" + (renewal ? "续费了" : "购买了") + name + "（" + day + "）");
        return ok(renewal ? "续费成功" : "购买成功");
    }

    /** The equipped, unexpired item of a user (any user: cards show others' skins) and kind, or the kind's fields empty. */
    private StubServer.Reply active(Call call) throws Refusal {
        String userId = call.query.get("user_id");
        if (userId == null || userId.isEmpty()) {
            throw new Refusal(CODE_BAD_REQUEST, "缺少参数：user_id");
        }
        Account account = server.accountById(userId);
        if (account == null) {
            throw new Refusal(CODE_REFUSED, "用户不存在");
        }
        String category = call.query.getOrDefault("cate_id", "");
        Ownership ownership = equipped(account, category);
        Map<String, Object> product;
        Long expireTime;
        if (ownership == null) {
            // nothing active: the kind's fields empty, which is what clears the client's copy
            product = new LinkedHashMap<>();
            for (JsonObject any : products.values()) {
                if (any.get("category_id").getAsString().equals(category)) {
                    for (String field : fields(any).keySet()) {
                        product.put(field, "");
                    }
                }
            }
            if (product.isEmpty()) {
                return ok("", null);
            }
            expireTime = null;
        } else {
            expireTime = TimeUnit.MILLISECONDS.toSeconds(ownership.expireAt);
            product = fields(ownership.product);
            if (ownership.color != null) {
                product.put("colorful_nick", ownership.color);
            }
        }
        product.put("expire_time", expireTime);
        Map<String, Object> active = new LinkedHashMap<>();
        active.put("expire_time", expireTime);
        active.put("product", product);
        return ok("", active);
    }

    // ---------------------------------------------------------------- helpers

    private static void requirePayPassword(Account account) throws Refusal {
        if (account.payPassword == null) {
            throw new Refusal(CODE_NO_PAY_PASSWORD, "请先设置支付密码");
        }
    }

    private JsonObject product(String id) throws Refusal {
        JsonObject product = null;
        try {
            product = products.get(Integer.parseInt(id == null ? "" : id));
        } catch (NumberFormatException e) {
            // not a product id
        }
        if (product == null) {
            throw new Refusal(CODE_REFUSED, "商品不存在");
        }
        return product;
    }

    private List<Ownership> owned(Account account) {
        return owned.computeIfAbsent(account.userId, id -> new ArrayList<>());
    }

    private Ownership find(Account account, int productId) {
        for (Ownership ownership : owned(account)) {
            if (ownership.productId() == productId) {
                return ownership;
            }
        }
        return null;
    }

    /** The caller's item named by the body's adorn id ("id"), of the kind cate_id. */
    private Ownership ownership(Call call) throws Refusal {
        String id = call.field("id");
        String category = call.field("cate_id");
        for (Ownership ownership : owned(call.account)) {
            if (String.valueOf(ownership.adornId).equals(id)) {
                if (!ownership.category().equals(category)) {
                    throw new Refusal(CODE_BAD_REQUEST, "商品类型不符");
                }
                return ownership;
            }
        }
        throw new Refusal(CODE_REFUSED, "您还未拥有此商品");
    }

    private Ownership equipped(Account account, String category) {
        for (Ownership ownership : owned(account)) {
            if (ownership.equipped && !ownership.expired() && ownership.category().equals(category)) {
                return ownership;
            }
        }
        return null;
    }

    /** A commodity as the grids and lists show it. */
    private Map<String, Object> item(JsonObject product) {
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("id", product.get("id").getAsInt());
        item.put("name", product.get("name").getAsString());
        item.put("image", url(product.get("image").getAsString()));
        item.put("expire_time", null);
        return item;
    }

    /** The kind's own fields of a product (image names as URLs). */
    private Map<String, Object> fields(JsonObject product) {
        Map<String, Object> fields = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> field : product.getAsJsonObject("fields").entrySet()) {
            String value = field.getValue().getAsString();
            fields.put(field.getKey(), value.endsWith(".png") ? url(value) : value);
        }
        return fields;
    }

    private Set<String> imageNames() {
        Set<String> names = new LinkedHashSet<>();
        for (JsonObject product : products.values()) {
            names.add(product.get("image").getAsString());
            names.add(product.get("demonstration").getAsString());
            for (Map.Entry<String, JsonElement> field : product.getAsJsonObject("fields").entrySet()) {
                if (field.getValue().getAsString().endsWith(".png")) {
                    names.add(field.getValue().getAsString());
                }
            }
        }
        return names;
    }

    private String url(String image) {
        return server.getApiBaseUrl() + "/" + IMAGE_PATH + image;
    }

    /** Adds a store notification for the account and sends it the IM notice of type "shop". */
    private void notify(Account account, JsonObject product, int type, String postil) {
        Map<String, Object> notice = new LinkedHashMap<>();
        notice.put("create_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
        notice.put("product", item(product));
        notice.put("postil", postil);
        notice.put("type", type);
        notices.computeIfAbsent(account.userId, id -> new ArrayList<>()).add(0, notice);
        Notices.send(account.hxUser, Notices.SHOP, postil);
    }

    /** A solid square PNG whose colour comes from the name. */
    private static byte[] placeholder(String name) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** The page the call asks for (page from 1, size 20 unless given) in the pageable shape. */
    private static Map<String, Object> page(Call call, List<?> all) throws Refusal {
        return StubServer.page(call.query, all, 20);
    }

    /** One owned item: its adorn id, expiry (0 for ever), whether it is equipped, a nick colour. */
    private static final class Ownership {
        final int adornId;
        final JsonObject product;
        long expireAt;
        boolean equipped;
        String color;

        Ownership(int adornId, JsonObject product) {
            this.adornId = adornId;
            this.product = product;
        }

        int productId() {
            return product.get("id").getAsInt();
        }

        String category() {
            return product.get("category_id").getAsString();
        }

        boolean expired() {
            return expireAt != 0 && expireAt <= System.currentTimeMillis();
        }

        String expireText() {
            if (expireAt == 0) {
                return "永久";
            }
            return expired() ? "已过期"
                    : new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(expireAt)) + "到期";
        }
    }
}
