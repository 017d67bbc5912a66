/*
 * Runs one of several image-insertion actions on an ImageInserter, chosen by the integer code
 * fixed at construction. The codes cover restoring the drawing tool, copying slider values into
 * owner fields, toggling the background-removal and binarize jobs, starting a
 * BackgroundColorDetector or ImageAnalyzer run, snapping the rotation to a right angle and
 * refitting the image to the page, and copying decoded bounds into the image size. Each analysis
 * start is given a BitmapCallback and a fresh ActionTask2 with another code. Code 8 passes 7, code
 * 9 passes 4, code 12 passes 3 and code 13 passes 5. Those passed codes only reset flags and
 * redraw.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;

public final class ActionTask2 implements Runnable {
    /**
     * Selector code: values 0 to 13 have their own case, and any other value runs the default
     * insertImage(false, true).
     */
    public final int action;
    /**
     * Every case reads or writes fields of this owner and mostly redraws through its editor.
     */
    public final ImageInserter owner;

    public ActionTask2(ImageInserter owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                // Restores the stored next tool, falling back to the editor's pen tool when none
                // was stored.
                Tool nextTool = this.owner.nextTool;
                DrawCore drawCore = this.owner.editor;
                if (nextTool != null) {
                    drawCore.setInstrument(nextTool);
                } else {
                    drawCore.setInstrument(drawCore.penTool);
                }
                break;
            case 1:
                this.owner.insertImage(true, false);
                break;
            case 2:
                // The clamped slider value is truncated to an int, so 37.9 becomes 37.
                this.owner.opacity = (int) this.owner.opacitySlider.getClampedValue();
                break;
            case 3:
                // Clears the background-removal cancelled flag and the size slider's animated
                // flag, then redraws.
                this.owner.removeBgButton.cancelled = false;
                RangeValue slider = this.owner.sizeSlider;
                slider.animated = false;

                this.owner.editor.invalidateView();
                break;
            // Codes 4 and 5 share one body: both jobs lose their cancelled flag, background
            // removal is kept alive, and the size slider stops animating.
            case 4:
            case 5:
                this.owner.binarizeButton.cancelled = false;
                this.owner.removeBgButton.cancelled = false;
                this.owner.removeBgButton.keepAlive = true;
                this.owner.sizeSlider.animated = false;
                this.owner.editor.invalidateView();
                break;
            case 6:
                RangeValue adjust = this.owner.cornerSlider;
                // With no corner slider the radius and the view are left unchanged.
                if (adjust != null) {
                    this.owner.cornerRadius = adjust.getClampedValue();
                    this.owner.editor.invalidateView();
                }
                break;
            case 7:
                this.owner.removeBgButton.cancelled = false;
                if (this.owner.sizeSlider != null) {
                    this.owner.sizeSlider.animated = false;
                }

                this.owner.editor.invalidateView();
                break;
            case 8:
                if (this.owner.sizeSlider != null) {
                    // The slider value becomes defaultSize, which is then used as the detector
                    // tolerance.
                    this.owner.defaultSize = this.owner.sizeSlider.getClampedValue();
                }

                // The detector works on the scaled bitmap, and its bounds are copied from cropRect
                // before startAnalysis, so the crop in effect at call time is used.
                BackgroundColorDetector detector = new BackgroundColorDetector(this.owner.editor.activity, new BitmapCallback(this.owner, 3), new ActionTask2(this.owner, 7), this.owner.scaledBitmap);
                RectF bounds = this.owner.cropRect;
                detector.bounds.set(bounds);
                detector.tolerance = this.owner.defaultSize;
                detector.startAnalysis();
                break;
            case 9:
                if (this.owner.skewSlider != null) {
                    this.owner.skew = (int) this.owner.skewSlider.getClampedValue();
                }

                // The analyzer gets the skew just read and the current mode.
                ImageAnalyzer analyzer = new ImageAnalyzer(this.owner.editor.activity, new BitmapCallback(this.owner, 1), new ActionTask2(this.owner, 4), this.owner.scaledBitmap, this.owner.skew, this.owner.mode);
                analyzer.startAnalysis();
                break;
            case 10:
                RectF crop = this.owner.cropRect;
                DrawCore editor = this.owner.editor;

                float projectWidth = editor.project.getCurrentPage().getWidth();
                float projectHeight = editor.project.getCurrentPage().getHeight();
                float referenceCenterX = projectWidth / 2.0F;
                float referenceCenterY = projectHeight / 2.0F;
                SpringAnimation state = this.owner.rotationSpring;

                // Java's % keeps the sign of the dividend, so a negative angle is shifted into 0
                // to 360; for example -100 becomes 260.
                float degrees = (float) Math.toDegrees((double) state.value) % 360.0F;
                if (degrees < 0.0F) {
                    degrees += 360.0F;
                }

                // snap the rotation to the nearest right angle
                float[] candidateAngles = new float[]{0.0F, 90.0F, 180.0F, 270.0F};
                float bestAngle = 0.0F;
                float minDiff = 360.0F;

                for (int angleIndex = 0; angleIndex < candidateAngles.length; ++angleIndex) {
                    float targetAngle = candidateAngles[angleIndex];
                    float rotationDifference = Math.abs(degrees - targetAngle);
                    // Takes the shorter way round the circle. At 350 degrees the distance to 0 is
                    // min(350, 10) = 10. The strict < keeps the earlier candidate on ties, so 45
                    // snaps to 0 rather than 90.
                    rotationDifference = Math.min(rotationDifference, 360.0F - rotationDifference);
                    if (rotationDifference < minDiff) {
                        minDiff = rotationDifference;
                        bestAngle = targetAngle;
                    }
                }

                // The snapped angle is stored in radians and the spring is snapped to it.
                this.owner.lastAngle = (float) Math.toRadians(bestAngle);
                state.snapTo(this.owner.lastAngle);
                // Crop values are fractions of the image size removed from each side, so left 0.1
                // and right 0.1 leave 0.8 of the width visible.
                float rotatedVisibleWidth = this.owner.imageSize.x * (1.0F - crop.left - crop.right);
                float rotatedVisibleHeight = this.owner.imageSize.y * (1.0F - crop.top - crop.bottom);
                float heightToFillCanvasWidth;
                // At 90 or 270 degrees the visible width lies along the page height, so the ratios
                // are swapped. For a 1000x800 page and a 500x400 visible box, 0 degrees gives
                // min(2, 2) = 2, while 90 degrees gives min(1000/400, 800/500) = 1.6. The smaller
                // ratio makes the whole box fit.
                if (bestAngle != 0.0F && bestAngle != 180.0F) {
                    if (bestAngle == 90.0F || bestAngle == 270.0F) {
                        heightToFillCanvasWidth = Math.min(projectWidth / rotatedVisibleHeight, projectHeight / rotatedVisibleWidth);
                        this.owner.imageSize.x *= heightToFillCanvasWidth;
                        this.owner.imageSize.y *= heightToFillCanvasWidth;
                    }
                } else {
                    heightToFillCanvasWidth = Math.min(projectWidth / rotatedVisibleWidth, projectHeight / rotatedVisibleHeight);
                    this.owner.imageSize.x *= heightToFillCanvasWidth;
                    this.owner.imageSize.y *= heightToFillCanvasWidth;
                }

                // rotate the center of the visible box and place it in the canvas center
                float boxCenterX = this.owner.imageSize.x * (crop.left + (1.0F - crop.left - crop.right) / 2.0F);
                float boxCenterY = this.owner.imageSize.y * (crop.top + (1.0F - crop.top - crop.bottom) / 2.0F);
                double osc = state.value;
                double rotatedCenterX = Math.cos(osc) * boxCenterX - Math.sin(osc) * boxCenterY;
                double rotatedCenterY = Math.cos(osc) * boxCenterY + Math.sin(osc) * boxCenterX;
                this.owner.imagePosition.x = referenceCenterX - (float) rotatedCenterX;
                this.owner.imagePosition.y = referenceCenterY - (float) rotatedCenterY;
                editor.invalidateView();
                break;
            case 11:
                BitmapFactory.Options options = this.owner.boundsOptions;
                // Skipped when the bounds options or the editor is null; otherwise the decoded
                // outWidth and outHeight become the image size.
                if (options != null) {
                    DrawCore targetCore = this.owner.editor;
                    if (targetCore != null) {
                        float outWidth = options.outWidth;
                        float outHeight = options.outHeight;
                        this.owner.imageSize.x = outWidth;
                        this.owner.imageSize.y = outHeight;
                        targetCore.invalidateView();
                    }
                }
                break;
            case 12:
                // Toggles background removal. The toggle needs both jobs, the scaled bitmap and
                // the size slider to be non-null. Any throwable is logged instead of propagated.
                DrawCore core = this.owner.editor;

                try {
                    BitmapJob removeBg = this.owner.removeBgButton;
                    if (removeBg != null) {
                        BitmapJob binarize = this.owner.binarizeButton;
                        if (binarize != null) {
                            Bitmap currentBitmap = this.owner.scaledBitmap;
                            if (currentBitmap != null) {
                                RangeValue sizeSlider = this.owner.sizeSlider;
                                if (sizeSlider != null) {
                                    // Chained assignment: the removal flag is flipped, and the new
                                    // value is copied into the size slider's animated flag.
                                    sizeSlider.animated = removeBg.cancelled = !removeBg.cancelled;
                                    binarize.cancelled = false;
                                    boolean removing = removeBg.cancelled;
                                    binarize.keepAlive = !removing;
                                    this.owner.skewSlider.animated = false;
                                    // When removal turns on, binarize is not kept alive and a
                                    // detector starts on the scaled bitmap with the current
                                    // tolerance and crop. When it turns off, the displayed bitmap
                                    // reverts to the scaled bitmap.
                                    if (removing) {
                                        BackgroundColorDetector colorDetector = new BackgroundColorDetector(core.activity, new BitmapCallback(this.owner, 0), new ActionTask2(this.owner, 3), currentBitmap);
                                        colorDetector.tolerance = this.owner.defaultSize;
                                        RectF cropBounds = this.owner.cropRect;
                                        colorDetector.bounds.set(cropBounds);
                                        colorDetector.startAnalysis();
                                    } else {
                                        this.owner.bitmap = currentBitmap;
                                        core.invalidateView();
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    Logger.error(e);
                }
                break;
            case 13:
                DrawCore core2 = this.owner.editor;

                try {
                    if (this.owner.binarizeButton != null) {
                        if (this.owner.removeBgButton != null) {
                            Bitmap currentBitmap = this.owner.scaledBitmap;
                            if (currentBitmap != null) {
                                if (this.owner.sizeSlider != null) {
                                    // Cycles the mode 0 → 1 → 2 → 3 → 0; any other mode value is
                                    // left unchanged.
                                    if (this.owner.mode == 0) {
                                        this.owner.mode = 1;
                                    } else if (this.owner.mode == 1) {
                                        this.owner.mode = 2;
                                    } else if (this.owner.mode == 2) {
                                        this.owner.mode = 3;
                                    } else if (this.owner.mode == 3) {
                                        this.owner.mode = 0;
                                    }

                                    BitmapJob binarizeJob = this.owner.binarizeButton;
                                    // Mode 0 means no binarization. In that case the binarize flag
                                    // is cleared and the scaled bitmap is shown again. Any other
                                    // mode starts an ImageAnalyzer with the new mode.
                                    boolean binarizing = this.owner.mode != 0;
                                    binarizeJob.cancelled = binarizing;
                                    this.owner.removeBgButton.keepAlive = !binarizing;
                                    this.owner.skewSlider.animated = binarizing;
                                    this.owner.removeBgButton.cancelled = false;
                                    this.owner.sizeSlider.animated = false;
                                    if (this.owner.binarizeButton.cancelled) {
                                        ImageAnalyzer modeAnalyzer = new ImageAnalyzer(core2.activity, new BitmapCallback(this.owner, 2), new ActionTask2(this.owner, 5), currentBitmap, this.owner.skew, this.owner.mode);
                                        modeAnalyzer.startAnalysis();
                                    } else {
                                        this.owner.bitmap = currentBitmap;
                                        core2.invalidateView();
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    Logger.error(e);
                }
                break;
            default:
                // Any code without its own case ends up here.
                this.owner.insertImage(false, true);
        }

    }
}
