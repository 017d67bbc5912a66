package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.zalverio.FP_sDraw.R;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import android.graphics.Point;

/**
 * Represents a single layer of a current opened page.
 */
public final class Layer {

    /**
     * May be null. Methods that need the layer list log a warning and do nothing in that case.
     */
    public final Page page;
    public String layerId = null;
    public String name = null;
    public TiledBitmap tiles = null;
    public long lastModified;
    public final Point offset = new Point(0, 0);

    /** Layer composition mode. */
    public int mode = 0;
    /** Layer opacity 0...100 % */
    public int opacity = 100;
    /** Layer visibility flag */
    public boolean visible = true;
    /**
     * Deleted layers stay in page.layers. Ordering and top or bottom checks skip them.
     */
    public boolean deleted = false;
    public boolean locked = false;

    public String bitmapFilename;


    /**
     * Creates a new layer for a base page.
     * The new layer isn't added to the current page holding layers.
     */
    public Layer(final Page page) {
        this.page = page;
        lastModified = System.currentTimeMillis();
        // and retrieve name to generate
        getName();
    }

    /**
     * Creates the layer using the data of an JSON object.
     * The layer is not added to the layer collection.
     * @param json The JSON object to deserialize.
     */
    public Layer(final JSONObject json, final Page page) {
        this.page         = page;
        layerId           = json.optString ( "id",             null);
        name              = json.optString ( "name",           null);
        bitmapFilename    = json.optString ( "bitmapFilename", null);
        offset.x          = json.optInt    ( "x",         0    );
        offset.y          = json.optInt    ( "y",         0    );
        mode              = json.optInt    ( "mode",      0    );
        opacity           = json.optInt    ( "opacity",   100  );
        visible           = json.optBoolean( "visible",   true );
        deleted           = json.optBoolean( "deleted",   false);
        // The time is set to now rather than read from JSON. tiles stays null until getTiles
        // creates empty tiles.
        lastModified      = System.currentTimeMillis();
    }

    /** Makes a copy of this layer and adds it to the layers collection after this layer */
    public Layer duplicate() {
        final Page page = this.page;
        if (page == null) {
            Logger.log("Warning! Layer without page assigned: " + getName());
            return null;
        }

        final Project document = page.project;
        final ArrayList<Layer> layers = page.layers;
        // The copy is inserted right after this index, directly above the original. An index of -1
        // puts it at 0.
        final int indexOfOriginal = layers.indexOf(this);
        final Layer originalLayer = this;

        // Make the copy
        final Layer newLayer;
        // The generated name is replaced just below with the original's name plus a copy suffix.
        newLayer = new Layer( page );
        newLayer.offset.set(originalLayer.offset.x, originalLayer.offset.y);
        newLayer.mode = originalLayer.mode;
        newLayer.opacity = originalLayer.opacity;
        newLayer.visible = originalLayer.visible;
        final DrawCore editor = document == null ? null : document.editor;
        final Context activity = editor == null ? null : editor.activity;
        if (activity == null) {
            newLayer.name = getName() + " (copy)";
        } else {
            newLayer.name = (getName() + " (" + activity.getString(R.string.thisiscopy) + ")");
        }
        if (originalLayer.tiles != null) {
            originalLayer.tiles.checkNotRecycled();
            final TiledBitmap duplicatedTiles = new TiledBitmap( originalLayer.tiles.width, originalLayer.tiles.height );
            final ConcurrentHashMap<Long, BitmapBuffer> tiles = duplicatedTiles.tiles;
            tiles.clear();
            // copy over sparsely
            Set<Map.Entry<Long, BitmapBuffer>> tiles2;
            tiles2 = originalLayer.tiles.tiles.entrySet();
            // Only tiles that hold a bitmap are copied. Each gets a fresh pooled bitmap and is
            // flagged for redraw, so the copy shares no pixels with the original.
            for (Map.Entry<Long, BitmapBuffer> e : tiles2) {
                long key = e.getKey();
                BitmapBuffer srcbuff = e.getValue();
                if (srcbuff.bitmap == null) continue;
                Bitmap bmp = PoolAndProfiler.obtainBitmap();
                Canvas canvas = new Canvas(bmp);
                canvas.drawBitmap(srcbuff.bitmap, 0, 0, null);
                final BitmapBuffer buff;
                buff = new BitmapBuffer( duplicatedTiles, bmp, canvas );
                buff.scratchBitmap = null;
                buff.needsRedraw = true;
                tiles.put(key, buff);
            }
            // setTiles also stamps the copy's lastModified.
            newLayer.setTiles( duplicatedTiles );
        }

        layers.add(indexOfOriginal + 1, newLayer);
        // Mark active layer as the new one
        page.setActiveLayer(newLayer);
        return newLayer;
    }

    /** Gets the name of the bitmap filename for this layer or creates one from the layer ID if
     *  under-defined.
     */
    public String getBitmapFilename() {
        if (bitmapFilename == null || bitmapFilename.length() == 0) {
            // This goes through getLayerId, so the first call may assign the layer a permanent
            // generated ID.
            bitmapFilename = getLayerId() + ".png";
        }
        return bitmapFilename;
    }

    /**
     * Gets the identifier of the layer.
     * If the layer wasn't assigned to an ID before, it generates and assigns a new ID.
     */
    public String getLayerId() {
        if (layerId == null || layerId.length() == 0) {
            layerId = Utils.generateId();
        }
        return layerId;
    }

    /** Gets the name of the layer */
    public String getName() {
        if (name == null || name.length() == 0) {
            final Page page = this.page;
            if (page != null) {
                try {
                    final Project document = page.project;
                    if (document != null) {
                        final DrawCore editor = document.editor;
                        if (editor != null) {
                            final Context activity = editor.activity;
                            if (activity != null) {
                                // Counts existing layers plus one. A failure anywhere in the chain
                                // falls back to "New layer".
                                name = activity.getString(R.string.layer) + " " + (page.layers.size() + 1);
                            }
                        }
                    }
                } catch (Exception exc) {
                    Logger.error(exc);
                    name = "New layer";
                }
            }
        }
        return name;
    }

    /** Gets the tiled bitmap representing the layer image */
    public TiledBitmap getTiles() {
        if ( tiles == null ) {
            // Created lazily, sized from the document's current page. page and document must be
            // set.
            setTiles( new TiledBitmap(
                    page.project.getCurrentPage().getWidth(),
                    page.project.getCurrentPage().getHeight()
            ) );
        }
        return tiles;
    }

    /** Returns true if the layer has no tiled bitmap. */
    public boolean hasNoTiles() {
        return tiles == null;
    }

    /** Returns true if the layer is at the top of the page  */
    public boolean isTopVisible() {
        final Page page = this.page;
        if (page == null) {
            Logger.log("Warning! Layer without page assigned: " + getName());
            return false;
        }
        final ArrayList<Layer> layers = page.layers;
        if ( deleted ) return false;
        // find top from last
        for(int i = layers.size() - 1; i >= 0; i--) {
            final Layer layer = layers.get(i);
            if ( ! layer.deleted ) return layer == this;
        }
        return false;
    }

    /** Returns true if the layer is at the bottom of the page and the first one visible */
    public boolean isBottomVisible() {
        final Page page = this.page;
        if (page == null) {
            Logger.log("Warning! Layer without page assigned: " + getName());
            return false;
        }
        final ArrayList<Layer> layers = page.layers;
        if ( deleted ) return false;
        // find bottom from top
        for(int i = 0; i < layers.size(); i++) {
            final Layer layer = layers.get(i);
            if ( ! layer.deleted ) return layer == this;
        }
        return false;
    }

    /** Moves current layer one step up on the z-order. */
    public void moveUp() {
        if ( deleted ) return;
        if ( isTopVisible() ) return;
        final Page page = this.page;
        if (page == null) {
            Logger.log("Warning! Layer without page assigned: " + getName());
            return;
        }
        final ArrayList<Layer> layers = page.layers;
        // The active layer is captured before the list is reordered and applied again afterwards.
        final Layer activeLayer = page.getActiveLayer();
        final int currPos = layers.indexOf(this);
        int targetPos = currPos + 1;
        while(targetPos < layers.size() && layers.get(targetPos).deleted) targetPos++;
        final int zIndexHops = targetPos - currPos;
        if (Math.abs(zIndexHops) > 1) {
            Logger.log("Move up: Skipping " + (Math.abs(zIndexHops) - 1) + " deleted layers");
        }
        layers.remove(currPos);
        layers.add(targetPos, this);
        page.setActiveLayer(activeLayer);
    }

    /** Moves current layer one step down on the z-order. */
    public void moveDown() {
        if ( deleted ) return;
        if ( isBottomVisible() ) return;
        final Page page = this.page;
        if (page == null) {
            Logger.log("Warning! Layer without page assigned: " + getName());
            return;
        }
        final ArrayList<Layer> layers = page.layers;
        final Layer activeLayer = page.getActiveLayer();
        final int currPos = layers.indexOf(this);
        int targetPos = currPos - 1;
        while(targetPos >= 0 && layers.get(targetPos).deleted) targetPos--;
        final int zIndexHops = targetPos - currPos;
        if (Math.abs(zIndexHops) > 1) {
            Logger.log("Move down: Skipping " + (Math.abs(zIndexHops) - 1) + " deleted layers");
        }
        layers.remove(currPos);
        layers.add(targetPos, this);
        page.setActiveLayer(activeLayer);
    }

    /** Sets the tiled bitmap representing the layer image */
    public void setTiles(final TiledBitmap tiles) {
        final TiledBitmap oldTiles = this.tiles;
        if ( oldTiles == tiles ) return;
        this.tiles = tiles;
        // The replaced tiles are recycled here, so callers must not use them afterwards. Passing
        // the same instance changes nothing.
        if (oldTiles != null && ! oldTiles.recycled) {
            oldTiles.recycle();
        }
        lastModified = System.currentTimeMillis();
    }
}
