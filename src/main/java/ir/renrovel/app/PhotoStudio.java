/*
 * Runs a photo-editing atelier screen inside MainActivity. It loads a catalog of categories,
 * prompts and legacy styles from the server and lets the user browse them. The user then picks a
 * reference photo from the document picker or the camera and sends it with a chosen style and size
 * to be generated. Selection, view and pending-picker state pass through save and the constructor,
 * and the view string decides which screen paint builds. Background work runs through
 * activity.app.execute, and each callback checks current(revision), so a result that arrives after
 * an account or session change is dropped. The last generated image and its style and size are
 * kept per account in the vault, and open restores them.
 */
package ir.renrovel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mutable fields are shared between paint, the click lambdas it installs and the execute
 * callbacks; worker lambdas mostly copy what they need into locals or one-element arrays first.
 */
final class PhotoStudio {
    /**
     * Request codes handed to startActivityForResult; result() handles only these two and leaves
     * other codes to the caller.
     */
    static final int PICK = 260;
    static final int CAMERA = 261;
    final MainActivity activity;
    /**
     * Tracks the owning account, its epoch and a revision; current() compares against it to reject
     * stale async results.
     */
    final LibraryData.Session session = new LibraryData.Session();
    /**
     * Atelier object from the server; null means not loaded, and paint returns without drawing
     * while it is null.
     */
    JSONObject catalog;
    /**
     * JPEG reference bytes prepared by readPhoto; generate is enabled only when this is set.
     */
    byte[] photo;
    /**
     * Generated image bytes, either from generate or restored from the vault in open.
     */
    byte[] output;
    /**
     * Decoded lazily once by example and reused for every later tile.
     */
    Bitmap atlas;
    Dialog panel;
    /**
     * Selected prompt or style id; empty means nothing chosen, which lets open adopt the restored
     * style.
     */
    String style = "";
    /**
     * One of the keys square, portrait or post, as offered in the size dialog in detail.
     */
    String size = "square";
    /**
     * Id of the current generation; while non-empty, generate is disabled until the photo, size or
     * style is chosen again.
     */
    String request = "";
    /**
     * Picker or camera URI waiting for onState to read it, kept in the Bundle so it survives
     * recreation.
     */
    String pendingUri = "";
    /**
     * Screen chosen by paint: home, category, styles or detail.
     */
    String view = "home";
    String category = "personal";
    long owner;
    /**
     * Account and epoch captured when the picker was launched; onState reads the pending URI only
     * if both still match.
     */
    long pickerOwner;
    long pickerEpoch;
    /**
     * App error text as of the last paint; onState repaints when the current error differs from
     * it.
     */
    String displayedError = "";
    /**
     * Set by acceptIntent so the next eligible onState opens the panel.
     */
    boolean deepOpen;
    /**
     * Whether the pending URI is the camera file, which decides between cleanupCamera and
     * releasing the persisted read grant.
     */
    boolean camera;
    /**
     * True while a generation runs; controls are disabled and the panel cannot be cancelled.
     */
    boolean working;
    /**
     * Set when open starts a load; if the load fails, onState shows the app error in a dialog.
     */
    boolean pendingLoad;
    /**
     * Restores only the small selection state from the keys written by save; catalog, photo and
     * output are not restored, so open has to reload them.
     */
    PhotoStudio(MainActivity activity, Bundle state) {
        owner = 0L; pickerOwner = 0L; pickerEpoch = 0L; deepOpen = false;
        this.activity = activity;
        if (state != null) {
            style = state.getString("studio_style", "");
            size = state.getString("studio_size", "square");
            request = state.getString("studio_request", "");
            pendingUri = state.getString("studio_uri", "");
            pickerOwner = state.getLong("studio_picker_owner");
            pickerEpoch = state.getLong("studio_picker_epoch");
            camera = state.getBoolean("studio_camera");
            view = state.getString("atelier_view", "home");
            category = state.getString("atelier_category", "personal");
        }
    }
    /**
     * Key names must stay in step with the constructor, or restored state silently falls back to
     * the defaults.
     */
    void save(Bundle state) {
        state.putString("studio_style", style);
        state.putString("studio_size", size);
        state.putString("studio_request", request);
        state.putString("studio_uri", pendingUri);
        state.putLong("studio_picker_owner", pickerOwner);
        state.putLong("studio_picker_epoch", pickerEpoch);
        state.putBoolean("studio_camera", camera);
        state.putString("atelier_view", view);
        state.putString("atelier_category", category);
    }
    long uid() { return PromptLibrary.uid(activity); }
    /**
     * True only while the session still belongs to the current uid and account epoch at this
     * revision and the activity is neither destroyed nor finishing.
     */
    boolean current(long revision) {
        return session.matches(uid(), activity.app.accountEpoch, revision)
            && !activity.isDestroyed() && !activity.isFinishing();
    }
    /**
     * A negative session owner means nothing has been synced yet. When sync reports an owner or
     * epoch change, the panel and all loaded data are dropped. On the first sync the style and
     * view restored from the Bundle or a deep link are kept; on a later account switch they reset
     * to home.
     */
    void syncOwner() {
        boolean firstSync = session.owner < 0L;
        if (session.sync(uid(), activity.app.accountEpoch)) {
            if (panel != null) panel.dismiss();
            catalog = null;
            photo = null;
            output = null;
            request = "";
            working = false;
            pendingLoad = false;
            owner = uid();
            if (!firstSync) { style = ""; view = "home"; }
        }
    }
    /**
     * Accepts only https links to one fixed host with one of two paths. A ref of exactly 12 hex
     * digits is stored upper-cased as the pending invite, so "a1b2c3d4e5f6" becomes
     * "A1B2C3D4E5F6". A style of 1 to 80 lower-case letters, digits or hyphens is selected and
     * jumps to detail.
     */
    void acceptIntent(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || !"https".equals(data.getScheme())
                || !"pixora.example".equals(data.getHost())
                || (!"/studio.php".equals(data.getPath())
                    && !"/atelier.php".equals(data.getPath()))) return;
        String code = data.getQueryParameter("ref");
        String requestedStyle = data.getQueryParameter("style");
        if (code != null && code.matches("[A-Fa-f0-9]{12}"))
            activity.prefs.edit().putString("studio_pending_invite",
                code.toUpperCase(Locale.ROOT)).apply();
        if (requestedStyle != null && requestedStyle.matches("[a-z0-9-]{1,80}")) {
            style = requestedStyle;
            view = "detail";
        }
        // Set for any matching link, even one without parameters, so the atelier opens either way.
        deepOpen = true;
    }
    /**
     * Syncs the owner first, so the checks below see the current account.
     */
    void onState() {
        syncOwner();
        // Losing the prompt_bank_access feature clears loaded data even if the panel is not
        // showing.
        if (catalog != null && !activity.app.feature("prompt_bank_access")) {
            catalog = null; photo = null; output = null;
            if (panel != null) panel.dismiss();
        }
        // Because && binds tighter than ||, the phone check is a single clause: it returns only
        // when a phone is required and none is set.
        if (activity.app.busy || !activity.started
                || uid() == 0L || activity.app.user().optBoolean("phone_required")
                && activity.app.user().optString("phone").isEmpty()) return;
        // The pending URI is cleared before it is read, so a repeated onState cannot read it
        // twice; a URI from another account or epoch is dropped, and a camera file is cleaned up.
        if (!pendingUri.isEmpty()) {
            String value = pendingUri;
            pendingUri = "";
            if (pickerOwner == uid() && pickerEpoch == activity.app.accountEpoch)
                readPhoto(Uri.parse(value), camera);
            else if (camera) activity.cleanupCamera();
            return;
        }
        // pendingLoad is cleared by open's success callback, so an error here means the atelier
        // fetch failed.
        if (pendingLoad && !activity.app.error.isEmpty()) {
            pendingLoad = false;
            new AlertDialog.Builder(activity.dialogContext()).setTitle("آتلیهٔ من")
                .setMessage(activity.app.error).setPositiveButton("باشه", null).show();
        }
        // A deep link takes precedence; otherwise the panel repaints only when it is the active
        // one, is showing, and the error has changed since the last paint.
        if (deepOpen) {
            deepOpen = false;
            open();
        } else if (panel != null && panel == activity.activePanel
                && panel.isShowing() && !displayedError.equals(activity.app.error)) {
            paint();
        }
    }
    /**
     * Adds the atelier tile to the library list; tapping it calls open.
     */
    void entry(LinearLayout parent) {
        PromptLibrary.tile(activity, parent, "آتلیهٔ من",
            "عکس‌های خلاق با حفظ چهره و استایل",
            new int[] {0xFF9C70F0, 0xFF6D38B5, 0xFF251047}, "studio-library-card", this::open);
    }
    /**
     * Ignored while the app is busy or a generation runs; sign-in and feature access are checked
     * before any request.
     */
    void open() {
        if (activity.app.busy || working) return;
        syncOwner();
        if (uid() == 0L) {
            activity.toast("ابتدا وارد حساب شوید.");
            return;
        }
        if (!activity.app.feature("prompt_bank_access")) {
            activity.toast("دسترسی کتابخانه برای این حساب بسته است.");
            return;
        }
        // The revision and account are captured before the worker starts, so vault keys and the
        // stale-result check refer to the account that asked.
        long revision = session.revision;
        long requestedAccount = uid();
        // One-element arrays carry the restored bytes and metadata from the worker lambda to the
        // callback, because captured locals must be effectively final.
        byte[][] restored = new byte[1][];
        JSONObject[] restoredMeta = new JSONObject[1];
        pendingLoad = true;
        activity.app.execute("در حال دریافت آتلیه…", () -> {
            JSONObject result = activity.app.requestAt(
                "/api.php?atelier=1", null, null);
            JSONObject data = result.optJSONObject("atelier");
            // Validated in the worker so that a missing atelier object fails the task instead of
            // reaching the callback.
            if (!LibraryData.validAtelier(data))
                throw new IOException(
                    "برای استفاده از آتلیه، نسخهٔ ۱۸۴ سایت را روی سرور نصب کنید.");
            String pendingCode = activity.prefs.getString(
                "studio_pending_invite", "");
            // The invite claim is tried only when the server allows claiming and a pending code
            // exists. On success the catalog is fetched again so the counts include the award. A
            // failed claim is swallowed and the first result is kept. The pending code stays in
            // prefs here; only claim() removes it.
            if (data.optBoolean("can_claim") && !pendingCode.isEmpty()
                    && current(revision)) try {
                activity.app.post(new JSONObject()
                    .put("action", "studio_invite").put("code", pendingCode));
                result = activity.app.requestAt("/api.php?atelier=1", null, null);
            } catch (Exception ignored) {}
            // The vault is read only when no output is loaded and local_files is allowed. The
            // image is restored only when no style is chosen or the chosen style equals the stored
            // one.
            if (current(revision) && output == null
                    && activity.app.allowed("local_files")) {
                try {
                    byte[] meta = activity.app.vault.get(
                        "private_studio_meta_" + requestedAccount);
                    if (meta != null) {
                        restoredMeta[0] = new JSONObject(new String(meta, "UTF-8"));
                        if (style.isEmpty() || style.equals(restoredMeta[0].optString("style")))
                            restored[0] = activity.app.vault.get(
                                "private_studio_output_" + requestedAccount);
                    }
                } catch (Exception ignored) {}
            }
            return result;
        }, result -> {
            // A stale result returns early and leaves pendingLoad set.
            if (!current(revision)) return;
            pendingLoad = false;
            JSONObject data = result.optJSONObject("atelier");
            // Checked again because the worker may have returned the second, unvalidated fetch.
            if (!LibraryData.validAtelier(data)) {
                activity.toast("دریافت آتلیه کامل نشد.");
                return;
            }
            catalog = data;
            // The restored image is used only if its style still exists in the catalog; its style
            // and size are adopted only when none was chosen.
            if (restored[0] != null && restoredMeta[0] != null
                    && LibraryData.find(catalog,
                        restoredMeta[0].optString("style")) != null) {
                output = restored[0];
                if (style.isEmpty()) {
                    style = restoredMeta[0].optString("style");
                    size = restoredMeta[0].optString("size", "square");
                }
            }
            JSONObject selected = chosen();
            if (selected != null && selected.has("category"))
                category = selected.optString("category");
            // A detail view whose style is not in the catalog falls back to home.
            if ("detail".equals(view) && selected == null) view = "home";
            paint();
        });
    }
    JSONObject chosen() { return LibraryData.find(catalog, style); }
    /**
     * Returns one tile of the example atlas for a row index, or null for a missing atlas, an
     * out-of-range index or any exception.
     */
    Bitmap example(int order) {
        try {
            if (atlas == null) {
                try (InputStream input = activity.getAssets()
                        .open("photo-studio-examples-v175.png")) {
                    atlas = BitmapFactory.decodeStream(input);
                }
            }
            if (atlas == null || order < 0 || order >= 23)
                return null;
            // The atlas holds the examples in a grid of 4 columns and 6 rows.
            int width = atlas.getWidth() / 4;
            int height = atlas.getHeight() / 6;
            // Column is order % 4 and row is order / 4; for order 5 that is column 1, row 1, so
            // the tile starts at one tile width and one tile height.
            return Bitmap.createBitmap(atlas, (order % 4) * width,
                (order / 4) * height, width, height);
        } catch (Exception ex) { return null; }
    }
    /**
     * Rebuilds the whole panel on every call. panel is then taken from activity.activePanel, which
     * WorkspaceUi.panel is expected to set.
     */
    void paint() {
        if (!current(session.revision) || catalog == null || activity.isDestroyed())
            return;
        displayedError = activity.app.error;
        LinearLayout content = WorkspaceUi.panel(activity, "آتلیهٔ من", false);
        panel = activity.activePanel;
        // While generating, back and outside touches cannot dismiss the panel.
        panel.setCancelable(!working);
        panel.setCanceledOnTouchOutside(!working);
        if ("detail".equals(view)) {
            detail(content);
            return;
        }
        activity.add(content, activity.button("بازگشت به کتابخانه", false,
            () -> { if (!working) PromptLibrary.open(activity); }));
        activity.gap(content, 12);
        if ("category".equals(view)) {
            activity.add(content, activity.button("همهٔ شاخه‌های آتلیه", false,
                () -> { view = "home"; paint(); }));
            activity.gap(content, 12);
            // The title falls back to the raw category id when no category row matches.
            String title = category;
            JSONArray categories = LibraryData.rows(catalog, "categories");
            for (int index = 0; index < categories.length(); ++index)
                if (category.equals(categories.optJSONObject(index).optString("id")))
                    title = categories.optJSONObject(index).optString("title");
            activity.add(content, activity.bold(title, 22));
            activity.gap(content, 12);
            // Only the personal category adds the entries for earlier prompts and saved items
            // above its list.
            if ("personal".equals(category)) {
                JSONArray personal = LibraryData.rows(catalog, "previous_prompts");
                activity.add(content, activity.button(
                    "ادیت عکس · " + personal.length() + " پرامپت", false,
                    () -> PromptLibrary.personal(activity, catalog,
                        () -> { view = "category"; paint(); })));
                activity.gap(content, 8);
                activity.add(content, activity.button(
                    "ذخیره‌شده‌ها", false,
                    () -> PromptLibrary.saved(activity, true,
                        () -> { view = "category"; paint(); })));
                activity.gap(content, 12);
            }
            // Prompts are filtered to this category here; promptList then filters only by search
            // text.
            promptList(content, LibraryData.filter(
                LibraryData.rows(catalog, "prompts"), category, "", false), false);
        } else if ("styles".equals(view)) {
            activity.add(content, activity.button("همهٔ شاخه‌های آتلیه", false,
                () -> { view = "home"; paint(); }));
            activity.gap(content, 12);
            activity.add(content, activity.bold("استایل‌های تصویری", 22));
            // The legacy list is drawn with pictures, so each card shows its atlas tile.
            promptList(content, LibraryData.rows(catalog, "legacy_styles"), true);
        } else {
            activity.add(content, activity.bold("عکس تو، قاب‌های تازه", 24));
            activity.gap(content, 8);
            activity.add(content, activity.text(catalog.optString("preservation_note"),
                13, activity.muted));
            activity.gap(content, 12);
            activity.add(content, activity.text(catalog.optInt("unlocked") + " از "
                + catalog.optInt("total") + " پرامپت باز", 14, activity.accent));
            activity.gap(content, 8);
            activity.add(content, activity.text("اولین پرامپت هر شاخه باز است. با هر دعوت معتبر، ۲ پرامپت تازه در مجموع برای هر دو نفر باز می‌شود.", 13, activity.muted));
            activity.gap(content, 14);
            JSONArray groups = LibraryData.rows(catalog, "groups");
            JSONArray categories = LibraryData.rows(catalog, "categories");
            // Categories are listed under each group whose id matches their group field, each with
            // its unlocked and total counts.
            for (int group = 0; group < groups.length(); ++group) {
                JSONObject item = groups.optJSONObject(group);
                activity.add(content, activity.bold(item.optString("title"), 18));
                activity.gap(content, 10);
                for (int row = 0; row < categories.length(); ++row) {
                    JSONObject branch = categories.optJSONObject(row);
                    if (!item.optString("id").equals(branch.optString("group")))
                        continue;
                    TextView button = activity.button(branch.optString("title")
                        + " · " + branch.optInt("unlocked") + " / "
                        + branch.optInt("total"), false,
                        () -> { category = branch.optString("id");
                            view = "category"; paint(); });
                    // The tag names each category button by id, e.g. for lookups in UI tests.
                    button.setTag("atelier-category-" + branch.optString("id"));
                    activity.add(content, button);
                    activity.gap(content, 8);
                }
                activity.gap(content, 14);
            }
            // Offered only when an output exists and its style still resolves, since detail needs
            // chosen() to be non-null.
            if (output != null && chosen() != null) {
                activity.add(content, activity.button("آخرین عکس", false,
                    () -> { view = "detail"; paint(); }));
                activity.gap(content, 8);
            }
            activity.add(content, activity.button("استایل‌های تصویری", false,
                () -> { view = "styles"; paint(); }));
            activity.gap(content, 8);
            activity.add(content, activity.button("ذخیره‌شده‌ها", false,
                () -> PromptLibrary.saved(activity, true,
                    () -> { view = "home"; paint(); })));
            invite(content);
        }
    }
    /**
     * Builds the search field, the favorites switch and a list redrawn by draw. A search edit or a
     * switch toggle resets to the first page.
     */
    void promptList(LinearLayout parent, JSONArray rows, boolean pictures) {
        EditText search = activity.field("جست‌وجو در این بخش…", false);
        activity.add(parent, search);
        Switch favoritesOnly = new Switch(activity);
        favoritesOnly.setText("فقط علاقه‌مندی‌ها");
        favoritesOnly.setTypeface(activity.font);
        favoritesOnly.setTextColor(activity.ink);
        // The switch is added only to non-picture lists; elsewhere it stays unchecked and never
        // filters.
        if (!pictures) activity.add(parent, favoritesOnly);
        activity.gap(parent, 12);
        LinearLayout list = activity.col();
        activity.add(parent, list);
        int[] pageIndex = new int[] {0};
        // Held in an array so the lambda can hand itself to pager as the redraw callback.
        Runnable[] draw = new Runnable[1];
        draw[0] = () -> {
            list.removeAllViews();
            JSONArray filtered = LibraryData.filter(
                rows, "", search.getText().toString(), false);
            if (favoritesOnly.isChecked()) {
                JSONArray favorites = new JSONArray();
                for (int item = 0; item < filtered.length(); ++item)
                    if (PromptLibrary.isFavorite(activity,
                            filtered.optJSONObject(item).optString("id")))
                        favorites.put(filtered.optJSONObject(item));
                filtered = favorites;
            }
            // Only the current page of the filtered rows is turned into cards.
            JSONArray visible = LibraryData.page(filtered, pageIndex[0]);
            for (int row = 0; row < visible.length(); ++row) {
                JSONObject item = visible.optJSONObject(row);
                LinearLayout card = activity.card();
                activity.add(card, activity.bold(LibraryData.title(item), 17));
                TextView description = activity.text(
                    LibraryData.description(item), 12, activity.muted);
                description.setMaxLines(4);
                activity.add(card, description);
                if (pictures) {
                    // The picture index is the item's position in the unfiltered rows, so a row
                    // keeps its atlas tile when search shifts its position; an id that is not
                    // found gives -1 and no image.
                    int rowIndex = -1;
                    for (int source = 0; source < rows.length(); ++source)
                        if (item.optString("id").equals(rows.optJSONObject(source).optString("id")))
                            rowIndex = source;
                    ImageView picture = new ImageView(activity);
                    picture.setImageBitmap(example(rowIndex));
                    picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    picture.setContentDescription(item.optString("title"));
                    card.addView(picture, activity.lp(ViewGroup.LayoutParams.MATCH_PARENT, 160));
                }
                activity.gap(card, 10);
                activity.add(card, activity.button(LibraryData.open(item)
                    ? "انتخاب" : "قفل · دعوت دوست", false, () -> {
                        // Picking a different style clears output and request so an old result is
                        // not shown for it; re-picking the same style keeps them. Locked items
                        // also open detail, which shows the invite block.
                        if (!working && !activity.app.busy) {
                            if (!style.equals(item.optString("id"))) {
                                style = item.optString("id");
                                output = null; request = "";
                            }
                            view = "detail"; paint();
                        }
                    }));
                activity.add(list, card);
                activity.gap(list, 12);
            }
            if (filtered.length() == 0)
                activity.add(list, activity.text("موردی پیدا نشد.", 14, activity.muted));
            PromptLibrary.pager(activity, list, pageIndex, filtered.length(), draw[0]);
        };
        search.addTextChangedListener(activity.watcher(() -> { pageIndex[0] = 0; draw[0].run(); }));
        favoritesOnly.setOnCheckedChangeListener((button, checked) -> { pageIndex[0] = 0; draw[0].run(); });
        draw[0].run();
    }
    /**
     * Shows the selected item, photo choice, size, generate and result. A style missing from the
     * catalog returns to home instead.
     */
    void detail(LinearLayout parent) {
        JSONObject selected = chosen();
        if (selected == null) { view = "home"; paint(); return; }
        // Ids that do not start with "atelier" are legacy styles, and the back button returns to
        // the styles list for them instead of the category.
        boolean legacy = !selected.optString("id").startsWith("atelier");
        activity.add(parent, activity.button("بازگشت", false, () -> {
            if (!working) { view = legacy ? "styles" : "category"; paint(); }
        }));
        activity.gap(parent, 14);
        activity.add(parent, activity.bold(LibraryData.title(selected), 22));
        activity.gap(parent, 8);
        activity.add(parent, activity.text(LibraryData.description(selected), 13, activity.muted));
        if (legacy) {
            JSONArray legacyRows = LibraryData.rows(catalog, "legacy_styles");
            // The legacy picture uses the style's row index in legacy_styles, matching the tile
            // used in the styles list.
            for (int row = 0; row < legacyRows.length(); ++row)
                if (style.equals(legacyRows.optJSONObject(row).optString("id"))) {
                    ImageView picture = new ImageView(activity);
                    picture.setImageBitmap(example(row));
                    picture.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    picture.setContentDescription(selected.optString("title"));
                    parent.addView(picture, activity.lp(ViewGroup.LayoutParams.MATCH_PARENT, 190));
                }
        }
        // A locked item shows only the invite block and returns before the photo and generate
        // controls.
        if (!LibraryData.open(selected)) {
            activity.gap(parent, 14);
            activity.add(parent, activity.text(
                "این مورد قفل است؛ با دعوت معتبر، دو مورد تازه برای هر دو نفر باز می‌شود.",
                14, activity.muted));
            invite(parent);
            return;
        }
        if (LibraryData.hasText(selected)) {
            activity.gap(parent, 12);
            TextView promptButton = activity.button("متن پرامپت · فارسی / English",
                false, () -> {
                if (!working) PromptLibrary.editor(activity, selected,
                    () -> { view = "detail"; paint(); });
            });
            promptButton.setEnabled(!working);
            activity.add(parent, promptButton);
        }
        activity.gap(parent, 14);
        LinearLayout choices = activity.row();
        TextView gallery = activity.button("انتخاب عکس", false,
            () -> pick(false));
        TextView capture = activity.button("دوربین", false,
            () -> pick(true));
        gallery.setEnabled(!working);
        capture.setEnabled(!working);
        choices.addView(gallery, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        choices.addView(capture, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        activity.add(parent, choices);
        if (photo != null) {
            activity.gap(parent, 10);
            ImageView selectedPhoto = new ImageView(activity);
            selectedPhoto.setImageBitmap(ChatTools.bitmap(photo));
            selectedPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
            selectedPhoto.setContentDescription("عکس مرجع");
            parent.addView(selectedPhoto, activity.lp(ViewGroup.LayoutParams.MATCH_PARENT, 150));
        }
        activity.gap(parent, 12);
        String[] labels = new String[] {
            "پروفایل · مربع", "استوری · عمودی ۹:۱۶", "پست · عمودی ۴:۵"};
        String[] keys = new String[] {"square", "portrait", "post"};
        // An unknown size gives -1; the label falls back to the first entry, but size itself is
        // left unchanged.
        int selectedSize = Arrays.asList(keys).indexOf(size);
        TextView sizeButton = activity.button(
            labels[selectedSize < 0 ? 0 : selectedSize], false,
            () -> {
                if (working) return;
                new AlertDialog.Builder(activity.dialogContext())
                    .setTitle("قالب عکس").setItems(labels, (dialog, which) -> {
                        // A new size clears request and output, which re-enables generate for the
                        // same photo.
                        size = keys[which]; request = ""; output = null; paint();
                    }).show();
            });
        sizeButton.setEnabled(!working);
        activity.add(parent, sizeButton);
        activity.gap(parent, 10);
        activity.add(parent, activity.text(catalog.optString("usage_note"), 12, activity.muted));
        activity.gap(parent, 12);
        TextView generateButton = activity.button(working
            ? "در حال ساخت عکس…" : "عکسم را بساز", true, this::generate);
        generateButton.setTag("atelier-generate");
        // Enabled only when not working, a photo is loaded and no request id is pending.
        generateButton.setEnabled(!working && photo != null && request.isEmpty());
        activity.add(parent, generateButton);
        if (!working && !request.isEmpty()) {
            activity.gap(parent, 8);
            activity.add(parent, activity.text(
                "برای ساخت عکس تازه، عکس مرجع یا قالب را دوباره انتخاب کنید.", 12,
                activity.muted));
        }
        if (!activity.app.error.isEmpty()) {
            activity.gap(parent, 10);
            activity.add(parent, activity.text(activity.app.error, 13, activity.muted));
        }
        if (output != null) {
            activity.gap(parent, 20);
            activity.add(parent, activity.bold("عکس شما آماده است", 18));
            ImageView result = new ImageView(activity);
            result.setImageBitmap(ChatTools.bitmap(output));
            result.setAdjustViewBounds(true);
            result.setScaleType(ImageView.ScaleType.FIT_CENTER);
            result.setContentDescription("نتیجهٔ ادیت عکس");
            activity.add(parent, result);
            activity.gap(parent, 10);
            activity.add(parent, activity.button("ذخیرهٔ عکس", true, () -> {
                // The file extension is the MIME type minus its first six characters "image/", so
                // image/png gives png.
                if (output != null) ChatTools.download(activity, output,
                    "Pixora-atelier." + mime(output).substring(6), mime(output));
            }));
            activity.gap(parent, 8);
            activity.add(parent, activity.button("اشتراک عکس", false, this::shareImage));
            activity.gap(parent, 8);
            activity.add(parent, activity.button("این سبک را برای دوستت بفرست", false,
                () -> activity.share(invitation())));
        }
        invite(parent);
    }
    /**
     * Appends the invite section shown on the home screen, in detail and for locked items.
     */
    void invite(LinearLayout parent) {
        activity.gap(parent, 24);
        activity.add(parent, activity.bold("دوستت را دعوت کن", 18));
        activity.add(parent, activity.text(
            "با هر دعوت معتبر، ۲ پرامپت تازه در مجموع برای تو و دوستت باز می‌شود. هدیه پس از تأیید ایمیل و تکمیل ثبت‌نام فعال می‌شود.", 13, activity.muted));
        activity.gap(parent, 8);
        // Shown left-to-right and selectable because the code is Latin hex inside right-to-left
        // text.
        TextView code = activity.text(catalog.optString("invite_code"), 19, activity.accent);
        code.setTextDirection(View.TEXT_DIRECTION_LTR);
        code.setTextIsSelectable(true);
        activity.add(parent, code);
        activity.add(parent, activity.text(
            catalog.optInt("successful_invites") + " دعوت موفق", 12, activity.muted));
        activity.gap(parent, 8);
        TextView share = activity.button("ارسال لینک دعوت", true,
            () -> activity.share(invitation()));
        share.setEnabled(!working);
        activity.add(parent, share);
        activity.gap(parent, 8);
        TextView refresh = activity.button("تازه‌سازی آتلیه", false, this::open);
        refresh.setEnabled(!working);
        activity.add(parent, refresh);
        // The claim field appears only when the server allows claiming; it is prefilled from a
        // deep-link code and capped at the 12 characters claim() accepts.
        if (catalog.optBoolean("can_claim")) {
            activity.gap(parent, 14);
            EditText edit = activity.field("کد دعوت", false);
            edit.setTextDirection(View.TEXT_DIRECTION_LTR);
            edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
            edit.setText(activity.prefs.getString("studio_pending_invite", ""));
            edit.setEnabled(!working);
            activity.add(parent, edit);
            activity.gap(parent, 8);
            TextView claim = activity.button("ثبت کد دعوت", false,
                () -> claim(edit.getText().toString().trim()));
            claim.setEnabled(!working);
            activity.add(parent, claim);
        }
        if (catalog.optBoolean("pending_invite"))
            activity.add(parent, activity.text(
                "کد دعوت ثبت شده؛ هدیه پس از تکمیل ثبت‌نام فعال می‌شود.", 12, activity.muted));
    }
    /**
     * The account and epoch are recorded before launching, so onState can reject a photo that
     * returns after an account change.
     */
    void pick(boolean useCamera) {
        if (working || activity.app.busy) return;
        if (!AccessUi.require(activity, "upload_image")) return;
        syncOwner();
        pickerOwner = uid();
        pickerEpoch = activity.app.accountEpoch;
        camera = useCamera;
        try {
            if (useCamera) {
                activity.startActivityForResult(activity.cameraIntent(), CAMERA);
            } else activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION), PICK);
        } catch (Exception ignored) {
            // Reached when no app can handle the intent or launching fails; a prepared camera file
            // is cleaned up.
            activity.toast("انتخابگر عکس یا دوربین در دسترس نیست.");
            if (useCamera) activity.cleanupCamera();
        }
    }
    /**
     * Returns true for its own request codes, including on cancel, and false for others so the
     * caller can route them elsewhere.
     */
    boolean result(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK && requestCode != CAMERA) return false;
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == CAMERA) activity.cleanupCamera();
            return true;
        }
        // The camera writes to the activity's prepared cameraUri, so its intent data is not used.
        Uri uri = requestCode == CAMERA ? activity.cameraUri
            : (data == null ? null : data.getData());
        if (uri == null) return true;
        camera = requestCode == CAMERA;
        // Failure to persist the grant is ignored; reading may still work while the original grant
        // lasts.
        if (!camera) try {
            activity.getContentResolver()
                .takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception ignored) {}
        // Stored rather than read directly, so onState can defer it while the app is busy or not
        // started and the Bundle can carry it across recreation.
        pendingUri = uri.toString();
        onState();
        return true;
    }
    // Decodes the image and applies its EXIF orientation so it is shown upright.
    static Bitmap upright(byte[] image) throws IOException {
        Bitmap source = ChatTools.bitmap(image);
        if (source == null)
            throw new IOException("فایل انتخاب‌شده عکس معتبر نیست.");
        try {
            // EXIF is parsed from the same bytes; an IOException here returns the decoded bitmap
            // unrotated rather than failing.
            int orientation = new ExifInterface(new ByteArrayInputStream(image))
                .getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(270); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setScale(1, -1); break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    // Transpose is a 90-degree rotation followed by a horizontal mirror;
                    // transverse uses -90 degrees with the same mirror.
                    matrix.setRotate(90); matrix.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90); matrix.postScale(-1, 1); break;
                default: break;
            }
            if (!matrix.isIdentity()) {
                Bitmap rotated = Bitmap.createBitmap(source, 0, 0,
                    source.getWidth(), source.getHeight(), matrix, true);
                // createBitmap can return the source itself, so the source is recycled only when a
                // new bitmap was made.
                if (rotated != source) source.recycle();
                source = rotated;
            }
        } catch (IOException ignored) {}
        return source;
    }
    /**
     * Reads the picked image off the main thread, turns it upright, scales it down and re-encodes
     * it as JPEG bytes for photo.
     */
    void readPhoto(Uri uri, boolean fromCamera) {
        long revision = session.revision;
        byte[][] encoded = new byte[1][];
        activity.app.execute("در حال آماده‌کردن عکس…", () -> {
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IOException("عکس خوانده نشد.");
                // The max_file_mb policy, default 8, is clamped to 1 to 20 MB; 8 gives 8,388,608
                // bytes as the read limit.
                int limit = Math.min(20, Math.max(1,
                    activity.app.filePolicyInt("max_file_mb", 8))) * 1024 * 1024;
                Bitmap bitmap = upright(TimesApp.readLimited(input, limit));
                // The scale fits the longer side into 1024 pixels and never enlarges; 4000 by 3000
                // gives 0.256 and 1024 by 768.
                float scale = Math.min(1f, 1024f
                    / Math.max(bitmap.getWidth(), bitmap.getHeight()));
                // Math.max(1, …) keeps a very thin image at least one pixel wide or high.
                Bitmap prepared = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                prepared.compress(Bitmap.CompressFormat.JPEG, 95, stream);
                if (prepared != bitmap) prepared.recycle();
                bitmap.recycle();
                encoded[0] = stream.toByteArray();
            } finally {
                // Runs whether reading succeeded or failed, so the camera file or the persisted
                // grant is released.
                if (fromCamera) activity.cleanupCamera();
                else try {
                    activity.getContentResolver().releasePersistableUriPermission(uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Exception ignored) {}
            }
            return new JSONObject();
        }, result -> {
            // A new photo clears request and output; if the catalog is not loaded yet, open
            // fetches it and paints.
            if (!current(revision)) return;
            photo = encoded[0];
            request = ""; output = null;
            if (catalog == null) open(); else paint();
        });
    }
    /**
     * Checks the same 12-hex-digit format as deep links before posting.
     */
    void claim(String invite) {
        if (activity.app.busy || working) return;
        if (!invite.matches("[A-Fa-f0-9]{12}")) {
            activity.toast("کد دعوت ۱۲رقمی را وارد کنید.");
            return;
        }
        long revision = session.revision;
        activity.app.execute("در حال ثبت دعوت…", () ->
            activity.app.post(new JSONObject().put("action", "studio_invite")
                .put("code", invite)), result -> {
            if (!current(revision)) return;
            // The pending code is removed only after the server accepts the post, so a failed
            // claim keeps it for a retry.
            activity.prefs.edit().remove("studio_pending_invite").apply();
            activity.toast(result.optBoolean("awarded")
                ? "۲ پرامپت جدید برای تو و دوستت باز شد."
                : result.optBoolean("already_awarded")
                ? "هدیهٔ این دعوت ثبت شده است." : "کد دعوت ثبت شد.");
            // Reloads the catalog so unlocked counts and the claim field reflect the award.
            open();
        });
    }
    /**
     * Every guard must pass: idle, no pending request, a photo, an unlocked style, a current
     * session, image and upload access, and the library feature.
     */
    void generate() {
        if (working || activity.app.busy || !request.isEmpty() || photo == null
                || !LibraryData.open(chosen()) || !current(session.revision)
                || !AccessUi.require(activity, "image")
                || !AccessUi.require(activity, "upload_image")
                || !activity.app.feature("prompt_bank_access")) return;
        long revision = session.revision;
        long account = uid();
        if (request.isEmpty())
            request = "studio_" + UUID.randomUUID().toString().replace("-", "");
        // Style, size and photo are copied now, so changes made while the request runs do not
        // alter what is sent or stored.
        String generationId = request;
        String generationStyle = style;
        String generationSize = size;
        byte[] generationPhoto = photo;
        byte[][] generated = new byte[1][];
        working = true;
        output = null;
        // Repaints before the worker starts so the busy label, disabled controls and
        // non-cancelable panel are shown.
        paint();
        activity.app.execute("در حال ساخت عکس آتلیه…", () -> {
            try {
                ArrayList<TimesApp.Attachment> attachments = new ArrayList<>();
                attachments.add(new TimesApp.Attachment("studio-reference.jpg",
                    "image/jpeg", generationPhoto));
                activity.app.validateFiles(attachments);
                JSONObject result = activity.app.securePost(new JSONObject()
                    .put("action", "studio_generate").put("style_id", generationStyle)
                    .put("size", generationSize).put("request_id", generationId),
                    attachments, "/api.php");
                String dataUrl = result.optString("image_data_url");
                // The response must be a base64 data URL of png, jpeg, webp or gif and at most 32
                // × 1024 × 1024 = 33,554,432 characters.
                if (!dataUrl.matches("(?s)^data:image/(png|jpeg|webp|gif);base64,[A-Za-z0-9+/=\\r\\n]+$")
                        || dataUrl.length() > 32 * 1024 * 1024)
                    throw new IOException("تصویر خروجی معتبر نیست.");
                byte[] bytes = android.util.Base64.decode(dataUrl
                    .substring(dataUrl.indexOf(',') + 1), android.util.Base64.DEFAULT);
                // A trial decode rejects bytes that are not a readable image before they are
                // stored or shown.
                Bitmap check = ChatTools.bitmap(bytes);
                if (check == null) throw new IOException("تصویر خوانده نشد.");
                check.recycle();
                generated[0] = bytes;
                // Stored under per-account keys, with the style and size as UTF-8 JSON, in the
                // form open reads back.
                if (current(revision) && activity.app.allowed("local_files")) {
                    activity.app.vault.put("private_studio_output_" + account, bytes);
                    activity.app.vault.put("private_studio_meta_" + account,
                        new JSONObject().put("style", generationStyle)
                            .put("size", generationSize).toString().getBytes("UTF-8"));
                }
                return result;
            } finally {
                // Posted to the main thread in finally, so working is cleared even on failure.
                // request stays set, so generate stays disabled until the photo or size is chosen
                // again.
                activity.app.main.post(() -> {
                    if (current(revision)) {
                        working = false;
                        if (catalog != null && panel == activity.activePanel && panel.isShowing())
                            paint();
                    }
                });
            }
        }, result -> {
            if (!current(revision)) return;
            output = generated[0];
            working = false;
            if (panel == activity.activePanel && panel.isShowing()) paint();
            activity.toast("عکس شما آماده است.");
        });
    }
    /**
     * Appends the style with "&" when the link already has a query and "?" otherwise, e.g. a link
     * with no "?" gets "?style=" followed by the encoded id.
     */
    String invitation() {
        String link = catalog.optString("invite_url");
        if (!style.isEmpty())
            link += (link.contains("?") ? "&" : "?") + "style=" + Uri.encode(style);
        return "عکس خودت را با Pixora بساز. با دعوت معتبر، ۲ پرامپت تازه برای هر دو نفر باز می‌شود.\n" + link + "\nکد دعوت: " + catalog.optString("invite_code");
    }
    /**
     * Decodes only the image bounds, not the pixels, and falls back to image/jpeg when the format
     * is not recognized.
     */
    static String mime(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        return options.outMimeType == null ? "image/jpeg" : options.outMimeType;
    }
    /**
     * Copies output and the invitation text before the worker starts, so a change during
     * preparation does not change what is shared.
     */
    void shareImage() {
        if (output == null || !AccessUi.require(activity, "share") || activity.app.busy) return;
        long revision = session.revision;
        byte[] snapshot = output;
        String message = invitation();
        activity.app.execute("در حال آماده‌کردن اشتراک عکس…", () -> {
            Bitmap bitmap = ChatTools.bitmap(snapshot);
            if (bitmap == null) throw new IOException("عکس خوانده نشد.");
            // The decoded bitmap is handed to StudioShareProvider to get a URI and is recycled
            // afterwards; the URI travels to the callback as a JSON string.
            Uri uri = StudioShareProvider.create(activity, bitmap);
            bitmap.recycle();
            return new JSONObject().put("uri", uri.toString());
        }, result -> {
            if (!current(revision)) return;
            try {
                Uri uri = Uri.parse(result.optString("uri"));
                Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                    .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, message)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // ClipData carries the URI as well as the stream extra, so the read grant applies
                // to it through the chooser.
                intent.setClipData(ClipData.newRawUri("Pixora", uri));
                activity.startActivity(Intent.createChooser(intent, "اشتراک عکس"));
            } catch (android.content.ActivityNotFoundException ignored) {
                activity.toast("برنامهٔ اشتراک‌گذاری موجود نیست.");
            }
        });
    }
}
