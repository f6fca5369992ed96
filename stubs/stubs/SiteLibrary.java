// Stand-in for the site's prompt library and photo atelier: the work prompt catalogue (action
// prompt_catalog), the atelier catalogue (GET /api.php?atelier=1) with its per-account unlocks and
// invite codes, studio_invite, and studio_generate, which makes the picture from the uploaded
// reference photo (cropped to the asked size and recoloured in the style's tint) with javax.imageio.
// Pro work prompts stay locked, without their text, unless one of the account's orders is paid.
package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SiteLibrary {
    /** Work categories: id, name_fa. */
    static final String[][] WORK_CATEGORIES = {
        {"writing", "نوشتن"}, {"learning", "یادگیری"}, {"research", "پژوهش"}, {"business", "کسب‌وکار"},
        {"programming", "برنامه‌نویسی"}, {"my-photo-edit", "ادیت عکس من"}};
    /** Work prompts: id, category, pro, title_fa, description_fa, prompt_fa, prompt_en, field fa, token_fa, token_en. */
    static final String[][] WORK_PROMPTS = {
        {"email-formal", "writing", "", "ایمیل رسمی", "نامه‌ای کوتاه و محترمانه دربارهٔ یک موضوع",
            "یک ایمیل رسمی و کوتاه دربارهٔ [موضوع] بنویس.", "Write a short formal email about [topic].", "موضوع", "[موضوع]", "[topic]"},
        {"explain-simple", "learning", "", "توضیح ساده", "یک مفهوم را به زبان ساده یاد بگیر",
            "[مفهوم] را برای یک نوجوان با مثال ساده توضیح بده.", "Explain [concept] to a teenager with a simple example.", "مفهوم", "[مفهوم]", "[concept]"},
        {"paper-summary", "research", "", "خلاصهٔ مقاله", "نکته‌های اصلی یک متن پژوهشی",
            "نکته‌های اصلی این متن را فهرست کن: [متن]", "List the key points of this text: [text]", "متن", "[متن]", "[text]"},
        {"marketing-plan", "business", "pro", "طرح بازاریابی", "برنامهٔ سه‌ماههٔ معرفی یک محصول",
            "یک طرح بازاریابی سه‌ماهه برای [محصول] بنویس.", "Write a three-month marketing plan for [product].", "محصول", "[محصول]", "[product]"},
        {"code-review", "programming", "", "بازبینی کد", "اشکال‌ها و بهبودهای یک قطعه کد",
            "این کد را بازبینی کن و اشکال‌هایش را بگو: [کد]", "Review this code and point out its bugs: [code]", "کد", "[کد]", "[code]"},
        {"unit-tests", "programming", "pro", "نوشتن تست", "تست‌های واحد برای یک تابع",
            "برای این تابع تست واحد بنویس: [کد]", "Write unit tests for this function: [code]", "کد", "[کد]", "[code]"},
        {"photo-soft-light", "my-photo-edit", "", "نور نرم", "عکس من با نور نرم و گرم",
            "عکس من را با نور نرم و گرم [حال‌وهوا] کن.", "Relight my photo with soft warm light, [mood].", "حال‌وهوا", "[حال‌وهوا]", "[mood]"}};
    /** Atelier groups: id, title. */
    static final String[][] GROUPS = {{"people", "چهره و پرتره"}, {"worlds", "قاب‌های خیالی"}};
    /** Atelier categories: id, group, title. */
    static final String[][] CATEGORIES = {
        {"personal", "people", "عکس شخصی"}, {"portrait", "people", "پرتره"}, {"cinema", "worlds", "سینمایی"}, {"fantasy", "worlds", "فانتزی"}};
    /** Atelier prompts: id, category, tint (RGB), title_fa, description_fa. */
    static final String[][] STYLES = {
        {"atelier-sunlit", "personal", "FFC27A", "نور طلایی", "عکس تو در نور گرم غروب"},
        {"atelier-studio", "personal", "E8E8F0", "پرتره آتلیه", "پس‌زمینهٔ ساده و نور استودیو"},
        {"atelier-classic", "portrait", "C9A27C", "پرترهٔ کلاسیک", "رنگ‌های قهوه‌ای عکس‌های قدیمی"},
        {"atelier-noir", "portrait", "FFFFFF", "سیاه و سفید", "پرترهٔ سیاه و سفید با سایه‌های عمیق"},
        {"atelier-neon", "cinema", "FF4FD8", "شب نئونی", "قاب سینمایی با نور صورتی نئون"},
        {"atelier-desert", "cinema", "F2A65A", "کویر", "صحنه‌ای گرم و غبارآلود"},
        {"atelier-forest", "fantasy", "5FD38D", "جنگل جادویی", "رنگ‌های سبز افسانه‌ای"},
        {"atelier-ice", "fantasy", "8FD3FF", "قصر یخی", "رنگ‌های سرد و آبی"}};
    /** Legacy picture styles: id, tint, title. */
    static final String[][] LEGACY = {{"watercolor", "9CC9F5", "آبرنگ"}, {"sketch", "D8D8D8", "طراحی مدادی"}, {"pop-art", "FF6A3D", "پاپ‌آرت"}};
    static final String[][] SIZES = {{"square", "1", "1"}, {"portrait", "9", "16"}, {"post", "4", "5"}};

    public static void register(Site site) throws Exception {
        site.features.put("prompt_bank_access", true);
        site.actions.put("prompt_catalog", request -> workCatalog(request.signedIn()));
        site.actions.put("GET atelier", request -> new JSONObject().put("atelier", atelier(site, request.signedIn())));
        site.actions.put("studio_invite", request -> invite(site, request.signedIn(), request.field("code")));
        site.actions.put("studio_generate", SiteLibrary::generate);
    }

    static JSONObject workCatalog(Site.Account account) throws Exception {
        JSONArray categories = new JSONArray(), prompts = new JSONArray();
        for (String[] c : WORK_CATEGORIES) categories.put(new JSONObject().put("id", c[0]).put("name_fa", c[1]));
        for (String[] p : WORK_PROMPTS) prompts.put(workPrompt(p, !p[2].isEmpty() && !paid(account)));
        return new JSONObject().put("categories", categories).put("prompts", prompts);
    }

    /** Whether one of the account's orders (kept by the account part of the site) is paid. */
    static boolean paid(Site.Account account) {
        synchronized (account) {
            JSONArray orders = (JSONArray) account.data.get("orders");
            for (int i = 0; orders != null && i < orders.length(); i++) if ("paid".equals(orders.optJSONObject(i).optString("status"))) return true;
            return false;
        }
    }

    static JSONObject workPrompt(String[] p, boolean locked) throws Exception {
        JSONObject prompt = new JSONObject().put("id", p[0]).put("category", p[1]).put("title_fa", p[3]).put("description_fa", p[4]).put("locked", locked);
        if (locked) return prompt;
        JSONObject field = new JSONObject().put("fa", p[7]).put("placeholder_fa", p[7] + " را بنویسید").put("token_fa", p[8]).put("token_en", p[9]);
        return prompt.put("prompt_fa", p[5]).put("prompt_en", p[6]).put("fields", new JSONArray().put(field));
    }

    /** Invites the account has had awarded: each one opens one more atelier prompt for it. */
    static int bonus(Site.Account account) { return (Integer) account.data.getOrDefault("atelier_bonus", 0); }

    /** The first prompt of each category is open, then as many more (in catalogue order) as the bonus. */
    static boolean open(Site.Account account, int index) {
        int extra = 0;
        for (int i = 0; i < STYLES.length; i++) {
            boolean first = i == 0 || !STYLES[i - 1][1].equals(STYLES[i][1]);
            if (i == index) return first || extra < bonus(account);
            if (!first) extra++;
        }
        return false;
    }

    static String inviteCode(Site site, Site.Account account) {
        return (String) account.data.computeIfAbsent("invite_code", k -> site.token(6).toUpperCase(Locale.ROOT));
    }

    static JSONObject atelier(Site site, Site.Account account) throws Exception {
        Object inviter = account.data.get("invited_by");
        if (inviter != null && account.verified && account.data.remove("invite_pending") != null) award(site, account, (Long) inviter);
        JSONArray prompts = new JSONArray(), categories = new JSONArray(), groups = new JSONArray(), legacy = new JSONArray(), previous = new JSONArray();
        int unlocked = 0;
        for (int i = 0; i < STYLES.length; i++) {
            boolean open = open(account, i);
            JSONObject prompt = new JSONObject().put("id", STYLES[i][0]).put("category", STYLES[i][1]).put("title_fa", STYLES[i][3])
                    .put("description_fa", STYLES[i][4]).put("locked", !open);
            if (open) prompt.put("prompt_fa", "عکس من را با چهرهٔ خودم به سبک «" + STYLES[i][3] + "» بساز.")
                    .put("prompt_en", "Make my photo in the " + STYLES[i][0].substring(8) + " style, keeping my face.").put("fields", new JSONArray());
            prompts.put(prompt);
            if (open) unlocked++;
        }
        for (String[] c : CATEGORIES) {
            int total = 0, open = 0;
            for (int i = 0; i < STYLES.length; i++) if (STYLES[i][1].equals(c[0])) { total++; if (open(account, i)) open++; }
            categories.put(new JSONObject().put("id", c[0]).put("group", c[1]).put("title", c[2]).put("unlocked", open).put("total", total));
        }
        for (String[] g : GROUPS) groups.put(new JSONObject().put("id", g[0]).put("title", g[1]));
        for (String[] l : LEGACY) legacy.put(new JSONObject().put("id", l[0]).put("title", l[2]).put("title_fa", l[2])
                .put("description_fa", "عکس تو به سبک " + l[2]).put("locked", false));
        for (String[] p : WORK_PROMPTS) if (p[1].equals("my-photo-edit")) previous.put(workPrompt(p, false));
        String code = inviteCode(site, account);
        return new JSONObject().put("version", 184).put("groups", groups).put("categories", categories).put("prompts", prompts)
                .put("legacy_styles", legacy).put("previous_prompts", previous).put("invite_code", code)
                .put("invite_url", "https://pixora.example/studio.php?ref=" + code).put("can_claim", inviter == null)
                .put("pending_invite", account.data.containsKey("invite_pending"))
                .put("successful_invites", (Integer) account.data.getOrDefault("successful_invites", 0))
                .put("unlocked", unlocked).put("total", STYLES.length)
                .put("preservation_note", "چهره و حالت تو در همهٔ قاب‌ها حفظ می‌شود.")
                .put("usage_note", "هر ساخت یک عکس از سهمیهٔ تصویر تو کم می‌کند.");
    }

    static void award(Site site, Site.Account account, long inviter) {
        account.data.merge("atelier_bonus", 1, (a, b) -> (Integer) a + (Integer) b);
        Site.Account friend = site.accounts.get(inviter);
        friend.data.merge("atelier_bonus", 1, (a, b) -> (Integer) a + (Integer) b);
        friend.data.merge("successful_invites", 1, (a, b) -> (Integer) a + (Integer) b);
    }

    static JSONObject invite(Site site, Site.Account account, String code) throws Exception {
        if (!code.matches("[A-Fa-f0-9]{12}")) throw new Site.Refusal(400, "invite_code", "کد دعوت معتبر نیست.");
        if (account.data.containsKey("invited_by")) return new JSONObject().put("already_awarded", true);
        Site.Account friend = null;
        for (Site.Account a : site.accounts.values()) if (code.equalsIgnoreCase((String) a.data.get("invite_code"))) friend = a;
        if (friend == null) throw new Site.Refusal(404, "invite_code", "این کد دعوت پیدا نشد.");
        if (friend == account) throw new Site.Refusal(400, "invite_code", "کد دعوت خودت را نمی‌توانی ثبت کنی.");
        account.data.put("invited_by", friend.id);
        if (!account.verified) { account.data.put("invite_pending", true); return new JSONObject().put("pending", true); }
        award(site, account, friend.id);
        return new JSONObject().put("awarded", true);
    }

    /** The tint of a style the account may use, or null. */
    static String tint(Site.Account account, String style) {
        for (int i = 0; i < STYLES.length; i++) if (STYLES[i][0].equals(style)) return open(account, i) ? STYLES[i][2] : null;
        for (String[] l : LEGACY) if (l[0].equals(style)) return l[1];
        return null;
    }

    @SuppressWarnings("unchecked")
    static JSONObject generate(Site.Request request) throws Exception {
        Site.Account account = request.signedIn();
        Map<String, JSONObject> done = (Map<String, JSONObject>) account.data.computeIfAbsent("studio_requests", k -> new ConcurrentHashMap<String, JSONObject>());
        String id = request.field("request_id");
        if (done.containsKey(id)) return done.get(id);
        String tint = tint(account, request.field("style_id"));
        if (tint == null) throw new Site.Refusal(403, "locked", "این سبک برای حساب تو باز نیست.");
        String[] size = null;
        for (String[] s : SIZES) if (s[0].equals(request.field("size"))) size = s;
        if (size == null) throw new Site.Refusal(400, "size", "قالب عکس معتبر نیست.");
        if (request.files.isEmpty()) throw new Site.Refusal(400, "photo", "عکس مرجع را انتخاب کنید.");
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(request.files.get(0).bytes));
        if (source == null) throw new Site.Refusal(400, "photo", "عکس مرجع خوانده نشد.");
        BufferedImage picture = recolour(source, Integer.parseInt(size[1]), Integer.parseInt(size[2]), Integer.parseInt(tint, 16));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpg", out);
        JSONObject answer = new JSONObject().put("request_id", id).put("style_id", request.field("style_id"))
                .put("image_data_url", "data:image/jpeg;base64," + Base64.getEncoder().encodeToString(out.toByteArray()));
        done.put(id, answer);
        return answer;
    }

    /** The centre of the photo cut to w:h, at most 768 pixels high, each pixel's brightness in the tint. */
    static BufferedImage recolour(BufferedImage source, int w, int h, int tint) {
        int cropW = Math.min(source.getWidth(), source.getHeight() * w / h), cropH = Math.min(source.getHeight(), source.getWidth() * h / w);
        int left = (source.getWidth() - cropW) / 2, top = (source.getHeight() - cropH) / 2;
        double scale = Math.min(1.0, 768.0 / cropH);
        int outW = Math.max(1, (int) (cropW * scale)), outH = Math.max(1, (int) (cropH * scale));
        BufferedImage picture = new BufferedImage(outW, outH, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < outH; y++) for (int x = 0; x < outW; x++) {
            int rgb = source.getRGB(left + (int) (x / scale), top + (int) (y / scale));
            double light = (0.299 * (rgb >> 16 & 255) + 0.587 * (rgb >> 8 & 255) + 0.114 * (rgb & 255)) / 255;
            int r = (int) ((tint >> 16 & 255) * light), g = (int) ((tint >> 8 & 255) * light), b = (int) ((tint & 255) * light);
            picture.setRGB(x, y, r << 16 | g << 8 | b);
        }
        return picture;
    }
}
