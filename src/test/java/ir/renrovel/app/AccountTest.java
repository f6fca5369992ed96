/*
 * Tests the account screens against the stub site. Each test launches the app, signs in a fresh
 * account, and then either drives the UI through Screen's tap, type and find helpers or changes
 * server records directly through SiteAccount or account.data. It then checks both the text shown
 * and the records on each side. Some tests need an app.refresh plus settle before a server-side
 * change reaches the screen. Server-side changes that would outlive a test are undone in a finally
 * block.
 */
package ir.renrovel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.Site;
import stubs.SiteAccount;

/** The account tab, keys, plans, tickets, contact, notifications, access and announcement. */
public class AccountTest extends Screen {
    /**
     * Looks up the account side of the shared stub site on every call, rather than caching it.
     */
    SiteAccount part() { return SiteAccount.of(site); }

    /** Launches on a tab and signs a new account in. */
    Site.Account open(int tab, String name) {
        launch();
        // Set after launch but before signIn, so the screen drawn after sign-in is this tab.
        activity.tab = tab;
        return signIn(name);
    }

    boolean shows(String part) {
        // Matches any part of the text and counts only views on screen, which suits usage lines
        // that carry other figures around the checked piece.
        for (View v : shown()) if (v.isShown() && v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return true;
        return false;
    }

    /**
     * A key not yet present reads as an empty array, so counts start at zero before any record
     * exists. A value that isn't a JSONArray would throw ClassCastException.
     */
    JSONArray records(Site.Account account, String key) { Object list = account.data.get(key); return list == null ? new JSONArray() : (JSONArray) list; }

    @Test public void accountTabShowsProfileOrdersAndUsage() throws Exception {
        Site.Account account = open(3, "Sara Usage");
        assertNotNull(find("Sara Usage"));
        assertNotNull(find(account.email));
        assertNotNull(find("هنوز سفارشی ثبت نشده است."));
        // The order is created and paid on the stub directly, not through the app, so the account
        // tab must pick it up from the server.
        JSONObject order = part().createOrder(account, 2).getJSONObject("order");
        part().markPaid(account, order.getLong("id"));
        tap("گفتگو");
        tap("جست‌وجوی وب");
        // A web-search message is sent so the usage panel later has a web count of 1.
        send("سه واژهٔ کوتاه");
        tap("حساب");
        assertNotNull(find("#" + order.getLong("id") + " · " + activity.money(890000) + " · پرداخت‌شده"));
        tap("دسترسی ها");
        tap("اطلاعات گفتگو و مصرف");
        assertNotNull(find("حرفه‌ای"));
        // The three-word message gives an input token count of 3.
        assertTrue(shows("توکن ورودی: 3"));
        assertTrue(shows("وب: 1"));
    }

    @Test public void apiKeyIsShownOnceAndRotated() throws Exception {
        Site.Account account = open(3, "Reza Keys");
        tap("کلیدهای API");
        tap("ساخت کلید جدید");
        type("نام کلید", "build server");
        // Zero lies outside the allowed range given in the field's hint, so the first create is
        // refused and nothing reaches the server.
        type("اعتبار به روز؛ ۱ تا ۳۶۵", "0");
        tap("ساخت");
        assertEquals("نام، دسترسی‌ها و مدت معتبر وارد کنید.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, records(account, "api_keys").length());
        type("اعتبار به روز؛ ۱ تا ۳۶۵", "30");
        tap("ساخت");
        String key = revealed();
        JSONObject stored = activity.app.array("api_keys").getJSONObject(0);
        // Only the first 12 characters of the key are kept as its prefix in app state; the next
        // assertion proves the full key is never stored there.
        assertEquals(key.substring(0, 12), stored.getString("prefix"));
        assertFalse(activity.app.state.toString().contains(key));
        tap("کلیدهای API");
        assertNotNull(find(stored.getString("prefix") + " · active"));
        // Rotating revokes the old record on the server and appends a new one, which is why the
        // new prefix is read at index 1.
        tap("جایگزینی کلید");
        tap("تأیید");
        String rotated = revealed();
        assertFalse(rotated.equals(key));
        assertEquals("revoked", records(account, "api_keys").getJSONObject(0).getString("status"));
        assertEquals(rotated.substring(0, 12), activity.app.array("api_keys").getJSONObject(1).getString("prefix"));
    }

    /** The full key on the one-time panel. */
    String revealed() {
        // The one-time heading must be visible before the key line is searched for; a missing key
        // fails the test with an AssertionError.
        assertTrue(shows("کلید جدید؛ نمایش فقط یک بار"));
        for (View v : shown()) if (v instanceof TextView && ((TextView) v).getText().toString().startsWith("nk_live_")) return ((TextView) v).getText().toString();
        throw new AssertionError("no key shown");
    }

    @Test public void buyingCreatesAnUnpaidOrderAndOpensItsPayment() throws Exception {
        Site.Account account = open(2, "Mina Plans");
        tap("خرید پایه");
        JSONObject order = records(account, "orders").getJSONObject(0);
        // Buying hands payment_url to an outside activity instead of paying in the app.
        assertEquals(order.getString("payment_url"), shadowOf(activity).getNextStartedActivity().getDataString());
        // The payment page is read straight from the stub and is JSON carrying the order's status.
        String page = new String(Site.readAll(new URL(order.getString("payment_url")).openStream()), "UTF-8");
        assertEquals("unpaid", new JSONObject(page).getString("status"));
        activity.app.refresh();
        settle();
        // A refresh alone leaves the order unpaid, because the client never marks orders paid
        // itself.
        assertEquals("unpaid", activity.app.array("orders").getJSONObject(0).getString("status"));
        tap("فروش سازمانی بسته است");
        assertEquals("فروش این بسته فعلاً بسته است.", ShadowToast.getTextOfLatestToast());
        // Tapping the closed offer only shows the toast; the order count stays at the single
        // earlier order.
        assertEquals(1, records(account, "orders").length());
        tap("حساب");
        assertNotNull(find("#" + order.getLong("id") + " · " + activity.money(290000) + " · در انتظار پرداخت"));
    }

    @Test public void ticketIsFiledAnsweredAndReplied() throws Exception {
        Site.Account account = open(3, "Nima Tickets");
        tap("تیکت‌ها");
        tap("ثبت تیکت جدید");
        type("متن تیکت", "پرداخت انجام شد ولی بسته فعال نشد.");
        tap("ثبت تیکت");
        // The first submit has no subject, so it is refused and the server keeps no ticket.
        assertEquals("موضوع و متن تیکت را بنویسید.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, records(account, "tickets").length());
        type("موضوع", "بسته فعال نشد");
        // The category chip is tapped before submitting, which files the ticket as billing.
        tap("پرداخت و سفارش");
        tap("ثبت تیکت");
        JSONObject ticket = records(account, "tickets").getJSONObject(0);
        assertEquals("billing", ticket.getString("category"));
        assertNotNull(find("در حال بررسی (1)"));
        // The stub answers on the server side, so the list shows the answer only after the refresh
        // tap.
        part().answer(account, ticket.getLong("id"), "بسته فعال شد؛ دوباره وارد شوید.");
        tap("تازه‌سازی تیکت‌ها");
        tap("پاسخ داده شده (1)");
        tap("بسته فعال نشد");
        assertNotNull(find("بسته فعال شد؛ دوباره وارد شوید."));
        type("پاسخ شما", "ممنون، درست شد.");
        tap("ارسال پاسخ");
        assertNotNull(find("ممنون، درست شد."));
        // A user reply moves an answered ticket back to open.
        assertEquals("open", records(account, "tickets").getJSONObject(0).getString("status"));
        // ticket is the live record in account.data, so it shows all three messages: the first
        // text, the answer and the reply.
        assertEquals(3, ticket.getJSONArray("messages").length());
    }

    @Test public void contactFormSendsTheMessage() throws Exception {
        Site.Account account = open(3, "Ali Contact");
        tap("دسترسی ها");
        tap("ارتباط");
        // The email field starts filled from the signed-in account.
        assertEquals(account.email, field("ایمیل").getText().toString());
        type("نام", "A");
        type("پیام شما", "لطفاً فاکتور سفارش را برایم بفرستید.");
        tap("ارسال پیام");
        // A one-letter name is refused with the fill-in toast, and nothing is sent until a longer
        // name is typed.
        assertEquals("نام، ایمیل و متن پیام را کامل کنید.", ShadowToast.getTextOfLatestToast());
        type("نام", "Ali");
        tap("ارسال پیام");
        assertEquals("پیام ارسال شد.", ShadowToast.getTextOfLatestToast());
        // The stub keeps every contact message in order, so the last one is this test's.
        JSONObject sent = part().contacts.get(part().contacts.size() - 1);
        assertEquals(account.id, sent.getLong("account"));
        assertEquals("لطفاً فاکتور سفارش را برایم بفرستید.", sent.getString("message"));
    }

    @Test public void notificationsListAnsweredTicketsAndPaidOrders() throws Exception {
        Site.Account account = open(3, "Leila Notices");
        // The ticket is filed through activity.mutate directly, skipping the form, with the
        // technical category.
        activity.mutate("…", activity.j("action", "ticket", "subject", "کندی پاسخ", "message", "پاسخ‌ها کند است.", "category", "technical"), null);
        settle();
        part().answer(account, records(account, "tickets").getJSONObject(0).getLong("id"), "سرور سریع‌تر شد.");
        long order = part().createOrder(account, 1).getJSONObject("order").getLong("id");
        part().markPaid(account, order);
        activity.app.refresh();
        settle();
        // Opens the navigation so the account menu and its notifications row can be tapped.
        WorkspaceUi.navigation(activity);
        tap("حساب و تنظیمات  ⌄");
        tap("اعلان‌ها");
        // The paid order produces a notice that names its order id.
        assertNotNull(find("بستهٔ شمارهٔ " + order + " آمادهٔ فعال‌سازی است."));
        // Tapping the answered-ticket notice opens that ticket with the stub's reply.
        tap("پاسخ پشتیبانی: کندی پاسخ");
        assertNotNull(find("سرور سریع‌تر شد."));
    }

    @Test public void accessPanelFollowsTheAccountsPolicy() throws Exception {
        Site.Account account = open(3, "Omid Access");
        // Only web is switched off in detail_access, and user_limits turns image off and caps
        // daily requests at 50. Chat appears in neither, so it must still show as enabled.
        account.data.put("detail_access", new JSONObject("{\"features\":{\"web\":false}}"));
        account.data.put("user_limits", new JSONObject("{\"enabled\":true,\"features\":{\"image\":false},\"numbers\":{\"requests_day\":50}}"));
        activity.app.refresh();
        settle();
        tap("دسترسی ها");
        tap("دسترسی‌های حساب");
        assertNotNull(find("جست‌وجوی وب · غیرفعال"));
        assertNotNull(find("ساخت تصویر · غیرفعال"));
        assertNotNull(find("گفتگو · فعال"));
        assertNotNull(find("درخواست روزانه: 50"));
        // The panel's own refresh button reloads access without an app.refresh, so changing
        // detail_access on the stub is enough.
        account.data.put("detail_access", new JSONObject("{\"features\":{\"web\":true}}"));
        tap("تازه‌سازی دسترسی‌ها");
        assertNotNull(find("جست‌وجوی وب · فعال"));
    }

    @Test public void announcementIsShownOnceAndMarkedSeen() throws Exception {
        Site.Account account = open(3, "Hana Notice");
        try {
            part().announce("سرویس امشب ساعت ۲ برای نگهداری متوقف می‌شود.");
            activity.app.refresh();
            settle();
            assertNotNull(find("سرویس امشب ساعت ۲ برای نگهداری متوقف می‌شود."));
            tap("متوجه شدم");
            // Acknowledging closes the dialog and clears noticeDialog.
            assertNull(activity.noticeDialog);
            long revision = part().announcement.getLong("revision");
            // The seen revision is stored both on the device under a per-account key and on the
            // server.
            assertEquals(revision, activity.prefs.getLong("notice_seen_" + account.id, 0));
            assertEquals(revision, account.data.get("announcement_seen"));
            activity.app.refresh();
            settle();
            // After the server learns the revision, it stops sending the announcement and no
            // dialog returns.
            assertFalse(activity.app.state.has("announcement"));
            assertNull(find("متوجه شدم"));
        } finally {
            // Clearing the announcement in finally keeps it from showing in other tests that share
            // the stub site.
            part().announce("");
        }
    }
}
