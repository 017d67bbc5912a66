/*
 * Runs one text-tool action chosen by actionId: applying or resetting text, opening the font and
 * color pickers, copying slider values into the editor and AppSettings, cycling text alignment,
 * and turning a held touch into a pipette sample. Most branches read fields of the TextTool and
 * then call invalidateView on its DrawCore so the canvas redraws with the new values. Branch 4
 * sleeps and acts only when the thread running it is the one stored in editor.longPressThread, so
 * it is meant to be started on that thread.
 */
package unnamed;

import android.view.Gravity;
import android.view.MotionEvent;

import com.zalverio.FP_sDraw.R;

public final class EditorAction implements Runnable {
    public final TextTool editor;
    public final int actionId;

    public EditorAction(TextTool editor, int actionId){
        this.actionId = actionId;
        this.editor = editor;
    }

    @Override
    public final void run(){
        switch(actionId){
            case 2:
                editor.applyText(true);
            break;
            case 0:
                editor.showFontPicker();
            break;
            case 1:
                editor.applyText(false);
            break;
            case 4:
                // cur and context are captured before the sleep; cur's position and unset state
                // are only read after the delay.
                final TouchPoint cur = editor.lastTouch;
                final DrawCore context = editor.context;
                try{
                    long delay = AppSettings.getLongPressDelay();
                    try{
                        // An interrupt ends the wait early without leaving the branch; the thread
                        // check below still decides whether to act.
                        Thread.sleep(delay);
                    }catch(Exception ignored){}
                    // Only the most recently registered long-press thread proceeds; if the editor
                    // replaced or cleared longPressThread during the delay, this run does nothing.
                    if(editor.longPressThread == Thread.currentThread()){
                        float threshold;
                        float distance = editor.downTouch.distanceTo(cur);
                        threshold = Utils.getMoveThreshold();
                        boolean onlyOneFinger = editor.pointerCount == 1.0f;
                        boolean stillHere = !cur.isUnset();
                        boolean notMoved = distance < threshold;
                        Logger.log("Show pipette?\n   onlyOneFinger  = " + onlyOneFinger + " (" + editor.pointerCount + ")\n   stillHere      = " + stillHere + "\n   notMoved       = " + notMoved + "  (" + distance + "/" + threshold + ")\n");
                        // Needs one finger down, a touch still set, and a drift from the down
                        // point below the move threshold; with a threshold of 10, a 3px drift
                        // passes and 12px does not.
                        if(onlyOneFinger && stillHere && notMoved){
                            Utils.performHaptic(context.view);
                            context.pipetteTool.centerPosition();
                            // Recording the text tool as previousTool lets the pipette hand
                            // control back to it before the active instrument is switched.
                            PipetteTool pipetteTool = context.pipetteTool;
                            pipetteTool.previousTool = context.textTool;
                            context.setInstrument(pipetteTool);
                            // A synthetic move at the held point starts sampling at once, as if
                            // the finger had touched down with the pipette; it is recycled after
                            // onTouchDown because obtain takes events from a shared pool.
                            MotionEvent ev = MotionEvent.obtain(System.currentTimeMillis(), System.currentTimeMillis(), MotionEvent.ACTION_MOVE, cur.x, cur.y, 0);
                            context.pipetteTool.onTouchDown(ev);
                            ev.recycle();
                        }
                    }
                }catch(Exception e){
                    // Any failure in this branch is logged rather than thrown, so the long-press
                    // thread ends quietly.
                    Logger.error(e);
                }
            break;
            case 5:
                editor.reset();
            break;
            case 3:
                if(editor.opacitySlider != null){
                    // The slider value is truncated to int and clamped to 0..255, so 300.7 becomes
                    // 255; pixel-art mode stores its own opacity separately from the normal one.
                    int newOpacity = (int)editor.opacitySlider.getClampedValue();
                    newOpacity = Utils.clamp(newOpacity, 0, 255);
                    PanScaleTool pan = editor.context.viewport;
                    if(pan != null && pan.isPixelArtMode())
                        AppSettings.setPixelOpacity(newOpacity);
                    else
                        AppSettings.setOpacity(newOpacity);
                    editor.context.invalidateView();
                }
            break;
            case 6:
                if(editor.contourSlider != null){
                    editor.outlineWidth = editor.contourSlider.getClampedValue();
                    AppSettings.setContourValue(editor.outlineWidth);
                    editor.context.invalidateView();
                }
            break;
            case 7:
                if(editor.frameSlider != null){
                    float newChalk = editor.frameSlider.getClampedValue();
                    AppSettings.setFrameValue(newChalk);
                    editor.context.invalidateView();
                }
            break;
            case 8:
                if(editor.heightSlider != null){
                    // The slider is read as a percentage: 150 gives a textScale of 1.5.
                    editor.textScale = (editor.heightSlider.getClampedValue() / 100);
                    editor.context.invalidateView();
                }
            break;
            case 9:
                // Alignment cycles left, right, center, left; each step changes the icon id and
                // drops the cached bitmap and worker so the old icon is not reused. Any other
                // gravity is left as it is, though the view still redraws.
                BitmapJob alignIcon = editor.alignButton;
                int gravity = editor.gravity;
                if(gravity == Gravity.CENTER){
                    editor.gravity = Gravity.LEFT;
                    alignIcon.id = R.drawable.ic_text_align_left;
                    alignIcon.bitmap = null;
                    alignIcon.worker = null;
                } else if(gravity == Gravity.RIGHT){
                    editor.gravity = Gravity.CENTER;
                    alignIcon.id = R.drawable.ic_text_align_center;
                    alignIcon.bitmap = null;
                    alignIcon.worker = null;
                } else if(gravity == Gravity.LEFT){
                    editor.gravity = Gravity.RIGHT;
                    alignIcon.id = R.drawable.ic_text_align_right;
                    alignIcon.bitmap = null;
                    alignIcon.worker = null;
                }
                editor.context.invalidateView();
            break;
            case 10:
                // Only id 10 uses listener 1 with handler 18; every unmatched id falls to the
                // default branch with 0 and 17.
                editor.showColorPicker(new SwatchActionListener(1), new SliderHandler(18));
            break;
            default:
                editor.showColorPicker(new SwatchActionListener(0), new SliderHandler(17));
        }
    }
}
