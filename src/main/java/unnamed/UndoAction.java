package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One undo step. It holds one of three things: a bitmap fragment with its offset, a whole Project
 * to restore, or resize fragments keyed by layer id. setBitmap, loadFragments and reset take lock
 * first and then the object monitor. Keep that order so the two cannot deadlock.
 */
public final class UndoAction {
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // BASIC VARIABLES
    //=============================================================================================
    /**
     * Action type: unknown.
     */
    private static final int ACTION_UNKNOWN = 0;

    /**
     * Action type: change layer fragment.
     */
    private static final int ACTION_CHANGE_FRAGMENT = 1;

    /**
     * Action type: delete layer.
     */
    private static final int ACTION_DELETE = 2;

    /**
     * Action type: add layer.
     */
    private static final int ACTION_ADD = 3;

    /**
     * Action type: restore project.
     */
    private static final int ACTION_RESTORE = 4;

    /**
     * Action type: resize from bottom.
     */
    private static final int ACTION_RESIZE_BOTTOM = 5;

    /**
     * Action type: resize from top.
     */
    private static final int ACTION_RESIZE_TOP = 6;

    /**
     * Action type: resize from left.
     */
    private static final int ACTION_RESIZE_LEFT = 7;

    /**
     * Action type: resize from right.
     */
    private static final int ACTION_RESIZE_RIGHT = 8;

    /**
     * Object access lock.
     */
    public final ReentrantLock lock = new ReentrantLock();

    /**
     * The layer id.
     */
    public String layerId = null;

    /**
     * Filename where the bitmap is stored.
     */
    public String filename = null;

    /**
     * Loaded bitmap.
     */
    public Bitmap bitmap;

    /**
     * The x offset of the bitmap.
     */
    public int offsetX = 0;

    /**
     * The y offset of the bitmap.
     */
    public int offsetY = 0;

    /**
     * The width of the bitmap.
     */
    public int width = 0;

    /**
     * The height of the bitmap.
     */
    public int height = 0;

    /**
     * The resize shrinkage value.
     */
    public int fragmentShrinkage = 0;

    /**
     * The performed undo action.
     */
    public int action;

    /**
     * The entire layer for restore.
     */
    public Project layer = null;

    /**
     * The map containing key=layer ID, value=layer fragment.
     * Used for resize undo action.
     */
    public HashMap fragmentBitmaps = null;

    /**
     * The map containing key=layer ID, value=layer fragment information.
     * Used for resize undo action.
     */
    public HashMap fragmentInfos = null;

    /**
     * The value of old size (width, height) for resize undo action.
     */
    public TouchPoint oldSize = null;

    /**
     * The value of new size (width, height) for resize undo action.
     */
    public TouchPoint newSize = null;

    /**
     * Constructor setting members from json.
     *
     * @param json object to generate object from
     */
    public UndoAction(final JSONObject json) throws JSONException {
        // Missing keys fall back to defaults, and action defaults to change-fragment. No bitmaps
        // are decoded here; loadFragments does that later.
        synchronized (this) {
            setFilename(json.optString("bitmapFilename", null));
            setLayerId(json.optString("layerId", null));
            setOffsetX(json.optInt("x", 0));
            setOffsetY(json.optInt("y", 0));
            setFragmentShrinkage(json.optInt("fragmentShrinkage", 0));
            setAction(json.optInt("action", ACTION_CHANGE_FRAGMENT));
            // getInt throws JSONException if a width is present without its height. A size with a
            // non-positive side is dropped to null.
            if (json.has("resizeOldSizeWidth")) {
                oldSize = new TouchPoint();
                oldSize.x = json.getInt("resizeOldSizeWidth");
                oldSize.y = json.getInt("resizeOldSizeHeight");
                if ((oldSize.x <= 0) || (oldSize.y  <= 0)) {
                    oldSize = null;
                }
            }
            if (json.has("resizeNewSizeWidth")) {
                newSize = new TouchPoint();
                newSize.x = json.getInt("resizeNewSizeWidth");
                newSize.y = json.getInt("resizeNewSizeHeight");
                if ((newSize.x <= 0) || (newSize.y  <= 0)) {
                    newSize = null;
                }
            }
            // Only fragmentInfos is filled here; fragmentBitmaps stays empty until loadFragments.
            // The infos keep width and height 0, so any decoded size is accepted.
            JSONArray fragmentJsonList = json.optJSONArray("resizeLayerFragments");
            if (fragmentJsonList != null) {
                fragmentBitmaps = new HashMap();
                fragmentInfos = new HashMap();
                for (int i = 0; i < fragmentJsonList.length(); i++) {
                    final JSONObject fragmentJson = fragmentJsonList.getJSONObject(i);
                    final String currentLayerId = fragmentJson.optString("layerId", null);
                    final String currentFilename = fragmentJson.optString("layerFragmentFilename", null);
                    // An entry missing either its layer id or its filename is skipped silently.
                    if ((currentLayerId != null) && (currentFilename != null)) {
                        // Names are resolved inside tmpDir or as ZIP entry names, so path
                        // separators, "." and ".." are rejected.
                        if (currentFilename.contains("/") || currentFilename.contains("\\")
                                || currentFilename.equals(".") || currentFilename.equals("..")) {
                            throw new IllegalArgumentException("Invalid undo filename");
                        }
                        final FileInfo fragmentInfo = new FileInfo();
                        fragmentInfo.label = currentFilename;
                        // If a layer id repeats, the later entry replaces the earlier one.
                        fragmentInfos.put(currentLayerId, fragmentInfo);
                    }
                }
            }
        }
    }

    /**
     * Constructor setting members.
     *
     * @param newAction the action type performed
     * @param id        the layer id
     */
    public UndoAction(final int newAction, final String id) {
        action = newAction;
        layerId = id;
    }

    /**
     * Constructor setting members.
     *
     * @param origLayer the layer to restore
     */
    public UndoAction(final Project origLayer) {
        action = ACTION_RESTORE;
        layer = origLayer;
    }

    /**
     * Constructor setting members.
     *
     * @param sourceBitmap the bitmap to store
     * @param xOffset      the x offset
     * @param yOffset      the y offset
     * @param id           the layer id
     */
    public UndoAction(final Bitmap sourceBitmap, final int xOffset, final int yOffset, final String id) {
        action = ACTION_CHANGE_FRAGMENT;
        setBitmap(sourceBitmap);
        offsetX = xOffset;
        offsetY = yOffset;
        layerId = id;
    }

    /**
     * Constructor setting members.
     *
     * @param newAction        the action type executed
     * @param newNewSize       the new size of the image
     * @param newOldSize       the old size of the image
     * @param newFragmentList  the fragments completing resize opreation
     */
    public UndoAction(final int newAction, final TouchPoint newNewSize, final TouchPoint newOldSize,
               final HashMap newFragmentList) {
        // Null bitmaps are skipped and recycled ones throw. The map keeps the given bitmap
        // references. Each gets a fresh unique .png name and its size, which loadFragments later
        // checks against the decoded image.
        action = newAction;
        newSize = newNewSize;
        oldSize = newOldSize;
        fragmentBitmaps = new HashMap();
        fragmentInfos = new HashMap();
        for (Object entry : newFragmentList.entrySet()) {
            final Map.Entry mapEntry = (Map.Entry) entry;
            final String entryLayerId = (String) (mapEntry.getKey());
            final Bitmap entryValue = (Bitmap) (mapEntry.getValue());
            if (entryValue == null) {
                continue;
            }
            if (entryValue.isRecycled()) {
                throw new IllegalArgumentException("Recycled undo bitmap");
            }
            if (fragmentBitmaps == null) fragmentBitmaps = new HashMap();
            if (fragmentInfos == null) fragmentInfos = new HashMap();
            fragmentBitmaps.put(entryLayerId, entryValue);
            final FileInfo newInfo = new FileInfo();
            newInfo.label = Utils.generateId() + ".png";
            newInfo.width = entryValue.getWidth();
            newInfo.height = entryValue.getHeight();
            fragmentInfos.put(entryLayerId, newInfo);
        }
    }

    /**
     * Sets a single member.
     *
     * @param nAction the action to set
     */
    public final synchronized void setAction(final int nAction) {
        action = nAction;
    }

    /**
     * Sets a single member.
     *
     * @param nBitmap the bitmap to set
     */
    public final void setBitmap(final Bitmap nBitmap) {
        // The previous bitmap is recycled unless it is the same object, so callers must not keep
        // using it. Width and height follow the new bitmap, or become 0 for null.
        lock.lock();
        try {
            synchronized (this) {
                // This check runs before anything changes, so a recycled argument leaves the old
                // bitmap intact.
                if ((nBitmap != null) && nBitmap.isRecycled()) {
                    throw new IllegalArgumentException("Recycled undo bitmap");
                }
                final Bitmap oldBitmap = this.bitmap;
                if ((oldBitmap != null) && (oldBitmap != nBitmap)) {
                    oldBitmap.recycle();
                }
                this.bitmap = nBitmap;
                width = ((nBitmap == null) ? 0 : nBitmap.getWidth());
                height = ((nBitmap == null) ? 0 : nBitmap.getHeight());
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sets a single member.
     *
     * @param nFilename the filename to set
     */
    public final synchronized void setFilename(final String nFilename) {
        // Null is allowed; getFilename then generates a name.
        if ((nFilename != null) && (nFilename.contains("/") || nFilename.contains("\\")
                || nFilename.equals(".") || nFilename.equals(".."))) {
            throw new IllegalArgumentException("Invalid undo filename");
        }
        this.filename = nFilename;
    }

    /**
     * Sets a single member.
     *
     * @param nLayerId the layerId to set
     */
    public final synchronized void setLayerId(final String nLayerId) {
        this.layerId = nLayerId;
    }

    /**
     * Sets a single member.
     *
     * @param nXOffset the xOffset to set
     */
    public final synchronized void setOffsetX(final int nXOffset) {
        this.offsetX = nXOffset;
    }

    /**
     * Sets a single member.
     *
     * @param nYOffset the yOffset to set
     */
    public final synchronized void setOffsetY(final int nYOffset) {
        this.offsetY = nYOffset;
    }

    /**
     * Sets a single member.
     *
     * @param nShrinkage the fragment shrinkage to set
     */
    public final synchronized void setFragmentShrinkage(final int nShrinkage) {
        this.fragmentShrinkage = nShrinkage;
    }

    /**
     * Returns a single member.
     *
     * @return the action
     */
    public final synchronized int getAction() {
        return action;
    }

    /**
     * Gets display name value for current action
     * @return current undo action name
     */
    public final synchronized String getActionName() {
        // Unlisted codes get a generic name, e.g. 42 gives "Action 42".
        switch (action) {
            case ACTION_UNKNOWN:
                return "Unknown";
            case ACTION_CHANGE_FRAGMENT:
                return "Edit fragment";
            case ACTION_DELETE:
                return "Del layer";
            case ACTION_ADD:
                return "Add layer";
            case ACTION_RESTORE:
                return "Restore proj";
            case ACTION_RESIZE_BOTTOM:
                return "Resize bottom";
            case ACTION_RESIZE_TOP:
                return "Resize top";
            case ACTION_RESIZE_LEFT:
                return "Resize left";
            case ACTION_RESIZE_RIGHT:
                return "Resize right";
            default:
                return "Action " + action;
        }
    }

    /**
     * Returns a single member.
     *
     * @return the bitmap
     */
    public final synchronized Bitmap getBitmap() {
        return (this.bitmap);
    }

    /**
     * Returns the bounds of the bitmap.
     *
     * @return the rect bounds
     */
    public final synchronized Rect getBounds() {
        // A zero size gives an empty Rect. Offset (10,20) with size 30x40 gives Rect(10,20,40,60).
        if (!hasSize()) {
            return new Rect();
        }
        return new Rect(offsetX, offsetY, offsetX + width, offsetY + height);
    }

    /**
     * Returns a single member.
     *
     * @return the height
     */
    public final synchronized int getHeight() {
        return height;
    }

    /**
     * Returns a single member.
     *
     * @return the width
     */
    public final synchronized int getWidth() {
        return width;
    }

    /**
     * Returns a single member.
     *
     * @return the offsetX
     */
    public final synchronized int getOffsetX() {
        return offsetX;
    }

    /**
     * Returns a single member.
     *
     * @return the offsetY
     */
    public final synchronized int getOffsetY() {
        return offsetY;
    }

    /**
     * Returns a single member.
     *
     * @return the layerId
     */
    public final synchronized String getLayerId() {
        return layerId;
    }

    /**
     * Returns a single member.
     *
     * @return the fragment shrinkage value
     */
    public final synchronized int getFragmentShrinkage() {
        return fragmentShrinkage;
    }

    /**
     * Returns a single member.
     *
     * @return the filename
     */
    public final synchronized String getFilename() {
        // A unique name is assigned on the first call when unset or empty and then kept, so this
        // getter changes state and later calls return the same name.
        if ((filename == null) || (filename.length() == 0)) {
            filename = Utils.generateId() + ".png";
        }
        return filename;
    }

    /**
     * Returns a single member.
     *
     * @return the layer
     */
    public final synchronized Project getLayer() {
        return layer;
    }

    /**
     * Returns the new resize operation size.
     *
     * @return the newSize
     */
    public final synchronized TouchPoint getNewSize() {
        return newSize;
    }

    /**
     * Returns the old resize operation size.
     *
     * @return the oldSize
     */
    public final synchronized TouchPoint getOldSize() {
        return oldSize;
    }

    /**
     * Returns the resize fragment for specified layer.
     *
     * @param layerId the layer id to get fragment for
     * @return the bitmap fragment
     */
    public final synchronized Bitmap getFragmentBitmap(final String layerId) {
        return (fragmentBitmaps == null) ? null : ((Bitmap) fragmentBitmaps.get(layerId));
    }

    /**
     * Returns the count of resize fragments.
     *
     * @return the integer
     */
    public final synchronized int getFragmentCount() {
        // Counted from fragmentInfos, so fragments count even before their bitmaps are loaded or
        // after they are recycled.
        return (fragmentInfos == null) ? 0 : fragmentInfos.size();
    }

    /**
     * Checks whether width and height are set.
     *
     * @return the test result
     */
    public final synchronized boolean hasSize() {
        return (width > 0) && (height > 0);
    }

    /**
     * Returns the memory used by the bitmaps.
     *
     * @return the size
     */
    public final synchronized long getMemorySize() {
        long result = Utils.getBitmapBytes(bitmap);
        if (fragmentBitmaps != null) {
            for (Object fragmentBitmap : fragmentBitmaps.values()) {
                result += Utils.getBitmapBytes((Bitmap) fragmentBitmap);
            }
        }
        return result;
    }

    /**
     * Decompresses single resize fragment.
     *
     * @param zipFragment     ZIP file
     * @param tmpDir          the folder to read from when no ZIP file is given
     * @param fragmentName    the fragment name
     * @param options         decompression options, also returns image size
     * @param errorOnNotFound if file is not found, return null or throw error
     * @return single fragment bitmap
     */
    public static Bitmap decodeFragment(final ZipFile zipFragment, final File tmpDir, final String fragmentName,
                                         final BitmapFactory.Options options, final boolean errorOnNotFound) throws IOException {
        // Callers reuse one options object across calls. Zeroing the sizes stops a previous
        // decode's size from passing the checks below.
        options.outWidth = 0;
        options.outHeight = 0;
        // open input
        final InputStream inputFragmentStream;
        if (zipFragment != null) {
            final ZipEntry layerFragmentZipEntry = zipFragment.getEntry(fragmentName);
            // An empty ZIP entry, or a file that is empty or not a regular file, is treated as not
            // found.
            if ((layerFragmentZipEntry == null) || layerFragmentZipEntry.getSize() == 0) {
                inputFragmentStream = null;
            } else {
                inputFragmentStream = zipFragment.getInputStream(layerFragmentZipEntry);
            }
        } else {
            final File layerFragmentFile = new File(tmpDir, fragmentName);
            if (!layerFragmentFile.isFile() || (layerFragmentFile.length() <= 0)) {
                inputFragmentStream = null;
            } else {
                inputFragmentStream = new FileInputStream(layerFragmentFile);
            }
        }
        // no file
        if (inputFragmentStream == null) {
            if (errorOnNotFound) {
                throw new IOException("Missing undo fragment: " + fragmentName);
            }
            return null;
        }
        // got file
        final Bitmap decodedLayerFragment;
        // The stream is closed even if decoding throws.
        try (InputStream stream = inputFragmentStream) {
            decodedLayerFragment = BitmapFactory.decodeStream(stream, null, options);
        }
        // no size
        if ((options.outWidth <= 0) || (options.outHeight <= 0)) {
            if (decodedLayerFragment != null) {
                decodedLayerFragment.recycle();
            }
            throw new IOException("Cannot decode undo fragment: " + fragmentName);
        }
        // got bitmap?
        if (!options.inJustDecodeBounds && (decodedLayerFragment == null)) {
            throw new IOException("Cannot decode undo bitmap: " + fragmentName);
        }
        // all done
        return decodedLayerFragment;
    }

    /**
     * Loads the main bitmap and the resize fragments from a ZIP file or a folder.
     *
     * @param zipFragment the ZIP file
     * @param tmpDir      the folder to read from when no ZIP file is given
     */
    public final void loadFragments(final ZipFile zipFragment, final File tmpDir) throws IOException {
        // a) object synchronization
        lock.lock();
        try {
            // b) file input
            Bitmap decodedLayerFragment = null;
            HashMap decodedLayerFragmentList = null;
            try {
                // decompress main bitmap
                final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
                decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                decodeOptions.inScaled = false;
                // The main bitmap is required only for change-fragment actions. Other actions may
                // have none, which leaves newWidth and newHeight at 0.
                decodedLayerFragment = decodeFragment(zipFragment, tmpDir, getFilename(), decodeOptions,
                        action == ACTION_CHANGE_FRAGMENT);
                final int newWidth = decodeOptions.outWidth;
                final int newHeight = decodeOptions.outHeight;
                // decompress resize fragment bitmaps
                decodedLayerFragmentList = new HashMap();
                final HashMap newFragmentSizes = new HashMap();
                // Every listed fragment must exist. A recorded size of 0 means unknown and matches
                // any decoded size.
                if (fragmentInfos != null) {
                    for (Object entry : fragmentInfos.entrySet()) {
                        final Map.Entry mapEntry = (Map.Entry) entry;
                        final FileInfo entryInfo = (FileInfo) (mapEntry.getValue());
                        // decompress
                        final Bitmap currentLayerFragment = decodeFragment(zipFragment, tmpDir, entryInfo.label,
                                decodeOptions, true);
                        if (currentLayerFragment != null) {
                            decodedLayerFragmentList.put(mapEntry.getKey(), currentLayerFragment);
                        }
                        // check size
                        if ((entryInfo.width > 0) && (entryInfo.width != decodeOptions.outWidth)) {
                            throw new IOException("Undo fragment width mismatch");
                        }
                        if ((entryInfo.height > 0) && (entryInfo.height != decodeOptions.outHeight)) {
                            throw new IOException("Undo fragment height mismatch");
                        }
                        newFragmentSizes.put(mapEntry.getKey(), new TouchPoint(decodeOptions.outWidth,
                                decodeOptions.outHeight));
                    }
                }
                // c) object synchronization
                synchronized (this) {
                    // update main bitmap
                    if ((width > 0) && (width != newWidth)) {
                        // A known size must match the decoded main bitmap. This throws before any
                        // field changes, so a failed load leaves the object as it was.
                        throw new IOException("Undo fragment width mismatch");
                    }
                    if ((height > 0) && (height != newHeight)) {
                        throw new IOException("Undo fragment height mismatch");
                    }
                    // The previous bitmap and fragment maps are replaced here, not recycled.
                    bitmap = decodedLayerFragment;
                    // Clearing the locals hands ownership to the fields, so the finally block will
                    // not recycle bitmaps that are now stored.
                    decodedLayerFragment = null;
                    // update resize fragment bitmaps
                    fragmentBitmaps = decodedLayerFragmentList;
                    decodedLayerFragmentList = null;
                    width = Math.max(0, newWidth);
                    height = Math.max(0, newHeight);
                    // d) update sizes
                    for (Object entry : newFragmentSizes.entrySet()) {
                        final Map.Entry mapEntry = (Map.Entry) entry;
                        // This is non-null here because sizes were only collected while iterating
                        // fragmentInfos.
                        final FileInfo entryInfo = (FileInfo) (fragmentInfos.get(mapEntry.getKey()));
                        entryInfo.width = (int) ((TouchPoint) mapEntry.getValue()).x;
                        entryInfo.height = (int) ((TouchPoint) mapEntry.getValue()).y;
                    }
                }
            } finally {
                // On failure, decoded bitmaps not yet stored are recycled.
                if (decodedLayerFragment != null) {
                    decodedLayerFragment.recycle();
                }
                if (decodedLayerFragmentList != null) {
                    for (Object fragment : decodedLayerFragmentList.values()) {
                        ((Bitmap) fragment).recycle();
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Recycles the bitmaps.
     */
    public final synchronized void recycleBitmaps() {
        // free main bitmap
        if (bitmap != null) {
            // fragmentInfos is kept, so loadFragments can decode the fragments again.
            bitmap.recycle();
        }
        bitmap = null;
        // free additional fragments
        if (fragmentBitmaps != null) {
            for (Object fragmentBitmap : fragmentBitmaps.values()) {
                if (fragmentBitmap != null) {
                    ((Bitmap) fragmentBitmap).recycle();
                }
            }
            fragmentBitmaps = null;
        }
    }

    /**
     * Reset all values.
     */
    public final void reset() {
        // Unlike recycleBitmaps, this also clears fragmentInfos, so resize fragments cannot be
        // reloaded. Filename, layer id, offsets and action are kept.
        lock.lock();
        try {
            synchronized (this) {
                layer = null;
                recycleBitmaps();
                height = 0;
                width = 0;
                if (fragmentInfos != null) {
                    fragmentInfos.clear();
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
