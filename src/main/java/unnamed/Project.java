/*
 * Holds an open or saved drawing as pages of layers, each page with its own undo steps, plus
 * descriptor fields and saved drawing settings, and moves all of it to and from a ZIP. load(File)
 * reads only project.json through readManifest and fromJson, while load(File, Context, JobDialog)
 * also decodes layer PNGs, history fragments and the preview. save builds the manifest with
 * toJson, then streams layer PNGs, history bitmaps and a fresh preview into a ".tmp" file that
 * replaces the target only once it is complete. loadProjectList reads the descriptors of many
 * files in parallel and groups them by id. exportToOra and importFile translate between the
 * current page and the OpenRaster layout, and loadPreferences and savePreferences copy settings
 * between the project and AppSettings.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.zalverio.FP_sDraw.R;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The open document and, loaded from a file, a saved version of it. A project file is a ZIP with
 * project.json (project fields, pages, layers and history steps), one PNG per layer named by
 * Layer.getBitmapFilename(), one PNG per history bitmap named by the step, and preview.png.
 */
public final class Project {
    /**
     * Written into every manifest by toJson; fromJson falls back to it when a file has no
     * "version" key.
     */
    public static final int FORMAT_VERSION = 1;
    /**
     * Also excluded, with PREVIEW and the layer files, when calculateUndoSpaceUsage sums the
     * history entries.
     */
    public static final String MANIFEST = "project.json";
    public static final String PREVIEW = "preview.png";
    /**
     * Cap on the longest side of the preview and ORA thumbnail; for example a 1024x512 page gives
     * scale 0.25 and a 256x128 image.
     */
    public static final int PREVIEW_SIZE = 256;

    /** The drawing core showing this project; null for a saved version. */
    public DrawCore editor;
    public final ArrayList<Page> pages = new ArrayList<>();
    /**
     * May exceed the last index; getCurrentPage clamps it on read and fromJson clamps it on load.
     */
    public int currentPage = 0;
    /**
     * Newest text first; addTextHistory and toJson lock on this list, while fromJson clears and
     * refills it without the lock.
     */
    public final List<TextItem> textHistoryItems = new ArrayList<>();
    /**
     * Raised by onEditFinished only when the edit is counted; nothing shown here resets it.
     */
    public int editCount = 0;
    public long lastReminderTime = System.currentTimeMillis();
    /**
     * Refreshed by every onEditFinished call and round-tripped through the manifest.
     */
    public long lastModified = System.currentTimeMillis();

    // descriptor
    public File file;
    /**
     * Zero means unknown; readManifest then takes the file's modification time.
     */
    public long dateSaved = 0;
    public long dateCreated = System.currentTimeMillis();
    /**
     * Set from the file length after readManifest and after a successful save.
     */
    public long fileSize = 0;
    /**
     * Every version of one project carries the same id, which is the key loadProjectList groups
     * by; getId creates one lazily when it is empty.
     */
    public String id;
    public String name;
    /**
     * Read from the PREVIEW entry by readPreview and replaced by save with a freshly rendered one;
     * accountMemory counts it as buffer memory.
     */
    public Bitmap preview;
    public int version = FORMAT_VERSION;

    // preferences saved with the project; -1 or 0 mean unset
    public int fgColor = 0;
    /**
     * Applied by savePreferences with no unset check, unlike most fields below.
     */
    public int bgColor = Color.WHITE;
    /**
     * Applied only when above zero; -1 keeps the app's grid size.
     */
    public int gridSize = -1;
    public int gridType = 0;
    /**
     * Applied when zero or more, so 0 is a valid stored opacity and only negatives mean unset.
     */
    public int gridOpacity = -1;
    /**
     * This flag and shortcutsString only round-trip through the manifest; neither preference
     * method reads or writes them.
     */
    public boolean verticalGrid = false;
    public String shortcutsString = "";
    public int brushSize = -1;
    public int brushOpacity = -1;
    public int eraserSize = -1;
    /**
     * loadPreferences fills the two antialiasing flags from AppSettings, but savePreferences
     * applies neither antialiasing nor smoothing.
     */
    public boolean antialiasing = true;
    public boolean smoothing = true;
    /**
     * Kept in SharedPreferences under "manage_method", read with default 3 and written back only
     * when above zero.
     */
    public int thicknessMode = -1;
    public int brushSizeForPixelMode = -1;
    public int brushOpacityForPixelMode = -1;
    public int eraserSizeForPixelMode = -1;
    public boolean antialiasingForPixelMode = false;
    public boolean smoothingForPixelMode = false;
    public int thicknessModeForPixelMode = -1;

    /** An empty project, to be filled by load. */
    public Project() {
    }

    /** A new project with one page of w x h and one empty layer. */
    public Project(DrawCore editor, int w, int h) {
        this.editor = editor;
        id = Utils.generateId();
        // Leaves a single page holding one empty layer that is also the active one.
        addPage(w, h);
    }

    /** A new project holding the image at uri as its only layer. */
    public Project(DrawCore editor, Context context, Uri uri) throws IOException {
        this.editor = editor;
        id = Utils.generateId();
        // First pass reads only the header, so the size can be checked before any pixels are
        // allocated.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // The stream is closed after this pass, so the second decode opens the uri again.
            BitmapFactory.decodeStream(in, null, options);
        }
        // A non-positive size means the decoder could not read the image header.
        if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("Can't decode image: " + uri);
        int w = options.outWidth;
        int h = options.outHeight;
        // The Page built here only serves the one-layer memory check and is dropped; the real page
        // comes from addPage below.
        if (CanvasResizeProvider.getCanvasSizeError(w, h) != 0 || !new Page(this, w, h).fitsInMemory(w, h, 1)) {
            throw new FileIoException("Image too large: " + w + "x" + h);
        }
        // Second pass decodes the full pixels as ARGB_8888 without density scaling, so the bitmap
        // keeps the size checked above.
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) throw new IOException("Can't decode image: " + uri);
        // Name is the last segment minus its extension: "photos/cat.png" gives "cat", while
        // ".hidden" stays whole because its dot is at index 0, not above it.
        String segment = uri.getLastPathSegment();
        if (segment != null && segment.length() > 0) {
            segment = segment.substring(segment.lastIndexOf('/') + 1);
            name = segment.lastIndexOf('.') > 0 ? segment.substring(0, segment.lastIndexOf('.')) : segment;
        }
        Page page = addPage(w, h);
        // The decoded bitmap is recycled right after the active layer's tiles are built from it.
        page.getActiveLayer().setTiles(new TiledBitmap(bitmap));
        bitmap.recycle();
    }

    /**
     * Appends the page with one new layer set as active and returns it; currentPage is not
     * changed.
     */
    public Page addPage(int w, int h) {
        Page page = new Page(this, w, h);
        pages.add(page);
        Layer layer = new Layer(page);
        page.layers.add(layer);
        page.setActiveLayer(layer);
        return page;
    }

    public Page getCurrentPage() {
        // Clamps to the last page, so currentPage 5 with 3 pages yields the page at index 2; null
        // only when there are no pages.
        return pages.isEmpty() ? null : pages.get(Math.min(currentPage, pages.size() - 1));
    }

    public String getId() {
        // Created on first request so that toJson always writes an id, even for a project loaded
        // from a file that had none.
        if (id == null || id.length() == 0) id = Utils.generateId();
        return id;
    }

    /** The name given to the project, or one made from its creation time. */
    public String getName2() {
        if (name == null || name.length() == 0) {
            // Pattern uses dots in the time and the US locale, so the name has no colons and the
            // same digits on every device.
            return new SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.US).format(new Date(dateCreated));
        }
        return name;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getGridSize() {
        return gridSize;
    }

    public int getGridType() {
        return gridType;
    }

    public int getGridOpacity() {
        return gridOpacity;
    }

    /** Called after each finished edit; countEdit also counts it as an unsaved change. */
    public void onEditFinished(boolean countEdit) {
        // Stamped on every call; editCount grows only when countEdit is set.
        lastModified = System.currentTimeMillis();
        if (countEdit) editCount++;
    }

    public void addTextHistory(String text) {
        // Lock shared with toJson, which iterates this list while building the manifest.
        synchronized (textHistoryItems) {
            // Walks backward so a removal does not shift entries still to be visited; with [a, b],
            // adding "b" leaves [b, a].
            for (int i = textHistoryItems.size() - 1; i >= 0; i--) {
                if (textHistoryItems.get(i).text.equals(text)) textHistoryItems.remove(i);
            }
            textHistoryItems.add(0, new TextItem(text));
        }
    }

    // ---------------------------- MEMORY ----------------------------

    public void accountMemory(MemoryBudget budget) {
        // Adds to the budget's running totals without resetting them: layer tiles through
        // addMemoryStats, undo steps into cacheBytes and the preview into bufferBytes.
        for (Page page : pages) {
            for (Layer layer : page.layers) {
                if (!layer.hasNoTiles()) layer.tiles.addMemoryStats(budget, true);
            }
            // Same lock as save and toJson take, so the list cannot change while it is being
            // summed.
            synchronized (page.actions) {
                for (UndoAction action : page.actions) budget.cacheBytes += action.getMemorySize();
            }
        }
        budget.bufferBytes += Utils.getBitmapBytes(preview);
    }

    /** Drops the thumbnails and scratch bitmaps of all layers; the pixels stay. */
    public void releaseBitmaps() {
        // Layers with no tiles or recycled tiles are skipped; the rest clear their buffers'
        // bitmaps and cached bitmap under the tiles' lock.
        for (Page page : pages) {
            for (Layer layer : page.layers) {
                TiledBitmap tiles = layer.tiles;
                if (tiles == null || tiles.recycled) continue;
                synchronized (tiles) {
                    for (BitmapBuffer buffer : tiles.tiles.values()) buffer.recycleBitmaps();
                    tiles.cachedBitmap = null;
                    tiles.cachedSize = 0;
                }
            }
        }
    }

    public void refreshPages() {
        // Caches are dropped before each page refreshes.
        releaseBitmaps();
        for (Page page : pages) page.refresh();
    }

    /** Gives all pixels back: layer tiles, history bitmaps and the preview. */
    public void release() {
        for (Page page : pages) {
            // Pages and layers stay in place; only their history and tile data are let go.
            page.clearHistory();
            for (Layer layer : page.layers) layer.setTiles(null);
        }
        preview = null;
    }

    // ---------------------------- PREFERENCES ----------------------------

    /** Copies the app's current drawing settings into the project. */
    public void loadPreferences() {
        // verticalGrid, shortcutsString and the smoothing flags are not read from the app here and
        // keep their current values.
        fgColor = AppSettings.getBrushColor();
        bgColor = AppSettings.getBackgroundColor();
        gridSize = AppSettings.getGridSize();
        gridType = AppSettings.getGridMode();
        gridOpacity = AppSettings.getGridOpacity();
        brushSize = AppSettings.getBrushSize();
        brushOpacity = AppSettings.getOpacity();
        eraserSize = AppSettings.getEraserSize();
        brushSizeForPixelMode = AppSettings.getPixelBrushSize();
        brushOpacityForPixelMode = AppSettings.getPixelOpacity();
        eraserSizeForPixelMode = AppSettings.getEraserSizeAlt();
        antialiasing = AppSettings.isAntialias();
        antialiasingForPixelMode = AppSettings.isPixelAntialias();
        SharedPreferences prefs = AppSettings.prefs;
        // Without SharedPreferences the two thickness modes keep whatever they held.
        if (prefs != null) {
            thicknessMode = prefs.getInt("manage_method", 3);
            thicknessModeForPixelMode = prefs.getInt("manage_method_for_pixel_mode", 3);
        }
    }

    /** Makes the project's stored drawing settings the app's current ones; unset values are skipped. */
    public void savePreferences() {
        // Checks mirror the unset markers above; brush and eraser values apply only when above
        // zero.
        if (fgColor != 0) AppSettings.setBrushColor(fgColor);
        AppSettings.setBackgroundColor(bgColor);
        AppSettings.setGridMode(gridType);
        if (gridSize > 0) AppSettings.setGridSize(gridSize);
        if (gridOpacity >= 0) AppSettings.setGridOpacity(gridOpacity);
        if (brushSize > 0) AppSettings.setBrushSize(brushSize);
        if (brushOpacity > 0) AppSettings.setOpacity(brushOpacity);
        if (eraserSize > 0) AppSettings.setEraserSize(eraserSize);
        if (brushSizeForPixelMode > 0) AppSettings.setPixelBrushSize(brushSizeForPixelMode);
        if (brushOpacityForPixelMode > 0) AppSettings.setPixelOpacity(brushOpacityForPixelMode);
        if (eraserSizeForPixelMode > 0) AppSettings.setEraserSizeAlt(eraserSizeForPixelMode);
        SharedPreferences prefs = AppSettings.prefs;
        if (prefs != null) {
            // One editor collects both keys and apply() writes them to disk asynchronously.
            SharedPreferences.Editor edit = prefs.edit();
            if (thicknessMode > 0) edit.putInt("manage_method", thicknessMode);
            if (thicknessModeForPixelMode > 0) edit.putInt("manage_method_for_pixel_mode", thicknessModeForPixelMode);
            edit.apply();
        }
    }

    // ---------------------------- FOLDERS ----------------------------

    public static File dir(Context context, String name) {
        // Lives under the app's private files folder; a failed mkdirs is only logged and the File
        // is still returned.
        File dir = new File(context.getFilesDir(), name);
        if (!dir.isDirectory() && !dir.mkdirs()) Logger.log("Can't create folder: " + dir);
        return dir;
    }

    public static File getProjectsDir(Context context) {
        return dir(context, "projects");
    }

    /** Autosaves land here, and projects rescued from them are listed from here. */
    public static File getRescueDir(Context context) {
        return dir(context, "autosave");
    }

    public static File getTmpProjectDir(Context context) {
        return dir(context, "temp");
    }

    public String generateFileName() {
        // The millisecond timestamp keeps names distinct when the same project is saved
        // repeatedly; the result goes through sanitizeFileName.
        return Utils.sanitizeFileName(getName2() + "_" + System.currentTimeMillis() + ".zip");
    }

    public boolean deleteFiles() {
        // True when there is nothing to delete (no file or missing file) or the delete worked.
        return file == null || !file.exists() || file.delete();
    }

    /**
     * Reads the descriptor of every project file in projectDir and legacyDir (either may be null)
     * and groups the versions by project id, newest project first.
     */
    public static ArrayList<ProjectVersions> loadProjectList(Context context, File projectDir, File legacyDir) throws InterruptedException {
        ArrayList<File> files = new ArrayList<>();
        for (File dir : new File[]{projectDir, legacyDir}) {
            // listFiles gives null for a null or missing folder, which is skipped.
            File[] list = dir == null ? null : dir.listFiles();
            if (list == null) continue;
            for (File f : list) {
                // Only regular files ending in ".zip", compared case-insensitively, are read.
                if (f.isFile() && f.getName().toLowerCase(Locale.US).endsWith(".zip")) files.add(f);
            }
        }
        ArrayList<ProjectLoader> loaders = new ArrayList<>();
        for (File f : files) loaders.add(new ProjectLoader(f, context));
        // One to four threads: 8 cores give 4, 2 cores give 2.
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors())));
        LinkedHashMap<String, ProjectVersions> groups = new LinkedHashMap<>();
        try {
            // invokeAll blocks until every loader is done and returns futures in file order, so
            // groups first fill in file order before the sort.
            for (Future<Object> future : executor.invokeAll(loaders)) {
                Project project;
                try {
                    // A file that fails to load is logged and skipped so one bad ZIP does not stop
                    // the list.
                    project = (Project) future.get();
                } catch (Exception e) {
                    Logger.error(e);
                    continue;
                }
                if (project == null) continue;
                ProjectVersions versions = groups.get(project.getId());
                if (versions == null) {
                    versions = new ProjectVersions();
                    groups.put(project.getId(), versions);
                }
                versions.versions.add(project);
            }
        } finally {
            // Runs even when invokeAll is interrupted, so the pool's threads always end.
            executor.shutdown();
        }
        ArrayList<ProjectVersions> result = new ArrayList<>(groups.values());
        Collections.sort(result);
        return result;
    }

    /** The compressed bytes the history takes in the project file. */
    public static long calculateUndoSpaceUsage(Project project) throws IOException {
        // Any entry that is not the manifest, the preview or a current layer's PNG is counted as
        // history.
        HashSet<String> other = new HashSet<>();
        other.add(MANIFEST);
        other.add(PREVIEW);
        for (Page page : project.pages) {
            for (Layer layer : page.layers) other.add(layer.getBitmapFilename());
        }
        long total = 0;
        try (ZipFile zip = new ZipFile(project.file)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // getCompressedSize returns -1 when unknown, clamped here to 0.
                if (!other.contains(entry.getName())) total += Math.max(0, entry.getCompressedSize());
            }
        }
        return total;
    }

    // ---------------------------- LOAD ----------------------------

    /** Reads the descriptor: fields, pages, layers and history steps, without pixels. */
    public boolean load(File file) throws IOException {
        // Returns false only for a path that is not a regular file; a bad ZIP or manifest throws
        // instead.
        if (!file.isFile()) return false;
        try (ZipFile zip = new ZipFile(file)) {
            readManifest(zip, file);
        }
        return true;
    }

    /** Reads the whole project: the descriptor, the layer pixels, the history bitmaps and the preview. */
    public void load(File file, Context context, JobDialog job) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            readManifest(zip, file);
            int total = 0;
            for (Page page : pages) {
                // Memory is checked per page, only when an editor is attached, with at least one
                // layer even for an empty page.
                if (editor != null && !page.fitsInMemory(page.width, page.height, Math.max(1, page.layers.size()))) {
                    throw new ErrorCodeException(R.string.not_enough_RAM_memory_to_open_this_project, "Project exceeds the RAM budget");
                }
                // Progress counts one unit per layer and one per history step across all pages.
                total += page.layers.size() + page.actions.size();
            }
            int done = 0;
            // One Options object serves every layer decode: ARGB_8888 without density scaling.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inScaled = false;
            for (Page page : pages) {
                for (Layer layer : page.layers) {
                    ZipEntry entry = zip.getEntry(layer.getBitmapFilename());
                    // A layer with no PNG entry keeps no tiles, matching save, which writes no PNG
                    // for an empty layer.
                    if (entry != null) {
                        Bitmap bitmap;
                        try (InputStream in = zip.getInputStream(entry)) {
                            bitmap = BitmapFactory.decodeStream(in, null, options);
                        }
                        // The decoded layer must be exactly the page size; anything else marks the
                        // file as invalid.
                        if (bitmap == null || bitmap.getWidth() != page.width || bitmap.getHeight() != page.height) {
                            throw new ErrorCodeException(R.string.project_file_invalid, "Bad layer image: " + entry.getName());
                        }
                        layer.setTiles(new TiledBitmap(bitmap));
                        bitmap.recycle();
                    }
                    if (job != null) job.setProgress(++done, total);
                }
                for (UndoAction action : page.actions) {
                    // Each history step reads its own bitmaps from the open ZIP.
                    action.loadFragments(zip, null);
                    if (job != null) job.setProgress(++done, total);
                }
            }
            // The preview is read last, and only if the entry exists.
            readPreview(zip);
        }
    }

    public void readManifest(ZipFile zip, File file) throws IOException {
        ZipEntry entry = zip.getEntry(MANIFEST);
        if (entry == null) throw new ErrorCodeException(R.string.project_file_invalid, "No " + MANIFEST + " in " + file.getName());
        try (InputStream in = zip.getInputStream(entry)) {
            // The whole entry is buffered and decoded as UTF-8 before parsing.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Utils.copyStream(in, bytes);
            fromJson(new JSONObject(bytes.toString("UTF-8")));
        } catch (JSONException e) {
            // JSON errors become the project_file_invalid error code so the UI can show it.
            throw new ErrorCodeException(R.string.project_file_invalid, "Bad " + MANIFEST + ": " + e.getMessage());
        }
        // file, fileSize and dateSaved are set only after the manifest parsed without error.
        this.file = file;
        fileSize = file.length();
        // Falls back to the file's modification time when the manifest stored no save date.
        if (dateSaved == 0) dateSaved = file.lastModified();
    }

    public void fromJson(JSONObject json) throws JSONException {
        // Missing keys keep the current value for dates and settings, while id and name become
        // null.
        version = json.optInt("version", FORMAT_VERSION);
        id = json.optString("id", null);
        name = json.optString("name", null);
        dateCreated = json.optLong("dateCreated", dateCreated);
        // Defaults to 0 here so readManifest can replace it with the file time.
        dateSaved = json.optLong("dateSaved", 0);
        lastModified = json.optLong("lastModified", lastModified);
        JSONObject prefs = json.optJSONObject("preferences");
        if (prefs != null) {
            fgColor = prefs.optInt("fgColor", fgColor);
            bgColor = prefs.optInt("bgColor", bgColor);
            gridSize = prefs.optInt("gridSize", gridSize);
            gridType = prefs.optInt("gridType", gridType);
            gridOpacity = prefs.optInt("gridOpacity", gridOpacity);
            verticalGrid = prefs.optBoolean("verticalGrid", verticalGrid);
            shortcutsString = prefs.optString("shortcuts", shortcutsString);
            brushSize = prefs.optInt("brushSize", brushSize);
            brushOpacity = prefs.optInt("brushOpacity", brushOpacity);
            eraserSize = prefs.optInt("eraserSize", eraserSize);
            antialiasing = prefs.optBoolean("antialiasing", antialiasing);
            smoothing = prefs.optBoolean("smoothing", smoothing);
            thicknessMode = prefs.optInt("thicknessMode", thicknessMode);
            brushSizeForPixelMode = prefs.optInt("brushSizeForPixelMode", brushSizeForPixelMode);
            brushOpacityForPixelMode = prefs.optInt("brushOpacityForPixelMode", brushOpacityForPixelMode);
            eraserSizeForPixelMode = prefs.optInt("eraserSizeForPixelMode", eraserSizeForPixelMode);
            antialiasingForPixelMode = prefs.optBoolean("antialiasingForPixelMode", antialiasingForPixelMode);
            smoothingForPixelMode = prefs.optBoolean("smoothingForPixelMode", smoothingForPixelMode);
            thicknessModeForPixelMode = prefs.optInt("thicknessModeForPixelMode", thicknessModeForPixelMode);
        }
        // Text history and pages are replaced outright, not merged.
        textHistoryItems.clear();
        JSONArray texts = json.optJSONArray("textHistory");
        for (int i = 0; texts != null && i < texts.length(); i++) textHistoryItems.add(new TextItem(texts.getJSONObject(i)));
        pages.clear();
        // "pages", each page's "width", "height" and "layers" are required; a missing one throws
        // JSONException.
        JSONArray pageList = json.getJSONArray("pages");
        for (int i = 0; i < pageList.length(); i++) {
            JSONObject pageJson = pageList.getJSONObject(i);
            Page page = new Page(this, pageJson.getInt("width"), pageJson.getInt("height"));
            page.offsetX = pageJson.optInt("offsetX", 0);
            page.offsetY = pageJson.optInt("offsetY", 0);
            JSONArray layers = pageJson.getJSONArray("layers");
            for (int j = 0; j < layers.length(); j++) page.layers.add(new Layer(layers.getJSONObject(j), page));
            page.setActiveLayer(page.findLayer(pageJson.optString("activeLayer", null)));
            JSONArray history = pageJson.optJSONArray("history");
            for (int j = 0; history != null && j < history.length(); j++) page.actions.add(new UndoAction(history.getJSONObject(j)));
            // Clamped to the last step: a stored 7 with 5 steps becomes 4, and with no steps it
            // becomes -1.
            page.historyIndex = Math.min(pageJson.optInt("historyIndex", -1), page.actions.size() - 1);
            pages.add(page);
        }
        // Ensures every loaded project has at least one page.
        if (pages.isEmpty()) throw new JSONException("No pages");
        // Kept in range: 9 with 3 pages becomes 2, a negative value becomes 0.
        currentPage = Math.max(0, Math.min(json.optInt("currentPage", 0), pages.size() - 1));
    }

    public JSONObject toJson(boolean withHistory) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("version", FORMAT_VERSION);
        // getId may generate an id here, so every saved manifest carries one.
        json.put("id", getId());
        json.put("name", name);
        json.put("dateCreated", dateCreated);
        json.put("dateSaved", dateSaved);
        json.put("lastModified", lastModified);
        json.put("currentPage", currentPage);
        JSONObject prefs = new JSONObject();
        prefs.put("fgColor", fgColor);
        prefs.put("bgColor", bgColor);
        prefs.put("gridSize", gridSize);
        prefs.put("gridType", gridType);
        prefs.put("gridOpacity", gridOpacity);
        prefs.put("verticalGrid", verticalGrid);
        prefs.put("shortcuts", shortcutsString);
        prefs.put("brushSize", brushSize);
        prefs.put("brushOpacity", brushOpacity);
        prefs.put("eraserSize", eraserSize);
        prefs.put("antialiasing", antialiasing);
        prefs.put("smoothing", smoothing);
        prefs.put("thicknessMode", thicknessMode);
        prefs.put("brushSizeForPixelMode", brushSizeForPixelMode);
        prefs.put("brushOpacityForPixelMode", brushOpacityForPixelMode);
        prefs.put("eraserSizeForPixelMode", eraserSizeForPixelMode);
        prefs.put("antialiasingForPixelMode", antialiasingForPixelMode);
        prefs.put("smoothingForPixelMode", smoothingForPixelMode);
        prefs.put("thicknessModeForPixelMode", thicknessModeForPixelMode);
        json.put("preferences", prefs);
        JSONArray texts = new JSONArray();
        synchronized (textHistoryItems) {
            // Only each item's text is stored, under the "text" key.
            for (TextItem item : textHistoryItems) texts.put(new JSONObject().put("text", item.text));
        }
        json.put("textHistory", texts);
        JSONArray pageList = new JSONArray();
        for (Page page : pages) {
            JSONObject pageJson = new JSONObject();
            pageJson.put("width", page.width);
            pageJson.put("height", page.height);
            pageJson.put("offsetX", page.offsetX);
            pageJson.put("offsetY", page.offsetY);
            Layer active = page.getActiveLayer();
            if (active != null) pageJson.put("activeLayer", active.getLayerId());
            JSONArray layers = new JSONArray();
            for (Layer layer : page.layers) {
                // Deleted layers are written too, with their "deleted" flag, so loading keeps
                // them.
                layers.put(new JSONObject().put("id", layer.getLayerId()).put("name", layer.getName())
                        .put("bitmapFilename", layer.getBitmapFilename()).put("x", layer.offset.x).put("y", layer.offset.y)
                        .put("mode", layer.mode).put("opacity", layer.opacity).put("visible", layer.visible).put("deleted", layer.deleted));
            }
            pageJson.put("layers", layers);
            JSONArray history = new JSONArray();
            // Recomputed because action 4 steps are dropped: actions [A, 4, B, C] with
            // historyIndex 2 save as [A, B, C] with historyIndex 1.
            int historyIndex = -1;
            if (withHistory) {
                synchronized (page.actions) {
                    for (int i = 0; i < page.actions.size(); i++) {
                        UndoAction action = page.actions.get(i);
                        if (action.getAction() == 4) continue; // a whole project is not saved as a step
                        if (i <= page.historyIndex) historyIndex++;
                        history.put(actionToJson(action));
                    }
                }
            }
            // Without history the page gets an empty list and index -1.
            pageJson.put("history", history);
            pageJson.put("historyIndex", historyIndex);
            pageList.put(pageJson);
        }
        json.put("pages", pageList);
        return json;
    }

    /** The fields UndoAction(JSONObject) reads back. */
    public static JSONObject actionToJson(UndoAction action) throws JSONException {
        // Same per-action lock as save, so fields and fragment names stay consistent while they
        // are read.
        synchronized (action) {
            JSONObject json = new JSONObject();
            json.put("action", action.action);
            json.put("layerId", action.layerId);
            json.put("bitmapFilename", action.getFilename());
            json.put("x", action.offsetX);
            json.put("y", action.offsetY);
            json.put("fragmentShrinkage", action.fragmentShrinkage);
            if (action.oldSize != null) {
                // Sizes are cast to int, so fractional parts are dropped.
                json.put("resizeOldSizeWidth", (int) action.oldSize.x);
                json.put("resizeOldSizeHeight", (int) action.oldSize.y);
            }
            if (action.newSize != null) {
                json.put("resizeNewSizeWidth", (int) action.newSize.x);
                json.put("resizeNewSizeHeight", (int) action.newSize.y);
            }
            if (action.fragmentInfos != null) {
                JSONArray fragments = new JSONArray();
                for (Object o : action.fragmentInfos.entrySet()) {
                    Map.Entry entry = (Map.Entry) o;
                    // Each fragment is stored as its layer id plus the FileInfo label, which save
                    // also uses as the fragment's entry name.
                    fragments.put(new JSONObject().put("layerId", entry.getKey()).put("layerFragmentFilename", ((FileInfo) entry.getValue()).label));
                }
                json.put("resizeLayerFragments", fragments);
            }
            return json;
        }
    }

    public boolean loadPreview() {
        // Returns false without a readable file; IO errors are logged and the result is whether
        // any preview is now set.
        if (file == null || !file.isFile()) return false;
        try (ZipFile zip = new ZipFile(file)) {
            readPreview(zip);
        } catch (IOException e) {
            Logger.error(e);
        }
        return preview != null;
    }

    public void readPreview(ZipFile zip) throws IOException {
        ZipEntry entry = zip.getEntry(PREVIEW);
        // A missing entry leaves the current preview untouched; a failed decode sets it to null.
        if (entry == null) return;
        try (InputStream in = zip.getInputStream(entry)) {
            preview = BitmapFactory.decodeStream(in);
        }
    }

    /** The current page over its background, scaled down to PREVIEW_SIZE at most. */
    public Bitmap createPreview(AtomicBoolean running) {
        // renderBitmap gets true here and false in exportToOra; running is passed on so rendering
        // can stop with the save.
        Bitmap full = getCurrentPage().renderBitmap(true, running);
        // 1024x768 gives scale 0.25 and a 256x192 preview; a 200x100 page gives 1 and is returned
        // unscaled.
        float scale = Math.min(1f, (float) PREVIEW_SIZE / Math.max(full.getWidth(), full.getHeight()));
        if (scale >= 1f) return full;
        Bitmap small = Bitmap.createScaledBitmap(full, Math.max(1, Math.round(full.getWidth() * scale)), Math.max(1, Math.round(full.getHeight() * scale)), true);
        // createScaledBitmap may return the source itself, so the full bitmap is recycled only
        // when a new one was made.
        if (small != full) full.recycle();
        return small;
    }

    // ---------------------------- SAVE ----------------------------

    /**
     * Writes the project to dir/name and makes that its file. withHistory also writes the undo
     * history. running, when given, cancels the save once it turns false (CancellationException);
     * a cancelled or failed save leaves no file behind.
     */
    public File save(File dir, String name, Context context, JobDialog job, boolean withHistory, AtomicBoolean running) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Can't create folder: " + dir);
        File target = new File(dir, name);
        // Writing to a ".tmp" sibling keeps the existing target untouched until the new file is
        // complete.
        File tmp = new File(dir, name + ".tmp");
        boolean done = false;
        try {
            int total = 1;
            // One unit for the preview, one per layer, and one per history step when history is
            // saved.
            for (Page page : pages) total += page.layers.size() + (withHistory ? page.actions.size() : 0);
            int count = 0;
            try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
                JSONObject manifest;
                try {
                    manifest = toJson(withHistory);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                // The manifest is written first, before any pixels.
                putBytes(out, MANIFEST, manifest.toString().getBytes("UTF-8"));
                for (Page page : pages) {
                    for (Layer layer : page.layers) {
                        // Throws CancellationException once running turns false; the finally below
                        // then deletes the temporary file.
                        checkRunning(running);
                        if (!layer.hasNoTiles()) {
                            // Full-size export, recycled as soon as its PNG is written.
                            Bitmap bitmap = layer.getTiles().exportBitmap(running);
                            putBitmap(out, layer.getBitmapFilename(), bitmap);
                            bitmap.recycle();
                        }
                        if (job != null) job.setProgress(++count, total);
                    }
                    if (!withHistory) continue;
                    // Holds the page's step list for the whole loop, the same lock toJson and
                    // accountMemory take.
                    synchronized (page.actions) {
                        for (UndoAction action : page.actions) {
                            checkRunning(running);
                            // Action 4 steps are skipped here as in toJson, and still count toward
                            // progress.
                            if (action.getAction() != 4) {
                                synchronized (action) {
                                    if (action.bitmap != null) putBitmap(out, action.getFilename(), action.bitmap);
                                    if (action.fragmentInfos != null) {
                                        for (Object o : action.fragmentInfos.entrySet()) {
                                            Map.Entry entry = (Map.Entry) o;
                                            Bitmap fragment = action.getFragmentBitmap((String) entry.getKey());
                                            if (fragment != null) putBitmap(out, ((FileInfo) entry.getValue()).label, fragment);
                                        }
                                    }
                                }
                            }
                            if (job != null) job.setProgress(++count, total);
                        }
                    }
                }
                checkRunning(running);
                Bitmap newPreview = createPreview(running);
                putBitmap(out, PREVIEW, newPreview);
                // The field is updated only after the new preview's PNG is written.
                preview = newPreview;
                if (job != null) job.setProgress(total, total);
            }
            // Runs after the ZIP stream is closed, so the file on disk is complete before it
            // replaces the target.
            if (target.exists() && !target.delete()) throw new IOException("Can't replace " + target);
            if (!tmp.renameTo(target)) throw new IOException("Can't rename " + tmp + " to " + target);
            // Set only after the rename, so every earlier failure, including cancellation, deletes
            // the temporary file.
            done = true;
        } finally {
            if (!done && tmp.exists() && !tmp.delete()) Logger.log("Can't delete " + tmp);
        }
        // file and fileSize change only after a successful save.
        file = target;
        fileSize = target.length();
        return target;
    }

    public static void checkRunning(AtomicBoolean running) {
        // A null flag means the work can never be cancelled.
        if (running != null && !running.get()) throw new CancellationException();
    }

    public static void putBytes(ZipOutputStream out, String entryName, byte[] bytes) throws IOException {
        // Entries use ZipOutputStream's default compressed method.
        out.putNextEntry(new ZipEntry(entryName));
        out.write(bytes);
        out.closeEntry();
    }

    public static void putBitmap(ZipOutputStream out, String entryName, Bitmap bitmap) throws IOException {
        out.putNextEntry(new ZipEntry(entryName));
        // PNG is lossless, so the quality argument has no effect; a false result from compress
        // becomes an IOException.
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("Can't write " + entryName);
        out.closeEntry();
    }

    // ---------------------------- OPENRASTER ----------------------------

    /** Writes the current page as an OpenRaster file dir/name. */
    public File exportToOra(File dir, String name, Context context, JobDialog job) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Can't create folder: " + dir);
        File target = new File(dir, name);
        Page page = getCurrentPage();
        boolean done = false;
        // Written straight to the target with no temporary file; the finally deletes it if writing
        // did not finish.
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(target)))) {
            // the mimetype entry comes first and uncompressed
            byte[] mimetype = "image/openraster".getBytes("US-ASCII");
            ZipEntry mime = new ZipEntry("mimetype");
            // A STORED entry needs its size and CRC set before putNextEntry, hence the explicit
            // CRC32.
            mime.setMethod(ZipEntry.STORED);
            mime.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            mime.setCrc(crc.getValue());
            out.putNextEntry(mime);
            out.write(mimetype);
            out.closeEntry();
            StringBuilder stack = new StringBuilder();
            stack.append("<?xml version='1.0' encoding='UTF-8'?>\n<image version=\"0.0.3\" w=\"").append(page.width)
                    .append("\" h=\"").append(page.height).append("\">\n<stack>\n");
            int count = 0;
            int total = page.layers.size() + 1;
            // Walks from the last layer to the first, so the stack lists the top layer first;
            // importFile reverses this.
            for (int i = page.layers.size() - 1; i >= 0; i--) {
                Layer layer = page.layers.get(i);
                // Progress advances for deleted layers too, so the count reaches the layer total.
                if (job != null) job.setProgress(++count, total);
                if (layer.deleted) continue;
                String src = "data/" + layer.getBitmapFilename();
                // Layer opacity 0..100 becomes OpenRaster's 0..1: 75 is written as 0.75; names are
                // escaped and every layer sits at 0,0.
                stack.append("<layer name=\"").append(escapeXml(Utils.safeString(layer.getName()))).append("\" src=\"").append(src)
                        .append("\" x=\"0\" y=\"0\" opacity=\"").append(layer.opacity / 100f)
                        .append("\" visibility=\"").append(layer.visible ? "visible" : "hidden").append("\"/>\n");
                // An empty layer gets a transparent full-size bitmap so every listed src has an
                // entry.
                Bitmap bitmap = layer.hasNoTiles() ? Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888) : layer.getTiles().exportBitmap(null);
                putBitmap(out, src, bitmap);
                bitmap.recycle();
            }
            stack.append("</stack>\n</image>\n");
            putBytes(out, "stack.xml", stack.toString().getBytes("UTF-8"));
            Bitmap merged = page.renderBitmap(false, null);
            putBitmap(out, "mergedimage.png", merged);
            // Same scaling as createPreview; at scale 1 the thumbnail may be the merged bitmap
            // itself, so it is recycled only when distinct.
            float scale = Math.min(1f, (float) PREVIEW_SIZE / Math.max(merged.getWidth(), merged.getHeight()));
            Bitmap thumbnail = Bitmap.createScaledBitmap(merged, Math.max(1, Math.round(merged.getWidth() * scale)), Math.max(1, Math.round(merged.getHeight() * scale)), true);
            putBitmap(out, "Thumbnails/thumbnail.png", thumbnail);
            if (thumbnail != merged) thumbnail.recycle();
            merged.recycle();
            if (job != null) job.setProgress(total, total);
            done = true;
        } finally {
            if (!done && target.exists() && !target.delete()) Logger.log("Can't delete " + target);
        }
        return target;
    }

    public static String escapeXml(String text) {
        // "&" is replaced first so the entities added afterwards are not escaped again;
        // apostrophes stay, as attributes use double quotes.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Makes this a new project holding the layers of the OpenRaster file. */
    public void importFile(File oraFile, Context context, JobDialog job) throws IOException {
        try (ZipFile zip = new ZipFile(oraFile)) {
            ZipEntry stackEntry = zip.getEntry("stack.xml");
            if (stackEntry == null) throw new ErrorCodeException(R.string.project_file_invalid, "No stack.xml in " + oraFile.getName());
            Document doc;
            try (InputStream in = zip.getInputStream(stackEntry)) {
                doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } catch (Exception e) {
                throw new ErrorCodeException(R.string.project_file_invalid, "Bad stack.xml: " + e.getMessage());
            }
            Element image = doc.getDocumentElement();
            // Missing or unreadable sizes turn into 0 through parseInt and then meet the size
            // check.
            int w = parseInt(image.getAttribute("w"));
            int h = parseInt(image.getAttribute("h"));
            if (CanvasResizeProvider.getCanvasSizeError(w, h) != 0) {
                // The size check's own error code is passed on as the message id.
                throw new ErrorCodeException(CanvasResizeProvider.getCanvasSizeError(w, h), "Bad image size " + w + "x" + h);
            }
            // From here on the previous pages are gone, so later errors leave the project holding
            // only what was imported so far.
            pages.clear();
            currentPage = 0;
            // A fresh id keeps the import from grouping with any other project's versions.
            id = Utils.generateId();
            dateCreated = System.currentTimeMillis();
            dateSaved = dateCreated;
            Page page = new Page(this, w, h);
            if (!page.fitsInMemory(w, h, 1)) {
                throw new ErrorCodeException(R.string.not_enough_RAM_memory_to_open_this_project, "Image exceeds the RAM budget");
            }
            pages.add(page);
            // the stack lists the top layer first
            NodeList nodes = image.getElementsByTagName("layer");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element node = (Element) nodes.item(i);
                ZipEntry entry = zip.getEntry(node.getAttribute("src"));
                // A layer whose src entry is missing is skipped rather than failing the import.
                if (entry == null) continue;
                Bitmap bitmap;
                try (InputStream in = zip.getInputStream(entry)) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                if (bitmap == null) throw new ErrorCodeException(R.string.project_file_invalid, "Bad layer image " + entry.getName());
                Layer layer = new Layer(page);
                layer.name = node.getAttribute("name");
                TiledBitmap tiles = new TiledBitmap(w, h);
                // The layer image is drawn at its x and y offsets into tiles of the full image
                // size.
                new CanvasDrawer(tiles).drawBitmapNew(bitmap, parseInt(node.getAttribute("x")), parseInt(node.getAttribute("y")), null);
                bitmap.recycle();
                layer.setTiles(tiles);
                String opacity = node.getAttribute("opacity");
                // 0..1 becomes 0..100: "0.5" gives 50, and a missing attribute gives 100.
                layer.opacity = opacity.length() == 0 ? 100 : Math.round(Float.parseFloat(opacity) * 100);
                // Only "hidden" hides a layer; any other or missing value leaves it visible.
                layer.visible = !"hidden".equals(node.getAttribute("visibility"));
                // Inserting at index 0 turns the top-first stack into this project's bottom-first
                // order.
                page.layers.add(0, layer);
                if (job != null) job.setProgress(i + 1, nodes.getLength());
            }
            // A stack with no usable layers still yields one empty layer.
            if (page.layers.isEmpty()) page.layers.add(new Layer(page));
            page.selectDefaultLayer();
        }
    }

    public static int parseInt(String text) {
        try {
            // Rounds decimals and maps bad input to 0: "12.6" gives 13, "" and "abc" give 0.
            return text.length() == 0 ? 0 : Math.round(Float.parseFloat(text));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
