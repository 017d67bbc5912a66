/*
 * Hosts the drawing screen: it builds a layout of the canvas between two optional panels, routes
 * hardware keys and activity results, imports fonts and tracks a pending gallery export. The
 * DrawCore outlives activity recreation. onSaveInstanceState parks it in the static
 * DrawCore.instance, and the next onCreate takes it back and clears that slot. Lifecycle order
 * matters. onCreate builds the views, onStart schedules the autosave task, onResume applies
 * settings and rebuilds the panels, onPause releases tools and hover, and onStop cancels the
 * autosave schedule. Long or blocking work, such as loading projects, opening images and importing
 * fonts, runs on new threads with a JobDialog or toasts as feedback.
 */
package com.zalverio.FP_sDraw.screens;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zalverio.FP_sDraw.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import unnamed.ClickAction;
import unnamed.AppSettings;
import unnamed.AutoSaveManager;
import unnamed.BackCallbackRegistrar;
import unnamed.BackInvokedHandler;
import unnamed.ButtonBar;
import unnamed.CallbackTask;
import unnamed.CanvasView;
import unnamed.ClickDispatcher2;
import unnamed.LoadBitmapTask;
import unnamed.DispatchTask2;
import unnamed.DisplayCutoutHelper;
import unnamed.DrawCore;
import unnamed.FileOpenTask;
import unnamed.HoverProvider;
import unnamed.HoveringToggleTask;
import unnamed.ImageInserter;
import unnamed.InsetsListener;
import unnamed.JobDialog;
import unnamed.Logger;
import unnamed.MainActivityTask;
import unnamed.MainMenuDialog;
import unnamed.LayerMenuPopup;
import unnamed.MenuItem2;
import unnamed.PaletteView;
import unnamed.PermissionHelper;
import unnamed.PreviewView;
import unnamed.Project;
import unnamed.ProjectLoadTask;
import unnamed.ProjectVersions;
import unnamed.SettingsPredicate;
import unnamed.SliderHandler;
import unnamed.TimingLog;
import unnamed.TipsTransfer;
import unnamed.Tool;
import unnamed.Utils;
import unnamed.ViewHelper;
import unnamed.ViewUtils3;

public class MainActivity extends Activity
{
	/**
	 * Comes either from DrawCore.instance, when the activity is recreated, or from a freshly
	 * created CanvasView. onDestroy sets it to null, which is why most methods check it before
	 * use.
	 */
	public DrawCore core;
	public CanvasView canvasView;
	/**
	 * Together with exportProjectId, holds one pending gallery export while a storage permission
	 * request is outstanding. A non-null value blocks further requests. Both fields are saved in
	 * the bundle and cleared in onRequestPermissionsResult.
	 */
	public String exportFormat;
	public String exportProjectId;
	/**
	 * Static, so it survives activity recreation within the process. onActivityResult reads it for
	 * request code 8831 and deletes tmpPdfFile when the user cancels.
	 */
	public static boolean pdfExportPending;
	public static File tmpPdfFile;
	/**
	 * Gets the first look at every activity result. Its exportFile and importPending are written
	 * to the saved state and read back at the start of onCreate.
	 */
	public final TipsTransfer tipsState = new TipsTransfer(this);

	/**
	 * Despite the names, onResume puts the palette in topPanel and the button bar in bottomPanel.
	 * onCreate decides where each panel sits relative to the canvas.
	 */
	public FrameLayout topPanel;
	public FrameLayout bottomPanel;
	public FrameLayout rootFrame;
	public PaletteView bottomPalette = null;
	public ButtonBar bottomBar = null;

	/**
	 * Disabled on a background thread in onPause, and enabled again in onResume when the
	 * fingerHover setting is on.
	 */
	public final HoverProvider stylusHover = new HoverProvider();
	public MainMenuDialog overlayMenu;

	/**
	 * Both volume flags are set on ACTION_DOWN and cleared on ACTION_UP. Releasing either key
	 * while both are held opens the overlay menu.
	 */
	public boolean volumeUpHeld = false;
	public boolean volumeDownHeld = false;

	/**
	 * backPressCount and lastBackPressTime let handleBackKey tell a single back press from a quick
	 * double press.
	 */
	public int backPressCount = 0;
	public long lastBackPressTime = 0;

	/**
	 * Holds the callback scheduled after a first back press. It is cancelled by a second press or
	 * before finishing.
	 */
	public Timer backUndoTimer = null;

	/**
	 * -1 means no menu-key press is being timed. onResume resets it so that a press begun before
	 * pausing is not counted.
	 */
	public long menuKeyDownTime = -1;

	/**
	 * Returns true only on API 29 and above when the secure setting navigation_mode reads 2. An
	 * older API level or a missing setting gives false.
	 */
	public static boolean isGestureNavigation(final Context context) {
		if (Build.VERSION.SDK_INT >= 29) {
			try {
				return Settings.Secure.getInt(context.getContentResolver(), "navigation_mode") == 2;
			} catch (final Settings.SettingNotFoundException e) { // NOPMD
				// Do nothing
			}
		}
		return false;
	}

	/**
	 * Tries pickers in order and stops at the first one started: ACTION_PICK if some app resolves
	 * it, then ACTION_PICK_IMAGES on API 33+, then ACTION_OPEN_DOCUMENT on API 19+. All use
	 * request code 290, which onActivityResult routes to openGalleryImage. Below API 19 with no
	 * resolving picker, nothing is started. Any exception falls back to a GET_CONTENT chooser, and
	 * a toast appears if that fails too.
	 */
	public final void openImagePicker() {
		try {
			final PackageManager packageManager = getPackageManager();
			final Intent imagePickerIntent = new Intent(Intent.ACTION_PICK);
			imagePickerIntent.setType("image/*");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				imagePickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
			// resolveActivity returns null when no installed app handles the intent, so the next
			// option is tried instead of failing.
			if (imagePickerIntent.resolveActivity(packageManager) != null) {
				startActivityForResult(imagePickerIntent, 290);
				overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
				return;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				final Intent photoPickerIntent = new Intent(MediaStore.ACTION_PICK_IMAGES);
				photoPickerIntent.setType("image/*");
				photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
				if (photoPickerIntent.resolveActivity(packageManager) != null) {
					startActivityForResult(photoPickerIntent, 290);
					overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
					return;
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// SAF
				@SuppressLint("InlinedApi") final Intent getContentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				// This branch starts without a resolve check. If no app handles it,
				// startActivityForResult throws and the catch below tries the GET_CONTENT chooser.
				getContentIntent.setType("image/*");
				getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
				startActivityForResult(getContentIntent, 290);
				overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
				return;
			}
		} catch (final Exception e) {
			Logger.log("ERROR opening image inserter, trying different action...");
			Logger.error(e);
			try {
				// fall back to a chooser with GET_CONTENT
				final Intent getContentIntent = new Intent();
				getContentIntent.setAction(Intent.ACTION_GET_CONTENT);
				getContentIntent.setType("image/*");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
					getContentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

				startActivityForResult(Intent.createChooser(getContentIntent, "Select Picture"), 290);
				overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
			} catch (final Exception e2) {
				Logger.error(e2);
				Logger.showToast(R.string.no_gallery_app, this);
			}
		}
	}

	/**
	 * Scans the loaded project list for the entry whose first version's ID equals projectName. It
	 * returns that entry's newest version's file, but only if the file exists on disk. An entry
	 * with no versions gets an empty ID. No match, a missing file or any exception yields null.
	 */
	public final File findExportedFile(final String projectName, final File projectDir, final File legacyDir) {
		try {
			for (final ProjectVersions projectVersions : Project.loadProjectList(this, projectDir, legacyDir)) {
				if (projectVersions == null) {
					continue;
				}
				final String id = projectVersions.versions.isEmpty() ? "" : projectVersions.versions.get(0).getId();
				if (!projectName.equals(id)) {
					continue;
				}
				// A matching entry whose newest version is null or has no file does not end the
				// search; later entries are still checked.
				final Project project = projectVersions.getNewestVersion();
				if (project == null) {
					continue;
				}
				if (project.file != null && project.file.exists()) {
					return project.file;
				}
			}
		} catch (final Exception e) {
			Logger.error(e);
		}
		return null;
	}

	/**
	 * Font import needs API 8 or later. The work goes to a MainActivityTask on a new thread so the
	 * calling thread is not blocked.
	 */
	public final void importFontUri(final Uri uri) {
		if (Build.VERSION.SDK_INT < 8) {
			Logger.showToast(R.string.custom_fonts_require_android_2_2, this);
			return;
		}
		new Thread(new MainActivityTask(this, uri, 2)).start();
	}

	/**
	 * Handles two cases, chosen by the display name from Utils.getFileName. A ".zip" name has its
	 * font entries extracted. A ".ttf" or ".otf" name is copied as one file. Any other name, or a
	 * null uri, does nothing. Results and errors are reported by toast.
	 */
	public final void importFontFile(final Uri uri) {
		if (uri == null) {
			return;
		}

		final String filename = Utils.getFileName(this, uri);
		if (filename.endsWith(".zip")) {
			Logger.log("Importing ZIP with fonts: ".concat(filename));
			Logger.showToast(this, this.getString(R.string.import_font) + "...");
			// Progress toasts are throttled. A new one appears only when more than 500 ms have
			// passed since the last one, so scanning a big archive does not flood the screen.
			long lastUpdate = System.currentTimeMillis();
			try (final InputStream is = getContentResolver().openInputStream(uri);
			     final ZipInputStream zis = new ZipInputStream(is)) {

				int scannedFiles = 0;
				int copiedFonts = 0;
				ZipEntry entry;
				// Directory entries are skipped. Every other entry counts toward scannedFiles,
				// whether or not it is a font.
				while ((entry = zis.getNextEntry()) != null) {
					if (entry.isDirectory()) {
						continue;
					}
					// Drops any folder part of the entry path: "fonts/Sans.ttf" becomes
					// "Sans.ttf". A name with no slash gives lastIndexOf -1, so substring starts
					// at 0 and keeps the whole name.
					final String fileName = entry.getName().substring(entry.getName().lastIndexOf("/") + 1);
					if (System.currentTimeMillis() - lastUpdate > 500) {
						Logger.showToast(this, this.getString(R.string.scanned_cnt_files).replace("%CNT%", String.valueOf(scannedFiles)));
						lastUpdate = System.currentTimeMillis();
					}
					// The extension check on archive entries ignores case, so "A.TTF" is copied.
					// The single-file branch below compares the name as it is.
					if (fileName.toLowerCase().endsWith(".ttf") || fileName.toLowerCase().endsWith(".otf")) {
						final File fontFolder = AppSettings.getFontsDir(this);
						if (!fontFolder.isDirectory()) {
							// If the fonts folder cannot be created, the import stops there. Fonts
							// already copied from earlier entries stay in place.
							if (!fontFolder.mkdirs()) {
								Logger.showToast(this, this.getString(R.string.error_creating_folder) + fontFolder);
								return;
							}
						}
						// Two entries with the same base name in different folders write to the
						// same output file, and the later one replaces the earlier.
						final File outputFile = new File(fontFolder, fileName);

						try (final FileOutputStream fileOutStream = new FileOutputStream(outputFile)) {
							final byte[] buffer = new byte[4096];
							int length;
							// ZipInputStream.read stops at the end of the current entry, so this
							// loop copies exactly one font's bytes.
							while ((length = zis.read(buffer)) > 0) {
								fileOutStream.write(buffer, 0, length);
							}
						}
						copiedFonts++;
						Logger.log("Successfully copied custom font: " + fileName);
					}
					scannedFiles++;
					zis.closeEntry();
				}
				if (copiedFonts > 0) {
					final String msg = this.getString(R.string.font_import_success).replace("%CNT%", String.valueOf(copiedFonts));
					Logger.showToast(this, msg);
				} else {
					Logger.showToast(this, this.getString(R.string.no_fonts_found_in_archive));
				}
			} catch (final Exception e) {
				// On any failure during the archive scan, a DispatchTask2 is posted to the UI
				// thread before the error is logged.
				runOnUiThread(new DispatchTask2(this, this, 14));
				Logger.error(e);
			}
		} else if (filename.endsWith(".ttf") || filename.endsWith(".otf")) {
			final File fontFolder = AppSettings.getFontsDir(this);
			try (final InputStream is = getContentResolver().openInputStream(uri)) {
				// ContentResolver may return null for the stream; the method then returns without
				// a toast.
				if (is == null) {
					return;
				}

				if (!fontFolder.isDirectory()) {
					if (!fontFolder.mkdirs()) {
						Logger.showToast(this, this.getString(R.string.error_creating_folder) + fontFolder);
						return;
					}
				}
				// The output file name is the display name from the uri. An existing font with
				// that name is overwritten.
				final File outputFile = new File(fontFolder, filename);

				try (final FileOutputStream fileOutStream = new FileOutputStream(outputFile)) {
					final byte[] buffer = new byte[4096];
					int length;
					while ((length = is.read(buffer)) > 0) {
						fileOutStream.write(buffer, 0, length);
					}
				}
				Logger.showToast(this, this.getString(R.string.font_import_success_ttf) + filename);
			} catch (final Exception e) {
				Logger.showToast(R.string.error, this);
				Logger.error(e);
			}
		}
	}

	/**
	 * Hardware key routing. The core sees every event first, then the menu, volume and back keys
	 * get the handling below. On any Exception or OutOfMemoryError the event goes to the default
	 * Activity handling.
	 */
	@Override
	public final boolean dispatchKeyEvent(final KeyEvent event) {
		Logger.log("Lifecycle: dispatchKeyEvent()");

		if (event == null) {
			return false;
		}
		try {
			// When the menu key is remapped, this activity intercepts the menu and back keys only
			// when they come from the input device named "sec_e-pen".
			final boolean isRemapped = AppSettings.isMenuKeyRemapped();
			String deviceName = "";
			try {
				// InputDevice.getName needs API 9. A missing device or name leaves deviceName
				// empty, so it never matches the pen device.
				if (Build.VERSION.SDK_INT >= 9) {
					final InputDevice device = event.getDevice();
					if (device != null) {
						final String name = device.getName();
						if (name != null) {
							deviceName = name;
						}
					}
				}
			} catch (final Exception e) {
				Logger.error(e);
			}

			boolean keyHandled = false;
			if (this.core != null) {
				keyHandled = core.dispatchKey(event);
			}

			// A short press opens the overlay menu on release. Holding the key lets repeated
			// ACTION_DOWN events arrive; once one comes more than the long-press timeout after the
			// first, the canvas is saved and SettingsScreen starts. For example, with a 500 ms
			// timeout, a release at 300 ms opens the menu, while a repeat at 600 ms opens
			// settings. The later release then sees more than 500 ms and only resets the timer.
			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && (!isRemapped || deviceName.equals("sec_e-pen"))) {
				keyHandled = true;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (this.menuKeyDownTime == -1) {
						this.menuKeyDownTime = System.currentTimeMillis();
					} else if (System.currentTimeMillis() - this.menuKeyDownTime > ViewConfiguration
							.getLongPressTimeout()) {
						Utils.saveCanvas(this.canvasView);
						startActivity(new Intent(MainActivity.this, SettingsScreen.class));
					}
				} else {
					// If the key-up arrives while menuKeyDownTime is -1, for example after
					// onResume reset it, the elapsed time is huge and the menu does not open.
					if (System.currentTimeMillis() - this.menuKeyDownTime < ViewConfiguration.getLongPressTimeout()) {
						this.showOverlayMenu();
					}
					this.menuKeyDownTime = -1;
				}
			}

			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)
					this.volumeDownHeld = true;
				if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)
					this.volumeUpHeld = true;
			} else if (event.getAction() == KeyEvent.ACTION_UP
					&& (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)) {
				// The chord is checked before the released key's flag is cleared. The first
				// release therefore sees both flags and opens the menu, and the second release
				// sees only one flag.
				if (this.volumeDownHeld && this.volumeUpHeld) {
					this.showOverlayMenu();
				}
				if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)
					this.volumeDownHeld = false;
				else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)
					this.volumeUpHeld = false;
			}

			// Without gesture navigation, the back key is always consumed, even when the remap
			// rule skips handleBackKey. Only ACTION_DOWN triggers it. With gesture navigation,
			// back falls through to the default handling.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (!isGestureNavigation(this)) {
					if (!isRemapped || deviceName.equals("sec_e-pen")) {
						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							handleBackKey();
						}
					}
					return true;
				}
			}

			// Volume keys are left unhandled here unless the core handled them, so the platform's
			// default handling still runs for them.
			if (!keyHandled) {
				keyHandled = super.dispatchKeyEvent(event);
			}

			return keyHandled;
		} catch (final Exception | OutOfMemoryError e) {
			Logger.log("Error: " + Utils.stackTraceOf(e));
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Each call builds a new dialog and overwrites the reference. onPause and onDestroy dismiss
	 * whichever one is held at that time.
	 */
	public final void showOverlayMenu() {
		try {
			this.overlayMenu = new MainMenuDialog(this, this.core);
			this.overlayMenu.buildMenu();
		} catch (final Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Shows a progress dialog, then loads the file through a ProjectLoadTask on a thread stored as
	 * core.drawingThread and named with the loading string. Failures to start show an error toast.
	 */
	public final void openProjectFile(final File projectFile) {
		try {
			Logger.log("Project file to open: " + projectFile);

			final JobDialog progDialog = new JobDialog(this, null, null, this.getString(R.string.opening_));
			progDialog.show();
			if (this.core != null) {
				this.core.drawingThread = new Thread(new ProjectLoadTask(this, projectFile, progDialog, 0),
						this.getString(R.string.loading_));
				this.core.drawingThread.start();
			}
		} catch (final Exception e) {
			Logger.showToast(R.string.error, this);
			Logger.error(e);
		}
	}

	/**
	 * A null uri is turned into an exception so that it takes the same "unsupported" toast path as
	 * a failure to start FileOpenTask.
	 */
	public final void openGalleryImage(final Uri selectedImage) {
		try {
			if (selectedImage == null)
				throw new IllegalStateException("selectedImage is null");
			Logger.log("Gallery URI to open = " + selectedImage);

			final JobDialog progDialog = new JobDialog(this, null, null, this.getString(R.string.opening_));
			progDialog.show();
			if (this.core != null) {
				this.core.drawingThread = new Thread(new FileOpenTask(this, selectedImage, progDialog, 1),
						this.getString(R.string.loading_));
				this.core.drawingThread.start();
			}
		} catch (final Exception e) {
			Logger.log("Unsupported!");
			Logger.showToast(this, this.getString(R.string.insertUnsupported));
		}
	}

	/**
	 * Returns true when the export can go ahead now. That covers API below 23, API 29 and above,
	 * and the case where storage permission is already granted. Otherwise it records the format
	 * name and the current project ID, asks for permission and returns false. It also returns
	 * false when a request is already pending or there is no project. For example, on API 26
	 * without permission, "PNG" and the project ID are stored, and onRequestPermissionsResult
	 * exports later.
	 */
	public final boolean requestGalleryExportPermission(final Bitmap.CompressFormat format) {
		if (this.exportFormat == null) {
			final int sdk = Build.VERSION.SDK_INT;
			if (sdk < 23 || sdk >= 29
			    || PermissionHelper.checkMainStoragePermission(this) == PackageManager.PERMISSION_GRANTED) {
				// no runtime permission needed
				return true;
			}
			if (this.core != null && this.core.project != null) {
				// remember the request until the permission result arrives
				this.exportFormat = format.name();
				this.exportProjectId = this.core.project.getId();
				try {
					PermissionHelper.requestStoragePermission(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE });
					return false;
				} catch (final Exception e) {
					// If asking for permission throws, the pending state is cleared so that a
					// later export attempt can ask again.
					this.exportFormat = null;
					this.exportProjectId = null;
					Logger.error(e);
					Logger.showToast(R.string.error_exporting_image, this);
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * With gesture navigation, the activity finishes at once. Otherwise, presses within the
	 * multi-press interval are counted (the platform timeout on API 31+, else 300 ms). A first
	 * press either finishes right away, when the backKeyUndo setting is off, or schedules a
	 * CallbackTask to run after the interval. A second quick press cancels that task and finishes.
	 * For example: a press at 0 ms, then 200 ms, finishes; a press at 0 ms, then 400 ms, resets
	 * the count to 1.
	 */
	public final void handleBackKey() {
		try {
			if (MainActivity.isGestureNavigation(this)) {
				Logger.log("Gesture navigation is ON");
				this.finish();
			} else {
				Logger.log("Gesture navigation is OFF");
				final long interval = Build.VERSION.SDK_INT >= 31 ? ViewConfiguration.getMultiPressTimeout() : 300L;

				// The timestamp is updated before the 10 ms filter. A burst of duplicate events
				// therefore keeps pushing the reference time forward instead of being counted.
				final long timeDiff = System.currentTimeMillis() - lastBackPressTime;
				this.lastBackPressTime = System.currentTimeMillis();
				// ignore repeated events within 10 ms
				if (timeDiff < 10) {
					return;
				}

				if (timeDiff < interval) {
					this.backPressCount++;
				} else {
					this.backPressCount = 1;
				}

				if (this.backPressCount == 1) {
					if (!((Boolean) AppSettings.get(new Object[]{1, Boolean.TRUE, "backKeyUndo"}))
							.booleanValue()) {
						if (this.backUndoTimer != null) {
							this.backUndoTimer.cancel();
						}
						finish();
						return;
					}
					if (this.backUndoTimer != null) {
						this.backUndoTimer.cancel();
					}
					// Any earlier timer is cancelled first, so at most one pending callback exists
					// at a time.
					this.backUndoTimer = new Timer();
					this.backUndoTimer.schedule(new CallbackTask(this, 2), interval);
				}

				if (this.backPressCount >= 2) {
					// a second quick press closes the activity
					if (this.backUndoTimer != null) {
						this.backUndoTimer.cancel();
					}
					this.finish();
					return;
				}

				// The exit tip toast can appear only on a first press that did not finish the
				// activity.
				if (AppSettings.shouldShowTip(5, "exit")) {
					Logger.showToast(this, this.getString(R.string.tutorExit));
				}
			}
		} catch (final Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Rebuilds the strip from scratch on every call. Both containers are emptied, and each visible
	 * item from LayerMenuPopup.showLayersStrip is added. Items with more content become
	 * PreviewViews in the header, sized iconSize square with 1 dp margins, and the rest become bar
	 * buttons. A trailing add button with its own predicate always closes the row.
	 */
	public final void refreshBottomBar() {
		if (this.bottomBar == null) {
			return;
		}
		try {
			this.bottomBar.header.removeAllViews();
			this.bottomBar.buttons.removeAllViews();

			final ArrayList<MenuItem2> buttons = LayerMenuPopup.showLayersStrip(this.core);
			for (final MenuItem2 item : buttons) {
				if (!item.visible) {
					continue;
				}
				final View view;
				if (item.hasMore) {
					view = new PreviewView(this.bottomBar, this.bottomBar.context, item.groupId,
							item.clickListener, item.subMenu,
							item.hint);
					final LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(MainMenuDialog.iconSize,
							MainMenuDialog.iconSize);
					previewParams.setMargins(Utils.dp(1), Utils.dp(1), Utils.dp(1), Utils.dp(1));
					view.setLayoutParams(previewParams);
					this.bottomBar.header.addView(view);
				} else {
					view = this.bottomBar.addButton(item.groupId, item.clickListener, item.subMenu, MainMenuDialog.iconSize, item.hint);
				}
				// The item label is stored as the view tag so the view can be found by label
				// later.
				view.setTag(item.label);
				if (item.longClickListener != null) {
					view.setOnLongClickListener(item.longClickListener);
				}
			}
			this.bottomBar.addButton(R.drawable.ic_add, new ClickAction(this, 11),
					new SettingsPredicate(9), MainMenuDialog.iconSize,
					this.getString(R.string.tooltip_configure_bottom_bar));
			this.bottomBar.invalidateChildren();
			return;
		} catch (final Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Opens the last opened project if that setting is on and no core was restored.
	 */
	public final void autoOpenLastProject(final boolean previouslyOpened) {
		// previouslyOpened is true when the core was restored, and then the current project is
		// kept. Both preference reads fall back to defaults when AppSettings.prefs is null: false
		// for the flag and an empty ID. An empty ID starts nothing. A non-empty one is handed to a
		// DispatchTask2 on a new thread.
		try {
			if (!previouslyOpened && this.core != null) {
				final SharedPreferences prefs = AppSettings.prefs;
				boolean autoOpen = false;
				if (prefs == null) {
					Logger.log("isAutoOpenLastProjectEnabled: prefs is NULL, can't load. Initialize Data first.");
				} else {
					autoOpen = prefs.getBoolean("AutoOpenLastProject", false);
				}
				if (autoOpen) {
					String projectId = "";
					final SharedPreferences lastPrefs = AppSettings.prefs;
					if (lastPrefs == null) {
						Logger.error(new Throwable("prefs is NULL, can't load. Initialize Data first."));
					} else {
						projectId = lastPrefs.getString("LastOpenedProjectId", "");
					}
					if (projectId != null && projectId.length() != 0) {
						(new Thread(new DispatchTask2(this, projectId, 13))).start();
					}
				}
			}
		} catch (final Exception e) {
			Logger.error(e);
		}
	}

	@Override
	public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Logger.log("Lifecycle: onActivityResult()");

		super.onActivityResult(requestCode, resultCode, data);
		if (this.tipsState.onActivityResult(requestCode, resultCode, data)) {
			return;
		}

		if (resultCode == RESULT_CANCELED && requestCode == 8831) {
			// A cancelled PDF save deletes the temporary file and clears both static fields, so a
			// later save does not reuse them.
			if (pdfExportPending && tmpPdfFile != null) {
				Logger.log("Delete TMP PDF after cancel: " + tmpPdfFile.delete());
				pdfExportPending = false;
				tmpPdfFile = null;
			}
			return;
		}

		// The pending PDF is written to the chosen uri by a FileOpenTask on a new thread, with a
		// progress dialog. An OK result with null data skips this block and returns at the
		// null-data check below.
		if (resultCode == RESULT_OK && requestCode == 8831 && data != null) {
			Logger.log("Saving PDF file...");
			if (tmpPdfFile == null) {
				Logger.log("PDF tmp file is null!");
				Logger.showToast(R.string.error, this);
				return;
			}
			final Uri pdfUri = data.getData();
			if (pdfUri == null) {
				Logger.log("Destination PDF Uri is null!");
				Logger.showToast(R.string.error, this);
				return;
			}
			final JobDialog progDialog = new JobDialog(this, null, null,
					this.getString(R.string.export_as_pdf) + "...");
			progDialog.show();
			new Thread(new FileOpenTask(this, pdfUri, progDialog, 0)).start();
			return;
		}

		if (data == null) {
			return;
		}

		try {
			if (requestCode == 286 && resultCode == RESULT_OK && data.hasExtra("newProject")) {
				Logger.log("CREATE NEW PROJECT!");
				if (this.core != null) {
					this.core.newProject(false);
				}
				return;
			}

			if (requestCode == 286 && resultCode == RESULT_OK && data.hasExtra("openGallery")) {
				Logger.log("OPEN GALLERY!");
				openImagePicker();
			}

			if (requestCode == 286 && resultCode == RESULT_OK && data.hasExtra("path")) {
				try {
					final String path = data.getStringExtra("path");
					if (path == null)
						throw new IllegalStateException("path is null");
					openProjectFile(new File(path));
				} catch (final Exception e) {
					Logger.showToast(R.string.error, this);
					Logger.error(e);
				}
			}

			if (requestCode == 8378 && resultCode == RESULT_OK && data.hasExtra("text")) {
				if (this.core != null && this.core.textTool != null) {
					this.core.textTool.setText(data.getStringExtra("text"));
				}
			}

			if (requestCode == 100 && resultCode == RESULT_OK) {
				importFontUri(data.getData());
				return;
			}

			// The new ImageInserter remembers the current tool as nextTool before it becomes
			// active. If this fails, including when core is null, an "insert unsupported" toast is
			// shown.
			if (requestCode == 43 && resultCode == RESULT_OK) {
				final Uri selectedImage = data.getData();
				Logger.log("URI = " + selectedImage);

				try {
					final ImageInserter image = new ImageInserter(this.core, selectedImage);
					image.nextTool = this.core.activeInstrument;
					this.core.setInstrument(image);
				} catch (final Exception e) {
					Logger.log("Unsupported!");
					Logger.showToast(this, this.getString(R.string.insertUnsupported));
				}
			}

			if (requestCode == 290 && resultCode == RESULT_OK) {
				openGalleryImage(data.getData());
			}
		} catch (final Exception | OutOfMemoryError e2) {
			Logger.error(e2);
		}
	}

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		// Pending tips export and import state is restored first, before any setup that could
		// fail, because it comes only from the bundle.
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			final String pendingFile = savedInstanceState.getString("tipsExport.pendingFile");
			if (pendingFile != null) {
				this.tipsState.exportFile = new File(pendingFile);
			}
			this.tipsState.importPending = savedInstanceState.getBoolean("tipsImport.pending", false);
		}

		Logger.log("Lifecycle: onCreate()");
		try {
			// Settings are initialised before any other AppSettings call below. The window cutout
			// mode and the no-title feature are set before setContentView, as the platform
			// requires.
			AppSettings.initialize(this);
			TimingLog.logStarted("start");

			final WindowManager.LayoutParams lp;
			if (Build.VERSION.SDK_INT >= 28) {
				lp = new WindowManager.LayoutParams();
				DisplayCutoutHelper.setShortEdgesCutout(lp);
				getWindow().setAttributes(lp);
			}

			getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			Utils.prepareActivity(this);

			final boolean isAppRestart = AppSettings.isCleanStart();
			// When AppSettings.isCleanStart returns false, the temporary project folder is emptied
			// and the number of deleted objects is logged.
			if (!isAppRestart) {
				Logger.log("Deleted: " + Utils.clearFolder(Project.getTmpProjectDir(this)) + " objects.");
			}

			if (Build.VERSION.SDK_INT >= 33) {
				// On API 33+, the back-invoked callback is registered only when gesture navigation
				// is off.
				if (!isGestureNavigation(this)) {
					Logger.log("Registering callback for Gesture navigation");
					BackCallbackRegistrar.register(this.getOnBackInvokedDispatcher(), new BackInvokedHandler(this));
				}
			}

			boolean previouslyOpened = false;
			// The static slot is cleared after the core is taken, so only one activity instance
			// adopts the parked core.
			if (DrawCore.instance != null) {
				previouslyOpened = true;
				this.core = DrawCore.instance;
				DrawCore.instance = null;
			}
			if (this.core == null) {
				this.canvasView = new CanvasView(this); // the view creates a new core
				this.core = this.canvasView.getCore();
			} else {
				this.canvasView = new CanvasView(this, this.core);
			}

			// The pending export is restored only together with a reused core, because the stored
			// project ID refers to that core's project.
			if (previouslyOpened && savedInstanceState != null) {
				this.exportFormat = savedInstanceState.getString("galleryExport.format");
				this.exportProjectId = savedInstanceState.getString("galleryExport.projectId");
			}

			this.topPanel = new FrameLayout(this);
			this.bottomPanel = new FrameLayout(this);

			final LinearLayout layout = new LinearLayout(this);
			// A result of 2 from Utils.getOrientation stacks the panels above or below the canvas;
			// any other value puts them side by side. Panels have weight 0 and wrap their content,
			// and the canvas has weight 1 and fills what is left. Each panel goes before the
			// canvas when its "first" setting is on, otherwise after it. For example, with top
			// first off and bottom first on, the order is bottomPanel, canvas, topPanel.
			if (Utils.getOrientation(this) == 2) {
				layout.setOrientation(LinearLayout.VERTICAL);
				if (AppSettings.isTopPanelFirst()) {
					layout.addView(this.topPanel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0.0f));
				}
				if (AppSettings.isBottomPanelFirst()) {
					layout.addView(this.bottomPanel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0.0f));
				}

				layout.addView(this.canvasView, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0f));
				if (!AppSettings.isTopPanelFirst()) {
					layout.addView(this.topPanel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0.0f));
				}
				if (!AppSettings.isBottomPanelFirst()) {
					layout.addView(this.bottomPanel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 0.0f));
				}
			} else {
				layout.setOrientation(LinearLayout.HORIZONTAL);
				if (AppSettings.isTopPanelFirst()) {
					layout.addView(this.topPanel, new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT, 0.0f));
				}
				if (AppSettings.isBottomPanelFirst()) {
					layout.addView(this.bottomPanel, new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT, 0.0f));
				}

				layout.addView(this.canvasView, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, 1.0f));
				if (!AppSettings.isTopPanelFirst()) {
					layout.addView(this.topPanel, new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT, 0.0f));
				}
				if (!AppSettings.isBottomPanelFirst()) {
					layout.addView(this.bottomPanel, new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT, 0.0f));
				}
			}
			// the window insets listener needs API 20
			this.rootFrame = new FrameLayout(this);
			this.rootFrame.addView(layout, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
			if (Build.VERSION.SDK_INT >= 20) {
				this.rootFrame.setOnApplyWindowInsetsListener(new InsetsListener(this, 0));
			}
			this.setContentView(this.rootFrame);

			final Intent intent = this.getIntent();

			if (intent == null) {
				autoOpenLastProject(previouslyOpened);
				return;
			}

			Uri intentData = intent.getData();
			// An ACTION_SEND share carries its uri in EXTRA_STREAM rather than in the data field.
			if (intentData == null && Intent.ACTION_SEND.equals(intent.getAction())) {
				intentData = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
			}
			if (intentData == null) {
				Logger.log("No INTENT data...");
				autoOpenLastProject(previouslyOpened);
				return;
			}
			Logger.log("Processing INTENT...");
			final String intentFilename = Utils.getFileName(this, intentData);
			// Font files are imported instead of opened. The extras are replaced with an empty
			// bundle so that a later read of this intent finds none. Any other uri is posted to
			// the core's handler and auto-open is skipped.
			if (intentFilename.endsWith(".ttf") || intentFilename.endsWith(".otf")
				|| intentFilename.endsWith(".zip")) {
				this.importFontUri(intentData);
				this.getIntent().replaceExtras(new Bundle());
				return;
			}

			this.core.handler.post(new MainActivityTask(this, intentData, 0));
		} catch (final Exception | OutOfMemoryError e) {
			Logger.error(e);
		}
	}

	@Override
	public final void onDestroy() {
		// The core is unbound only if it still points to this activity; a recreated activity may
		// already have adopted it. The settings preferences are nulled here as well. When
		// finishing, the whole process is killed, which also discards static state such as
		// DrawCore.instance and the PDF fields.
		this.tipsState.onDestroy();
		Logger.log("Lifecycle: onDestroy()");
		if (this.core != null) {
			if (this.core.activity == this) {
				this.core.bindView(null);
				this.core.activity = null;
				this.core.view = null;
			}
			this.core = null;
		}
		if (this.overlayMenu != null) {
			this.overlayMenu.dismiss();
			this.overlayMenu = null;
		}
		this.bottomBar = null;
		this.bottomPalette = null;
		if (Logger.currentToast != null) {
			Logger.currentToast.cancel();
		}
		Logger.currentToast = null;
		AppSettings.prefs = null;
		super.onDestroy();

		if (isFinishing()) {
			System.runFinalization();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	public final void onLowMemory() {
		super.onLowMemory();
		Logger.log("Lifecycle: onLowMemory()");
	}

	@Override
	public final void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		Logger.log("Lifecycle: onNewIntent()");
		if (intent == null
			|| (Intent.ACTION_MAIN.equals(intent.getAction()) && intent.hasCategory(Intent.CATEGORY_LAUNCHER))) {
			return;
		}
		Uri intentData = intent.getData();
		if (intentData == null && Intent.ACTION_SEND.equals(intent.getAction())) {
			intentData = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		}
		if (intentData == null) {
			Logger.log("No INTENT data...");
			return;
		}
		Logger.log("Processing INTENT...");
		final String intentFilename = Utils.getFileName(this, intentData);

		if (intentFilename.endsWith(".ttf") || intentFilename.endsWith(".otf") || intentFilename.endsWith(".zip")) {
			this.importFontUri(intentData);
			this.getIntent().replaceExtras(new Bundle());
			return;
		}
		this.core.handler.post(new MainActivityTask(this, intentData, 1));
	}

	@Override
	public final void onPause() {
		Logger.log("Lifecycle: onPause()");
		try {
			if (this.stylusHover.enabled) {
				Logger.log("TSP Hovering enabled. Disabling...");
				(new Thread(new HoveringToggleTask(this.stylusHover, 0))).start();
			}
			if (this.overlayMenu != null) {
				this.overlayMenu.dismiss();
				this.overlayMenu = null;
			}

			if (this.core != null) {
				final ArrayList<Tool> providers = this.core.providers;
				try {
					this.core.releaseInstruments();
					this.core.bindView(this.core.view);
					for (int i = 0; i < providers.size(); i++) {
						providers.get(i).release();
					}
				} catch (final Exception e) {
					Logger.error(e);
				}
			}

			super.onPause();
		} catch (final Exception e) {
			Logger.error(e);
		}
	}

	@Override
	public final void onRequestPermissionsResult(final int requestCode, final String[] permissions,
			final int[] grantResults) {
		// Only the request code 101 result is treated as the answer to the pending gallery export.
		// The pending fields are cleared before any check, so every outcome leaves nothing
		// pending. The export runs only if the first permission is WRITE_EXTERNAL_STORAGE and was
		// granted, the activity is not finishing, and the same project is still open. An unknown
		// format name makes valueOf throw, which is logged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		if (requestCode == 101) {
			final String export = this.exportFormat;
			final String projectId = this.exportProjectId;
			// clear the pending request
			this.exportFormat = null;
			this.exportProjectId = null;

			if (export == null || grantResults.length == 0 || permissions.length == 0
				|| !Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[0])
				|| grantResults[0] != PackageManager.PERMISSION_GRANTED || this.isFinishing() || this.core == null
				|| this.core.project == null || !this.core.project.getId().equals(projectId)) {
				return;
			}

			// permission granted for the same project: export now
			try {
				MainMenuDialog.exportImage(this.core, Bitmap.CompressFormat.valueOf(export));
			} catch (final IllegalArgumentException e) {
				Logger.error(e);
			}
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		Logger.log("Lifecycle: onResume()");
		try {
			// Window flags are applied again on every resume, so setting changes made elsewhere,
			// such as in SettingsScreen, take effect on return. When the statusBar setting is off,
			// the window goes fullscreen and, on API 19+, the status bar becomes translucent.
			if (!((Boolean) AppSettings.get(new Object[]{1, Boolean.FALSE, "statusBar"})).booleanValue()) {
				this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				if (Build.VERSION.SDK_INT >= 19) {
					this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				}
			} else {
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				if (Build.VERSION.SDK_INT >= 19) {
					this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				}
			}

			if (((Boolean) AppSettings.get(new Object[]{1, Boolean.FALSE, "keepScreenOn"})).booleanValue()) {
				this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}

			// Maximum brightness is only set here. When the setting is off, the window's
			// brightness is left as it was.
			if (((Boolean) AppSettings.get(new Object[]{1, Boolean.FALSE, "maximumBrightness"})).booleanValue()) {
				final WindowManager.LayoutParams lp = this.getWindow().getAttributes();
				lp.screenBrightness = 1.0F;
				this.getWindow().setAttributes(lp);
			}

			if (Build.VERSION.SDK_INT >= 19) {
				if (AppSettings.isFullscreen()) {
					ViewHelper.hideSystemUi(this.getWindow().getDecorView());
				} else {
					ViewUtils3.showSystemUi(this.getWindow().getDecorView());
				}
			}

			if (((Boolean) AppSettings.get(AppSettings.getPaletteStripKey())).booleanValue()) {
				final SharedPreferences prefs = AppSettings.prefs;
				final boolean full;
				if (prefs == null) {
					Logger.error(new Throwable("prefs is NULL, can't load. Initialize Data first."));
					full = false;
				} else {
					full = prefs.getBoolean("BottomPaletteFull", false);
				}
				// BottomPaletteFull picks mode 3, otherwise mode 1. The palette is rebuilt only
				// when it is missing or its swatchesPerGroup differs. For example, turning the
				// full option on while the palette holds 1 rebuilds it with 3. Otherwise only the
				// theme colour is reapplied.
				final int mode = full ? 3 : 1;
				// recreate the palette when missing or its mode changed
				if (this.bottomPalette == null || this.bottomPalette.swatchesPerGroup != mode) {
					final SliderHandler sizeChanger = new SliderHandler(9);
					this.bottomPalette = new PaletteView(this,
							Utils.getOrientation(this) == 1 ? 2 : 1,
							AppSettings.getBrushPalette(), mode, new ClickDispatcher2(this, 0),
							sizeChanger, new ClickDispatcher2(this, 1));
					this.topPanel.removeAllViews();
					this.topPanel.addView(this.bottomPalette);
				}
				this.bottomPalette.setBackgroundColor(AppSettings.getThemeColor());
			} else {
				this.topPanel.removeAllViews();
				this.bottomPalette = null;
			}

			if (((Boolean) AppSettings.get(AppSettings.getMenuStripKey())).booleanValue()) {
				// The bar is created once per activity and kept, but its buttons are rebuilt on
				// every resume through refreshBottomBar.
				if (this.bottomBar == null) {
					this.bottomBar = new ButtonBar(
							Utils.getOrientation(this) == 1 ? 2 : 1,
							this);
					this.bottomBar.setBackgroundColor(AppSettings.getThemeColor());
					this.bottomPanel.removeAllViews();
					this.bottomPanel.addView(this.bottomBar);
				}
				this.refreshBottomBar();
			} else {
				this.bottomPanel.removeAllViews();
				this.bottomBar = null;
			}
			this.menuKeyDownTime = -1;

			// re-enable finger hovering
			if (((Boolean) AppSettings.get(new Object[]{1, Boolean.FALSE, "fingerHover"})).booleanValue()) {
				this.stylusHover.enable();
			}

			this.canvasView.setSoundEffectsEnabled(((Boolean) AppSettings.get(new Object[]{1, Boolean.FALSE, "soundEffects"})).booleanValue());

			// choose hardware or software layer for the canvas
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// The canvas layer type is hardware or software, following the hardware layer
				// setting. Layer types need API 11.
				ViewHelper.setLayerType(this.canvasView,
						((Boolean) AppSettings.get(AppSettings.hardwareLayerSetting())).booleanValue()
								? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE);
			}
			if (this.core != null) {
				this.core.refreshUi();
			}
		} catch (final Exception | OutOfMemoryError e) {
			Logger.error(e);
		}
	}

	@Override
	public final void onSaveInstanceState(final Bundle outState) {
		Logger.log("Lifecycle: onSaveInstanceState()");

		// The core is parked in the static slot for the next onCreate to adopt. The export fields
		// are saved even when null.
		DrawCore.instance = this.core;
		if (this.tipsState.exportFile != null) {
			outState.putString("tipsExport.pendingFile", this.tipsState.exportFile.getAbsolutePath());
		}
		outState.putBoolean("tipsImport.pending", this.tipsState.importPending);

		outState.putString("galleryExport.format", this.exportFormat);
		outState.putString("galleryExport.projectId", this.exportProjectId);

		super.onSaveInstanceState(outState);
	}

	@Override
	public final void onStart() {
		super.onStart();
		Logger.log("Lifecycle: onStart()");
		// Start in-app AutoSave
		try {
			// The configured interval only decides whether to schedule. When it is non-zero, the
			// task runs every 10 seconds after a 10-second delay. If core is null, the resulting
			// exception is logged and nothing is scheduled.
			final AutoSaveManager autoSave = this.core.viewHelper;
			if (AppSettings.getAutoSaveInterval() == 0) {
				Logger.log("AutoSave: is disabled.");
				return;
			}
			Logger.log("AutoSave: start schedule");
			autoSave.scheduledTask = autoSave.getExecutor()
					.scheduleWithFixedDelay(new LoadBitmapTask(autoSave, 2), 10L, 10L, TimeUnit.SECONDS);
		} catch (final Exception e) {
			Logger.error(e);
		}
	}

	@Override
	public final void onStop() {
		Logger.log("Lifecycle: onStop()");
		try {
			if (this.core != null) {
				this.core.releaseCaches();
			}
			if (this.core != null) {
				final AutoSaveManager autoSave = this.core.viewHelper;
				final ScheduledExecutorService executor;
				final ScheduledFuture<?> future;
				// The future and executor are read and the field is cleared under the manager's
				// lock. A later onStart then stores a fresh schedule, and the old one cannot be
				// cancelled twice.
				synchronized (autoSave) {
					executor = autoSave.executor;
					future = autoSave.scheduledTask;
					autoSave.scheduledTask = null;
				}
				// cancel the schedule off the main thread
				new Thread(new DispatchTask2(future, executor, 1)).start();
			}
		} catch (final Exception e) {
			Logger.error(e);
		}
		super.onStop();
	}

	@Override
	public final void onTrimMemory(final int level) {
		super.onTrimMemory(level);
		// Levels below TRIM_MEMORY_UI_HIDDEN are ignored. At that level or higher, the UI is no
		// longer visible and the core's caches are released.
		if (level < TRIM_MEMORY_UI_HIDDEN) {
			return;
		}
		Logger.log("Lifecycle: onTrimMemory(" + level + ")");
		if (this.core != null) {
			this.core.releaseCaches();
		}
	}
}
