/*
 * Handles import and export of brush tips as JSON through activity results. Request 8843 carries a
 * picked import file and 8842 a picked destination for an already written temp export file; each
 * shows a progress dialog, sets busy and starts a background thread, while the static helpers here
 * parse, build and reconcile tips. State is shared through fields: exportFile must be set before
 * the export result arrives, and onDestroy sets cancelled, drops the pending request, completes
 * any open dialog and removes the temp file once the activity is finishing.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.zalverio.FP_sDraw.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class TipsTransfer {
    /**
     * Kept so onDestroy can complete the dialog of a running transfer.
     */
    public JobDialog progressDialog;
    /**
     * Temp file holding the export JSON until a destination is chosen; cleared when the export
     * result arrives and deleted if the activity finishes first.
     */
    public File exportFile;
    public final Activity activity;
    public boolean busy;
    public boolean cancelled;
    public PopupScrollRunnable pendingRequest;
    /**
     * Cleared whenever an import result arrives, whatever its result code.
     */
    public boolean importPending;

    public TipsTransfer(Activity activity) {
        this.activity = activity;
    }

    /**
     * Null or missing files are ignored; a failed delete is only logged, never thrown.
     */
    public static void deleteFile(File file) {
        if (file != null && file.exists() && !file.delete()) {
            MenuUtils.logFile(file, "Cannot delete tips export file: ");
        }
    }

    /**
     * Null and empty ids return false, so an unset preset id never matches; null list entries are
     * skipped.
     */
    public static boolean containsTipId(ArrayList tips, String id) {
        if (id == null || id.length() == 0) {
            return false;
        }
        for (int i = 0; i < tips.size(); i++) {
            BrushTip tip = (BrushTip) tips.get(i);
            if (tip != null && id.equals(tip.id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads at most 4194304 bytes as strict UTF-8, drops one leading byte order mark and requires
     * exactly one JSON object with format sDrawTips, version 1 and a non-empty tips array. Every
     * tip must carry each key a default BrushTip writes, with the same type and whole numbers,
     * then needs a non-blank id and name, and its numbers must survive a round trip through
     * BrushTip unchanged.
     */
    public static ArrayList parseTips(InputStream stream) throws IOException, JSONException {
        int read;
        if (stream == null) {
            throw new IOException("Cannot open tips file");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Files are limited to 4 MiB
        while ((read = stream.read(buffer)) != -1) {
            // Checked before writing so the total never passes the limit; e.g. with 4194000 bytes
            // held, a 400 byte read fails because only 304 remain.
            if (read > 4194304 - bytes.size()) {
                throw new IOException("Tips file exceeds 4194304 bytes");
            }
            bytes.write(buffer, 0, read);
        }
        // REPORT makes invalid byte sequences throw instead of being replaced with substitute
        // characters.
        String text = Charset.forName("UTF-8").newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes.toByteArray()))
                .toString();
        if (text.startsWith("\ufeff")) {
            text = text.substring(1);
        }
        JSONTokener tokener = new JSONTokener(text);
        Object value = tokener.nextValue();
        // nextClean returns 0 only at end of input, so any content after the object is rejected.
        if (!(value instanceof JSONObject) || tokener.nextClean() != 0) {
            throw new JSONException("Expected one JSON document");
        }
        JSONObject root = (JSONObject) value;
        if (!"sDrawTips".equals(root.get("format"))) {
            throw new JSONException("Unknown tips format");
        }
        Object version = root.get("version");
        // Any number equal to 1 passes, e.g. 1 or 1.0, but the string "1" does not.
        if (!(version instanceof Number) || ((Number) version).doubleValue() != 1.0D) {
            throw new JSONException("Unsupported tips version");
        }
        JSONArray array = root.getJSONArray("tips");
        if (array.length() == 0) {
            throw new JSONException("No tips to import");
        }
        JSONObject defaults = new BrushTip().toJson();
        ArrayList tips = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.getJSONObject(index);
            Iterator keys = defaults.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                Object defaultValue = defaults.get(key);
                // get throws when the key is absent, so every default key is required.
                Object actualValue = item.get(key);
                if (defaultValue instanceof String && !(actualValue instanceof String)) {
                    SliderHandler.throwJsonError(key, "Expected string: ");
                    return null;
                }
                if (defaultValue instanceof Boolean && !(actualValue instanceof Boolean)) {
                    SliderHandler.throwJsonError(key, "Expected boolean: ");
                    return null;
                }
                if (defaultValue instanceof Number) {
                    // Whole-number check: 3.0 passes, while 3.5 fails because its int value 3
                    // differs.
                    if (!(actualValue instanceof Number) || ((Number) actualValue).doubleValue() != (double) ((Number) actualValue).intValue()) {
                        SliderHandler.throwJsonError(key, "Expected integer: ");
                        return null;
                    }
                }
            }
            BrushTip tip = new BrushTip(item);
            if (tip.id == null || tip.id.length() == 0) {
                tip = null;
            }
            if (tip == null || tip.id.trim().length() == 0 || tip.name.trim().length() == 0) {
                throw new JSONException("Empty tip id or name");
            }
            // Values that were clamped while loading are rejected
            JSONObject normalized = tip.toJson();
            Iterator normalizedKeys = defaults.keys();
            while (normalizedKeys.hasNext()) {
                String key = (String) normalizedKeys.next();
                Object actualValue = item.get(key);
                // Only numeric keys are compared; e.g. if loading turned 300 into 255, the raw 300
                // no longer matches and the file fails.
                if (actualValue instanceof Number && ((Number) actualValue).intValue() != normalized.getInt(key)) {
                    SliderHandler.throwJsonError(key, "Out of range: ");
                    return null;
                }
            }
            tips.add(tip);
        }
        return tips;
    }

    /**
     * Takes the first tip with a non-empty id and assigns it to each brush, eraser, coloring and
     * line preset id that no longer names a tip in the list; if no tip has an id, nothing changes.
     */
    public static void applyDefaultTipIds(ArrayList tips) {
        String defaultId = null;
        for (int i = 0; i < tips.size(); i++) {
            BrushTip tip = (BrushTip) tips.get(i);
            if (tip != null && tip.id != null && tip.id.length() > 0) {
                defaultId = tip.id;
                break;
            }
        }
        if (defaultId != null) {
            if (!containsTipId(tips, AppSettings.getBrushPresetId())) AppSettings.setBrushPresetId(defaultId);
            if (!containsTipId(tips, AppSettings.getEraserPresetId())) AppSettings.setEraserPresetId(defaultId);
            if (!containsTipId(tips, AppSettings.getColoringPresetId())) AppSettings.setColoringPresetId(defaultId);
            if (!containsTipId(tips, AppSettings.getLinePresetId())) AppSettings.setLinePresetId(defaultId);
        }
    }

    /**
     * Writes the same format, version and tips keys that parseTips checks, so its output passes
     * those header checks.
     */
    public static JSONObject buildTipsJson(ArrayList tips) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = 0; i < tips.size(); i++) array.put(((BrushTip) tips.get(i)).toJson());
        JSONObject root = new JSONObject();
        root.put("format", "sDrawTips");
        root.put("version", 1);
        root.put("tips", array);
        return root;
    }

    /**
     * Returns true for both request codes, including cancelled or failed results, and false for
     * any other code.
     */
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Activity activity = this.activity;
        // Import file picked
        if (requestCode == 8843) {
            importPending = false;
            if (resultCode != Activity.RESULT_OK) {
                pendingRequest = null;
                return true;
            }
            Uri uri = data == null ? null : data.getData();
            if (uri == null) { pendingRequest = null; Logger.showToast(R.string.tip_import_error, activity); return true; }
            busy = true;
            JobDialog dialog = new JobDialog(activity, null, null, activity.getString(R.string.tip_import_title));
            dialog.show();
            progressDialog = dialog;
            // The thread gets the application context, while the dialog stays tied to the
            // activity.
            final Context applicationContext = activity.getApplicationContext();
            new Thread(new BackgroundTask2(this, applicationContext, uri, 5)).start();
            return true;
        }
        // Export destination picked
        if (requestCode == 8842) {
            File file = exportFile;
            // Cleared before any check so one temp file is handled at most once; every failure
            // path below deletes it.
            exportFile = null;
            if (resultCode != Activity.RESULT_OK) {
                deleteFile(file);
                return true;
            }
            Uri uri = data == null ? null : data.getData();
            if (file == null || !file.isFile() || uri == null) {
                deleteFile(file);
                Logger.showToast(R.string.tip_export_error, activity);
                return true;
            }
            busy = true;
            JobDialog dialog = new JobDialog(activity, null, null, activity.getString(R.string.tip_export_title));
            dialog.show();
            progressDialog = dialog;
            final Context applicationContext2 = activity.getApplicationContext();
            new Thread(new BackgroundTask(this, applicationContext2, file, uri, 6)).start();
            return true;
        }
        return false;
    }

    public final void onDestroy() {
        cancelled = true;
        pendingRequest = null;
        if (progressDialog != null) progressDialog.complete();
        // isFinishing is false during a configuration change, so the temp file survives that and
        // is only removed when the activity really ends.
        if (activity.isFinishing()) {
            deleteFile(exportFile);
            exportFile = null;
        }
    }

    /**
     * Works out how many tips will be imported: replace mode caps at 6 unless
     * Utils.isFullVersion() is true, add mode caps at the remaining slots, and Integer.MAX_VALUE
     * means no cap. E.g. replacing with 10 tips without the full version imports 6 and skips 4.
     */
    public final void showImportDialog(StyledDialog dialog, TextView warning, boolean replace, int total, ImportClickListener listener) {
        int limit;
        if (total <= 0) {
            limit = 0;
        } else if (replace) {
            limit = Utils.isFullVersion() ? Integer.MAX_VALUE : 6;
            if (limit == Integer.MAX_VALUE || total <= limit) limit = total;
        } else {
            limit = AppSettings.getRemainingSlots();
            if (limit == Integer.MAX_VALUE || total <= limit) limit = total;
        }
        int skipped = total - limit;
        String message = activity.getString(R.string.tip_import_found, total) + "\n"
                + activity.getString(R.string.tip_import_will_import, limit);
        if (skipped > 0) {
            message += "\n" + activity.getString(R.string.tip_import_will_skip, skipped);
            message += "\n" + activity.getString(R.string.tip_import_skip_reason, Utils.isFullVersion() ? Integer.MAX_VALUE : 6);
            if (!replace) message += "\n" + activity.getString(R.string.tip_import_add_hint);
        }
        dialog.setMessage(message);
        if (replace) {
            // The warning names how many current presets exist and how many imported tips will
            // take their place.
            warning.setText(activity.getString(R.string.tip_import_replace_warning, AppSettings.loadPresets().size(), limit));
            warning.setVisibility(View.VISIBLE);
            dialog.setPositiveButtonRes(R.string.tip_import_replace_action, R.drawable.ic_swap, listener);
        } else {
            warning.setVisibility(View.GONE);
            dialog.setPositiveButtonRes(R.string.add, R.drawable.ic_add, listener);
        }
        dialog.setPositiveButtonColor(Color.argb(60, 100, 255, 100));
        // With nothing to import, e.g. total 0 or no remaining slots, the confirm button is
        // disabled.
        dialog.positiveButton.setEnabled(limit > 0);
    }
}
