/*
 * Full-screen gesture menu: a tap or a one-finger swipe from anywhere picks one of five actions,
 * laid out as a cross of buttons around the view center. onTouchMove records the start and current
 * points in touchStart and touchEnd, where -1,-1 means no gesture is in progress. The isSwipe and
 * isTap tests classify the difference between the two points. drawPreview shows the buttons, a
 * scrim and the name of the action the current gesture would run. On release the action runs and
 * layoutButtons restores the cross.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.zalverio.FP_sDraw.R;
import com.zalverio.FP_sDraw.screens.SettingsScreen;

import java.util.Collections;
import java.util.List;

public final class GestureTool implements Tool {
	public final HintBubble hintView;
	public final TouchPoint touchStart = new TouchPoint(-1, -1);
	public final TouchPoint touchEnd = new TouchPoint(-1, -1);
	/**
	 * Minimum travel, 32 dp, that separates a tap from a swipe; it is also the distance along one
	 * axis that a swipe must exceed.
	 */
	public final float swipeThreshold;
	public final BitmapPanner settingsButton;
	public final BitmapPanner clearButton;
	public final BitmapPanner undoButton, redoButton;
	public final BitmapPanner textButton;
    public final DrawCore screen;
	public final Paint paint = new Paint();
	/**
	 * Instruction text size in pixels, -1 until the first drawPreview measures it, then reused for
	 * every later string.
	 */
	public float textSize = -1;

	public GestureTool(final DrawCore screen) {
		this.screen = screen;
        hintView = new HintBubble(this.screen, screen.activity.getString(R.string.hint_gesture), "GESTURE");
        hintView.enabled = false;
        hintView.animProgress = 1f;
        hintView.animTarget = 1F;
        swipeThreshold = Utils.dp(32);
		settingsButton = new BitmapPanner(this, R.drawable.menu_settings, baseButtonSize());
		undoButton = new BitmapPanner(this, R.drawable.menu_undo, baseButtonSize());
		redoButton = new BitmapPanner(this, R.drawable.menu_redo, baseButtonSize());
		clearButton = new BitmapPanner(this, R.drawable.menu_clear, baseButtonSize() * .9F);
		textButton = new BitmapPanner(this, R.drawable.ic_text, baseButtonSize() * 1.3f);
	}

	public static float baseButtonSize() {
		return MainMenuDialog.iconSize * 0.7F;
	}

	/**
	 * Centers the text button in the view and places undo to its left, redo to its right, settings
	 * above and clear below, each 1.8 base sizes away. Half the button's offset is subtracted
	 * because currentX/currentY mark its top-left corner, as the bounds in drawPreview show.
	 */
	public void layoutButtons() {
		float menux = screen.view.getWidth() / 2F;
		float menuy = screen.view.getHeight() / 2F;
        float baseSize = baseButtonSize();
		textButton.setTarget(menux - textButton.offset / 2F, menuy - textButton.offset / 2F);
		undoButton.setTarget(menux - baseSize * 1.8f - undoButton.offset / 2F, menuy - undoButton.offset / 2F);
		redoButton.setTarget(menux + baseSize * 1.8f - redoButton.offset / 2F, menuy - redoButton.offset / 2F);
		settingsButton.setTarget(menux - settingsButton.offset / 2F, menuy - baseSize * 1.8f - settingsButton.offset / 2F);
		clearButton.setTarget(menux - clearButton.offset / 2F, menuy + baseSize * 1.8f - clearButton.offset / 2F);
	}

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
	public void drawPreview(Canvas canvas) {
		// The scrim spans the outermost buttons' current positions, padded by 40% of the settings
		// button size; circle mode uses the larger side as the diameter.
		float pad = settingsButton.offset * .4f;
		RectF rect = new RectF();
		rect.bottom = clearButton.currentY + clearButton.offset + pad;
		rect.left = undoButton.currentX - pad;
		rect.right = redoButton.currentX + redoButton.offset + pad;
		rect.top = settingsButton.currentY - pad;
		paint.setColor(MainMenuDialog.scrimColor);
		paint.setAntiAlias(true);
		if (AppSettings.isCircleShape()) {
			float radius = Math.max(rect.width(), rect.height()) / 2;
			canvas.drawPath(Utils.circlePath(rect.centerX(), rect.centerY(), radius), paint);
		} else if (AppSettings.isSquareShape()) {
			canvas.drawRect(rect, paint);
		} else {
			canvas.drawRoundRect(rect, pad, pad, paint);
		}

		// draw instructions
		int textRes = 0;
		// The checks run in the same order as the ACTION_UP dispatch, so the text names the action
		// that releasing here would run.
		if (-1 != touchStart.x || -1 != touchStart.y) {
			if (isSwipeDown()) {
				textRes = R.string.menuSettings;
			} else if (isSwipeUp()) {
				textRes = R.string.menuClear;
			} else if (isSwipeRight()) {
				textRes = R.string.menuRedo;
			} else if (isSwipeLeft()) {
				textRes = R.string.menuUndo;
			} else if(isTap()) {
				textRes = R.string.TextInputMenuHeader;
			}
		}
		String instText = textRes == 0 ? "" : screen.activity.getString(textRes);
		Paint textPaint = new Paint();
		// On the first draw, shrink from 22 dp one pixel at a time until the string fits the view
		// width, then store one pixel less. That first string is often empty, in which case the
		// loop doesn't run and 22 dp minus one is kept.
		if (this.textSize == -1) {
			// shrink the text until it fits the view width
			float textSize = Utils.dp(22);
			textPaint.setTextSize(textSize);
			while (textPaint.measureText(instText) > screen.view.getWidth()) {
				textSize--;
				textPaint.setTextSize(textSize);
			}
			this.textSize = --textSize;

		}
		textPaint.setTextSize(this.textSize);
		textPaint.setAntiAlias(true);
		float textX = screen.view.getWidth() / 2F - textPaint.measureText(instText) / 2;
		float textY = screen.view.getHeight() * 0.8125F;
		// Drawn twice, first as a translucent black 2px outline and then as a white fill, so it
		// stays readable over any drawing.
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setStrokeWidth(2);
		textPaint.setColor(Color.argb(150, 0, 0, 0));
		canvas.drawText(instText, textX, textY, textPaint);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(Color.WHITE);
		canvas.drawText(instText, textX, textY, textPaint);

		settingsButton.drawAnimated(canvas);
		clearButton.drawAnimated(canvas);
		undoButton.drawAnimated(canvas);
		redoButton.drawAnimated(canvas);
		textButton.drawAnimated(canvas);
		hintView.draw(canvas);
	}

    @Override
	public void drawForeground(Canvas canvas) {
	}

    @Override
	public void drawOverlay(Canvas canvas) {

	}

    @Override
	public int getOrder() {
		return R.drawable.icon_tap;
	}

	@Override
	public boolean onTouchDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouchMove(MotionEvent e) {
		// Every action, including ACTION_DOWN, arrives here because onTouchDown never consumes the
		// event.
		int action = e.getAction();

		int pc = e.getPointerCount();
		// A second finger makes the viewport the active instrument and forwards the event to it,
		// so this tool stops tracking.
		if (pc > 1) {
			screen.setInstrument(screen.viewport);
			screen.viewport.onTouchDown(e);
			return true;
		}

		float x = e.getX();
		float y = e.getY();
		if (action == MotionEvent.ACTION_DOWN) {
			touchStart.x = x;
			touchStart.y = y;
			touchEnd.x = x;
			touchEnd.y = y;
			screen.invalidateView();
			return true;
		}
		// Moves or releases without a preceding down on this tool are not consumed.
		if (-1 == touchStart.x && -1 == touchStart.y) {
			return false;
		}
		if (action == MotionEvent.ACTION_MOVE) {
			touchEnd.x = x;
			touchEnd.y = y;
			float centerX = screen.view.getWidth() / 2F, centerY = screen.view.getHeight() / 2F;
			float baseSize = baseButtonSize();

			// The rubber-band offset is the square root of the travel times 5: a 100px drag gives
			// 50px and a 400px drag gives 100px, so the buttons follow the finger but lag further
			// behind it.
			float draw = Math.signum(touchEnd.x - touchStart.x) * (float) Math.sqrt(Math.abs(touchEnd.x - touchStart.x)) * 5;
			float draw2 = Math.signum(touchEnd.y - touchStart.y) * (float) Math.sqrt(Math.abs(touchEnd.y - touchStart.y)) * 5;
			// Only the axis of the recognised swipe moves the cross. The button on the swipe side
			// gets the offset a second time, so dx -100 puts the center 50px left and undo 100px
			// left.
			if (isSwipeLeft() || isSwipeRight()) {
				centerX += draw;
			} else if (isSwipeDown() || isSwipeUp()) {
				centerY += draw2;
			}
			float leftButtonX = centerX - baseSize * 1.8f;
			float rightButtonX = centerX + baseSize * 1.8f;
			float upperButtonY = centerY - baseSize * 1.8f;
			float bottomButtonY = centerY + baseSize * 1.8f;

			if (isSwipeLeft()) {
				leftButtonX += draw;
			} else if (isSwipeRight()) {
				rightButtonX += draw;
			} else if (isSwipeDown()) {
				upperButtonY += draw2;
			} else if (isSwipeUp()) {
				bottomButtonY += draw2;
			}
			textButton.setTarget(centerX - textButton.offset / 2F, centerY - textButton.offset / 2F);
			undoButton.setTarget(leftButtonX - undoButton.offset / 2F, centerY - undoButton.offset / 2F);
			redoButton.setTarget(rightButtonX - redoButton.offset / 2F, centerY - redoButton.offset / 2F);
			settingsButton.setTarget(centerX - settingsButton.offset / 2F, upperButtonY - settingsButton.offset / 2F);
			clearButton.setTarget(centerX - clearButton.offset / 2F, bottomButtonY - clearButton.offset / 2F);
			screen.invalidateView();
			return true;
		} else if (action == MotionEvent.ACTION_UP) {
			touchEnd.x = x;
			touchEnd.y = y;
			Utils.performHaptic(screen.view);
			// A diagonal where |dx| equals |dy| beyond the threshold matches no branch, so the
			// release only resets.
			if (isSwipeLeft()) {
				screen.undo();
			} else if (isSwipeRight()) {
				screen.redo();
			} else if (isSwipeUp()) {
				screen.newProject(false);
			} else if (isSwipeDown()) {
				screen.activity.startActivity(new Intent(screen.activity, SettingsScreen.class));
			} else if(isTap()) {
				// Stores the current instrument as the text tool's next one, then converts the
				// screen point to canvas coordinates through the viewport before starting text
				// there.
				screen.textTool.nextTool = screen.activeInstrument;
				screen.textTool.reset2();
				MotionEvent transformedEvent = screen.viewport.transformEvent(e);
				screen.textTool.startAt(transformedEvent.getX(), transformedEvent.getY());
				// Only a new event created by transformEvent is recycled; the original belongs to
				// the caller.
				if(transformedEvent != e) {
					transformedEvent.recycle();
				}
				screen.textTool.showInputDialog();
			}
			// Clears the sentinel and snaps the buttons back so the next gesture starts from the
			// rest layout.
			layoutButtons();
			touchStart.x = -1;
			touchStart.y = -1;
			touchEnd.x = -1;
			touchEnd.y = -1;
			screen.invalidateView();
			return true;
		} else if (action == MotionEvent.ACTION_CANCEL) {
			touchStart.x = -1;
			touchStart.y = -1;
			touchEnd.x = -1;
			touchEnd.y = -1;
			screen.invalidateView();
			return true;
		}
		return false;
	}

	public boolean isTap() {
		// Straight-line distance below the threshold: with 32 dp, a 20 dp jitter counts as a tap.
		return Math.sqrt(Math.pow(touchEnd.x-touchStart.x,2) + Math.pow(touchEnd.y-touchStart.y,2)) < swipeThreshold;
	}

	public boolean isSwipeLeft() {
		// Horizontal swipes need more than the threshold of horizontal travel, and that travel
		// must exceed the vertical travel.
		return touchEnd.x - touchStart.x < -swipeThreshold && Math.abs(touchEnd.x - touchStart.x) > Math.abs(touchEnd.y - touchStart.y);
	}

	public boolean isSwipeRight() {
		return touchEnd.x - touchStart.x > swipeThreshold && Math.abs(touchEnd.x - touchStart.x) > Math.abs(touchEnd.y - touchStart.y);
	}

	/**
	 * True when the finger moved up the screen (negative dy) beyond the threshold with vertical
	 * travel dominating; this gesture opens settings.
	 */
	public boolean isSwipeDown() {
		return touchEnd.y - touchStart.y < -swipeThreshold && Math.abs(touchEnd.x - touchStart.x) < Math.abs(touchEnd.y - touchStart.y);
	}

	/**
	 * True for downward finger travel (positive dy) beyond the threshold; this gesture calls
	 * newProject(false).
	 */
	public boolean isSwipeUp() {
		return touchEnd.y - touchStart.y > swipeThreshold && Math.abs(touchEnd.x - touchStart.x) < Math.abs(touchEnd.y - touchStart.y);
	}

    @Override
	public void reset2() {
		touchStart.x = -1;
		touchStart.y = -1;
		touchEnd.x = -1;
		touchEnd.y = -1;
		layoutButtons();
	}

	@Override
	public View.OnClickListener getClickListener() {
		return null;
	}

	@Override
	public View.OnLongClickListener getLongClickListener() {
		return null;
	}

	@Override
	public String getName() {
		return "gesture";
	}

	@Override
	public String getDescription() {
		return "gesture";
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

	@Override
	public Integer getIcon(boolean background) {
        return MenuUtils.getMenuIconTint(background);
    }

	@Override
	public List getItems() {
		return Collections.emptyList();
	}

	@Override
	public View createView(int width, Context ctx) {
		return null;
	}

	@Override
	public void bindView(View view, DrawCore drawCore) {
        MenuUtils.addMenuToView(this, view);
    }

    @Override
	public boolean onKey(KeyEvent event) {
		return false;
	}

    @Override
    public void attachTo(View view) {
    }

    @Override
    public void release() {
    }

    @Override
    public final Tool copy() {
        return null;
    }
}
