/*
 * Routes an int or colour change to its owner, with owner and target cast according to mode. Mode
 * 0 sets the fill tool's opacity setting, and any other mode updates a tool popup item. Colour
 * changes always go to a document, whatever the mode.
 */
package unnamed;

public final class ValueChangeListener implements IntCallback, ColorChangeListener {

    public final int mode;

    public final Object owner;

    public final Object target;

    public ValueChangeListener(final Object owner, final Object delegate, final int mode) {
        this.mode = mode;
        this.owner = owner;
        this.target = delegate;
    }

    @Override
    public void onEvent(int opacity) {
        switch (mode) {
            case 0:
        final FillTool fillTool = ((FillTool)(owner));
        final RegulatorView opacityScroller = ((RegulatorView)(target));
        // Opacity is kept to 0..255 and stored in the pixel-art or normal setting, depending on
        // the viewport's current mode. The editor and its viewport must be non-null on this path.
        opacity = Utils.clamp(opacity, 0, 255);
        if (fillTool.editor.viewport.isPixelArtMode()) {
            AppSettings.setPixelOpacity(opacity);
        } else {
            AppSettings.setOpacity(opacity);
        }
        opacityScroller.invalidate();
                return;
            default:
        final ToolPopup toolPopup = (ToolPopup)owner;
        final LayoutSlot menuItem = (LayoutSlot)target;
        final ItemModel menu = toolPopup.dataProvider;
        final DrawCore popupEditor = toolPopup.editor;
        final boolean pixelArt = (popupEditor != null) && (popupEditor.viewport != null) && popupEditor.viewport.isPixelArtMode();
        menu.setItemState(opacity, pixelArt);
        // The slot's state follows the index the menu returns after the new state is set.
        menuItem.state = menu.findIndex(pixelArt);
        break;
        }
    }

    @Override
    public void onColorChanged(final int color) {
        final Document2 document = (Document2) owner;
        ((BitmapTaskHost)target).setColor(color);
        document.updateViews();
        document.editor.refreshUi();
    }
}
