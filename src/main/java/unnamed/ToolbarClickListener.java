/*
 * One click handler serving several controls of a resize dialog, chosen by the action code given
 * at construction. Code 0 toggles aspect locking and code 9 opens a menu of size presets. Every
 * other code sets the owner's anchor index and refreshes the result. Codes 1 and 2 set anchors 9
 * and 10, codes 3 to 8 set their own number, 10 and 11 set 0 and 1, and any other code sets 2.
 */
package unnamed;

import android.view.View;

import com.zalverio.FP_sDraw.R;

public final class ToolbarClickListener
implements View.OnClickListener {

    /**
     * Selects the branch taken in onClick; it is fixed for the listener's lifetime.
     */
    public final int action;
    public final ResizeDialogController owner;


    public ToolbarClickListener(ResizeDialogController owner, int action) {
        this.action = action;
        this.owner = owner;
    }


    @Override
    public void onClick(View v) {
        switch (this.action) {

            case 0: //Aspect-lock toggle
                try { //Switch lock state
                    // The flag flips before any parsing, so if a field does not parse, the lock
                    // state stays flipped and only the button background signals the error.
                    owner.aspectLocked = !owner.aspectLocked;
                    Utils.performHaptic(v);
                    if(owner.aspectLocked) { //When turned ON, adjust opposite field based on the one that currently has focus
                        if(owner.heightInput.isFocused()) { //If height-field holds focus, adj W
                            Logger.log("LINK sides, HEIGHT priority.");
                            // The value goes to the width field despite its name; with ratio 1.5,
                            // a height of 300 yields width 200.
                            int h = (int) (Integer.parseInt(owner.heightInput.getText().toString()) / owner.aspectRatio); //h / ratio, truncated to int
                            owner.widthInput.setText(String.valueOf(h));
                        } else { //Else, adj H (for: focus on W or none)
                            Logger.log("LINK sides, WIDTH priority.");
                            // The value goes to the height field; with ratio 1.5, a width of 300
                            // yields height 450.
                            int w = (int) (Integer.parseInt(owner.widthInput.getText().toString()) * owner.aspectRatio); //w * ratio
                            owner.heightInput.setText(String.valueOf(w));
                        }
                    }
                    // Called after every toggle, whether or not a field was rewritten.
                    owner.refreshResult();
                } catch(Exception ex) { //Fails if current W|H in fields are not valid numbers
                    owner.aspectLockButton.setBackgroundColor(MainMenuDialog.dividerColor);
                    Logger.error(ex);
                }
                break;

            case 1:
                // Each anchor case assigns the index before refreshResult, so the recomputed
                // result already uses the new anchor.
                owner.anchorIndex = 9;
                owner.refreshResult();
                break;
            case 2:
                owner.anchorIndex = 10;
                owner.refreshResult();
                break;
            case 3:
                owner.anchorIndex = 3;
                owner.refreshResult();
                break;
            case 4:
                owner.anchorIndex = 4;
                owner.refreshResult();
                break;
            case 5:
                owner.anchorIndex = 5;
                owner.refreshResult();
                break;
            case 6:
                owner.anchorIndex = 6;
                owner.refreshResult();
                break;
            case 7:
                owner.anchorIndex = 7;
                owner.refreshResult();
                break;
            case 8:
                owner.anchorIndex = 8;
                owner.refreshResult();
                break;

            case 9: //Presets menu
                try {
                    Utils.performHaptic(v);
                    Logger.log("CLICK: PRESET");

                    // Passes half the clicked view's width and height together with the view
                    // itself.
                    PopupMenuBuilder presetsMenu = new PopupMenuBuilder(v.getWidth()/2, v.getHeight()/2, v);
                    presetsMenu.setTitle(R.string.defaultSizes);
                    presetsMenu.iconRes = R.drawable.ic_resize;

                    // Preset codes do not follow menu order: the percent scales use 0 and 5 to 7,
                    // and the fixed sizes use 8 to 13 then 1 to 4. The code passed, not the item's
                    // position, picks the preset. The second argument repeats the bracketed part
                    // of each label.
                    presetsMenu.addHighlightedItem("\uD83D\uDD3C     [400%]          Upscale", "[400%]").action           = new ResolutionPresetRunnable(owner, 0);
                    presetsMenu.addHighlightedItem("\uD83D\uDD3C     [200%]          Upscale", "[200%]").action           = new ResolutionPresetRunnable(owner, 5);
                    presetsMenu.addHighlightedItem("\uD83D\uDD3D     [50%]             Downscale", "[50%]").action        = new ResolutionPresetRunnable(owner, 6);
                    presetsMenu.addHighlightedItem("\uD83D\uDD3D     [25%]             Downscale", "[25%]").action        = new ResolutionPresetRunnable(owner, 7);
                    presetsMenu.addHighlightedItem("\uD83D\uDE42     [512×512]        Avatar", "[512×512]").action         = new ResolutionPresetRunnable(owner, 8);
                    presetsMenu.addHighlightedItem("\uD83D\uDCF0     [800×600]        Article", "[800×600]").action        = new ResolutionPresetRunnable(owner, 9);
                    presetsMenu.addHighlightedItem("\uD83D\uDCF7     [1080×1080]    Instagram Square", "[1080×1080]").action = new ResolutionPresetRunnable(owner, 10);
                    presetsMenu.addHighlightedItem("\uD83D\uDCF1     [1080×1350]    Instagram Portrait", "[1080×1350]").action  = new ResolutionPresetRunnable(owner, 11);
                    presetsMenu.addHighlightedItem("\uD83D\uDCFA     [1280×720]       HD", "[1280×720]").action             = new ResolutionPresetRunnable(owner, 12);
                    presetsMenu.addHighlightedItem("\uD83C\uDFAC     [1920×1080]    FullHD", "[1920×1080]").action           = new ResolutionPresetRunnable(owner, 13);
                    presetsMenu.addHighlightedItem("\uD83D\uDCBB     [2560×1440]    2K QHD", "[2560×1440]").action           = new ResolutionPresetRunnable(owner, 1);
                    presetsMenu.addHighlightedItem("\u2728     [3840×2160]    4K UHD", "[3840×2160]").action           = new ResolutionPresetRunnable(owner, 2);
                    presetsMenu.addHighlightedItem("\uD83D\uDCC4     [2480×3508]    A4 300 DPI", "[2480×3508]").action      = new ResolutionPresetRunnable(owner, 3);
                    presetsMenu.addHighlightedItem("\uD83D\uDCD0     [3508×4961]    A3 300 DPI", "[3508×4961]").action      = new ResolutionPresetRunnable(owner, 4);

                    // The menu is built in full before show, so the items appear in the order they
                    // were added.
                    presetsMenu.show();

                } catch(Exception ex) {
                    Logger.error(ex);
                }
                break;

            case 10:
                owner.anchorIndex = 0;
                owner.refreshResult();
                break;
            case 11:
                owner.anchorIndex = 1;
                owner.refreshResult();
                break;
            // Reached by code 12 and by any code not listed above.
            default:
                owner.anchorIndex = 2;
                owner.refreshResult();
                break;

        }
    }
}
