/*
 * Fills the resize dialog's width and height inputs from a preset chosen by index. Cases 0, 5, 6
 * and 7 scale the original size by 4, 2, 1/2 and 1/4, set anchorIndex to 9 and call refreshResult.
 * The other cases only write fixed pixel sizes. Any index outside 0..12, including a negative one,
 * falls to the default 1920x1080.
 */
package unnamed;

public final class ResolutionPresetRunnable implements Runnable {
	public final ResizeDialogController panel;
	public final int index;

	public ResolutionPresetRunnable(final ResizeDialogController panel, final int index) {
		this.index = index;
		this.panel = panel;
	}

	@Override
	public final void run() {
		switch (this.index) {
			case 0:
				this.panel.widthInput.setText(String.valueOf(this.panel.originalWidth * 4));
				this.panel.heightInput.setText(String.valueOf(this.panel.originalHeight * 4));
				this.panel.anchorIndex = 9;
				this.panel.refreshResult();
				break;
			case 1:
				this.panel.widthInput.setText("2560");
				this.panel.heightInput.setText("1440");
				break;
			case 2:
				this.panel.widthInput.setText("3840");
				this.panel.heightInput.setText("2160");
				break;
			case 3:
				this.panel.widthInput.setText("2480");
				this.panel.heightInput.setText("3508");
				break;
			case 4:
				this.panel.widthInput.setText("3508");
				this.panel.heightInput.setText("4961");
				break;
			case 5:
				this.panel.widthInput.setText(String.valueOf(this.panel.originalWidth * 2));
				this.panel.heightInput.setText(String.valueOf(this.panel.originalHeight * 2));
				this.panel.anchorIndex = 9;
				this.panel.refreshResult();
				break;
			case 6:
				// Halving uses integer division, so odd sizes round down: 1001 x 767 becomes 500 x
				// 383.
				this.panel.widthInput.setText(String.valueOf(this.panel.originalWidth / 2));
				this.panel.heightInput.setText(String.valueOf(this.panel.originalHeight / 2));
				this.panel.anchorIndex = 9;
				this.panel.refreshResult();
				break;
			case 7:
				// Quartering also truncates: 1001 becomes 250, and any side below 4 becomes 0.
				this.panel.widthInput.setText(String.valueOf(this.panel.originalWidth / 4));
				this.panel.heightInput.setText(String.valueOf(this.panel.originalHeight / 4));
				this.panel.anchorIndex = 9;
				this.panel.refreshResult();
				break;
			case 8:
				this.panel.widthInput.setText("512");
				this.panel.heightInput.setText("512");
				break;
			case 9:
				this.panel.widthInput.setText("800");
				this.panel.heightInput.setText("600");
				break;
			case 10:
				this.panel.widthInput.setText("1080");
				this.panel.heightInput.setText("1080");
				break;
			case 11:
				this.panel.widthInput.setText("1080");
				this.panel.heightInput.setText("1350");
				break;
			case 12:
				this.panel.widthInput.setText("1280");
				this.panel.heightInput.setText("720");
				break;
			default:
				this.panel.widthInput.setText("1920");
				this.panel.heightInput.setText("1080");
		}
	}
}
