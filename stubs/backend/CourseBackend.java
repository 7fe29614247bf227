/*
 * Stand-in for the course backend (api.course.example / portal.lesson.example), which can't be had.
 * A small working HTTP server on the JDK's com.sun.net.httpserver: users, device binding, SMS codes,
 * orders, balances, coupons, questions and study records live in memory, seeded from seed.json beside
 * this file. The app reaches it through http.proxyHost/http.proxyPort, so it routes on the path only.
 * Run: java backend.CourseBackend <port>
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CourseBackend {

    static class User {
        int uid;
        String phoneno, password, email, nickname, createdate, machinecode;
        int virtualbank;
        Set<String> paid = new LinkedHashSet<>();
    }

    static class Lesson { long lid; String title, url; }

    static class Course {
        String typename, bid, title, price, yprice, desc, expiredate;
        int studytype, ccfree, count;
        List<Lesson> lessons = new ArrayList<>();
    }

    static class News { int id; String title, createdate, content; }

    static class Coupon { int id; String code, expiretime; int cash; boolean isused; }

    static class Answer { String keyword, content; }

    static class Version { String versionCode, versionName, url, content; }

    static class Order {
        String orderid, bid, couponcode;
        int uid, couponcash, realpay, orderstate;
    }

    static class Record { int type; String content; long datetime; }

    static class Seed {
        Version version;
        Map<String, Integer> files;
        List<User> users;
        List<Course> courses;
        List<Map<String, String>> freelessons;
        List<News> news;
        List<Coupon> coupons;
        List<Answer> answers;
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Seed seed;
    private final Map<String, Course> courses = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<Integer, List<Record>> questions = new HashMap<>();
    // uid -> bid -> kid -> study record as the app uploaded it
    private final Map<Integer, Map<String, Map<Long, JsonObject>>> studyLogs = new HashMap<>();
    private final Random random = new Random();
    private int orderSeq;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** Starts the server on the port (0 = any free port). */
    public CourseBackend(int port) throws IOException {
        seed = GSON.fromJson(new InputStreamReader(CourseBackend.class.getResourceAsStream("seed.json"),
                StandardCharsets.UTF_8), Seed.class);
        for (User u : seed.users) u.password = md5(u.password);
        for (Course c : seed.courses) courses.put(c.bid, c);
        for (Coupon c : seed.coupons) c.expiretime = String.valueOf(parseTime(c.expiretime));
        // The server listens on the loopback address only, so it can be reached only from the same
        // machine, unlike a backend the app reaches over the network.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static CourseBackend start(int port) throws IOException {
        return new CourseBackend(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The SMS code last sent to this phone, or null. */
    public synchronized String getSmsCode(String phoneno) {
        return smsCodes.get(phoneno);
    }

    /** Marks an order paid, as the payment platform's notice would; false when it is unknown. */
    public synchronized boolean payOrder(String orderid) {
        Order o = orders.get(orderid);
        if (o == null) return false;
        markPaid(o);
        return true;
    }

    public static void main(String[] args) throws IOException {
        CourseBackend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("课程后台已启动，端口 " + b.getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Integer size = seed.files.get(path);
            if (size != null) {
                serveFile(ex, path, size);
                return;
            }
            Map<String, String> p = params(ex);
            Object reply;
            synchronized (this) {
                reply = route(path.startsWith("/") ? path.substring(1) : path, p);
            }
            int code = reply == null ? 404 : 200;
            byte[] body = GSON.toJson(reply == null ? fail("接口不存在") : reply).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private Object route(String path, Map<String, String> p) {
        String mc = p.getOrDefault("machinecode", "");
        switch (path) {
            case "users/sendcode": return sendCode(p.getOrDefault("phoneno", "").trim());
            case "users/regist": return regist(p);
            case "users/login": return login(p.get("username"), p.get("password"), mc);
            case "users/remove": {
                User u = byCredentials(p.get("username"), p.get("password"));
                if (u == null) return fail("手机号或密码错误，解除绑定失败");
                u.machinecode = null;
                return ok("已解除绑定", null);
            }
            case "users/getvirtualbank": {
                User u = user(p);
                return u == null ? fail("用户不存在，请重新登录") : ok("查询成功", obj("virtualbank", u.virtualbank));
            }
            case "client/update": return ok("有新版本", seed.version);
            case "course/list": return ok("查询成功", courseGroups(user(p), false));
            case "course/paylist": return ok("查询成功", courseGroups(user(p), true));
            case "lesson/list": return lessons(user(p), p.get("bid"));
            case "freelesson/list": return ok("查询成功", seed.freelessons);
            case "news/list": {
                List<Object> list = new ArrayList<>();
                for (News n : seed.news) list.add(obj("id", n.id, "title", n.title, "createdate", n.createdate));
                return ok("查询成功", list);
            }
            case "news/detail":
                for (News n : seed.news) {
                    if (String.valueOf(n.id).equals(p.get("nid"))) return ok("查询成功", obj("content", n.content));
                }
                return fail("该消息不存在或已被删除");
            case "order/submit": return submitOrder(user(p), p.get("bid"), p.get("couponcode"));
            case "order/paystatus": {
                Order o = order(user(p), p.get("orderid"));
                return o == null ? fail("订单不存在") : ok("查询成功", obj("zf", o.orderstate == 1 ? "1" : "0"));
            }
            case "order/orderlist": {
                User u = user(p);
                if (u == null) return fail("用户不存在，请重新登录");
                List<Object> list = new ArrayList<>();
                for (Order o : orders.values()) if (o.uid == u.uid) list.add(orderJson(o));
                return ok("查询成功", list);
            }
            case "order/BalancePay": return balancePay(user(p), p.get("orderid"));
            case "order/pay": {
                Order o = order(user(p), p.get("orderid"));
                if (o == null) return fail("订单不存在");
                if (o.orderstate != 0) return fail("该订单无需支付");
                Course c = courses.get(o.bid);
                return ok("下单成功", "out_trade_no=\"" + o.orderid + "\"&subject=\"" + c.title + "\"&body=\""
                        + c.desc + "\"&total_fee=\"" + o.realpay + "\"");
            }
            case "coupon/check": {
                Coupon c = coupon(p.get("couponcode"));
                return c == null ? fail("优惠券不存在") : ok("查询成功", c);
            }
            case "request_api/askqa":
            case "request_api/getanswer":
            case "request_api/uploadlogs":
            case "request_api/retrievelogs":
                if (mc.isEmpty()) return fail("-1");
                User u = null;
                for (User x : seed.users) if (mc.equals(x.machinecode)) u = x;
                if (u == null) return fail("-2");
                return deviceCall(path.substring("request_api/".length()), u, p);
            default: return null;
        }
    }

    private Object sendCode(String phoneno) {
        if (!phoneno.matches("1\\d{10}")) return fail("请输入正确的手机号码");
        if (byPhone(phoneno) != null) return fail("该手机号已注册，请直接登录");
        // No text message is sent: the six-digit code is only stored in smsCodes and returned in
        // the reply's data, where an SMS service would deliver it to the phone instead.
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phoneno, code);
        return ok("验证码已发送", code);
    }

    private Object regist(Map<String, String> p) {
        String phoneno = p.getOrDefault("phoneno", "").trim();
        String code = smsCodes.get(phoneno);
        if (code == null || !code.equals(p.get("vercode"))) return fail("验证码错误，请重新获取");
        if (byPhone(phoneno) != null) return fail("该手机号已注册，请直接登录");
        String password = p.getOrDefault("password", "");
        if (password.isEmpty()) return fail("请输入密码");
        User u = new User();
        u.uid = seed.users.stream().mapToInt(x -> x.uid).max().orElse(0) + 1;
        u.phoneno = phoneno;
        u.password = password;
        u.email = p.getOrDefault("email", "");
        u.nickname = "学员" + phoneno.substring(phoneno.length() - 4);
        u.createdate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        seed.users.add(u);
        smsCodes.remove(phoneno);
        return ok("注册成功", userJson(u));
    }

    private Object login(String username, String password, String mc) {
        User u = byCredentials(username, password);
        if (u == null) return fail("手机号或密码错误");
        if (u.machinecode != null && !u.machinecode.equals(mc)) {
            return fail("该账号已绑定其他设备，请先在原设备上解除绑定");
        }
        u.machinecode = mc;
        Map<String, Object> data = userJson(u);
        data.put("versionname", seed.version.versionName);
        return ok("登录成功", data);
    }

    private List<Object> courseGroups(User u, boolean paidOnly) {
        Map<String, List<Object>> groups = new LinkedHashMap<>();
        for (Course c : courses.values()) {
            boolean paid = u != null && u.paid.contains(c.bid);
            if (paidOnly && !paid) continue;
            Map<String, Object> item = obj("bid", c.bid, "title", c.title, "studytype", c.studytype,
                    "ccfree", c.ccfree, "price", c.price, "count", c.count, "desc", c.desc,
                    "paid", paid ? 1 : 0, "yprice", c.yprice);
            if (!paidOnly) item.put("expiredate", c.expiredate);
            groups.computeIfAbsent(c.typename, k -> new ArrayList<>()).add(item);
        }
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, List<Object>> e : groups.entrySet()) {
            list.add(obj("typename", e.getKey(), "childata", e.getValue()));
        }
        return list;
    }

    private Object lessons(User u, String bid) {
        Course c = courses.get(bid);
        if (c == null) return fail("课程不存在");
        if (u == null || !u.paid.contains(bid)) return fail("您还没有购买该课程");
        List<Object> list = new ArrayList<>();
        for (Lesson l : c.lessons) list.add(obj("bid", c.bid, "title", l.title, "url", l.url, "lid", l.lid));
        return ok("查询成功", list);
    }

    private Object submitOrder(User u, String bid, String couponcode) {
        if (u == null) return fail("用户不存在，请重新登录");
        Course c = courses.get(bid);
        if (c == null) return fail("课程不存在");
        if (u.paid.contains(bid)) return fail("您已购买过该课程");
        Order o = new Order();
        if (couponcode != null && !couponcode.isEmpty()) {
            Coupon cp = coupon(couponcode);
            if (cp == null) return fail("优惠券不存在");
            if (cp.isused) return fail("优惠券已经使用");
            if (Long.parseLong(cp.expiretime) < System.currentTimeMillis()) return fail("优惠券已过期");
            o.couponcode = cp.code;
            o.couponcash = cp.cash;
        }
        o.orderid = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", ++orderSeq);
        o.uid = u.uid;
        o.bid = bid;
        o.realpay = Math.max(0, Integer.parseInt(c.yprice) - o.couponcash);
        orders.put(o.orderid, o);
        if ("0".equals(c.yprice)) markPaid(o); // only a free course is paid at once
        return ok("订单已生成", obj("orderid", o.orderid));
    }

    private Object balancePay(User u, String orderid) {
        Order o = order(u, orderid);
        if (o == null) return fail("订单不存在");
        if (o.orderstate != 0) return fail("该订单无需支付");
        if (o.couponcode != null && coupon(o.couponcode).isused) return fail("优惠券已经使用，请重新下单");
        if (u.virtualbank < o.realpay) return fail("账户余额不足，请选择其他支付方式");
        u.virtualbank -= o.realpay;
        markPaid(o);
        return obj("result", "0", "msg", "支付成功", "data", String.valueOf(u.virtualbank));
    }

    private void markPaid(Order o) {
        if (o.orderstate == 1) return;
        o.orderstate = 1;
        if (o.couponcode != null) coupon(o.couponcode).isused = true;
        for (User u : seed.users) if (u.uid == o.uid) u.paid.add(o.bid);
    }

    private Map<String, Object> orderJson(Order o) {
        Course c = courses.get(o.bid);
        Map<String, Object> m = obj("orderid", o.orderid, "goodstype", c.studytype == 3 ? "视频课程" : "单词书",
                "bid", o.bid, "price", c.price, "yprice", c.yprice, "couponcash", o.couponcash,
                "usecoupon", o.couponcode != null, "goodstitle", c.title, "studytype", c.studytype,
                "realpay", o.realpay, "ccfree", c.ccfree, "lessoncount", c.count, "orderstate", o.orderstate,
                "desc", c.desc);
        if (o.couponcode != null) m.put("couponcode", o.couponcode);
        return m;
    }

    private Object deviceCall(String call, User u, Map<String, String> p) {
        List<Record> qs = questions.computeIfAbsent(u.uid, k -> new ArrayList<>());
        String bid = p.getOrDefault("bid", "");
        Map<String, Map<Long, JsonObject>> logs = studyLogs.computeIfAbsent(u.uid, k -> new HashMap<>());
        switch (call) {
            case "askqa": {
                String content = p.getOrDefault("content", "").trim();
                if (content.isEmpty()) return fail("-3");
                long now = System.currentTimeMillis() / 1000 * 1000;
                qs.add(record(0, content, now));
                String reply = null;
                for (Answer a : seed.answers) {
                    if (reply == null && content.contains(a.keyword)) reply = a.content;
                }
                qs.add(record(1, reply, now + 1000));
                return obj("result", "success", "msg", GSON.toJson(obj("datetime", format(now))));
            }
            case "getanswer": {
                long start = p.containsKey("starttime") ? parseTime(p.get("starttime")) : Long.MIN_VALUE;
                boolean onlyTeacher = "1".equals(p.get("onlyteacher"));
                List<Object> list = new ArrayList<>();
                for (Record r : qs) {
                    if (r.datetime > start && (!onlyTeacher || r.type == 1)) {
                        list.add(obj("content", r.content, "datetime", format(r.datetime), "type", r.type));
                    }
                }
                return obj("result", "success", "msg", GSON.toJson(list));
            }
            case "uploadlogs": {
                JsonArray data;
                try {
                    data = JsonParser.parseString(p.getOrDefault("data", "")).getAsJsonArray();
                } catch (RuntimeException e) {
                    return fail("-3");
                }
                Map<Long, JsonObject> book = logs.computeIfAbsent(bid, k -> new TreeMap<>());
                for (JsonElement e : data) book.put(e.getAsJsonObject().get("kid").getAsLong(), e.getAsJsonObject());
                return obj("result", "success", "msg", "上传成功");
            }
            default: {
                Map<Long, JsonObject> book = logs.get(bid);
                if (book == null || book.isEmpty()) return fail("-4");
                JsonArray arr = new JsonArray();
                book.values().forEach(arr::add);
                return obj("result", "success", "msg", arr.toString());
            }
        }
    }

    private static Record record(int type, String content, long time) {
        Record r = new Record();
        r.type = type;
        r.content = content;
        r.datetime = time;
        return r;
    }

    // ---- files (update apk, lesson media): Content-Length and Range ----

    private void serveFile(HttpExchange ex, String path, int size) throws IOException {
        long from = 0, to = size - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] r = range.substring(6).trim().split("-", -1);
            try {
                if (r[0].isEmpty()) {
                    from = Math.max(0, size - Long.parseLong(r[1]));
                } else {
                    from = Long.parseLong(r[0]);
                    if (!r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1]));
                }
            } catch (NumberFormatException e) {
                from = size;
            }
            if (from >= size || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
        }
        long length = to - from + 1;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type",
                path.endsWith(".apk") ? "application/vnd.android.package-archive" : "video/mp4");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, length);
        OutputStream out = ex.getResponseBody();
        // The bytes are not read from any file but computed from the absolute offset and the
        // path's hash. Each offset of a path therefore always gives the same byte, so ranged or
        // resumed downloads of one path join up consistently. For example, the byte at offset 2 is
        // always (byte) (62 + salt).
        int salt = path.hashCode();
        byte[] buf = new byte[8192];
        for (long pos = from; pos <= to; ) {
            int n = (int) Math.min(buf.length, to - pos + 1);
            for (int i = 0; i < n; i++) buf[i] = (byte) ((pos + i) * 31 + salt);
            out.write(buf, 0, n);
            pos += n;
        }
    }

    // ---- helpers ----

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        for (String s : ((query == null ? "" : query) + "&" + body).split("&")) {
            int i = s.indexOf('=');
            if (i > 0) {
                p.put(URLDecoder.decode(s.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(s.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    private User user(Map<String, String> p) {
        for (User u : seed.users) if (String.valueOf(u.uid).equals(p.get("uid"))) return u;
        return null;
    }

    private User byPhone(String phoneno) {
        for (User u : seed.users) if (u.phoneno.equals(phoneno)) return u;
        return null;
    }

    private User byCredentials(String phoneno, String password) {
        User u = byPhone(phoneno);
        return u != null && u.password.equalsIgnoreCase(password == null ? "" : password) ? u : null;
    }

    private Order order(User u, String orderid) {
        Order o = orders.get(orderid);
        return o != null && u != null && o.uid == u.uid ? o : null;
    }

    private Coupon coupon(String code) {
        for (Coupon c : seed.coupons) if (c.code.equalsIgnoreCase(code == null ? "" : code.trim())) return c;
        return null;
    }

    private static Map<String, Object> userJson(User u) {
        return obj("uid", u.uid, "phoneno", u.phoneno, "email", u.email, "nickname", u.nickname,
                "createdate", u.createdate, "virtualbank", u.virtualbank);
    }

    private static Map<String, Object> ok(String msg, Object data) {
        return obj("result", "success", "msg", msg, "data", data);
    }

    private static Map<String, Object> fail(String msg) {
        return obj("result", "failed", "msg", msg);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    private static long parseTime(String s) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
        } catch (ParseException e) {
            return Long.MIN_VALUE;
        }
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
