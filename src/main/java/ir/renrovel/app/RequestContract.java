/*
 * Builds and checks the file parts of a request. sha and fingerprint describe a file by name, byte
 * length and SHA-256 hex. enrich trims the payload's assets to the last 120 and attaches original
 * and image-edit fingerprints to each asset and current upload, computing them once and caching
 * them on the app's file record. uploads then reloads each needed asset, recomputes its
 * fingerprint against the stored one, and merges files with the same name and hash into one upload
 * bound to several asset ids. project, projectText and contexts add project instructions and
 * decisions, and artifacts imports generated files from a response while stashing and restoring
 * app.attachments.
 */
package ir.renrovel.app;

import android.util.Base64;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class RequestContract {
    /**
     * Lowercase hex of the SHA-256 digest, 64 characters; value & 255 turns a byte such as -1 into
     * 255, giving "ff" rather than a sign-extended value.
     */
    static String sha(byte[] source) throws Exception {
        StringBuilder result = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(source)) {
            result.append(String.format(Locale.ROOT, "%02x", value & 255));
        }
        return result.toString();
    }

    /**
     * Name, byte length and hash; uploads compares all three.
     */
    static JSONObject fingerprint(TimesApp.Attachment source) throws Exception {
        return new JSONObject().put("name", source.name).put("size", source.bytes.length)
                .put("sha256", sha(source.bytes));
    }

    /**
     * Non-images are returned unchanged, so their image_edit fingerprint equals the original one;
     * an image runs through prepareImages as a one-item batch and whatever ends up at index 0 is
     * used.
     */
    static TimesApp.Attachment variant(TimesApp app, TimesApp.Attachment source) throws Exception {
        if (!source.mime.startsWith("image/")) {
            return source;
        }
        ArrayList<TimesApp.Attachment> batch = new ArrayList<>();
        batch.add(source);
        app.prepareImages(batch);
        return batch.get(0);
    }

    static void enrich(TimesApp app, JSONObject payload) throws Exception {
        // getJSONArray throws when either array is missing, so both keys are required.
        JSONArray assets = payload.getJSONArray("assets");
        JSONArray current = payload.getJSONArray("current_uploads");
        JSONArray tail = new JSONArray();
        // Keeps only the last 120 assets: with 150 assets, indexes 30 through 149 are copied; with
        // 50, all are kept.
        for (int i = Math.max(0, assets.length() - 120); i < assets.length(); i++) {
            tail.put(assets.get(i));
        }
        payload.put("assets", tail);
        // Both the trimmed assets and the current uploads get fingerprints; assets dropped by the
        // trim are not fingerprinted.
        for (JSONArray rows : new JSONArray[]{tail, current}) {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject asset = rows.getJSONObject(i);
                String id = asset.getString("id");
                JSONObject file = app.file(id);
                // Any asset whose id the app no longer knows fails the whole request.
                if (file == null) {
                    throw new IOException("مرجع فایل پیدا نشد؛ دوباره آن را پیوست کنید.");
                }
                JSONObject fingerprints = file.optJSONObject("fingerprints");
                // Fingerprints are computed once per file and cached on the file record, so later
                // requests reuse them without reloading the bytes.
                if (fingerprints == null) {
                    TimesApp.Attachment original = app.loadFile(id);
                    fingerprints = new JSONObject().put("original", fingerprint(original))
                            .put("image_edit", fingerprint(variant(app, original)));
                    file.put("fingerprints", fingerprints);
                }
                asset.put("fingerprints", fingerprints);
            }
        }
    }

    /* Loads the requested assets, checks them against their fingerprints and groups identical files into one upload. */
    static Uploads uploads(TimesApp app, JSONObject assetPayload, JSONObject plan) throws Exception {
        // LinkedHashSet keeps first-seen order and drops duplicate ids: current uploads first,
        // then the plan's required ids.
        LinkedHashSet<String> assetIds = new LinkedHashSet<>();
        JSONArray current = assetPayload.getJSONArray("current_uploads");
        JSONArray requiredAssets = plan.optJSONArray("required_asset_ids");
        for (int i = 0; i < current.length(); i++) {
            assetIds.add(current.getJSONObject(i).getString("id"));
        }
        for (int i = 0; requiredAssets != null && i < requiredAssets.length(); i++) {
            assetIds.add(requiredAssets.getString(i));
        }
        // Lookup of every asset row by id; a current upload with the same id as an asset replaces
        // that row because it is put later.
        Map<String, JSONObject> assetsById = new HashMap<>();
        for (JSONArray rows : new JSONArray[]{assetPayload.getJSONArray("assets"),
                assetPayload.getJSONArray("current_uploads")}) {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject asset = rows.getJSONObject(i);
                assetsById.put(asset.getString("id"), asset);
            }
        }
        Map<String, Integer> fileIndex = new HashMap<>();
        Uploads uploads = new Uploads();
        for (String assetId : assetIds) {
            JSONObject asset = assetsById.get(assetId);
            // A required id found in neither list is rejected instead of being loaded.
            if (asset == null) {
                throw new IOException("فایل خواسته\u200cشده خارج از مشخصات این درخواست است.");
            }
            TimesApp.Attachment file = app.loadFile(assetId);
            // For image plans the edited variant is checked against the image_edit fingerprint;
            // otherwise the original bytes are checked against original.
            if (plan.optBoolean("image")) {
                file = variant(app, file);
            }
            JSONObject fingerprint = asset.getJSONObject("fingerprints")
                    .getJSONObject(plan.optBoolean("image") ? "image_edit" : "original");
            JSONObject actual = fingerprint(file);
            // Name, size and hash must all match what enrich recorded; any difference means the
            // stored file changed since then.
            if (!fingerprint.getString("name").equals(actual.getString("name"))
                    || fingerprint.getLong("size") != file.bytes.length
                    || !fingerprint.getString("sha256").equals(actual.getString("sha256"))) {
                throw new IOException("محتوای مرجع تغییر کرده است؛ برنامه را دوباره دریافت کنید.");
            }
            // Example: two asset ids both loading "a.png" with the same hash give one file and one
            // binding listing both ids; identical bytes under different names stay separate.
            String key = file.name + "|" + actual.getString("sha256");
            Integer existingIndex = fileIndex.get(key);
            if (existingIndex == null) {
                // Files and bindings are appended together, so binding n always describes file n.
                fileIndex.put(key, uploads.files.size());
                uploads.files.add(file);
                uploads.bindings.put(new JSONObject().put("asset_ids", new JSONArray().put(assetId)));
            } else {
                uploads.bindings.getJSONObject(existingIndex).getJSONArray("asset_ids").put(assetId);
            }
        }
        // Validation runs on the deduplicated list.
        app.validateFiles(uploads.files);
        return uploads;
    }

    /* Finds the conversation's project in the workspace, or returns an empty object. */
    static JSONObject project(TimesApp app, JSONObject conversation) {
        String projectId = conversation.optString("project_id");
        JSONArray projects = app.workspaceArray("projects");
        for (int i = 0; i < projects.length(); i++) {
            JSONObject project = projects.optJSONObject(i);
            if (project != null && projectId.equals(project.optString("id"))) {
                return project;
            }
        }
        return new JSONObject();
    }

    /**
     * Joins instructions and decisions under their headings, with a blank line between only when
     * both are present; both blank after trimming gives an empty string.
     */
    static String projectText(JSONObject project) {
        String instructions = project.optString("instructions").trim();
        String decisions = project.optString("decisions").trim();
        return (instructions.isEmpty() ? "" : "دستورهای ثابت پروژه:\n" + instructions)
                + (instructions.isEmpty() || decisions.isEmpty() ? "" : "\n\n")
                + (decisions.isEmpty() ? "" : "تصمیم\u200cهای تأییدشده\u0654 پروژه:\n" + decisions);
    }

    /**
     * Without the projects permission an empty project is used, so project_id and both project
     * fields are written as empty strings.
     */
    static void contexts(TimesApp app, JSONObject conversation, JSONObject context,
                         String workbench, String partial) throws Exception {
        JSONObject project = app.allowed("projects") ? project(app, conversation) : new JSONObject();
        context.put("project_id", project.optString("id"))
                .put("project_context", new JSONObject().put("instructions",
                        project.optString("instructions")).put("decisions", project.optString("decisions")))
                .put("execution_context", new JSONObject()
                        .put("workbench_context", workbench)
                        .put("resume_partial", partial));
    }

    /* Decodes and verifies generated files, stores them and adds their ids to the message's file_ids. */
    static void artifacts(TimesApp app, JSONObject response, JSONObject message) throws Exception {
        // Without an artifacts array the message is left unchanged.
        JSONArray imports = response.optJSONArray("artifacts");
        if (imports == null) {
            return;
        }
        JSONArray produced = message.optJSONArray("file_ids");
        if (produced == null) {
            produced = new JSONArray();
        }
        // Current attachments are copied aside and the list emptied so each import starts from an
        // empty list; finally puts the saved ones back even when an import fails.
        List<TimesApp.Attachment> stash = new ArrayList<>(app.attachments);
        app.attachments.clear();
        try {
            for (int i = 0; i < imports.length(); i++) {
                JSONObject artifact = imports.getJSONObject(i);
                String name = artifact.getString("name");
                String data = artifact.getString("data_base64");
                long size = artifact.getLong("size");
                // Size must be 1 byte to 8 MiB, and the base64 text at most 8388608 / 3 * 4 + 4 =
                // 11184812 characters; names with a slash, backslash or control character are
                // rejected.
                if (size < 1 || size > 8L * 1024 * 1024 || data.length() > 8 * 1024 * 1024 / 3 * 4 + 4
                        || name.matches(".*[\\\\/\\x00-\\x1f].*")) {
                    throw new IOException("فایل خروجی معتبر نیست.");
                }
                byte[] bytes = Base64.decode(data, Base64.DEFAULT);
                // Decoded length and SHA-256 must both equal the declared values.
                if (bytes.length != size || !sha(bytes).equals(artifact.getString("sha256"))) {
                    throw new IOException("اثر انگشت فایل خروجی مطابقت ندارد.");
                }
                ArrayList<TimesApp.Attachment> imported = new ArrayList<>();
                // Every artifact is stored with a generic binary type, whatever its name.
                imported.add(new TimesApp.Attachment(name, "application/octet-stream", bytes));
                app.addFiles(imported);
                JSONArray assetIds = app.fileIds(imported);
                for (int j = 0; j < assetIds.length(); j++) {
                    String assetId = assetIds.getString(j);
                    produced.put(assetId);
                    // Each new file record is marked generated_file and given the artifact's
                    // description, empty when absent.
                    app.file(assetId).put("kind", "generated_file")
                            .put("description", artifact.optString("description"));
                }
                // Cleared after each artifact so the next import starts from an empty list.
                app.attachments.clear();
            }
            // When the message already had file_ids, new ids were appended to that same array.
            message.put("file_ids", produced);
        } finally {
            app.attachments.clear();
            app.attachments.addAll(stash);
        }
    }

    /**
     * files and bindings are parallel: bindings[i].asset_ids lists every asset id served by
     * files[i].
     */
    static final class Uploads {
        final ArrayList<TimesApp.Attachment> files = new ArrayList<>();
        final JSONArray bindings = new JSONArray();
    }
}
