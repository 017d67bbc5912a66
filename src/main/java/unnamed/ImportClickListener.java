/*
 * Dialog button handler with two jobs, chosen by its constructor. Mode 0 reads a hue slider and a
 * saturation slider and, if they would change anything, runs a hue change on the given layer and
 * page. That change runs in a background ExportTask behind a progress dialog. Mode 1 adds imported
 * brush tips to the saved presets, each with a new unique id, and caps how many are taken. It then
 * reports the count and runs a follow-up runnable if the transfer is still live.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.zalverio.FP_sDraw.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;

public final class ImportClickListener implements DialogInterface.OnClickListener {
    /**
     * The Object fields hold different types per mode and are cast back in onClick. In mode 0 they
     * are the popup, hue slider, layer and page; in mode 1 the transfer, tip list, runnable and
     * context. view is the saturation slider or the checkbox row.
     */
    public final int mode;
    public final Object owner;
    public final Object list;
    public final Object callback;
    public final Object context;
    public final View view;

    public ImportClickListener(LayerMenuPopup layerMenuPopup, RangeSlider rangeSlider, Layer drawLayer, Page bitmap2, RangeSlider rangeSlider2) {
        this.mode = 0;
        this.owner = layerMenuPopup;
        this.list = rangeSlider;
        this.callback = drawLayer;
        this.context = bitmap2;
        this.view = rangeSlider2;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int what) {
        switch (mode) {
            case 0:
                LayerMenuPopup layerMenuPopup = (LayerMenuPopup) owner;
                RangeSlider rangeSlider = (RangeSlider) list;
                Layer drawLayer = (Layer) callback;
                final Page bitmap2 = (Page) context;
                RangeSlider rangeSlider2 = (RangeSlider) view;
                final float hueVal = rangeSlider.getProgress();
                final int satVal = rangeSlider2.getProgress();
                // Hue is taken modulo 360, so hue 360 with saturation 0 is skipped, while hue 360
                // with saturation 10 runs.
                if (hueVal % 360.0f != 0.0f || satVal != 0) {
                    try {
                        final JobDialog dialog = new JobDialog(R.string.change_hue, layerMenuPopup.core.activity);
                        dialog.show();
                        dialog.setMessage(drawLayer.getName());
                        new Thread(new ExportTask(layerMenuPopup, bitmap2, drawLayer, hueVal, satVal, dialog)).start();
                    } catch (Exception e) {
                        Logger.error(e);
                    }
                }
                break;
            default:
                TipsTransfer tipsTransfer = (TipsTransfer) owner;
                ArrayList arrayList = (ArrayList) list;
                CheckableRowView checkableRowView = (CheckableRowView) view;
                Runnable runnable = (Runnable) callback;
                Context context = (Context) this.context;
                boolean isChecked = checkableRowView.getChecked();
                int i2 = 0;
                try {
                    int size = arrayList.size();
                    // The number of list entries read is capped. With the box checked the cap is 6
                    // unless the full version is active; unchecked, it is the remaining preset
                    // slots. Nulls within that prefix still count toward the cap.
                    if (size <= 0) {
                        size = 0;
                    } else if (isChecked) {
                        SimpleDateFormat simpleDateFormat = AppSettings.dateFormat;
                        int i = Utils.isFullVersion() ? Integer.MAX_VALUE : 6;
                        if (i != Integer.MAX_VALUE && size > i) {
                            size = i;
                        }
                    } else {
                        int limit = AppSettings.getRemainingSlots();
                        if (limit != Integer.MAX_VALUE && size > limit) {
                            size = limit;
                        }
                    }
                    if (size <= 0) {
                        return;
                    }
                    ArrayList arrayList2 = new ArrayList();
                    HashSet hashSet = new HashSet();
                    // Unchecked, the saved presets are kept in front and their ids reserved, so
                    // new ids never repeat one of them. Checked, the saved list holds only the
                    // imported tips.
                    if (!isChecked) {
                        ArrayList savedTips = AppSettings.loadPresets();
                        for (int i3 = 0; i3 < savedTips.size(); i3++) {
                            BrushTip brushPreset = (BrushTip) savedTips.get(i3);
                            if (brushPreset != null) {
                                arrayList2.add(brushPreset);
                                String id = brushPreset.id;
                                if (id != null) {
                                    hashSet.add(id);
                                }
                            }
                        }
                    }
                    int i4 = 0;
                    while (i2 < size) {
                        BrushTip brushPreset2 = (BrushTip) arrayList.get(i2);
                        if (brushPreset2 != null) {
                            // Each imported tip is a copy with a freshly generated id, regenerated
                            // until it is not already in the set, so ids stay unique across old
                            // and new tips.
                            BrushTip copy = brushPreset2.copy();
                            String uuid = Utils.generateId();
                            while (!hashSet.add(uuid)) {
                                uuid = Utils.generateId();
                            }
                            copy.id = uuid;
                            arrayList2.add(copy);
                            i4++;
                        }
                        i2++;
                    }
                    // i2 now holds the number of tips actually imported, which the toast reports;
                    // zero saves nothing and shows no message.
                    i2 = i4;
                    if (i2 <= 0) {
                        return;
                    }
                    AppSettings.savePresets(arrayList2);
                    if (isChecked) {
                        TipsTransfer.applyDefaultTipIds(arrayList2);
                    }
                } catch (Exception e2) {
                    Logger.error(e2);
                    Logger.showToast(R.string.tip_import_error, context);
                    return;
                } catch (OutOfMemoryError e3) {
                    Logger.error(e3);
                    Logger.showToast(R.string.tip_import_error, context);
                    return;
                }
                Logger.showToast(context, context.getString(R.string.tip_import_done, i2));
                // The follow-up runnable runs only when the transfer has not been cancelled and
                // its activity is not finishing; its own failures are only logged.
                if (!tipsTransfer.cancelled && !tipsTransfer.activity.isFinishing() && runnable != null) {
                    try {
                        runnable.run();
                        return;
                    } catch (Exception e4) {
                        Logger.error(e4);
                        return;
                    } catch (OutOfMemoryError e5) {
                        Logger.error(e5);
                        return;
                    }
                }
        }
    }

    public ImportClickListener(TipsTransfer tipsTransfer, ArrayList arrayList, CheckableRowView checkableRowView, PopupScrollRunnable popupScrollRunnable, Context context) {
        this.mode = 1;
        this.owner = tipsTransfer;
        this.list = arrayList;
        this.view = checkableRowView;
        this.callback = popupScrollRunnable;
        this.context = context;
    }
}
