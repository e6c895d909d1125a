// Stand-in for the app's backend (www.service.example): the state it keeps in memory, seeded from seed.json.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the backend's whole data set in memory as lists of JSONObject rows, with most values
 * stored as strings. The constructor loads the seed. tick() moves time-driven states forward
 * before each request. The ledger and message helpers below write the balance, coin, chat and
 * order-message rows that go with each change.
 */
final class State {
    /** Seed numbers under these keys are seconds from start (negative = past); they are stored as absolute seconds. */
    private static final Set<String> TIME_KEYS = new HashSet<>(Arrays.asList("createtime", "updatetime", "endtime",
            "arrv_time", "pk_end", "best_time", "sorder", "begintime", "arrc_time", "_review_at"));

    /**
     * The seed stays available after loading: newMember, skillTitle and customerPays read
     * member_defaults, chat, skills and customer_review from it later.
     */
    final JSONObject seed;
    final JSONObject rules;
    /**
     * Keyed by user_id and kept in insertion order; memberByPhone has no index and scans these
     * values in turn.
     */
    final Map<String, JSONObject> members = new LinkedHashMap<>();
    final List<JSONObject> orders = new ArrayList<>(), bids = new ArrayList<>(), sorders = new ArrayList<>(),
            comments = new ArrayList<>(), warnings = new ArrayList<>(), money = new ArrayList<>(), coins = new ArrayList<>(),
            giftRecords = new ArrayList<>(), orderMsgs = new ArrayList<>(), chats = new ArrayList<>(),
            devices = new ArrayList<>(), promotions = new ArrayList<>(), withdrawals = new ArrayList<>(),
            releases = new ArrayList<>();
    /** Files kept by path (uploads), served back on any host. */
    final Map<String, byte[]> files = new HashMap<>();
    /**
     * One counter feeds every generated id. id() increments it before reading, so the first
     * generated id is "1001".
     */
    private int seq = 1000;

    /**
     * The load order matters. Members come first because newMember needs the seed's chat section.
     * Bids must be loaded before the PK fix-up over orders. Orders must be present before seeded
     * customer reviews are copied, since each copy takes the order's address_name.
     */
    State(JSONObject seed) throws JSONException {
        this.seed = seed;
        rules = seed.getJSONObject("rules");
        JSONArray ms = seed.getJSONArray("members");
        for (int i = 0; i < ms.length(); i++) {
            JSONObject m = fix(ms.getJSONObject(i));
            newMember(m.getString("phone"), m.getString("password"), m);
        }
        load("orders", orders);
        load("bids", bids);
        for (JSONObject o : orders) {
            // The earliest creation time among the order's active bids (status "1"); it stays
            // Long.MAX_VALUE when there are none.
            long first = Long.MAX_VALUE;
            for (JSONObject b : where(bids, "order_id", o.getString("id")))
                if (b.getString("status").equals("1")) first = Math.min(first, num(b.getString("createtime")));
            // An open order with active bids but no pk_end gets one: pk_seconds (default 1800)
            // after its first bid, but never earlier than now. A first bid 600 s ago gives pk_end
            // = now + 1200.
            if (!o.has("pk_end") && first != Long.MAX_VALUE && o.getString("status").equals("1"))
                o.put("pk_end", String.valueOf(Math.max(now(), first + rule("pk_seconds", 1800))));
            // While a PK runs, endtime shows the PK end and the order's own deadline waits in
            // _open_until; settle() puts it back.
            if (o.has("pk_end")) o.put("_open_until", o.getString("endtime")).put("endtime", o.getString("pk_end"));
        }
        load("sorders", sorders);
        load("comments", comments);
        load("warnings", warnings);
        load("money", money);
        load("coins", coins);
        load("promotions", promotions);
        load("releases", releases);
        load("order_msgs", orderMsgs);
        List<JSONObject> notices = new ArrayList<>();
        load("notices", notices);
        // Seeded notices become type "3" chat rows; addChat overwrites any seeded id with a fresh
        // one.
        for (JSONObject n : notices) addChat(n.getString("user_id"), n.put("type", "3"));
        // Each work order seeded with a customer review ("kehu") also yields a row in comments, so
        // memberView and star() count it like a review made at run time.
        for (JSONObject s : sorders) {
            JSONObject k = s.optJSONObject("kehu");
            if (k != null) {
                JSONObject o = find(orders, "id", s.getString("order_id"));
                comments.add(new JSONObject(k.toString()).put("user_id", s.getString("user_id"))
                        .put("sorder_id", s.getString("id")).put("face", "null").put("nick", o.getString("address_name")));
            }
        }
    }

    /**
     * A missing seed key adds nothing. Rows without an id get a generated one.
     */
    private void load(String key, List<JSONObject> into) throws JSONException {
        JSONArray a = seed.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = fix(a.getJSONObject(i));
            if (!o.has("id")) o.put("id", id());
            into.add(o);
        }
    }

    /**
     * Copies a seed object, recursing into nested objects but not into arrays. A number under a
     * TIME_KEYS name becomes an absolute time string: endtime -3600 becomes String.valueOf(now() -
     * 3600). Strings and other values are copied unchanged.
     */
    private JSONObject fix(JSONObject src) throws JSONException {
        JSONObject o = new JSONObject();
        for (Iterator<String> it = src.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = src.get(k);
            if (v instanceof JSONObject) v = fix((JSONObject) v);
            else if (v instanceof Number && TIME_KEYS.contains(k)) v = String.valueOf(now() + ((Number) v).longValue());
            o.put(k, v);
        }
        return o;
    }

    /** Seconds that the tests and the start let pass beyond the wall clock (the customer's and the reviewer's time). */
    static long skipped;

    /**
     * Wall-clock seconds plus skipped, so raising skipped moves every deadline checked in tick()
     * closer.
     */
    static long now() {
        return System.currentTimeMillis() / 1000 + skipped;
    }

    static String nowS() {
        return String.valueOf(now());
    }

    String id() {
        return String.valueOf(++seq);
    }

    int rule(String k, int def) {
        return rules.optInt(k, def);
    }

    // ---------------------------------------------------------------- lookups

    static JSONObject find(List<JSONObject> l, String k, String v) {
        // Returns the first row whose value under k equals v as a string. A null v, or a row
        // without k, never matches.
        if (v == null) return null;
        for (JSONObject o : l) if (v.equals(o.optString(k, null))) return o;
        return null;
    }

    static List<JSONObject> where(List<JSONObject> l, String k, String v) {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject o : l) if (v != null && v.equals(o.optString(k, null))) r.add(o);
        return r;
    }

    /**
     * A missing object or key reads as the string "null", the same text the rows store for absent
     * values.
     */
    static String s(JSONObject o, String k) {
        return o == null ? "null" : o.optString(k, "null");
    }

    /**
     * Parses decimals and rounds them: "12.5" gives 13. Unparsable or null input gives 0, because
     * NumberFormatException and NullPointerException are both RuntimeExceptions.
     */
    static long num(String v) {
        try {
            return Math.round(Double.parseDouble(v));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * Converts a yuan string to fen: "12.34" gives 1234. Rounding avoids the float result
     * 1233.999…; bad input gives 0.
     */
    static long fen(String yuan) {
        try {
            return Math.round(Double.parseDouble(yuan) * 100);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * 1234 fen gives "12.34"; Locale.ROOT keeps the decimal point whatever the device locale.
     */
    static String yuan(long fen) {
        return String.format(Locale.ROOT, "%.2f", fen / 100.0);
    }

    JSONObject member(String id) {
        return id == null ? null : members.get(id);
    }

    JSONObject memberByPhone(String phone) {
        for (JSONObject m : members.values()) if (m.optString("phone").equals(phone)) return m;
        return null;
    }

    /**
     * A missing key counts as 0. The sum is written back as an integer string, so a stored "3.6"
     * plus 1 becomes "5".
     */
    void add(JSONObject o, String k, long delta) throws JSONException {
        o.put(k, String.valueOf(num(o.optString(k, "0")) + delta));
    }

    // ---------------------------------------------------------------- members

    JSONObject newMember(String phone, String password, JSONObject fields) throws JSONException {
        // The member starts as a fresh copy of member_defaults. The given fields are applied
        // afterwards, so seed values override the phone-based nick, the password and best_time.
        JSONObject m = new JSONObject(seed.getJSONObject("member_defaults").toString());
        // A seeded user_id is kept. Otherwise a new id is drawn, which also advances the counter
        // used for trade numbers.
        String uid = fields != null && fields.has("user_id") ? fields.getString("user_id") : id();
        m.put("user_id", uid).put("phone", phone).put("password", password).put("nick", phone).put("best_time", nowS());
        if (fields != null) for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
            String k = it.next();
            m.put(k, fields.get(k));
        }
        members.put(uid, m);
        // Every new member starts with a read greeting (type "2") dated best_time, plus one type
        // "4" card per seed entry. fix() makes the cards' relative times absolute.
        JSONObject chat = seed.getJSONObject("chat");
        addChat(uid, new JSONObject().put("type", "2").put("content", chat.getString("greeting"))
                .put("createtime", m.getString("best_time")).put("is_view", "1"));
        JSONArray cards = chat.getJSONArray("cards");
        for (int i = 0; i < cards.length(); i++) {
            JSONObject c = fix(cards.getJSONObject(i));
            addChat(uid, c.put("type", "4"));
        }
        return m;
    }

    /** getMember's data: every stored field except the private ones, plus the counted ones (orders paid, star). */
    JSONObject memberView(JSONObject m) throws JSONException {
        // Keys starting with "_" and the password are left out; those fields are private to the
        // backend.
        JSONObject v = new JSONObject();
        for (Iterator<String> it = m.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.startsWith("_") && !k.equals("password")) v.put(k, m.get(k));
        }
        String uid = m.getString("user_id");
        int ongoing = 0, pk = 0, rank = 1, paid = 0;
        // Work orders with a status found in "123" count as ongoing, and those found in "45" as
        // paid.
        for (JSONObject s : where(sorders, "user_id", uid))
            if ("123".contains(s.getString("status"))) ongoing++;
            else if ("45".contains(s.getString("status"))) paid++;
        for (JSONObject b : where(bids, "user_id", uid)) if (b.getString("status").equals("1")) pk++;
        // Rank is 1 plus the number of members with more pay_points, so equal points share a rank.
        // With points 80, 80 and 50, both 80s are rank 1 and the 50 is rank 3.
        for (JSONObject o : members.values()) if (num(o.optString("pay_points")) > num(m.optString("pay_points"))) rank++;
        int[] stars = new int[5];
        // star1 is clamped into 1..5 before it picks a histogram slot: "0" counts as one star and
        // "7" as five.
        for (JSONObject c : where(comments, "user_id", uid)) stars[(int) Math.max(1, Math.min(5, num(c.optString("star1"))))-1]++;
        JSONObject pinjia = new JSONObject();
        for (int i = 0; i < 5; i++) pinjia.put("star" + (i + 1), String.valueOf(stars[i]));
        return v.put("ordernum", String.valueOf(paid)).put("star", star(m))
                .put("ordercounts", String.valueOf(ongoing)).put("readycounts", String.valueOf(pk))
                .put("tstimes", String.valueOf(where(warnings, "user_id", uid).size()))
                .put("dg_coin_rank", String.valueOf(rank)).put("score", new JSONObject().put("pinjia", pinjia));
    }

    /** The mean of the member's evaluations, or its stored star while it has none. */
    String star(JSONObject m) throws JSONException {
        // With reviews of 5 and 4 stars this returns "4.5". With no reviews it returns the stored
        // star, or "" if there is none.
        double sum = 0;
        List<JSONObject> mine = where(comments, "user_id", m.getString("user_id"));
        for (JSONObject c : mine) sum += Double.parseDouble(c.getString("star1"));
        return mine.isEmpty() ? m.optString("star") : String.format(Locale.ROOT, "%.1f", sum / mine.size());
    }

    /** What the customer pays for a work order: the bid and the extra fee (price1, fen). */
    static long paid(JSONObject s) {
        // total_price is a yuan string converted to fen, while price1 is added as fen directly.
        // Example: "100.00" and "500" give 10500; a price1 of "null" adds nothing.
        return fen(s.optString("total_price")) + (s.optString("price1").equals("null") ? 0 : num(s.optString("price1")));
    }

    boolean approved(JSONObject m) {
        String a = m.optString("is_active");
        return a.equals("2") || a.equals("3");
    }

    /**
     * skill_id is '#'-separated. An empty value yields a set holding just "".
     */
    Set<String> skills(JSONObject m) {
        return new HashSet<>(Arrays.asList(m.optString("skill_id").split("#")));
    }

    /**
     * Searches the cats of every skill group. An unknown id gives the string "null".
     */
    String skillTitle(String catId) throws JSONException {
        JSONArray a = seed.getJSONArray("skills");
        for (int i = 0; i < a.length(); i++) {
            JSONArray c = a.getJSONObject(i).getJSONArray("cats");
            for (int j = 0; j < c.length(); j++)
                if (c.getJSONObject(j).getString("id").equals(catId)) return c.getJSONObject(j).getString("title");
        }
        return "null";
    }

    // ---------------------------------------------------------------- ledgers and messages

    /** A balance movement: frozen_money (the balance the app shows and withdraws from) changes by delta fen. */
    JSONObject moneyRow(JSONObject m, long delta, String amount, String type, String typeName, String title, String orderId)
            throws JSONException {
        // The balance changes before the row is recorded. The row's amount is whatever string the
        // caller passes.
        add(m, "frozen_money", delta);
        // id() runs first in this chain, so trade_no ends with the same number as the row's id:
        // time 500 and id 1042 give "T5001042".
        JSONObject r = new JSONObject().put("id", id()).put("user_id", m.getString("user_id")).put("channel", "1")
                .put("trade_no", "T" + now() + seq).put("order_id", orderId).put("amount", amount).put("createtime", nowS())
                .put("type", type).put("type_name", typeName).put("title", title);
        money.add(r);
        return r;
    }

    /**
     * A zero change writes no row. The amount carries its sign: 10 is stored as "+10" and -5 as
     * "-5".
     */
    void coin(JSONObject m, long delta, String type, String title) throws JSONException {
        if (delta == 0) return;
        add(m, "pay_points", delta);
        coins.add(new JSONObject().put("id", id()).put("user_id", m.getString("user_id")).put("channel", title)
                .put("amount", (delta > 0 ? "+" : "") + delta).put("createtime", nowS()).put("type", type));
    }

    /**
     * Mutates the object passed in, replacing any id and user_id. A row with no createtime gets
     * now, and one with no is_view starts unread.
     */
    void addChat(String uid, JSONObject c) throws JSONException {
        c.put("id", id()).put("user_id", uid);
        if (!c.has("createtime")) c.put("createtime", nowS());
        if (!c.has("is_view")) c.put("is_view", "0");
        chats.add(c);
    }

    /**
     * Type "3" notice. Absent work order or bid ids are stored as "null".
     */
    void notice(String uid, String name, String content, String sorderId, String bidId) throws JSONException {
        addChat(uid, new JSONObject().put("type", "3").put("name", name).put("content", content)
                .put("sorder_id", sorderId == null ? "null" : sorderId).put("bid_id", bidId == null ? "null" : bidId));
    }

    /**
     * An unread type "1" message attached to a work order and addressed to its master.
     */
    void orderMsg(JSONObject s, String name, String content) throws JSONException {
        orderMsgs.add(new JSONObject().put("id", id()).put("user_id", s.getString("user_id")).put("type", "1")
                .put("name", name).put("content", content).put("is_view", "0").put("createtime", nowS())
                .put("updatetime", nowS()).put("sorder_id", s.getString("id")));
    }

    JSONObject orderOf(JSONObject sorderOrBid) {
        return find(orders, "id", sorderOrBid.optString("order_id"));
    }

    // ---------------------------------------------------------------- time-driven changes

    /** Runs before every request: PK results, simulated customer payments, reviews. */
    void tick() throws JSONException {
        // Changes happen only when a request arrives, because nothing else calls tick. Iterating
        // over a copy keeps the loop separate from the order list.
        long now = now();
        for (JSONObject o : new ArrayList<>(orders)) {
            if (!o.getString("status").equals("1")) continue;
            if (o.has("pk_end")) {
                if (now >= num(o.getString("pk_end"))) settle(o);
            } else if (now >= num(o.getString("endtime"))) {
                o.put("status", "0");
            }
        }
        // A work order waiting for payment (status "3") is paid once its _pay_at time has come.
        for (JSONObject s : sorders)
            if (s.getString("status").equals("3") && s.has("_pay_at") && now >= s.getLong("_pay_at")) customerPays(s);
        // A member's submission is reviewed review_seconds (default 30) after _review_at.
        for (JSONObject m : members.values())
            if (m.has("_review_at") && now >= m.getLong("_review_at") + rule("review_seconds", 30)) review(m);
    }

    /** Ends a PK: the seed's rule picks the winner, who gets a work order (sorder). */
    void settle(JSONObject o) throws JSONException {
        // Dropping pk_end first stops tick() from settling this order again.
        o.remove("pk_end");
        JSONObject win = null;
        List<JSONObject> active = new ArrayList<>();
        boolean first = rules.optString("winner").equals("first_bid");
        for (JSONObject b : where(bids, "order_id", o.getString("id"))) {
            if (!b.getString("status").equals("1")) continue;
            active.add(b);
            if (win == null || better(b, win, first)) win = b;
        }
        // Restores the order's own deadline saved when the PK started.
        o.put("endtime", o.optString("_open_until", o.getString("endtime")));
        // With no active bid, the order stays open until that deadline and expires once it has
        // passed.
        if (win == null) {
            if (now() >= num(o.getString("endtime"))) o.put("status", "0");
            return;
        }
        // The order becomes taken (status "2"), and the winner gets a new work order in status "1"
        // at the winning bid's price.
        o.put("status", "2").put("sorder", nowS());
        JSONObject s = new JSONObject().put("id", id()).put("order_id", o.getString("id")).put("bid_id", win.getString("id"))
                .put("user_id", win.getString("user_id")).put("status", "1").put("total_price", win.getString("total_price"))
                .put("price1", "null").put("arrc_time", "null").put("createtime", nowS()).put("updatetime", nowS());
        sorders.add(s);
        // The winning bid becomes "2" and every other active bid "3". Each bidder gets a notice,
        // and only the winner's notice carries the work order id.
        for (JSONObject b : active) {
            boolean w = b == win;
            b.put("status", w ? "2" : "3").put("updatetime", nowS());
            notice(b.getString("user_id"), w ? "PK成功提醒" : "PK失败提醒", (w ? "恭喜您在PK中胜出，订单：" : "很遗憾PK未成功，订单：")
                    + o.getString("title"), w ? s.getString("id") : null, b.getString("id"));
        }
        orderMsg(s, "订单消息提醒", "抢单成功：" + o.getString("title"));
    }

    /**
     * Unless the rule is "first_bid", the lower price wins, and a zero or unparsable price ranks
     * last. Equal prices, or the first_bid rule, fall back to the earlier bid; full ties keep the
     * current one. Example: 120.00 at t=10 against 100.00 at t=20 picks 100.00, while first_bid
     * picks the t=10 bid.
     */
    private static boolean better(JSONObject b, JSONObject cur, boolean first) {
        if (!first) {
            long p = fen(b.optString("total_price")), q = fen(cur.optString("total_price"));
            if (p == 0) p = Long.MAX_VALUE;
            if (q == 0) q = Long.MAX_VALUE;
            if (p != q) return p < q;
        }
        return num(b.optString("createtime")) < num(cur.optString("createtime"));
    }

    /** The customer (simulated) pays a work order waiting for payment and rates the master. */
    void customerPays(JSONObject s) throws JSONException {
        // Removing _pay_at stops tick() from paying this work order twice.
        s.remove("_pay_at");
        JSONObject m = member(s.getString("user_id")), o = orderOf(s);
        // The amount is in fen. 10500 is credited to both frozen_money and memb_money and recorded
        // as amount "10500", while the message shows "105.00".
        long total = paid(s);
        s.put("status", "4").put("updatetime", nowS());
        moneyRow(m, total, String.valueOf(total), "1", "订单收入", o.getString("title"), s.getString("id"));
        add(m, "memb_money", total);
        coin(m, rule("pay_coin_reward", 10), "2", "订单支付奖励");
        JSONObject review = seed.getJSONObject("customer_review");
        // The seed's fixed review is stored on the work order and copied into comments, where it
        // counts toward star() and the histogram.
        JSONObject k = new JSONObject().put("comments", review.getString("comments")).put("label", review.getString("label"))
                .put("star1", review.getString("star1")).put("createtime", nowS());
        s.put("kehu", k);
        comments.add(new JSONObject(k.toString()).put("user_id", m.getString("user_id")).put("sorder_id", s.getString("id"))
                .put("face", "null").put("nick", o.getString("address_name")));
        orderMsg(s, "订单支付提醒", "客户已支付¥" + yuan(total));
        notice(m.getString("user_id"), "订单支付提醒", "客户已支付订单：" + o.getString("title"), s.getString("id"), null);
    }

    /** Review of what a member submitted: identity (is_active), skills, car sticker. */
    void review(JSONObject m) throws JSONException {
        // Clearing _review_at means a member is reviewed once per submission.
        m.remove("_review_at");
        String a = m.optString("is_active");
        if (a.equals("1") || a.equals("3")) {
            // A submission that asked for an upgrade (_upgrade) also turns the member into a
            // company.
            if (m.optBoolean("_upgrade")) m.put("is_company", "1");
            m.remove("_upgrade");
            m.put("is_active", "2");
            // The identity id is derived from the user id: user 1001 gets "EQB11001", with
            // sign_status reset to "0".
            if (m.optString("is_eqb").equals("0")) m.put("is_eqb", "1").put("eqb_id", "EQB" + (10000 + num(m.getString("user_id"))))
                    .put("sign_status", "0");
        }
        // Pending skill and car-sticker requests ("1") are approved ("2").
        if (m.optString("skill_req_status").equals("1")) m.put("skill_req_status", "2");
        if (m.optString("chetie").equals("1")) m.put("chetie", "2");
    }
}
