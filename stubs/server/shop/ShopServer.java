// Stand-in for the shop's data server and action service, used by the tests and the start command.
package shop;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;

import javax.imageio.ImageIO;

/**
 * Computes the app's data files and action answers from catalog.json, keeping counts, comments,
 * users, sessions and SMS codes in memory. One server per class loader, started by {@link #shared()}.
 */
public class ShopServer {
    private static final int PAGE_SIZE = 4;
    private static final Gson GSON = new Gson();
    /** Item groups in the catalog and their detail folders under /data/, by item type 0, 1, 2. */
    private static final String[] GROUPS = {"products", "spaces", "specials"};
    private static final String[] FOLDERS = {"product", "space", "special"};
    private static final String[] CONTENT_KINDS = {"title1", "title2", "text", "image"};
    private static final int[] CONTENT_CODES = {2, 3, 5, 6};
    private static final Pattern DETAIL = Pattern.compile("(product|space|special)/([^/]{2})/([^/]+)\\.json");
    private static final Pattern SECTION = Pattern.compile("\\d+/(\\w+)/(info|\\d{1,6})\\.json");
    private static final Pattern PRODUCTS =
            Pattern.compile("\\d+/product/(\\d{1,9})(?:/(\\d{1,9}))?/\\d+[^/]*/(info|\\d{1,6})\\.json");

    private static ShopServer shared;

    private final String host;
    private final String base;
    private final JsonObject catalog;
    private final Random random = new SecureRandom();
    private int dataVersion;

    /** Statistics id ("P101", "S201") -> {share, linkClick}. */
    private final Map<String, int[]> counts = new HashMap<>();
    /** Statistics id -> comments as {name, icon, time, text}, newest first. */
    private final Map<String, List<String[]>> comments = new HashMap<>();
    /** Users by "type:userId" and by sid. */
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final List<Map<String, String>> applications = new ArrayList<>();

    private static class User {
        String name;
        String icon;
        /** Collected detail keys of products (0) and spaces (1), newest first. */
        final List<List<String>> collected = List.of(new ArrayList<String>(), new ArrayList<String>());
    }

    public static synchronized ShopServer shared() {
        if (shared == null) {
            try {
                shared = new ShopServer();
            } catch (IOException e) {
                throw new IllegalStateException("cannot start the shop server stand-in", e);
            }
            System.setProperty("buy.manifest.url", shared.base + "/data/manifest.json");
            System.setProperty("buy.baoming.url", shared.base + "/app/apiSvc/AjaxActionSvc");
        }
        return shared;
    }

    private ShopServer() throws IOException {
        try (InputStream in = ShopServer.class.getResourceAsStream("catalog.json")) {
            if (in == null) throw new IOException("catalog.json is not beside ShopServer on the class path");
            catalog = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        dataVersion = catalog.get("dataVersion").getAsInt();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        host = "127.0.0.1:" + server.getAddress().getPort();
        base = "http://" + host;
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "shop-server");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread takes its daemon flag from the thread that starts the server.
        Thread starter = new Thread(server::start, "shop-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public String base() { return base; }

    public synchronized void setDataVersion(int v) { dataVersion = v; }

    public synchronized int getDataVersion() { return dataVersion; }

    /** The live catalog; every answer is computed from it when asked. */
    public JsonObject catalog() { return catalog; }

    /** The SMS code last sent to that phone, or null. */
    public synchronized String lastSmsCode(String phone) { return smsCodes.get(phone); }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean get = ex.getRequestMethod().equals("GET");
        int code = 200;
        byte[] out = null;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // the service's sign is sha1(body + sn), as Config.getServiceUrl makes it
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            boolean signed = query.get("sn") != null && sha1(body + query.get("sn")).equals(query.get("sign"));
            JsonElement json = null;
            if (get && path.startsWith("/data/") && path.endsWith(".png")) {
                out = png(path);
            } else if (get && path.startsWith("/data/")) {
                json = data(path.substring("/data/".length()));
            } else if (!get && path.equals("/service")) {
                json = signed ? action(JsonParser.parseString(body).getAsJsonObject()) : null;
                code = signed ? 200 : 403;
            } else if (!get && path.equals("/app/apiSvc/AjaxActionSvc")) {
                json = baoMing(parseForm(body));
            }
            out = json != null ? json.toString().getBytes(StandardCharsets.UTF_8) : out;
            code = out == null && code == 200 ? 404 : code;
        } catch (RuntimeException e) {
            code = 400;
            out = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        String type = code != 200 ? "text/plain" : path.endsWith(".png") ? "image/png" : "application/json";
        ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(code, out == null ? -1 : out.length);
        if (out != null) ex.getResponseBody().write(out);
        ex.close();
    }

    /** Answers a GET of /data/<path>; null means 404. */
    private synchronized JsonElement data(String path) {
        Matcher m;
        if (path.equals("manifest.json")) {
            return obj("data", dataVersion, "app", catalog.get("appVersion"), "productDetailUrl", base + "/share?key=",
                    "dataUrl", base + "/data/", "serviceUrl", base + "/service");
        } else if (path.equals("hotSearchKey.json")) {
            JsonArray groups = new JsonArray();
            for (JsonElement e : catalog.getAsJsonArray("hotKeys")) {
                groups.add(arr(str(e.getAsJsonObject(), "title"), e.getAsJsonObject().get("keys").deepCopy()));
            }
            return groups;
        } else if (path.equals("splash.json")) {
            JsonArray a = arr(catalog.getAsJsonObject("splash").get("version"));
            a.addAll(catalog.getAsJsonObject("splash").getAsJsonArray("images"));
            return a;
        } else if ((m = DETAIL.matcher(path)).matches()) {
            // <folder>/<key's first two chars>/<key>.json
            int type = typeOf(m.group(3));
            boolean found = type >= 0 && FOLDERS[type].equals(m.group(1)) && m.group(3).startsWith(m.group(2));
            return found ? detailRow(item(type, m.group(3)), null, true) : null;
        } else if (path.matches("\\d+/category\\.json")) {
            return categories(catalog.getAsJsonArray("categories"), true);
        } else if ((m = SECTION.matcher(path)).matches() && catalog.getAsJsonObject("sections").has(m.group(1))) {
            return page(catalog.getAsJsonObject("sections").getAsJsonArray(m.group(1)), m.group(2));
        } else if ((m = PRODUCTS.matcher(path)).matches()) {
            // sort and xiuShi leave the list as it is; a level3 above 0 stands for level2
            int level3 = m.group(2) == null ? 0 : Integer.parseInt(m.group(2));
            JsonObject category = findCategory(catalog.getAsJsonArray("categories"),
                    level3 > 0 ? level3 : Integer.parseInt(m.group(1)));
            JsonArray keys = new JsonArray();
            for (JsonElement e : catalog.getAsJsonArray("products")) {
                // products of the category itself or of one below it
                int c = e.getAsJsonObject().get("category").getAsInt();
                if (category != null && findCategory(arr(category), c) != null) {
                    keys.add(e.getAsJsonObject().get("key"));
                }
            }
            return category == null ? null : page(keys, m.group(3));
        }
        return null;
    }

    /** "info" -> {"page","count"}; "<n>" -> the items of page n. Entries are keys or {key, roll}. */
    private JsonElement page(JsonArray entries, String file) {
        JsonArray rows = rows(entries);
        int pages = (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        if (file.equals("info")) return obj("page", pages, "count", rows.size());
        return Integer.parseInt(file) < pages ? pageOf(rows, Integer.parseInt(file)) : null;
    }

    /** The list items of the entries (keys or {key, roll}) that are in the catalog. */
    private JsonArray rows(JsonArray entries) {
        JsonArray rows = new JsonArray();
        for (JsonElement e : entries) {
            JsonArray row = listRow(e);
            if (row != null) rows.add(row);
        }
        return rows;
    }

    private static JsonArray pageOf(JsonArray rows, int n) {
        JsonArray a = new JsonArray();
        for (int i = n * PAGE_SIZE; i < rows.size() && i < (n + 1) * PAGE_SIZE; i++) a.add(rows.get(i));
        return a;
    }

    /** [[id, image, title, [[id, image, title], ...]], ...] */
    private static JsonArray categories(JsonArray cats, boolean withChildren) {
        JsonArray a = new JsonArray();
        for (JsonElement e : cats) {
            JsonObject c = e.getAsJsonObject();
            JsonArray row = arr(c.get("id"), str(c, "image"), str(c, "title"));
            if (withChildren) {
                row.add(categories(c.has("children") ? c.getAsJsonArray("children") : new JsonArray(), false));
            }
            a.add(row);
        }
        return a;
    }

    /** The category with that id among cats or below them, or null. */
    private static JsonObject findCategory(JsonArray cats, int id) {
        for (int i = 0; cats != null && i < cats.size(); i++) {
            JsonObject c = cats.get(i).getAsJsonObject();
            JsonObject found = c.get("id").getAsInt() == id ? c : findCategory(c.getAsJsonArray("children"), id);
            if (found != null) return found;
        }
        return null;
    }

    /** List item [type, title, image, key, text, price, [roll items], subTitle, homeLable], or null. */
    private JsonArray listRow(JsonElement entry) {
        JsonArray rollKeys = entry.isJsonObject() ? entry.getAsJsonObject().getAsJsonArray("roll") : null;
        String key = entry.isJsonObject() ? str(entry.getAsJsonObject(), "key") : entry.getAsString();
        int type = typeOf(key);
        if (type < 0) return null;
        JsonObject item = item(type, key);
        return arr(type, str(item, "title"), str(item, "image"), key, str(item, "text"), str(item, "price"),
                rollKeys == null ? new JsonArray() : rows(rollKeys), str(item, "subTitle"), str(item, "homeLable"));
    }

    /**
     * Detail [type, title, image, key, text, price, [[code, content, extra], ...], [roll images], linkText,
     * linkUrl, [related], baoMing, subTitle, homeLable, link3DUrl]. The page's own detail (full) has a
     * null key and its lists; a related detail has its key and empty lists.
     */
    private JsonArray detailRow(JsonObject item, String key, boolean full) {
        JsonArray contents = new JsonArray();
        JsonArray rolls = new JsonArray();
        JsonArray related = new JsonArray();
        for (int i = 0; full && item.has("contents") && i < item.getAsJsonArray("contents").size(); i++) {
            JsonObject c = item.getAsJsonArray("contents").get(i).getAsJsonObject();
            for (int k = 0; k < CONTENT_KINDS.length; k++) {
                if (c.has(CONTENT_KINDS[k])) {
                    contents.add(arr(CONTENT_CODES[k], str(c, CONTENT_KINDS[k]), withHost(str(c, "extra"))));
                }
            }
        }
        if (full && item.has("rollImages")) rolls.addAll(item.getAsJsonArray("rollImages"));
        for (int i = 0; full && item.has("related") && i < item.getAsJsonArray("related").size(); i++) {
            String k = item.getAsJsonArray("related").get(i).getAsString();
            if (typeOf(k) >= 0) related.add(detailRow(item(typeOf(k), k), k, false));
        }
        return arr(typeOf(str(item, "key")), str(item, "title"), str(item, "image"), key, str(item, "text"),
                str(item, "price"), contents, rolls, str(item, "linkText"), withHost(str(item, "linkUrl")), related,
                item.has("baoMing") ? item.get("baoMing") : 0, str(item, "subTitle"), str(item, "homeLable"),
                withHost(str(item, "link3DUrl")));
    }

    /** The item with that key in GROUPS[type], or null. */
    private JsonObject item(int type, String key) {
        for (JsonElement e : catalog.getAsJsonArray(GROUPS[type])) {
            if (str(e.getAsJsonObject(), "key").equals(key)) return e.getAsJsonObject();
        }
        return null;
    }

    /** 0 product, 1 space, 2 special; -1 for a key that is not in the catalog. */
    private int typeOf(String key) {
        for (int t = 0; t < GROUPS.length; t++) {
            if (item(t, key) != null) return t;
        }
        return -1;
    }

    private String withHost(String s) {
        return s == null ? null : s.replace("{host}", host);
    }

    /** A solid-colour 120x80 PNG whose colour comes from the path's hash. */
    private static byte[] png(String path) throws IOException {
        int[] pixels = new int[120 * 80];
        Arrays.fill(pixels, (path.hashCode() & 0x7f7f7f) + 0x404040);
        BufferedImage img = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        img.setRGB(0, 0, 120, 80, pixels, 0, 120);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private synchronized JsonObject action(JsonObject req) {
        String action = String.valueOf(str(req, "action"));
        String key = str(req, "key");
        String value = str(req, "value");
        User user = sessions.get(String.valueOf(str(req, "sid")));
        // the item type the action is about: 0 product, 1 space; comments go to any catalog item
        boolean aboutComments = action.startsWith("comment") || action.startsWith("getComment");
        int type = aboutComments ? typeOf(key) : action.endsWith("Product") ? 0 : action.endsWith("Space") ? 1 : typeOf(key);
        boolean keyOk = type >= 0 && (type <= 1 || aboutComments) && typeOf(key) == type;
        switch (action) {
            case "statistics":
                // [id, collection, share, comment, linkClick] for the asked ids of products and spaces
                JsonArray rows = new JsonArray();
                for (int t = 0; t < 2; t++) {
                    for (JsonElement e : catalog.getAsJsonArray(GROUPS[t])) {
                        String k = str(e.getAsJsonObject(), "key");
                        String id = idOf(k, t);
                        if (!req.getAsJsonArray("key").contains(new JsonPrimitive(id))) continue;
                        int collection = 0;
                        for (User u : users.values()) {
                            if (u.collected.get(t).contains(k)) collection++;
                        }
                        int comment = comments.containsKey(id) ? comments.get(id).size() : 0;
                        rows.add(arr(id, collection, countsOf(id)[0], comment, countsOf(id)[1]));
                    }
                }
                return obj("data", rows);
            case "shareProduct":
            case "shareSpace":
            case "linkClick":
                if (!keyOk) return fail("unknown key");
                countsOf(idOf(key, type))[action.equals("linkClick") ? 1 : 0]++;
                return obj("ok", true);
            case "getCommentProduct":
            case "getCommentSpace":
                JsonArray list = new JsonArray();
                List<String[]> cs = keyOk ? comments.get(idOf(key, type)) : null;
                for (int i = 0; cs != null && i < cs.size(); i++) list.add(arr((Object[]) cs.get(i)));
                return obj("data", list);
            case "commentProduct":
            case "commentSpace":
            case "collectProduct":
            case "collectSpace":
            case "uncollectProduct":
            case "uncollectSpace":
                if (user == null) return fail("未登录");
                if (!keyOk) return fail("unknown key");
                if (action.startsWith("comment")) {
                    if (value == null || value.trim().length() == 0) return fail("评论内容为空");
                    comments.putIfAbsent(idOf(key, type), new ArrayList<String[]>());
                    comments.get(idOf(key, type)).add(0,
                            new String[] {user.name, user.icon, String.valueOf(System.currentTimeMillis()), value});
                } else {
                    user.collected.get(type).remove(key);
                    if (action.startsWith("collect")) user.collected.get(type).add(0, key);
                }
                return obj("ok", true);
            case "changeName":
                if (user == null) return fail("未登录");
                if (value == null || value.trim().length() == 0) return fail("名字不能为空");
                user.name = value.trim();
                return obj("ok", true);
            case "login":
                return login(req);
            case "search":
                return search(req);
            default:
                return fail("unknown action");
        }
    }

    /** {type, userId, userName, userIcon}: the user is made at the first login; each login gets a new sid. */
    private JsonObject login(JsonObject req) {
        String userId = str(req, "userId");
        if (userId == null || userId.length() == 0) return fail("缺少userId");
        String userKey = str(req, "type") + ":" + userId;
        if (!users.containsKey(userKey)) {
            User u = new User();
            u.name = str(req, "userName");
            u.icon = str(req, "userIcon");
            users.put(userKey, u);
        }
        User user = users.get(userKey);
        String sid = String.format("%032x", new BigInteger(128, random));
        sessions.put(sid, user);
        return obj("userName", user.name, "userIcon", user.icon, "sid", sid,
                "p", rows(GSON.toJsonTree(user.collected.get(0)).getAsJsonArray()),
                "s", rows(GSON.toJsonTree(user.collected.get(1)).getAsJsonArray()));
    }

    /** {param, page}: the products whose title holds param, PAGE_SIZE to a page. */
    private JsonObject search(JsonObject req) {
        String param = str(req, "param");
        String page = str(req, "page");
        if (param == null || param.trim().length() == 0) return obj("result", false);
        JsonArray keys = new JsonArray();
        for (JsonElement e : catalog.getAsJsonArray("products")) {
            if (str(e.getAsJsonObject(), "title").contains(param.trim())) keys.add(e.getAsJsonObject().get("key"));
        }
        JsonArray rows = rows(keys);
        int n = page == null || !page.matches("\\d{1,6}") ? 0 : Integer.parseInt(page);
        return obj("result", true, "count", rows.size(), "data", pageOf(rows, n));
    }

    /** The statistics id as ActionService.key2id makes it: "P" or "S" and the key after its first '.'. */
    private static String idOf(String key, int type) {
        return (type == 0 ? "P" : "S") + key.substring(key.indexOf('.') + 1);
    }

    private int[] countsOf(String id) {
        counts.putIfAbsent(id, new int[2]);
        return counts.get(id);
    }

    /** The sign-up form of BaoMingActivity: actCode sendSms or saveApplyInfo. */
    private synchronized JsonObject baoMing(Map<String, String> form) {
        String actCode = String.valueOf(form.get("actCode"));
        String phone = form.get("phone");
        if (actCode.equals("sendSms")) {
            if (phone == null || !phone.matches("\\d{11}")) return fail("手机号码格式不正确");
            String code = String.format("%04d", random.nextInt(10000));
            smsCodes.put(phone, code);
            return obj("ok", true, "ext", obj("code", code));
        } else if (actCode.equals("saveApplyInfo")) {
            if (phone == null || !smsCodes.containsKey(phone)) return fail("请先获取验证码");
            if (!smsCodes.get(phone).equals(form.get("code"))) return fail("验证码不正确");
            applications.add(form);
            return obj("ok", true);
        }
        return fail("unknown actCode");
    }

    private static JsonObject fail(String msg) {
        return obj("ok", false, "msg", msg);
    }

    private static JsonArray arr(Object... values) {
        JsonArray a = new JsonArray();
        for (Object v : values) a.add(GSON.toJsonTree(v));
        return a;
    }

    /** A JSON object from name, value, name, value, ... */
    private static JsonObject obj(Object... namesAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            o.add(namesAndValues[i].toString(), GSON.toJsonTree(namesAndValues[i + 1]));
        }
        return o;
    }

    /** The named member as a string, or null when it is missing or not a primitive. */
    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        for (String pair : s == null || s.length() == 0 ? new String[0] : s.split("&")) {
            int i = pair.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                    i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Lowercase hex SHA-1 of the UTF-8 text, as Config.sha1 makes it. */
    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA1").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
