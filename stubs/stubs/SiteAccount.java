// Stand-in for the account part of the app's site: the product catalogue and each account's orders
// with their usage figures (billing answers unpaid: an order stays unpaid, only a test's own call
// to markPaid pays it; /pay.php, the payment address, tells the order's status and changes
// nothing), API keys (the full key is answered once, state keeps its prefix), support tickets and
// replies (support's answer is a test's own call), the contact form, the site's announcement and
// who has seen it, and each account's access settings (detail_access, user_limits) as staff set
// them in account.data. Everything is kept in memory.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SiteAccount {
    static final Map<Site, SiteAccount> parts = new ConcurrentHashMap<>();
    final Site site;
    public final JSONArray products = new JSONArray();
    public final List<JSONObject> contacts = Collections.synchronizedList(new ArrayList<>());
    public final JSONObject announcement = new JSONObject();

    SiteAccount(Site site) { this.site = site; }

    public static SiteAccount of(Site site) { return parts.get(site); }

    static void register(Site site) throws Exception {
        SiteAccount part = new SiteAccount(site);
        parts.put(site, part);
        part.products.put(product(1, "پایه", "۵۰۰ هزار توکن و ۲۰ تصویر در ماه", 290000, true))
                .put(product(2, "حرفه‌ای", "۳ میلیون توکن، ۱۵۰ تصویر و تحقیق عمیق در ماه", 890000, true))
                .put(product(3, "سازمانی", "سهمیهٔ تیمی؛ فروش از راه قرارداد", 4900000, false));
        part.announcement.put("text", "").put("revision", 0);
        site.state.add(part::state);
        site.actions.put("order_create", r -> part.createOrder(r.signedIn(), Long.parseLong("0" + r.field("product_id"))));
        site.actions.put("api_key_create", part::createKey);
        site.actions.put("api_key_revoke", part::revokeKey);
        site.actions.put("api_key_rotate", part::rotateKey);
        site.actions.put("api_key_delete", part::deleteKey);
        site.actions.put("ticket", part::ticket);
        site.actions.put("ticket_reply", part::reply);
        site.actions.put("contact", part::contact);
        site.actions.put("announcement_seen", part::seen);
        site.server.createContext("/pay.php", part::pay);
    }

    static JSONObject product(long id, String name, String description, double price, boolean open) {
        try {
            return new JSONObject().put("id", id).put("name", name).put("description", description).put("price", price).put("purchase_open", open);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    static JSONArray list(Site.Account a, String key) { return (JSONArray) a.data.computeIfAbsent(key, k -> new JSONArray()); }

    static JSONObject find(JSONArray items, long id) {
        for (int i = 0; i < items.length(); i++) if (items.optJSONObject(i).optLong("id") == id) return items.optJSONObject(i);
        return null;
    }

    void state(Site.Request request, JSONObject state) throws Exception {
        state.put("products", products).put("now", now());
        Site.Account a = request.account();
        if (a == null) return;
        synchronized (a) {
            state.put("orders", new JSONArray(list(a, "orders").toString())).put("tickets", new JSONArray(list(a, "tickets").toString()));
            JSONArray keys = new JSONArray();
            JSONArray records = list(a, "api_keys");
            for (int i = 0; i < records.length(); i++) {
                JSONObject key = new JSONObject(records.get(i).toString());
                key.remove("hash");
                keys.put(key);
            }
            state.put("api_keys", keys);
        }
        state.put("detail_access", a.data.getOrDefault("detail_access", new JSONObject().put("features", new JSONObject()).put("api_key_purchases", true)));
        state.put("user_limits", a.data.getOrDefault("user_limits", new JSONObject().put("enabled", false)));
        synchronized (announcement) {
            long seen = (Long) a.data.getOrDefault("announcement_seen", 0L);
            if (!announcement.optString("text").isEmpty() && announcement.optLong("revision") > seen) state.put("announcement", new JSONObject(announcement.toString()));
        }
    }

    // ---- orders and billing ----

    /** A new unpaid order for the product, with the address where it would be paid. */
    public JSONObject createOrder(Site.Account a, long productId) throws Exception {
        JSONObject product = find(products, productId);
        if (product == null) throw new Site.Refusal(404, "product", "این بسته پیدا نشد.");
        if (!product.optBoolean("purchase_open", true)) throw new Site.Refusal(403, "purchase_closed", "فروش این بسته بسته است.");
        long id = site.nextId();
        JSONObject order = new JSONObject().put("id", id).put("product_id", productId).put("plan", new JSONObject(product.toString()))
                .put("amount", product.optDouble("price")).put("status", "unpaid").put("created", now()).put("activated", 0)
                .put("used_input", 0).put("used_output", 0).put("used_images", 0).put("used_search", 0).put("used_credit", 0)
                .put("payment_url", site.address() + "/pay.php?order=" + id);
        synchronized (a) { list(a, "orders").put(order); }
        return new JSONObject().put("order", order).put("payment_url", order.getString("payment_url"));
    }

    /** The payment address: billing answers unpaid, so it only tells the order's status. */
    void pay(HttpExchange exchange) throws IOException {
        try {
            String query = exchange.getRequestURI().getQuery();
            long id = Long.parseLong("0" + (query == null ? "" : query.replaceAll("\\D", "")));
            for (Site.Account a : site.accounts.values()) synchronized (a) {
                JSONObject order = find(list(a, "orders"), id);
                if (order != null) { Site.send(exchange, 200, new JSONObject().put("order", id).put("status", order.getString("status"))); return; }
            }
            Site.send(exchange, 404, new JSONObject().put("error", "سفارش پیدا نشد.").put("code", "order"));
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    /** Counts an answer against the account's newest paid order: words in and out, an image, a web search. */
    public void use(Site.Account a, int input, int output, boolean image, boolean web) throws Exception {
        synchronized (a) {
            JSONArray orders = list(a, "orders");
            for (int i = orders.length() - 1; i >= 0; i--) {
                JSONObject o = orders.getJSONObject(i);
                if (!"paid".equals(o.optString("status"))) continue;
                o.put("used_input", o.optLong("used_input") + input).put("used_output", o.optLong("used_output") + output)
                        .put("used_images", o.optInt("used_images") + (image ? 1 : 0)).put("used_search", o.optInt("used_search") + (web ? 1 : 0))
                        .put("used_credit", o.optDouble("used_credit") + 2 * (input + output));
                return;
            }
        }
    }

    /** A test's own call: the order is paid. */
    public void markPaid(Site.Account a, long orderId) throws Exception {
        synchronized (a) { find(list(a, "orders"), orderId).put("status", "paid").put("paid", now()); }
    }

    // ---- API keys ----

    static boolean keysOpen(Site.Account a) {
        JSONObject detail = (JSONObject) a.data.get("detail_access");
        JSONObject features = detail == null ? null : detail.optJSONObject("features");
        return (detail == null || detail.optBoolean("api_key_purchases", true)) && (features == null || features.optBoolean("api", true));
    }

    JSONObject issue(Site.Account a, String name, JSONArray scopes, int days) throws Exception {
        if (!keysOpen(a)) throw new Site.Refusal(403, "keys_closed", "صدور کلید API برای این حساب بسته است.");
        String key = "nk_live_" + site.token(20);
        JSONObject record = new JSONObject().put("id", site.nextId()).put("name", name).put("prefix", key.substring(0, 12))
                .put("status", "active").put("scopes", scopes).put("days", days).put("created", now()).put("expires", now() + days * 86400L)
                .put("hash", hex(MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"))));
        list(a, "api_keys").put(record);
        return new JSONObject().put("key", key).put("id", record.getLong("id"));
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b & 0xff));
        return s.toString();
    }

    JSONObject createKey(Site.Request r) throws Exception {
        Site.Account a = r.signedIn();
        String name = r.field("name").trim();
        JSONArray scopes = new JSONArray(r.field("scopes").isEmpty() ? "[]" : r.field("scopes"));
        int days = Integer.parseInt("0" + r.field("expires_days").replaceAll("\\D", ""));
        if (name.isEmpty() || scopes.length() == 0 || days < 1 || days > 365) throw new Site.Refusal(400, "invalid", "نام، دسترسی‌ها و مدت معتبر لازم است.");
        synchronized (a) { return issue(a, name, scopes, days); }
    }

    JSONObject key(Site.Account a, Site.Request r) throws Site.Refusal {
        JSONObject key = find(list(a, "api_keys"), Long.parseLong("0" + r.field("id")));
        if (key == null) throw new Site.Refusal(404, "key", "کلید پیدا نشد.");
        return key;
    }

    JSONObject revokeKey(Site.Request r) throws Exception {
        Site.Account a = r.signedIn();
        synchronized (a) { key(a, r).put("status", "revoked"); }
        return new JSONObject().put("ok", true);
    }

    JSONObject rotateKey(Site.Request r) throws Exception {
        Site.Account a = r.signedIn();
        synchronized (a) {
            JSONObject old = key(a, r);
            if (!"active".equals(old.optString("status"))) throw new Site.Refusal(409, "inactive", "فقط کلید فعال جایگزین می‌شود.");
            JSONObject fresh = issue(a, old.getString("name"), old.getJSONArray("scopes"), old.getInt("days"));
            old.put("status", "revoked");
            return fresh;
        }
    }

    JSONObject deleteKey(Site.Request r) throws Exception {
        Site.Account a = r.signedIn();
        synchronized (a) {
            JSONArray keys = list(a, "api_keys");
            JSONObject key = key(a, r);
            for (int i = 0; i < keys.length(); i++) if (keys.get(i) == key) keys.remove(i);
        }
        return new JSONObject().put("ok", true);
    }

    // ---- tickets and contact ----

    JSONObject message(String from, String text) throws Exception {
        return new JSONObject().put("id", site.nextId()).put("from", from).put("text", text).put("created", now());
    }

    JSONObject ticket(Site.Request r) throws Exception {
        Site.Account a = r.signedIn();
        String subject = r.field("subject").trim(), text = r.field("message").trim();
        if (subject.isEmpty() || text.isEmpty()) throw new Site.Refusal(400, "invalid", "موضوع و متن تیکت لازم است.");
        JSONObject ticket = new JSONObject().put("id", site.nextId()).put("subject", subject)
                .put("category", r.field("category").isEmpty() ? "other" : r.field("category")).put("status", "open")
                .put("created", now()).put("closed", 0).put("messages", new JSONArray().put(message("user", text)));
        synchronized (a) { list(a, "tickets").put(ticket); }
        return new JSONObject().put("ticket", ticket);
    }

    JSONObject reply(Site.Request r) throws Exception {
        Site.Account a = r.signedIn();
        String text = r.field("message").trim();
        if (text.isEmpty()) throw new Site.Refusal(400, "invalid", "متن پاسخ لازم است.");
        synchronized (a) {
            JSONObject ticket = find(list(a, "tickets"), Long.parseLong("0" + r.field("id")));
            if (ticket == null) throw new Site.Refusal(404, "ticket", "تیکت پیدا نشد.");
            if ("closed".equals(ticket.optString("status"))) throw new Site.Refusal(409, "closed", "این تیکت بسته شده است.");
            ticket.getJSONArray("messages").put(message("user", text));
            ticket.put("status", "open");
            return new JSONObject().put("ticket", ticket);
        }
    }

    /** A test's own call: support answers the ticket. */
    public void answer(Site.Account a, long ticketId, String text) throws Exception {
        synchronized (a) {
            JSONObject ticket = find(list(a, "tickets"), ticketId);
            ticket.getJSONArray("messages").put(message("support", text));
            ticket.put("status", "answered");
        }
    }

    JSONObject contact(Site.Request r) throws Exception {
        Site.Account a = r.signedIn();
        String name = r.field("name").trim(), email = r.field("email").trim(), text = r.field("message").trim();
        if (name.length() < 2 || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || text.length() < 10)
            throw new Site.Refusal(400, "invalid", "نام، ایمیل و متن پیام را کامل کنید.");
        contacts.add(new JSONObject().put("account", a.id).put("name", name).put("email", email).put("message", text).put("created", now()));
        return new JSONObject().put("ok", true);
    }

    // ---- announcement ----

    /** A test's own call, as staff would: a new announcement revision. */
    public void announce(String text) throws Exception {
        synchronized (announcement) { announcement.put("text", text).put("revision", announcement.optLong("revision") + 1); }
    }

    JSONObject seen(Site.Request r) throws Exception {
        Site.Account a = r.signedIn();
        long revision = Long.parseLong("0" + r.field("revision"));
        synchronized (announcement) {
            if (revision < 1 || revision > announcement.optLong("revision")) throw new Site.Refusal(400, "revision", "اطلاعیه پیدا نشد.");
            a.data.merge("announcement_seen", revision, (x, y) -> Math.max((Long) x, (Long) y));
        }
        return new JSONObject().put("ok", true);
    }
}
