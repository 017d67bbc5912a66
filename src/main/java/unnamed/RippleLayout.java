/*
 * Button-like horizontal layout with an optional icon and a bold label. It draws its own
 * background fill, a bottom highlight line, a fading touch ripple, a hover outline and, when
 * rounded corners are on, a rounded mask. onTouchEvent starts the ripple, onDraw advances it over
 * time and dispatchDraw paints it before the children. A software layer on newer APIs lets the
 * DST_IN mask cut the corners out of what has already been drawn.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class RippleLayout extends LinearLayout {
    /**
     * Held here instead of in the view background; dispatchDraw paints it as the first layer.
     */
    public int backgroundColor;
    public final Paint strokePaint = new Paint();
    public final RectF bounds = new RectF();
    /**
     * Ripple centre in view coordinates; -1 until the first touch.
     */
    public int touchX = -1;
    public int touchY = -1;
    public float rippleRadius = 0.0f;
    public float rippleAlpha = 0.0f;
    /**
     * Zero means no ripple is animating; onDraw stops advancing once it is reset.
     */
    public long rippleStartTime = 0;
    public final Paint ripplePaint = new Paint();
    /**
     * White rounded-rect bitmap that is drawn with DST_IN to cut the corners.
     */
    public Bitmap maskBitmap = null;
    public final ImageView imageView = new ImageView(getContext());
    public final TextView textView = new TextView(getContext());

        public RippleLayout(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        // For example, at density 3.0 this gives 45 px left and right and 30 px top and bottom.
        setPadding(Utils.dp(15), Utils.dp(10), Utils.dp(15), Utils.dp(10));
        // The icon stays hidden until one of the setImage overloads makes it visible.
        this.imageView.setVisibility(View.GONE);
        this.imageView.setPadding(0, 0, 0, 0);
            addView(this.imageView);
        addView(this.textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
        setTextColor(Color.WHITE);
        // Goes through the override below, so it only stores the colour and schedules a redraw.
        setBackgroundColor(MainMenuDialog.dividerColor);
        setGravity(Gravity.CENTER);
        float textSize = MainMenuDialog.mediumTextSize;
        setTextSize(textSize);
        this.textView.setTextSize(textSize);
        this.textView.setTypeface(Typeface.DEFAULT_BOLD);
            int sdk = Build.VERSION.SDK_INT;
        // Antialiasing is enabled only above ICE_CREAM_SANDWICH.
        this.strokePaint.setAntiAlias(sdk > Build.VERSION_CODES.ICE_CREAM_SANDWICH);
        setWillNotDraw(false);
        if (sdk >= Build.VERSION_CODES.HONEYCOMB) {
            // Drawing into a layer gives the DST_IN mask pass its own pixels to clip.
            ViewUtils3.enableSoftwareLayer(this);
        }
    }

    @Override
        public final void dispatchDraw(Canvas canvas) {
        // One pixel is subtracted so the rect and line stay inside the last row and column.
        float width = (getWidth() - 1);
        float height = (getHeight() - 1);
        RectF rect = this.bounds;
        rect.set(0.0f, 0.0f, width, height);
            float cornerRadius = 0.0f;
        // With square corners the radius stays 0 and the mask pass below is skipped.
        if (!AppSettings.isSquareCorners()) {
            cornerRadius = Utils.dp(6);
        }
            Paint paint = this.strokePaint;
        // The mask pass leaves DST_IN on this paint, so each frame starts by restoring SRC_OVER.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        Paint.Style style = Paint.Style.FILL;
        paint.setStyle(style);
        paint.setColor(this.backgroundColor);
        canvas.drawRect(rect, paint);
        if (isEnabled()) {
            float lineWidth = (float) Utils.dp(2);
            // Places a 2 dp line's centre so its lower edge meets the bottom row.
            float lineY = ((getHeight() - 1) - (lineWidth / 2.0f));
            paint.setColor(Color.argb(20, 255, 255, 255));
            paint.setStrokeWidth(lineWidth);
            canvas.drawLine(0.0f, lineY, (getWidth() - 1), lineY, paint);
        }
            // Very faint ripple frames (alpha 10 or less) are skipped instead of drawn.
            if (this.rippleAlpha > 10.0f) {
            this.ripplePaint.setColor(Color.argb((int) this.rippleAlpha, 255, 255, 255));
            canvas.drawCircle((float) this.touchX, (float) this.touchY, this.rippleRadius, this.ripplePaint);
        }
            int sdk = Build.VERSION.SDK_INT;
        // isHovered exists only from ICE_CREAM_SANDWICH on, so the SDK check comes first.
        if (sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && isEnabled() && isHovered()) {
            paint.setColor(Color.argb(150, 255, 255, 255));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Utils.dp(3));
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
        }
            if (!AppSettings.isSquareCorners() && sdk > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Bitmap bitmap = this.maskBitmap;
            // A new mask is built when there is none or its size differs from the bounds rect.
            if (!(bitmap != null && bitmap.getWidth() == rect.width() && this.maskBitmap.getHeight() == rect.height())) {
                paint.setColor(Color.WHITE);
                paint.setStyle(style);
                Bitmap mask = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                this.maskBitmap = mask;
                new Canvas(mask).drawRoundRect(rect, cornerRadius, cornerRadius, paint);
            }
                // DST_IN keeps only what has been drawn so far where the mask is opaque, which
                // removes the corners.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawBitmap(this.maskBitmap, 0.0f, 0.0f, paint);
        }

        // The children are drawn after the mask pass, so the icon and label are not clipped by it.
        super.dispatchDraw(canvas);
    }

    @Override
        public final void onDetachedFromWindow() {
        // Stops any running ripple so it does not resume when the view is attached again.
        this.rippleStartTime = 0;
        this.rippleAlpha = 0.0f;
        super.onDetachedFromWindow();
    }

    @Override
        public final void onDraw(Canvas canvas) {
        // Runs before dispatchDraw each frame, so the ripple is drawn with the values computed
        // here.
        if (this.rippleStartTime != 0) {
            long elapsed = SystemClock.uptimeMillis() - this.rippleStartTime;
            if (elapsed < 0) {
                elapsed = 0;
            }
            // The animation advances one step per 20 ms. At 100 ms, steps = 5, alpha = 160 - 75 =
            // 85 and radius = 20 * 1.5^5 ≈ 151.9 px. Alpha reaches 0 at about 213 ms.
            float steps = ((float) elapsed) / 20.0f;
            float alpha = 160.0f - (steps * 15.0f);
            if (alpha <= 0.0f) {
                this.rippleAlpha = 0.0f;
                this.rippleStartTime = 0;
            } else {
                this.rippleAlpha = alpha;
                this.rippleRadius = ((float) Math.pow(1.5d, steps)) * 20.0f;
                // Invalidating from inside onDraw keeps requesting frames until the alpha runs
                // out.
                invalidate();
            }
        }
        super.onDraw(canvas);
    }

    @Override
        public final boolean onHoverEvent(MotionEvent motionEvent) {
        // Redraws on every hover event so the hover outline appears and disappears with the
        // pointer.
        invalidate();
        return super.onHoverEvent(motionEvent);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        try {
            // Events rejected by Utils.isUiInput return false and are never passed to the
            // superclass.
            if (!Utils.isUiInput(motionEvent)) {
                return false;
            }
            // Disabled views get no ripple.
            if ((motionEvent.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN && isEnabled()) {
                // The mask strips pointer-index bits, so only a primary ACTION_DOWN restarts the
                // ripple at the touch point.
                this.touchX = (int) motionEvent.getX();
                this.touchY = (int) motionEvent.getY();
                this.rippleRadius = 20.0f;
                this.rippleAlpha = 160.0f;
                this.rippleStartTime = SystemClock.uptimeMillis();
                invalidate();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        // A failure while starting the ripple is logged, and the normal click handling still runs.
        return super.onTouchEvent(motionEvent);
    }

    @Override
    public final boolean performClick() {
        // Returns true even when no click listener is attached.
        super.performClick();
        return true;
    }

    
    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    @Override
        public void setBackgroundColor(int color) {
        // The superclass is not called, so the view's background drawable is unchanged; only
        // dispatchDraw uses this colour.
        this.backgroundColor = color;
            // Posting the invalidate lets this be called from a thread other than the UI thread.
            postInvalidate();
    }

    public void setContrastingImageColor(int color) {
        double red = Color.red(color) / 255.0d;
        double green = Color.green(color) / 255.0d;
        double blue = Color.blue(color) / 255.0d;
        // Converts each sRGB channel to linear light: values up to 0.04045 are divided by 12.92,
        // and larger ones use the 2.4 power curve.
        double linearRed = red <= 0.04045d ? red / 12.92d : Math.pow((red + 0.055d) / 1.055d, 2.4d);
        double linearGreen = green <= 0.04045d ? green / 12.92d : Math.pow((green + 0.055d) / 1.055d, 2.4d);
        double linearBlue = (blue <= 0.04045d ? blue / 12.92d : Math.pow((blue + 0.055d) / 1.055d, 2.4d));
        // Relative luminance weights the linear channels 0.2126, 0.7152 and 0.0722.
        double luminance = (linearBlue * 0.0722d) + ((linearGreen * 0.7152d) + (linearRed * 0.2126d));
        int filterColor = Color.WHITE;
            // Compares contrast against black, (L+0.05)/0.05, with contrast against white,
            // 1.05/(L+0.05). For grey 128, L ≈ 0.216, which gives 5.32 against 3.95, so the icon
            // is tinted black. The crossover is at L ≈ 0.179.
            if ((luminance + 0.05d) / 0.05d >= 1.05d / (luminance + 0.05d)) {
            filterColor = Color.BLACK;
        }
            // SRC_IN replaces every opaque icon pixel with the chosen colour and keeps its alpha.
            this.imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
            // Below HONEYCOMB the view alpha cannot be set, so the enabled state shows only
            // through the missing ripple and line.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            return;
        }
            TextView textView = this.textView;
        ImageView imageView = this.imageView;
        // The layout, icon and label are dimmed or restored together.
        if (enabled) {
            ViewUtils3.resetAlpha(this);
            ViewUtils3.resetImageAlpha(imageView);
            ViewUtils3.resetTextAlpha(textView);
        } else {
            ViewUtils3.halfAlpha(this);
            ViewUtils3.halfImageAlpha(imageView);
            ViewUtils3.halfTextAlpha(textView);
        }
    }

    public void setImage(int resId) {
        this.imageView.setImageResource(resId);
        this.imageView.setVisibility(View.VISIBLE);
    }

    public void setImageAlpha(float alpha) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.imageView.setAlpha(alpha);
        }
    }

    public void setText(String rawText) {
        String text = Utils.safeString(rawText);
        TextView textView = this.textView;
        textView.setText(text);
        ImageView imageView = this.imageView;
        // The 10 dp gap between icon and label is added only when a label exists.
        if (rawText == null || rawText.length() == 0) {
            imageView.setPadding(0, 0, 0, 0);
        } else {
            imageView.setPadding(0, 0, Utils.dp(10), 0);
        }
        // Converts the current pixel size back to sp (42 px at scaledDensity 3 is 14 sp) and
        // reapplies it, so the icon layout is rebuilt for the new text.
        setTextSize(textView.getTextSize() / Resources.getSystem().getDisplayMetrics().scaledDensity);
    }

    public void setTextColor(int color) {
        this.textView.setTextColor(color);
    }

    public void setTextSize(float size) {
        TextView textView = this.textView;
        textView.setTextSize(size);
        // The icon is a square 1.4 times the text height. At 14 sp and scaledDensity 3 that is 42
        // px of text and a 58 px icon.
        float textPx = Resources.getSystem().getDisplayMetrics().scaledDensity * size;
        float imageSize = textPx * 1.4f;
        ImageView imageView = this.imageView;
        // With a label, the icon width grows by 10 dp to hold the padding set in setText.
        if (textView.getText().length() > 0) {
            imageView.setLayoutParams(new LinearLayout.LayoutParams(((int) imageSize) + Utils.dp(10), (int) imageSize, 1.0f));
        } else {
                        imageView.setLayoutParams(new LinearLayout.LayoutParams((int) imageSize, (int) imageSize, 1.0f));
        }
    }

    public void setImage(Bitmap bitmap) {
        this.imageView.setImageBitmap(bitmap);
        this.imageView.setVisibility(View.VISIBLE);
    }

    public void setText(int resId) {
        setText(getContext().getString(resId));
    }
}
