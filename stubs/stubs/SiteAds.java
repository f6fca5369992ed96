// Stand-in for the site's ads and free quota, in memory: each unpaid account's chat messages are
// counted in a short window (5 messages, then 7 hours) and a calendar month (100, Tehran time);
// advertising_status in state and in each chat answer; a native ad with each answer for an eligible
// account, the advertisers' campaign sharing most words with the request (the site's own plan
// promotion when none does), an advertiser's ad with an image (a PNG drawn from its title, served by
// the public web stand-in); ad_click for the site's own ads and /advertiser-api.php event (view,
// click) by the served ad's token; the rewarded video (ad_reward_start gives a nonce and an https
// media_url, ad_reward_progress takes the watched position, ad_reward_finish resets the short window
// only after a report of the full length); and the maintenance switch (a test's own call):
// detail_controls.maintenance in state and a maintenance refusal of chat.
package stubs;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SiteAds {
    static final Map<Site, SiteAds> parts = new ConcurrentHashMap<>();
    static final int SHORT = 5, MONTH = 100, COOLDOWN_HOURS = 7;
    static final double VIDEO_SECONDS = 15;
    static final ZoneId TEHRAN = ZoneId.of("Asia/Tehran");
    final Site site;
    /** The campaigns: the site's own (direct) and the advertisers'; clicks and views are counted in them. */
    public final JSONArray campaigns = new JSONArray();
    /** Each served advertiser ad by its token: the campaign id, the account, views and clicks. */
    public final Map<String, JSONObject> served = new ConcurrentHashMap<>();
    final Map<String, JSONObject> rewards = new ConcurrentHashMap<>();
    volatile boolean maintenance;
    volatile String maintenanceMessage = "";

    SiteAds(Site site) { this.site = site; }

    public static SiteAds of(Site site) { return parts.get(site); }

    static void register(Site site) throws Exception {
        SiteAds part = new SiteAds(site);
        parts.put(site, part);
        part.campaigns.put(campaign(1, "direct", "RenroVel", "پلن حرفه‌ای بدون تبلیغ", "پیام بیشتر، تحقیق عمیق و بدون سهمیهٔ کوتاه‌مدت.", "https://app.example/plans", ""))
                .put(campaign(2, "advertiser", "کتاب‌سرا", "کتاب‌های تازهٔ داستان و شعر", "ارسال رایگان برای خرید اول.", "https://www.ketabsara.example/new", "کتاب داستان شعر رمان"))
                .put(campaign(3, "advertiser", "سفرینو", "بلیت و هتل با تخفیف", "سفر بعدی‌ات را همین حالا رزرو کن.", "https://safarino.example/deals", "سفر هتل بلیت پرواز"));
        PublicWeb web = PublicWeb.start();
        for (int i = 0; i < part.campaigns.length(); i++) {
            JSONObject ad = part.campaigns.getJSONObject(i);
            if (!"advertiser".equals(ad.getString("type"))) continue;
            String path = "/ad-" + ad.getLong("id") + ".png";
            web.publish("media.ads.example", path, "image/png", SiteChat.png(ad.getString("title")));
            ad.put("media_url", "https://media.ads.example" + path);
        }
        site.state.add(part::state);
        site.actions.put("ad_click", part::click);
        site.actions.put("event", part::event);
        site.actions.put("ad_reward_start", part::rewardStart);
        site.actions.put("ad_reward_progress", part::rewardProgress);
        site.actions.put("ad_reward_finish", part::rewardFinish);
        site.server.createContext("/advertiser-api.php", site::api);
    }

    static JSONObject campaign(long id, String type, String brand, String title, String body, String target, String words) throws Exception {
        return new JSONObject().put("id", id).put("type", type).put("kind", "native").put("brand", brand).put("title", title)
                .put("body", body).put("cta", "بیشتر ببینید").put("target_url", target).put("words", words).put("clicks", 0).put("views", 0);
    }

    /** A test's own call: chat goes into maintenance (or out of it) with this message. */
    public void maintenance(boolean on, String message) { maintenanceMessage = message; maintenance = on; }

    static long now() { return System.currentTimeMillis() / 1000; }

    void state(Site.Request request, JSONObject state) throws Exception {
        state.put("detail_controls", new JSONObject().put("maintenance", new JSONObject().put("site", false).put("chat", maintenance).put("message", maintenanceMessage)));
        Site.Account a = request.account();
        if (a != null) state.put("advertising_status", status(a));
    }

    /** An unpaid account is in the ad programme; a paid order takes it out. */
    static boolean eligible(Site.Account a) throws Exception {
        Object orders = a.data.get("orders");
        synchronized (a) {
            for (int i = 0; orders instanceof JSONArray && i < ((JSONArray) orders).length(); i++)
                if ("paid".equals(((JSONArray) orders).getJSONObject(i).optString("status"))) return false;
        }
        return true;
    }

    /** The account's counts, the short window and month rolled forward to now. */
    static JSONObject quota(Site.Account a) throws Exception {
        JSONObject q = (JSONObject) a.data.computeIfAbsent("ads_quota", k -> new JSONObject());
        long now = now(), monthReset = ZonedDateTime.now(TEHRAN).withDayOfMonth(1).toLocalDate().plusMonths(1).atStartOfDay(TEHRAN).toEpochSecond();
        if (q.optLong("reset_at") <= now) q.put("used", 0).put("reset_at", 0);
        if (q.optLong("month_reset_at") <= now) q.put("month_used", 0).put("month_reset_at", monthReset);
        return q;
    }

    static JSONObject status(Site.Account a) throws Exception {
        synchronized (a) {
            JSONObject q = quota(a);
            boolean eligible = eligible(a), shortOut = eligible && q.optInt("used") >= SHORT, monthOut = eligible && q.optInt("month_used") >= MONTH;
            JSONObject requests = new JSONObject().put("metric", "requests").put("label", "پیام");
            return new JSONObject().put("managed223", eligible).put("eligible", eligible).put("exhausted", shortOut || monthOut)
                    .put("short_exhausted", shortOut ? new JSONArray().put(requests) : new JSONArray())
                    .put("monthly_exhausted", monthOut ? new JSONArray().put(requests) : new JSONArray())
                    .put("reset_at", q.optLong("reset_at")).put("month_reset_at", q.optLong("month_reset_at"))
                    .put("cooldown_hours", COOLDOWN_HOURS).put("reward_available", shortOut && !monthOut).put("now", now());
        }
    }

    /** Chat is refused during maintenance and while the account's free quota is used up (SiteChat calls it). */
    static void admit(Site.Request request) throws Exception {
        SiteAds ads = of(request.site);
        if (ads.maintenance) throw new Site.Refusal(503, "maintenance", ads.maintenanceMessage);
        if (status(request.signedIn()).optBoolean("exhausted")) throw new Site.Refusal(429, "quota", "سهمیهٔ رایگان پیام تمام شده است.");
    }

    /** Counts the answered message and puts the account's status, and for an eligible account an ad, into the answer. */
    static void answer(Site.Request request, JSONObject result) throws Exception {
        admit(request);
        Site.Account a = request.signedIn();
        boolean eligible = eligible(a);
        synchronized (a) {
            JSONObject q = quota(a);
            if (eligible && q.optLong("reset_at") == 0) q.put("reset_at", now() + COOLDOWN_HOURS * 3600L);
            if (eligible) q.put("used", q.optInt("used") + 1).put("month_used", q.optInt("month_used") + 1);
        }
        result.put("advertising_status", status(a));
        if (eligible) result.put("native_ad", of(request.site).serve(a, request.field("text")));
    }

    /** The campaign sharing most words with the text; an advertiser's ad carries a token of its own. */
    JSONObject serve(Site.Account a, String text) throws Exception {
        JSONObject best = campaigns.getJSONObject(0);
        int most = 0;
        for (int i = 0; i < campaigns.length(); i++) {
            int shared = 0;
            for (String word : campaigns.getJSONObject(i).getString("words").split(" ")) if (!word.isEmpty() && text.contains(word)) shared++;
            if (shared > most) { most = shared; best = campaigns.getJSONObject(i); }
        }
        JSONObject ad = new JSONObject(best.toString());
        ad.remove("words"); ad.remove("clicks"); ad.remove("views");
        if ("advertiser".equals(ad.getString("type"))) {
            String token = site.token(32);
            ad.put("token196", token);
            served.put(token, new JSONObject().put("campaign", ad.getLong("id")).put("account", a.id).put("views", 0).put("clicks", 0));
        }
        return ad;
    }

    JSONObject campaign(long id) {
        for (int i = 0; i < campaigns.length(); i++) if (campaigns.optJSONObject(i).optLong("id") == id) return campaigns.optJSONObject(i);
        return null;
    }

    /** A click on one of the site's own ads. */
    JSONObject click(Site.Request request) throws Exception {
        request.signedIn();
        JSONObject campaign = campaign(Long.parseLong("0" + request.field("id")));
        if (campaign == null || !"direct".equals(campaign.getString("type"))) throw new Site.Refusal(404, "ad", "تبلیغ پیدا نشد.");
        synchronized (campaign) { campaign.put("clicks", campaign.getInt("clicks") + 1); }
        return new JSONObject().put("ok", true);
    }

    /** /advertiser-api.php: a view (counted once) or a click on a served advertiser ad, by its token. */
    JSONObject event(Site.Request request) throws Exception {
        if (!"/advertiser-api.php".equals(request.exchange.getRequestURI().getPath())) throw new Site.Refusal(400, "unknown_action", "درخواست ناشناخته است.");
        Site.Account a = request.signedIn();
        String event = request.field("event");
        JSONObject record = served.get(request.field("token"));
        if (record == null || record.getLong("account") != a.id) throw new Site.Refusal(404, "ad", "تبلیغ پیدا نشد.");
        if (!"view".equals(event) && !"click".equals(event)) throw new Site.Refusal(400, "event", "رویداد ناشناخته است.");
        String count = event + "s";
        JSONObject campaign = campaign(record.getLong("campaign"));
        synchronized (record) {
            if ("click".equals(event) || record.getInt("views") == 0) {
                record.put(count, record.getInt(count) + 1);
                synchronized (campaign) { campaign.put(count, campaign.getInt(count) + 1); }
            }
        }
        return new JSONObject().put("ok", true);
    }

    JSONObject reward(Site.Request request, Site.Account a) throws Exception {
        JSONObject reward = rewards.get(request.field("nonce"));
        if (reward == null || reward.getLong("account") != a.id) throw new Site.Refusal(404, "reward", "ویدیوی پاداش پیدا نشد.");
        return reward;
    }

    JSONObject rewardStart(Site.Request request) throws Exception {
        Site.Account a = request.signedIn();
        if (!status(a).optBoolean("reward_available")) throw new Site.Refusal(409, "reward_unavailable", "ویدیوی پاداش اکنون در دسترس نیست.");
        String nonce = site.token(16);
        rewards.put(nonce, new JSONObject().put("account", a.id).put("position", 0.0).put("complete", false));
        return new JSONObject().put("ok", true).put("nonce", nonce).put("title", "ویدیوی پاداش‌دار سفرینو")
                .put("media_url", site.address().replaceFirst("^http:", "https:") + "/reward/" + nonce + ".mp4");
    }

    /** A watched position in seconds; the report of the full length completes the video. */
    JSONObject rewardProgress(Site.Request request) throws Exception {
        JSONObject reward = reward(request, request.signedIn());
        double position = Double.parseDouble(request.field("position"));
        synchronized (reward) {
            reward.put("position", Math.max(position, reward.getDouble("position")));
            if (position >= VIDEO_SECONDS) reward.put("complete", true);
            return new JSONObject().put("ok", true).put("complete", reward.getBoolean("complete"));
        }
    }

    /** Resets the short window once the full video was reported; the month stays counted. */
    JSONObject rewardFinish(Site.Request request) throws Exception {
        Site.Account a = request.signedIn();
        JSONObject reward = reward(request, a);
        if (!reward.getBoolean("complete")) throw new Site.Refusal(409, "reward_incomplete", "ویدیو تا پایان دیده نشده است.");
        rewards.remove(request.field("nonce"));
        synchronized (a) { quota(a).put("used", 0).put("reset_at", 0); }
        return new JSONObject().put("ok", true).put("status", status(a));
    }
}
