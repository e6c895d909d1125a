// Stand-in for the app's backend server, reached as an HTTP proxy: answers the method= calls of Api.*Url from State, serves files.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stands in for the app's backend as a local HTTP server whose state lives only in memory, built
 * from seed.json at start and dropped by stop. Every request goes through handle: calls carrying
 * method= are answered by call under a lock on that state, and other paths get a stored upload or
 * generated content. Unlike a live service, nothing goes out of the process. Payment replies are
 * made of random values, SMS codes are printed and kept for lastSms, and PDFs, pictures and the
 * update package are generated. Time moves forward only when passTime is called.
 */
public final class Backend implements HttpHandler {
    private static HttpServer server;
    private static State st;
    private static final Random RANDOM = new Random();

    /** Starts the stand-in on 127.0.0.1 (0 = any free port) and returns the bound port; a second call returns the same port. */
    public static synchronized int start(int port) {
        if (server != null) return server.getAddress().getPort();
        try {
            st = new State(new JSONObject(new String(readSeed(), StandardCharsets.UTF_8)));
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("bad seed.json", e);
        }
        server.createContext("/", new Backend());
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
        st = null;
        State.skipped = 0;
        SMS.clear();
    }

    /** Lets time pass for the people outside the app: PKs end, customers pay, reviews finish. */
    public static synchronized void passTime(long seconds) {
        State.skipped += seconds;
    }

    private static final Map<String, String> SMS = new java.util.concurrent.ConcurrentHashMap<>();

    /** The last code the stand-in sent (printed) to this phone, or null: what the member reads on the phone. */
    public static String lastSms(String phone) {
        return SMS.get(phone);
    }

    /** The devices that unCustomer reported, oldest first (copies). */
    public static synchronized List<JSONObject> devices() throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        synchronized (st) {
            for (JSONObject d : st.devices) l.add(new JSONObject(d.toString()));
        }
        return l;
    }

    public static void main(String[] args) {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend stand-in on 127.0.0.1:" + port + " (use it as http.proxyHost/http.proxyPort)");
    }

    /** seed.json: -Dbackend.seed, else stubs/server/backend/seed.json under the working dir, else the class path. */
    private static byte[] readSeed() throws IOException {
        String p = System.getProperty("backend.seed");
        File f = new File(p != null ? p : "stubs/server/backend/seed.json");
        if (f.isFile()) return Files.readAllBytes(f.toPath());
        try (InputStream in = Backend.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IOException("seed.json not found (set -Dbackend.seed)");
            return readAll(in);
        }
    }

    // ------------------------------------------------------------------------------------ HTTP

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            Map<String, String> p = new HashMap<>();
            parseForm(uri.getRawQuery(), p);
            byte[] body = readAll(ex.getRequestBody());
            String method = p.get("method");
            if (method == null) {
                serveFile(ex, uri.getPath());
                return;
            }
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Object[] file = null;
            if (ct.startsWith("multipart/form-data")) file = multipart(body, ct, p);
            else parseForm(new String(body, StandardCharsets.UTF_8), p);
            JSONObject reply;
            synchronized (st) {
                st.tick();
                reply = call(method.toLowerCase(Locale.ROOT), p, file);
            }
            if (Boolean.getBoolean("backend.verbose")) System.out.println("[backend] " + method + " " + p + " -> " + reply);
            send(ex, 200, "application/json; charset=utf-8", ascii(reply.toString()).getBytes(StandardCharsets.US_ASCII));
        } catch (Throwable t) {
            t.printStackTrace();
            send(ex, 200, "application/json", ("{\"code\":\"500\",\"message\":\"server error\"}").getBytes(StandardCharsets.US_ASCII));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i <= 0) continue;
            into.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    /** Text parts go into p; returns the first file part as {file name, bytes}. */
    private static Object[] multipart(byte[] body, String ct, Map<String, String> p) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
        if (!bm.find()) return null;
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Object[] file = null;
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int hEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = hEnd < 0 ? -1 : indexOf(body, delim, hEnd + 4);
            if (next < 0) break;
            String headers = new String(body, start, hEnd - start, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, hEnd + 4, Math.max(hEnd + 4, next - 2));
            Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            boolean named = n.find();
            if (f.find() || named && n.group(1).equals("file")) {
                if (file == null) file = new Object[]{f.find(0) ? f.group(1) : "file", data};
            } else if (named) {
                p.put(n.group(1), new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return file;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** Non-ASCII characters as \\uXXXX, so the reply reads the same in any default charset. */
    private static String ascii(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c < 0x7f) b.append(c);
            else b.append(String.format("\\u%04x", (int) c));
        }
        return b.toString();
    }

    // ------------------------------------------------------------------------------------ replies

    private static JSONObject r(String code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static JSONObject r(String code, String message, Object data) throws JSONException {
        return r(code, message).put("data", data);
    }

    private static int pint(Map<String, String> p, String k, int def) {
        try {
            return Integer.parseInt(p.get(k).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static <T> List<T> page(List<T> l, int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        return from >= l.size() ? new ArrayList<T>() : l.subList(from, Math.min(l.size(), from + size));
    }

    private static List<JSONObject> newestFirst(List<JSONObject> l, final String key) {
        List<JSONObject> c = new ArrayList<>(l);
        Collections.reverse(c);   // equal times: the one made last first
        Collections.sort(c, (a, b) -> Long.compare(State.num(b.optString(key)), State.num(a.optString(key))));
        return c;
    }

    private static Set<String> split(String v) {
        return v == null || v.isEmpty() ? null : new HashSet<>(Arrays.asList(v.split("#")));
    }

    private static JSONObject pick(JSONObject src, String... keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : keys) o.put(k, State.s(src, k));
        return o;
    }

    private static JSONObject wxData() throws JSONException {
        String ts = State.nowS();
        // The payment fields are random numbers and fixed text, not the result of placing an order
        // with the WeChat Pay service, so the sign is not a signature over the other fields. A
        // client that checks it against a payment key will reject it.
        return new JSONObject().put("appid", "wx_standin_appid").put("prepayid", "wx" + ts + RANDOM.nextInt(1000))
                .put("nonce_str", Long.toHexString(RANDOM.nextLong())).put("timestemp", ts)
                .put("sign", Long.toHexString(RANDOM.nextLong())).put("mch_id", "1000000001");
    }

    // ------------------------------------------------------------------------------------ methods

    private JSONObject call(String method, Map<String, String> p, Object[] file) throws JSONException {
        JSONObject m = st.member(p.get("user_id"));
        int size = st.rule("page_size", 10);
        switch (method) {
            // ---------------------------------------------------------------- launcher screen
            case "getprodinfo2": {
                Set<String> cats = split(p.get("cat_id")), areas = split(p.get("province"));
                List<JSONObject> l = new ArrayList<>(), ended = new ArrayList<>();
                for (JSONObject o : newestFirst(st.orders, "createtime")) {
                    if (cats != null && !cats.contains(o.getString("cat_id"))) continue;
                    if (areas != null && !areas.contains(o.getString("area"))) continue;
                    // an order in PK with the member's bid leaves their hall for their own order list
                    if (m != null && inPk(o, m)) continue;
                    (o.getString("status").equals("1") ? l : ended).add(o);
                }
                l.addAll(ended);
                List<JSONObject> pg = page(l, pint(p, "page", 1), st.rule("hall_page_size", size));
                if (pg.isEmpty()) return r("400", pint(p, "page", 1) == 1 ? "暂无订单" : "没有更多订单了");
                JSONArray a = new JSONArray();
                for (JSONObject o : pg) a.put(hallView(o, m));
                return r("200", "ok", a);
            }
            case "getskill21":
                return r("200", "ok", st.seed.getJSONArray("skills"));
            case "getpushmessage": {
                JSONArray a = new JSONArray();
                for (JSONObject o : page(newestFirst(State.where(st.orders, "status", "2"), "sorder"), 1, size))
                    for (JSONObject b : State.where(st.bids, "order_id", o.getString("id")))
                        if (b.getString("status").equals("2")) a.put(new JSONObject().put("content",
                                "恭喜" + st.member(b.getString("user_id")).getString("nick") + "成功接单：" + o.getString("title")));
                return r("200", "ok", a);
            }
            case "appversion": {
                JSONObject v = st.seed.getJSONObject("app_version");
                for (JSONObject x : st.releases)
                    if (State.num(x.getString("createtime")) <= State.now() && x.getInt("verint") > v.getInt("verint")) v = x;
                if (v.getInt("verint") <= pint(p, "verint", 0)) return r("500", "当前已是最新版本");
                return r("200", "ok", pick(v, "link", "version", "detail", "force_update").put("filesize", apk().length));
            }
            case "gethd": {
                JSONArray a = new JSONArray();
                for (JSONObject x : st.promotions)
                    // the ones for the member's account type that have not ended
                    if (State.num(x.getString("endtime")) > State.now() && (m == null || x.getString("account_type").equals(m.optString("account_type"))))
                        a.put(pick(x, "id", "title", "createtime", "updatetime", "account_type", "images", "begintime", "endtime"));
                return r("200", "ok", a);
            }
            case "uncustomer":
                st.devices.add(new JSONObject(p).put("time", State.nowS()));
                return r("200", "ok");
            case "getmember": {
                if (m == null) m = st.memberByPhone(p.get("phone"));
                return m == null ? r("400", "用户不存在") : r("200", "ok", st.memberView(m));
            }
            case "upduserinfo": {
                if (m == null) return r("400", "用户不存在");
                if ("1".equals(p.get("skill_ext")) && !m.optString("skill_ext").equals("1")) st.add(m, "skill_count", 2);
                for (String k : new String[]{"city", "phone_type", "rand_number", "nick", "bank_card", "face", "skill_ext"})
                    if (p.containsKey(k)) m.put(k, p.get(k));
                return r("200", "修改成功");
            }
            // ---------------------------------------------------------------- log-in, registration, reset
            case "memberlogin": {
                JSONObject u = st.memberByPhone(p.get("phone"));
                if (u == null) return r("409", "手机号码未注册");
                if (!u.getString("password").equals(p.get("password"))) return r("405", "密码错误");
                if (p.containsKey("phone_type")) u.put("phone_type", p.get("phone_type"));
                return r("203", "登录成功", new JSONObject().put("UserId", u.getString("user_id"))
                        .put("is_active", u.getString("is_active")).put("is_company", u.getString("is_company"))
                        .put("skill_count", u.getString("skill_count")));
            }
            case "getphoneback": {
                boolean known = st.memberByPhone(p.get("phone")) != null;
                if ("forget".equals(p.get("methods"))) return known ? r("200", "ok") : r("406", "该号码未注册");
                return known ? r("403", "该手机号码已注册") : r("200", "ok");
            }
            case "smregister": {
                String phone = String.valueOf(p.get("phone")), pw = p.get("password");
                if (st.memberByPhone(phone) != null) return r("403", "该手机号码已注册");
                if (!phone.matches("1\\d{10}") || pw == null || pw.length() < 6) return r("400", "注册信息有误");
                JSONObject f = new JSONObject().put("is_company", "1".equals(p.get("is_company")) ? "1" : "0")
                        .put("account_type", p.containsKey("account_type") ? p.get("account_type") : "1");
                JSONObject ref = st.member(p.get("tj_id"));
                if (ref != null) {
                    st.add(ref, "tj_cont", 1);
                    f.put("_tj_id", p.get("tj_id"));
                }
                JSONObject u = st.newMember(phone, pw, f);
                st.coin(u, st.rule("register_coins", 0), "1", "注册奖励");
                return r("201", "注册成功", new JSONObject().put("UserId", u.getString("user_id"))
                        .put("skill_count", u.getString("skill_count")).put("is_bond_money", u.getString("is_bond_money")));
            }
            case "resetpassword": {
                JSONObject u = st.memberByPhone(p.get("phone"));
                if (u == null) return r("408", "手机号码未注册");
                if (p.get("newpassword") == null || p.get("newpassword").length() < 6) return r("400", "密码不能小于6位");
                u.put("password", p.get("newpassword"));
                return r("200", "重置成功", new JSONObject().put("UserId", u.getString("user_id")));
            }
            case "updpassword": {
                if (m == null) return r("400", "用户不存在");
                if (!m.getString("password").equals(p.get("password"))) return r("400", "原密码错误");
                if (p.get("newpassword") == null || p.get("newpassword").length() < 6) return r("400", "密码不能小于6位");
                m.put("password", p.get("newpassword"));
                return r("200", "修改成功");
            }
            case "updphone": {
                if (m == null) return r("400", "用户不存在");
                String phone = String.valueOf(p.get("newphone"));
                if (!phone.matches("1\\d{10}")) return r("400", "手机号码有误");
                JSONObject other = st.memberByPhone(phone);
                if (other != null && other != m) return r("403", "该手机号码已注册");
                if (m.getString("nick").equals(m.getString("phone"))) m.put("nick", phone);
                m.put("phone", phone);
                return r("200", "绑定成功");
            }
            // ---------------------------------------------------------------- onboarding
            case "checkreginfo": {
                String idCard = p.get("id_card");
                if (idCard != null) {
                    if (!idCard.matches("\\d{17}[\\dXx]")) return r("400", "身份证号码格式不正确");
                    for (JSONObject o : st.members.values())
                        if (o != m && idCard.equalsIgnoreCase(o.optString("id_card"))) return r("400", "该身份证号码已被注册");
                }
                if (p.containsKey("company_name") && p.get("company_name").trim().isEmpty()) return r("400", "请填写企业名称");
                if (p.containsKey("company_no") && p.get("company_no").trim().isEmpty()) return r("400", "请填写营业执照号码");
                if (p.containsKey("area") && p.get("area").trim().isEmpty()) return r("400", "请选择所在区域");
                return m == null ? r("400", "用户不存在") : r("200", "验证通过");
            }
            case "pillinformation": {
                if (m == null) return r("400", "用户不存在");
                for (String k : new String[]{"truename", "id_card", "area", "province", "address", "idcard_img1", "idcard_img2",
                        "skill_id", "diangong_img", "suojiang_img", "company_name", "company_img", "company_no"})
                    if (p.containsKey(k) && p.get(k) != null) m.put(k, p.get(k));
                boolean upgrade = "3".equals(p.get("is_active_s"));
                m.put("is_active", upgrade ? "3" : "1").put("_review_at", State.now());
                if (upgrade) m.put("_upgrade", true);
                return r("200", "提交成功，请等待审核");
            }
            case "updatefile": {
                if (file == null || ((byte[]) file[1]).length == 0) return r("400", "没有上传文件");
                String sort = p.containsKey("sort") ? p.get("sort").replaceAll("[^A-Za-z0-9_]", "") : "file";
                String name = String.valueOf(file[0]);
                String ext = name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.')).toLowerCase(Locale.ROOT) : ".jpg";
                if (!ext.matches("\\.[a-z0-9]{1,5}")) ext = ".jpg";
                String path = "/Uploads/" + sort + "/" + State.now() + st.id() + ext;
                st.files.put(path, (byte[]) file[1]);
                if (!sort.equals("hetong")) return r("200", "上传成功", path);
                String uid = m != null ? m.getString("user_id") : "0";
                if (m != null) m.put("_signimg", path);
                return r("200", "上传成功", new JSONObject().put("upload_src", path).put("upload_url", "/contract/" + uid + "/preview.html"));
            }
            case "companysign": {
                if (m == null) return r("400", "用户不存在");
                if (!st.approved(m)) return r("400", "您的信息尚未审核通过");
                return r("200", "ok", new JSONObject().put("upload_url", "/contract/" + m.getString("user_id") + "/agreement.html"));
            }
            case "usersignpdf": {
                if (m == null) return r("400", "用户不存在");
                if (m.optString("eqb_id").equals("null") || !m.optString("eqb_id").equals(p.get("eqb_id")))
                    return r("400", "签约账户信息有误");
                String code = p.get("code");
                if (code == null) {
                    String c = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
                    m.put("_sign_code", c);
                    SMS.put(m.getString("phone"), c);
                    System.out.println("SMS to " + m.getString("phone") + ": " + c);
                    return r("201", "验证码发送成功");
                }
                if (!code.equals(m.optString("_sign_code"))) return r("400", "验证码错误");
                m.remove("_sign_code");
                if (p.containsKey("signimg")) m.put("_signimg", p.get("signimg"));
                m.put("sign_status", "1");
                String uid = m.getString("user_id"), fn = "contract_" + uid + ".pdf";
                return r("202", "签署成功", new JSONObject().put("self", new JSONObject().put("file_info", new JSONObject()
                        .put("dstPdfFile", "/contract/" + uid + "/" + fn).put("fileName", fn)
                        .put("pdfimg", "/contract/" + uid + "/signed.html"))));
            }
            // ---------------------------------------------------------------- hall and grab
            case "createorderready": {
                JSONObject o = State.find(st.orders, "id", p.get("order_id"));
                if (m == null || o == null) return r("404", "抢单失败");
                String uid = m.getString("user_id");
                if (!o.getString("status").equals("1")) return r("410", "该订单已被抢");
                if (!st.approved(m)) return r("407", "您的信息处于审核中，暂无法接单");
                List<JSONObject> onOrder = State.where(st.bids, "order_id", o.getString("id"));
                int taken = 0, pk = 0, ongoing = 0;
                for (JSONObject b : onOrder) {
                    if (b.getString("status").equals("0")) continue;
                    taken++;
                    if (b.getString("user_id").equals(uid)) return r("403", "已预约成功");
                }
                if (taken >= st.rule("max_bids", 3)) return r("401", "预约数已满");
                for (JSONObject b : State.where(st.bids, "user_id", uid)) if (b.getString("status").equals("1")) pk++;
                if (pk >= st.rule("max_pk", 5)) return r("405", "PK中订单数量过多");
                for (JSONObject s : State.where(st.sorders, "user_id", uid)) if ("123".contains(s.getString("status"))) ongoing++;
                if (ongoing >= st.rule("max_ongoing", 5)) return r("402", "待完成订单过多");
                if (State.num(m.optString("pay_points")) < st.rule("grab_min_coins", 0)) return r("406", "叮咣币不足无法抢单");
                if (!st.skills(m).contains(o.getString("cat_id"))) return r("407", "抱歉，您没有该项技能");
                if (o.getString("order_typeC").equals("企业订单") && !m.optString("is_company").equals("1"))
                    return r("407", "抱歉，这是企业订单");
                if (p.get("time") == null || p.get("price") == null) return r("404", "抢单失败");
                JSONObject b = new JSONObject().put("id", st.id()).put("order_id", o.getString("id")).put("user_id", uid)
                        .put("total_price", State.yuan(State.fen(p.get("price")))).put("time", p.get("time"))
                        .put("status", "1").put("createtime", State.nowS()).put("updatetime", State.nowS());
                st.bids.add(b);
                if (!o.has("pk_end")) {
                    long end = State.now() + st.rule("pk_seconds", 1800);
                    o.put("pk_end", String.valueOf(end)).put("_open_until", o.getString("endtime"));
                    if (end < State.num(o.getString("endtime"))) o.put("endtime", String.valueOf(end));
                }
                return r("200", "预约成功", b.getString("id"));
            }
            // ---------------------------------------------------------------- my orders
            case "getorder21": {
                if (m == null) return r("400", "用户不存在");
                String uid = m.getString("user_id"), type = String.valueOf(p.get("type_id"));
                List<JSONObject> l = new ArrayList<>();
                for (JSONObject b : State.where(st.bids, "user_id", uid)) {
                    String s = b.getString("status");
                    if (!b.has("_deleted") && (type.equals("null") || type.equals("2") && s.equals("1")
                            || type.equals("3") && (s.equals("0") || s.equals("3")))) l.add(b);
                }
                for (JSONObject so : State.where(st.sorders, "user_id", uid)) {
                    String s = so.getString("status");
                    if (!so.has("_deleted") && (type.equals("null") || type.equals("2") && "123".contains(s)
                            || type.equals("3") && s.equals("6") || type.equals("4") && (s.equals("4") || s.equals("5")))) l.add(so);
                }
                List<JSONObject> pg = page(newestFirst(l, "updatetime"), pint(p, "page", 1), size);
                if (pg.isEmpty()) return r("400", "暂无订单");
                JSONArray a = new JSONArray();
                for (JSONObject x : pg) a.put(x.has("bid_id") ? sorderView(x) : bidView(x));
                return r("200", "ok", a);
            }
            case "updateorder": {
                JSONObject s = State.find(st.sorders, "id", p.get("sorder_id"));
                String to = String.valueOf(p.get("status"));
                if (s == null) return r("400", "订单不存在");
                String from = s.getString("status");
                if (!(to.equals("2") && (from.equals("1") || from.equals("2")) || to.equals("3") && from.equals("2")))
                    return r("400", "订单状态不允许此操作");
                if (p.containsKey("start_time")) s.put("arrc_time", p.get("start_time"));
                s.put("status", to).put("updatetime", State.nowS());
                return r("200", "ok");
            }
            case "completeimgorder": {
                JSONObject s = State.find(st.sorders, "id", p.get("order_id"));
                if (s == null) s = State.find(st.sorders, "order_id", p.get("order_id"));
                if (s == null || p.get("img") == null || p.get("img").isEmpty()) return r("400", "提交失败，订单不存在");
                s.put("img", p.get("img"));
                return r("200", "提交成功");
            }
            case "wxqrcode": {
                JSONObject s = State.find(st.sorders, "id", p.get("order_id"));
                long fee = State.num(p.get("fee"));
                if (s == null || !s.getString("status").equals("3") || fee <= 0) return r("400", "价格无效");
                s.put("price1", String.valueOf(Math.max(0, fee - State.fen(s.getString("total_price")))))
                        .put("_pay_at", State.now() + st.rule("customer_pay_seconds", 15));
                return r("200", "ok", new JSONObject().put("code_url", "weixin://wxpay/bizpayurl?pr=" + s.getString("id") + State.nowS()));
            }
            case "paybyclient": {
                JSONObject s = State.find(st.sorders, "id", p.get("sorder_id"));
                if (s == null || !s.getString("status").equals("3")) return r("400", "通知失败");
                s.put("price1", String.valueOf(Math.max(0, State.num(p.get("price1")))))
                        .put("_pay_at", State.now() + st.rule("customer_pay_seconds", 15));
                return r("200", "已通知客户付款");
            }
            case "cancelorder": {
                JSONObject s = State.find(st.sorders, "id", p.get("sorder_id"));
                if (s == null || m == null || !s.getString("user_id").equals(m.getString("user_id"))) return r("400", "订单不存在");
                if (s.getString("status").equals("6")) return r("404", "该订单已取消");
                if (!"123".contains(s.getString("status"))) return r("400", "该订单不可取消");
                s.put("status", "6").put("cancel_cause", String.valueOf(p.get("cancel_cause")))
                        .put("cancel_result", String.valueOf(p.get("cancel_result"))).put("updatetime", State.nowS());
                s.remove("_pay_at");
                st.coin(m, -st.rule("cancel_coin_penalty", 100), "6", "取消订单扣除");
                st.orderMsg(s, "订单取消提醒", "您已取消订单：" + st.orderOf(s).getString("title"));
                return r("200", "取消成功");
            }
            case "deleteorder": {
                boolean order = "order".equals(p.get("type_id"));
                JSONObject x = State.find(order ? st.sorders : st.bids, "id", p.get("id"));
                if (x == null) return r("400", "订单不存在");
                String s = x.getString("status");
                if (order ? "123".contains(s) : !(s.equals("0") || s.equals("3"))) return r("400", "该订单不可删除");
                x.put("_deleted", true);
                return r("200", "删除成功");
            }
            case "cannelorderready": {
                JSONObject b = State.find(st.bids, "id", p.get("sorderready_id"));
                if (b == null || !b.getString("status").equals("1")) return r("400", "取消失败");
                b.put("status", "0").put("updatetime", State.nowS());
                return r("200", "取消PK成功");
            }
            case "createcomm": {
                JSONObject s = State.find(st.sorders, "id", p.get("sorder_id"));
                if (s == null || !s.getString("status").equals("4") || s.has("shifu")) return r("400", "评价失败");
                String c = String.valueOf(p.get("comments")).trim();
                if (c.isEmpty() || c.equals("null")) return r("400", "请填写评价内容");
                s.put("shifu", new JSONObject().put("comments", c).put("star1", String.valueOf(p.get("star1")))
                        .put("star2", String.valueOf(p.get("star2"))).put("createtime", State.nowS()));
                s.put("status", "5").put("updatetime", State.nowS());
                st.coin(st.member(s.getString("user_id")), st.rule("comment_coin_reward", 5), "3", "评价客户奖励");
                return r("200", "评价成功");
            }
            case "getorderlist": {
                if (m == null) return r("400", "用户不存在");
                List<JSONObject> done = new ArrayList<>();
                int complete = 0, cancelled = 0;
                for (JSONObject s : State.where(st.sorders, "user_id", m.getString("user_id"))) {
                    if (s.getString("status").equals("5")) complete++;
                    else if (s.getString("status").equals("6")) cancelled++;
                    else continue;
                    done.add(s);
                }
                JSONArray a = new JSONArray();
                for (JSONObject s : page(newestFirst(done, "updatetime"), pint(p, "page", 1), size)) {
                    JSONObject o = st.orderOf(s);
                    a.put(pick(o, "order_no", "title", "address", "img_thumb").put("id", s.getString("id"))
                            .put("createtime", s.getString("createtime")).put("status", s.getString("status"))
                            .put("total_price", s.getString("total_price")));
                }
                a.put(new JSONObject().put("count_complete", String.valueOf(complete)));
                a.put(new JSONObject().put("count_cannel", String.valueOf(cancelled)));
                return r("200", "ok", a);
            }
            // ---------------------------------------------------------------- wallet, deposit, evaluations, complaints
            case "getmembermoney": {
                if (m == null) return r("400", "用户不存在");
                int pageNo = pint(p, "page", 1);
                List<JSONObject> pg = page(newestFirst(State.where(st.money, "user_id", m.getString("user_id")), "createtime"), pageNo, size);
                if (pg.isEmpty() && pageNo > 1) return r("400", "暂无更多数据");
                JSONArray a = new JSONArray();
                for (JSONObject x : pg)
                    a.put(pick(x, "id", "channel", "trade_no", "order_id", "amount", "createtime", "type", "type_name", "title"));
                a.put(new JSONObject().put("memb_money", m.getString("memb_money")));
                a.put(new JSONObject().put("frozen_money", m.getString("frozen_money")));
                return r("200", "ok", a);
            }
            case "posmembermoney": {
                if (m == null) return r("400", "用户不存在");
                long fee = State.num(p.get("fee"));
                String remark = String.valueOf(p.get("remark"));
                if (remark.equals("2") && m.optString("bank_card").equals("null")) return r("401", "银行卡号未填写");
                if (remark.equals("1") && m.optString("wx_openid").equals("null")) return r("400", "未绑定微信号");
                if (fee < 3000) return r("400", "提现金额不能小于30元");
                if (State.num(st.memberView(m).getString("ordernum")) < 1) return r("405", "请至少完成一次订单，方可提现");
                JSONObject old = null;
                for (JSONObject w : State.where(st.withdrawals, "user_id", m.getString("user_id")))
                    if (w.getString("status").equals("0")) old = w;
                long balance = State.num(m.getString("frozen_money")) + (old == null ? 0 : old.getLong("fee"));
                if (fee > balance) return r("403", "余额不足");
                if (old != null) {
                    st.add(m, "frozen_money", old.getLong("fee"));
                    st.money.remove(State.find(st.money, "id", old.getString("money_id")));
                    st.withdrawals.remove(old);
                }
                JSONObject row = st.moneyRow(m, -fee, String.valueOf(fee), "6", "余额提现", remark.equals("1") ? "提现到微信" : "提现到银行卡", "0");
                st.withdrawals.add(new JSONObject().put("user_id", m.getString("user_id")).put("fee", fee).put("remark", remark)
                        .put("status", "0").put("money_id", row.getString("id")).put("createtime", State.nowS()));
                return old == null ? r("200", "提现申请提交成功") : r("201", "提现申请提交成功,已覆盖之前提现申请");
            }
            case "getverify": {
                if (m == null) return r("400", "用户不存在");
                return r("200", "ok", String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000)));
            }
            case "posbondmoney": {
                if (m == null) return r("400", "用户不存在");
                long bond = State.num(m.optString("bond_money"));
                if (bond <= 0) return r("403", "暂未支付保证金");
                for (JSONObject s : State.where(st.sorders, "user_id", m.getString("user_id")))
                    if ("123".contains(s.getString("status"))) return r("401", "您还有未完成订单");
                m.put("bond_money", "0").put("is_active_s", "0");
                st.moneyRow(m, bond, String.valueOf(bond), "3", "保证金退还", "保证金退还到余额", "0");
                return r("200", "保证金已退还到余额");
            }
            case "wxpay": {
                if (m == null) return r("400", "用户不存在");
                long fee = State.num(p.get("fee"));
                if (fee <= 0 || State.num(m.optString("bond_money")) >= State.num(m.optString("bond_money_company")))
                    return r("401", "已经支付过保证金");
                return r("200", "ok", wxData());
            }
            case "wxbuycoin":
                if (m == null || State.num(p.get("num")) <= 0) return r("400", "支付请求失败");
                return r("200", "ok", wxData());
            case "getallpinjia": {
                if (m == null) return r("400", "用户不存在");
                List<JSONObject> pg = page(newestFirst(State.where(st.comments, "user_id", m.getString("user_id")), "createtime"),
                        pint(p, "page", 1), size);
                if (pg.isEmpty()) return r("400", "暂无评价");
                JSONArray a = new JSONArray();
                for (JSONObject c : pg)
                    a.put(pick(c, "comments", "label", "star1", "createtime").put("userinfo", pick(c, "face", "nick")));
                return r("200", "ok", a);
            }
            case "getallwarning": {
                if (m == null) return r("400", "用户不存在");
                List<JSONObject> pg = page(newestFirst(State.where(st.warnings, "user_id", m.getString("user_id")), "createtime"),
                        pint(p, "page", 1), size);
                if (pg.isEmpty()) return r("404", "暂无更多信息");
                JSONArray a = new JSONArray();
                for (JSONObject w : pg)
                    a.put(pick(w, "result", "other", "createtime", "endtime", "status", "month")
                            .put("sorderinfo", new JSONObject().put("order_no", State.s(w, "order_no"))));
                return r("200", "ok", a);
            }
            // ---------------------------------------------------------------- account
            case "upduseraddress": {
                if (m == null) return r("400", "用户不存在");
                if (p.containsKey("skill_id")) {
                    if (p.get("skill_id").trim().isEmpty()) return r("400", "请选择服务技能");
                    m.put("skill_id", p.get("skill_id")).put("skill_req_status", "1").put("_review_at", State.now());
                    if (p.containsKey("diangong_img")) m.put("diangong_img", p.get("diangong_img"));
                    if (p.containsKey("suojiang_img")) m.put("suojiang_img", p.get("suojiang_img"));
                    return r("200", "提交成功");
                }
                String area = p.get("area"), addr = p.get("address");
                if (area == null || area.trim().isEmpty() || area.equals("null") || addr == null || addr.trim().isEmpty())
                    return r("406", "地址信息填写错误");
                m.put("area", area).put("province", area).put("address", addr);
                return r("200", "修改成功");
            }
            case "getsmess": {
                JSONArray g = st.seed.getJSONArray("guides"), a = new JSONArray();
                for (int i = 0; i < g.length(); i++) {
                    JSONObject x = g.getJSONObject(i);
                    if (x.getString("id").equals(p.get("id")) || x.getString("type").equals(p.get("cat_id")))
                        a.put(pick(x, "id", "stitle", "title", "type").put("url", "/guide/" + x.getString("id") + ".html"));
                }
                return a.length() == 0 ? r("404", "暂无数据") : r("200", "ok", a);
            }
            // ---------------------------------------------------------------- coins, gifts, promotions
            case "getgift": {
                JSONArray g = st.seed.getJSONArray("gifts"), a = new JSONArray();
                List<JSONObject> l = new ArrayList<>();
                for (int i = 0; i < g.length(); i++) l.add(g.getJSONObject(i));
                for (JSONObject x : page(l, pint(p, "page", 1), size))
                    a.put(new JSONObject().put("LiwuList", pick(x, "id", "sn", "intro", "img", "price"))
                            .put("ProdList", pick(x, "desc")));
                return a.length() == 0 ? r("400", "没有更多数据了") : r("200", "ok", a);
            }
            case "addgiftlist": {
                JSONObject gift = gift(p.get("liwu_id"));
                if (m == null || gift == null) return r("400", "兑换失败");
                long price = State.num(gift.getString("price"));
                if (State.num(m.optString("pay_points")) < price) return r("401", "叮咣币不足无法兑换");
                st.coin(m, -price, "4", "兑换礼品：" + gift.getString("sn"));
                st.giftRecords.add(new JSONObject().put("user_id", m.getString("user_id")).put("liwu_id", gift.getString("id"))
                        .put("name", String.valueOf(p.get("name"))).put("phone", String.valueOf(p.get("phone")))
                        .put("address", String.valueOf(p.get("address"))).put("createtime", State.nowS()));
                return r("200", "兑换成功");
            }
            case "getgiftlist": {
                if (m == null) return r("400", "用户不存在");
                JSONArray a = new JSONArray();
                for (JSONObject x : page(newestFirst(State.where(st.giftRecords, "user_id", m.getString("user_id")), "createtime"),
                        pint(p, "page", 1), size))
                    a.put(new JSONObject().put("createtime", x.getString("createtime"))
                            .put("liwuinfo", pick(gift(x.getString("liwu_id")), "id", "sn", "intro", "img", "price", "desc")));
                return a.length() == 0 ? r("400", "没有更多数据了") : r("200", "ok", a);
            }
            case "getcoinlist": {
                if (m == null) return r("400", "用户不存在");
                int pageNo = pint(p, "page", 1);
                JSONArray a = new JSONArray();
                for (JSONObject x : page(newestFirst(State.where(st.coins, "user_id", m.getString("user_id")), "createtime"), pageNo, size))
                    a.put(pick(x, "id", "user_id", "channel", "amount", "createtime", "type"));
                return a.length() == 0 && pageNo > 1 ? r("400", "没有更多数据了") : r("200", "ok", a);
            }
            case "buycoin": {
                if (m == null) return r("400", "用户不存在");
                long n = State.num(p.get("num"));
                if (n <= 0) return r("400", "请输入金额");
                if (n * 100 > State.num(m.getString("frozen_money"))) return r("403", "余额不足");
                st.moneyRow(m, -n * 100, String.valueOf(n), "9", "购买叮咣币", "余额兑换叮咣币", "0");
                st.coin(m, n * st.rule("coins_per_yuan", 1), "5", "余额兑换");
                return r("200", "兑换成功");
            }
            case "smemberform": {
                if (m == null) return r("400", "用户不存在");
                for (String k : new String[]{"address", "wx", "carcolor", "moblie"})
                    if (p.get(k) == null || p.get(k).trim().isEmpty()) return r("400", "请完整填写申请信息");
                if (m.optString("chetie").equals("1") || m.optString("chetie").equals("2")) return r("400", "您已提交过车贴申请");
                m.put("chetie", "1").put("_review_at", State.now());
                return r("200", "申请成功");
            }
            // ---------------------------------------------------------------- messages and chat
            case "orderlistmessage": {
                if (m == null) return r("400", "用户不存在");
                String uid = m.getString("user_id");
                List<JSONObject> latest = new ArrayList<>();
                Map<String, Integer> unread = new HashMap<>();
                int unreadAll = 0;
                for (JSONObject x : newestFirst(State.where(st.orderMsgs, "user_id", uid), "updatetime")) {
                    String sid = x.getString("sorder_id");
                    int u = x.getString("is_view").equals("0") ? 1 : 0;
                    unreadAll += u;
                    if (!unread.containsKey(sid)) latest.add(x);
                    unread.put(sid, (unread.containsKey(sid) ? unread.get(sid) : 0) + u);
                }
                JSONArray a = new JSONArray();
                for (JSONObject x : page(latest, pint(p, "page", 1), size))
                    a.put(msgView(x).put("count", String.valueOf(unread.get(x.getString("sorder_id")))));
                int chatUnread = 0;
                String chatTime = "0";
                for (JSONObject c : State.where(st.chats, "user_id", uid)) {
                    if (c.getString("is_view").equals("0")) chatUnread++;
                    if (State.num(c.getString("createtime")) > State.num(chatTime)) chatTime = c.getString("createtime");
                }
                JSONObject last = latest.isEmpty() ? null : latest.get(0);
                a.put(new JSONObject().put("count", String.valueOf(unreadAll)).put("viewchat", String.valueOf(chatUnread))
                        .put("viewtime", chatTime));
                a.put(new JSONObject().put("lastname", last == null ? "" : last.getString("name")));
                a.put(new JSONObject().put("lastcontent", last == null ? "" : last.getString("content")));
                return r("200", "ok", a);
            }
            case "updatemessage":
            case "deletemessage": {
                List<JSONObject> l = State.where(st.orderMsgs, "sorder_id", p.get("sorder_id"));
                if (l.isEmpty()) return r("400", "消息不存在");
                for (JSONObject x : l) {
                    if (method.equals("deletemessage")) st.orderMsgs.remove(x);
                    else x.put("is_view", "1");
                }
                return r("200", "ok");
            }
            case "getmessage": {
                JSONArray a = new JSONArray();
                for (JSONObject x : newestFirst(State.where(st.orderMsgs, "sorder_id", p.get("sorder_id")), "createtime"))
                    if (m == null || x.getString("user_id").equals(m.getString("user_id"))) a.put(msgView(x).put("count", "0"));
                return r("200", "ok", a);
            }
            case "getnewpushchat": {
                if (m == null) return r("400", "用户不存在");
                List<JSONObject> l = newestFirst(State.where(st.chats, "user_id", m.getString("user_id")), "createtime");
                int unread = 0;
                for (JSONObject c : l) if (c.getString("is_view").equals("0")) unread++;
                // the badge counts what the message centre counts: unread chat and unread order messages
                for (JSONObject x : State.where(st.orderMsgs, "user_id", m.getString("user_id"))) if (x.getString("is_view").equals("0")) unread++;
                if ("1".equals(p.get("is_view"))) for (JSONObject c : l) c.put("is_view", "1");
                JSONArray a = new JSONArray();
                for (JSONObject c : page(l, pint(p, "page", 1), st.rule("chat_page_size", 20))) a.put(chatView(c));
                JSONObject admin = st.seed.getJSONObject("chat").getJSONObject("admin");
                return r("200", "ok", new JSONObject().put("chat", a).put("is_view_count", String.valueOf(unread))
                        .put("author", new JSONObject().put("admin", admin)));
            }
            case "addpushchat": {
                String c = p.get("content");
                if (m == null || c == null || c.trim().isEmpty()) return r("400", "发送失败");
                st.addChat(m.getString("user_id"), new JSONObject().put("type", "1").put("content", c).put("is_view", "1"));
                return r("200", "发送成功");
            }
            default:
                return r("404", "unknown method " + method);
        }
    }

    private JSONObject gift(String id) throws JSONException {
        JSONArray g = st.seed.getJSONArray("gifts");
        for (int i = 0; i < g.length(); i++) if (g.getJSONObject(i).getString("id").equals(id)) return g.getJSONObject(i);
        return null;
    }

    private static boolean inPk(JSONObject o, JSONObject m) throws JSONException {
        for (JSONObject b : State.where(st.bids, "order_id", o.getString("id")))
            if (b.getString("user_id").equals(m.getString("user_id")) && b.getString("status").equals("1")) return true;
        return false;
    }

    /** An order of the hall (getProdInfo2 item). */
    private JSONObject hallView(JSONObject o, JSONObject m) throws JSONException {
        JSONObject v = pick(o, "cat_id", "id", "order_no", "order_typeC", "arrv_status", "createtime", "status", "endtime", "price1",
                "arrv_time", "cause", "img_thumb", "title", "area", "address", "sign_building", "vague_add", "user_phone",
                "address_name", "orderimg");
        int taken = 0;
        for (JSONObject b : State.where(st.bids, "order_id", o.getString("id"))) if (!b.getString("status").equals("0")) taken++;
        v.put("skill_title", st.skillTitle(o.getString("cat_id"))).put("alreadynum", String.valueOf(taken))
                .put("has_skill", m == null || st.skills(m).contains(o.getString("cat_id")) ? "1" : "0");
        if (o.getString("status").equals("2")) v.put("sorder", State.s(o, "sorder"));
        return v;
    }

    /** A bid in getOrder21 (type "orderready"). */
    private JSONObject bidView(JSONObject b) throws JSONException {
        JSONObject o = st.orderOf(b);
        JSONObject v = pick(o, "img_thumb", "title", "area", "address", "address_name", "arrv_time", "cause", "price1")
                .put("type", "orderready").put("id", b.getString("id")).put("cart_id", o.getString("id"))
                .put("createtime", b.getString("createtime")).put("status", b.getString("status"))
                .put("updatetime", State.s(b, "updatetime")).put("total_price", b.getString("total_price"))
                .put("arrc_time", "null").put("mobile", o.getString("user_phone"))
                .put("orderinfo", pick(o, "order_no", "orderimg", "cause"));
        JSONArray list = new JSONArray();
        for (JSONObject x : State.where(st.bids, "order_id", o.getString("id"))) {
            if (x.getString("status").equals("0")) continue;
            JSONObject sm = st.member(x.getString("user_id"));
            list.put(new JSONObject().put("total_price", x.getString("total_price")).put("status", x.getString("status"))
                    .put("shifu", pick(sm, "nick", "is_company", "company_name", "truename", "face", "is_active_s", "phone")
                            .put("star", st.star(sm))));
        }
        v.put("shifulist", list);
        if (b.getString("status").equals("2")) {
            JSONObject s = State.find(st.sorders, "bid_id", b.getString("id"));
            v.put("sorderinfo", new JSONObject().put("status", State.s(s, "status")));
        }
        return v;
    }

    /** A work order in getOrder21 (type "order"). */
    private JSONObject sorderView(JSONObject s) throws JSONException {
        JSONObject o = st.orderOf(s);
        JSONObject k = s.optJSONObject("kehu"), f = s.optJSONObject("shifu");
        JSONObject kehu = new JSONObject().put("count", k == null ? "0" : "1"), shifu = new JSONObject().put("count", f == null ? "0" : "1");
        if (k != null) kehu = pick(k, "comments", "label", "star1", "createtime").put("count", "1")
                .put("userinfo", new JSONObject().put("face", "null").put("nick", o.getString("address_name")));
        if (f != null) shifu = pick(f, "comments", "createtime", "star1").put("count", "1");
        return pick(o, "img_thumb", "title", "area", "address", "address_name", "arrv_time", "cause", "order_no")
                .put("type", "order").put("id", s.getString("id")).put("cart_id", o.getString("id"))
                .put("createtime", s.getString("createtime")).put("status", s.getString("status"))
                .put("updatetime", s.getString("updatetime")).put("total_price", s.getString("total_price"))
                .put("arrc_time", s.getString("arrc_time")).put("price1", s.getString("price1"))
                .put("mobile", o.getString("user_phone")).put("location", o.getString("sign_building"))
                .put("orderinfo", new JSONObject().put("price1", s.getString("total_price")).put("orderimg", o.getString("orderimg")))
                .put("comment", new JSONObject().put("kehu", kehu).put("shifu", shifu));
    }

    /** An order message (OrderListMessage / getMessage item) with its work order's info. */
    private JSONObject msgView(JSONObject x) throws JSONException {
        JSONObject s = State.find(st.sorders, "id", x.getString("sorder_id"));
        JSONObject o = s == null ? null : st.orderOf(s);
        JSONObject v = pick(x, "id", "type", "name", "content", "is_view", "createtime", "updatetime", "sorder_id");
        if (o != null) v.put("info", pick(o, "title", "img_thumb", "area", "address", "order_no").put("link", "null")
                .put("province", o.getString("area")).put("total_price", State.yuan(State.paid(s)))
                .put("status", s.getString("status")).put("order_type", o.getString("order_typeC"))
                .put("cancel_cause", State.s(s, "cancel_cause")).put("cancel_result", State.s(s, "cancel_result"))
                .put("viewstatus", x.getString("is_view")));
        return v;
    }

    /** A chat entry for getNewPushChat. */
    private JSONObject chatView(JSONObject c) throws JSONException {
        String type = c.getString("type");
        JSONObject v = new JSONObject().put("type", type).put("createtime", c.getString("createtime"));
        // the app reads a member's line with the service's line after it: no one has answered, so that line is empty
        if (type.equals("1")) return v.put("content", c.getString("content")).put("chat", new JSONObject().put("type", "2")
                .put("content", "").put("createtime", c.getString("createtime")));
        if (type.equals("2")) return v.put("content", c.getString("content"));
        if (type.equals("4")) return v.put("title", c.getString("title")).put("stitle", c.getString("stitle"))
                .put("url", c.getString("url")).put("img_thumb", new JSONArray().put(new JSONObject().put("file", c.getString("img"))));
        v.put("name", c.getString("name")).put("content", c.getString("content"));
        JSONObject s = State.find(st.sorders, "id", c.optString("sorder_id")), b = State.find(st.bids, "id", c.optString("bid_id"));
        JSONObject o = s != null ? st.orderOf(s) : b != null ? st.orderOf(b) : null;
        if (o != null) v.put("orderinfo", new JSONObject().put("order_no", o.getString("order_no")).put("createtime", o.getString("createtime"))
                .put("total_price", s != null ? State.yuan(State.paid(s)) : b.getString("total_price")))
                .put("orderdetail", new JSONObject().put("mobile", o.getString("user_phone")));
        else if (c.has("orderinfo")) v.put("orderinfo", c.get("orderinfo")).put("orderdetail", c.get("orderdetail"));
        return v;
    }

    // ------------------------------------------------------------------------------------ files (GET of any host)

    private static void serveFile(HttpExchange ex, String path) throws IOException, JSONException {
        String lower = path.toLowerCase(Locale.ROOT);
        byte[] b;
        synchronized (st) {
            b = st.files.get(path);
        }
        if (b != null) send(ex, 200, lower.endsWith(".png") ? "image/png" : lower.endsWith(".pdf") ? "application/pdf" : "image/jpeg", b);
        else if (lower.endsWith(".apk")) send(ex, 200, "application/vnd.android.package-archive", apk());
        else if (lower.endsWith(".pdf")) send(ex, 200, "application/pdf", pdf(path));
        else if (lower.matches(".*\\.(png|jpe?g|gif|webp|bmp)$")) send(ex, 200, "image/png",
                new File(ART, path).isFile() ? Files.readAllBytes(new File(ART, path).toPath()) : png(32, 32, 0xd8d8d8));
        else send(ex, 200, "text/html; charset=utf-8", page(path).getBytes(StandardCharsets.UTF_8));
    }

    /** Pictures the backend holds (pop-ups, the default face), beside the stand-in under their URL paths. */
    private static final File ART = new File("stubs/server/backend");

    private static String page(String path) throws JSONException {
        String title = "页面", body = path;
        Matcher m;
        synchronized (st) {
            m = Pattern.compile("upShowPic(?:/user_id/(\\w+))?|^/contract/(\\w+)/").matcher(path);
            if (m.find()) {
                JSONObject u = st.member(m.group(1) != null ? m.group(1) : m.group(2));
                title = "师傅版服务协议";
                body = "<p>甲方：云帆平台　乙方：" + (u == null ? "________" : State.s(u, "truename") + "（" + State.s(u, "phone") + "）")
                        + "</p><p>乙方通过平台承接上门服务订单，按约定时间上门、按报价收费，遵守平台服务规范。</p>"
                        + (u == null ? "" : "<p>签署状态：" + ("1".equals(State.s(u, "sign_status")) ? "已签署" : "未签署") + "</p>")
                        + (u != null && u.has("_signimg") ? "<p>乙方签名：<img src=\"" + u.getString("_signimg") + "\"></p>" : "");
            } else if ((m = Pattern.compile("/guide/(\\w+)\\.html").matcher(path)).find()) {
                JSONArray g = st.seed.getJSONArray("guides");
                for (int i = 0; i < g.length(); i++)
                    if (g.getJSONObject(i).getString("id").equals(m.group(1))) {
                        title = g.getJSONObject(i).getString("title");
                        body = "<p>" + g.getJSONObject(i).getString("content") + "</p>";
                    }
            } else if (path.endsWith("/index/agreement")) {
                title = "用户协议";
                body = "<p>欢迎使用师傅端。注册或登入即表示您同意本协议。</p><p>一、您应提供真实的身份信息，并妥善保管账号和密码。</p>"
                        + "<p>二、您通过平台承接上门服务订单，按约定时间上门、按报价收费，遵守平台服务规范。</p>"
                        + "<p>三、平台依法保护您的个人信息，仅为提供服务而使用。</p>";
            } else if ((m = Pattern.compile("/gift/(\\w+)\\.html").matcher(path)).find()) {
                JSONArray g = st.seed.getJSONArray("gifts");
                for (int i = 0; i < g.length(); i++)
                    if (g.getJSONObject(i).getString("id").equals(m.group(1))) {
                        title = g.getJSONObject(i).getString("sn");
                        body = "<p>" + g.getJSONObject(i).getString("intro") + "</p><p>" + g.getJSONObject(i).getString("price") + " 叮咣币</p>";
                    }
            }
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title
                + "</h3>" + body + "</body></html>";
    }

    private static byte[] apkBytes;

    private static synchronized byte[] apk() {
        if (apkBytes == null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (ZipOutputStream z = new ZipOutputStream(out)) {
                    z.putNextEntry(new ZipEntry("README.txt"));
                    z.write("Update package served by the backend stand-in.\n".getBytes(StandardCharsets.US_ASCII));
                    z.closeEntry();
                }
                apkBytes = out.toByteArray();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return apkBytes;
    }

    /** A one-page PDF naming the document and the member it was made for. */
    private static byte[] pdf(String path) {
        String text = ("Service agreement document " + path).replaceAll("[()\\\\]", "");
        String content = "BT /F1 12 Tf 40 780 Td (" + text + ") Tj ET";
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        int[] off = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            off[i] = b.length();
            b.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = b.length();
        b.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : off) b.append(String.format(Locale.ROOT, "%010d 00000 n \n", o));
        b.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A plain RGB PNG of one colour (the picture for any image path the stand-in does not keep). */
    private static byte[] png(int w, int h, int rgb) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8 & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        Deflater d = new Deflater();
        d.setInput(raw.toByteArray());
        d.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) z.write(buf, 0, d.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(out, "IHDR", new byte[]{0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int n = data.length;
        long c = crc.getValue();
        out.write(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n}, 0, 4);
        out.write(t, 0, 4);
        out.write(data, 0, n);
        out.write(new byte[]{(byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c}, 0, 4);
    }
}
