/*
 * Renders one palette color as a tappable swatch whose outline shape comes from AppSettings at
 * every draw: a custom path, a circle or a square. Touch events switch it between filled and
 * outlined as a pressed indicator, while the click and long-click handlers set in the constructor
 * receive the palette and this swatch's position. onSizeChanged stores the size that onDraw uses
 * for all geometry, and hover events trigger a redraw so the hover overlay is repainted.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

public final class SelectorDot extends View {
    public final HoverIndicator shadow = new HoverIndicator(this);
    /**
     * Outline drawn over every shape in the scrim color.
     */
    public final Paint strokePaint;
    public final ToggleIndicator content;
    public final ClickDispatcher2 settings;
    /**
     * Cached custom shape; pathKey records the geometry it was built for.
     */
    public Path path;
    /**
     * Carries the swatch color; its style switches between fill and stroke to show the pressed
     * state.
     */
    public final Paint fillPaint;
    public final SliderHandler params;
    public final ViewEventListener ve;
    public final int color;
    public float pathKey;
    /**
     * Last size from onSizeChanged; both stay 0 until the first layout, so a draw before then has
     * no area.
     */
    public float width;
    public float height;
    /**
     * Inset between the view edge and the drawn shape.
     */
    public final int borderWidth;

    public SelectorDot(PaletteView palette, Context context, int itemColor, int position, SliderHandler params, ClickDispatcher2 settings, ViewEventListener listener){
        super(context);

        path = null;
        pathKey = 0;
        width = 0;
        height = 0;

        this.content = new ToggleIndicator(this);
        this.fillPaint = new Paint();
        this.strokePaint = new Paint();
        this.color = itemColor;
        this.params = params;
        this.settings = settings;
        ve = listener;
        borderWidth = Utils.dp(2);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(itemColor);
        // Used as the outline width when highlighted, at 1.5 times Utils.dp(1).
        fillPaint.setStrokeWidth(Utils.dp(1) * 1.5f);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(MainMenuDialog.scrimColor);
        strokePaint.setStrokeWidth(Utils.dp(1));
        strokePaint.setStyle(Paint.Style.STROKE);

        setOnClickListener(new DelegatingClickListener(this, position, palette, 2));
        setOnLongClickListener(new LongClickHandler2(this, position, palette));
        // Starts in the filled, unpressed style.
        setHighlighted(false);
    }

    public final void setHighlighted(boolean value){
        // Highlighted draws only the colored outline, unhighlighted fills the shape; invalidate
        // repaints with the new style.
        if(value)
            fillPaint.setStyle(Paint.Style.STROKE);
        else
            fillPaint.setStyle(Paint.Style.FILL);
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas){
        try{
            super.onDraw(canvas);
            boolean useCustomShape = AppSettings.isPathShape();
            Paint strokePaint = this.strokePaint;
            Paint fillPaint = this.fillPaint;
            int padding = borderWidth;
            // Settings are checked in the order path, circle, square; if none is set no swatch
            // shape is drawn, only the overlays.
            if(useCustomShape){
                // the path is rebuilt only when the size it was made for changes
                if(path == null || pathKey != ((width  / 2) + (height / 2)) + ((width  / 2) - padding)){
                    path = Utils.shapePath(width / 2, height / 2, width / 2 - padding);
                    pathKey = ((width  / 2) + (height / 2)) + ((width  / 2) - padding);
                }
                canvas.drawPath(path, fillPaint);
                canvas.drawPath(path, strokePaint);
            }else if(AppSettings.isCircleShape()){
                // The radius comes from the width only, so on a non-square view the circle is
                // sized to the width.
                canvas.drawCircle(width / 2, height / 2, width / 2 - padding, fillPaint);
                canvas.drawCircle(width / 2, height / 2, width / 2 - padding, strokePaint);
            }else if(AppSettings.isSquareShape()){
                canvas.drawRect(padding, padding, width - padding, height - padding, fillPaint);
                canvas.drawRect(padding, padding, width - padding, height - padding, strokePaint);
            }
            // The hover overlay is drawn only on API 14 and later, where hover events exist.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                shadow.drawHover(canvas);
            content.drawKnob(canvas);
        }catch(Exception e){
            // A failure while drawing is logged with its stack trace so it does not propagate out
            // of onDraw.
            Logger.log(Utils.stackTraceOf(e));
        }
    }

    @Override
    public final boolean onHoverEvent(MotionEvent event){
        // Redraws on each hover event so the overlay reflects the current hover state.
        invalidate();
        return super.onHoverEvent(event);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        // Stored as floats for onDraw, which compares the cached path's key against the new size
        // and rebuilds the path when they differ.
        width = w;
        height = h;
        RectF somePaletteDst = new RectF(borderWidth, borderWidth, width - borderWidth, height - borderWidth);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event){
        try{
            // Non-UI input returns false without calling super, so it neither changes the
            // highlight nor triggers click handling.
            if(!Utils.isUiInput(event))
                return false;
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if(action == MotionEvent.ACTION_DOWN)
                setHighlighted(true);
            else if(action == MotionEvent.ACTION_MOVE){
                // Dragging outside the view clears the highlight; moving back inside does not
                // restore it.
                if(event.getX() < 0 || event.getY() < 0 || event.getX() > getWidth() || event.getY() > getHeight())
                    setHighlighted(false);
            }else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                setHighlighted(false);
        }catch(Exception e){
            Logger.error(e);
        }
        // super performs the click and long-click detection that reaches the listeners set in the
        // constructor.
        return super.onTouchEvent(event);
    }
}
