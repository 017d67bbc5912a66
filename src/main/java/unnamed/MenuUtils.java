/*
 * Static helpers shared by menu tools: an icon tint taken from the current brush preset and
 * colour, popups for a tool's menu view, linear value mapping, small string builders, span
 * styling, logging shortcuts and keys for per-tool-type settings.
 */
package unnamed;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;

import java.io.File;

public abstract class MenuUtils
{
	public static Integer getMenuIconTint(boolean isPixelModeActive)
	{
		BrushTip bp = AppSettings.getBrushPreset();
		// Takes the pixel-mode or normal stamp opacity and clamps it to 5..255, so a stored 0
		// still tints with alpha 5.
		int stampOpacity = isPixelModeActive ? bp.stampOpacityPixelMode255 : bp.stampOpacity255;
		stampOpacity = Utils.clamp(stampOpacity, 5, 255);
		return Utils.withAlpha(AppSettings.getBrushColor(), stampOpacity);
	}
	
	public static void addMenuToView(Tool thisTool, View view)
	{
		// Mode 2 asks the tool for its menu view; a tool that returns null gets no popup.
		View menuView = thisTool.createView(2, view.getContext());
		if (menuView == null)
			return;
		menuView.setPadding(Utils.dpToPx(5), Utils.dpToPx(5), Utils.dpToPx(5), Utils.dpToPx(5));
		Utils.showPopup(menuView, view, view, Color.BLACK);
	}
	
	/**
	 * Shifts by origin, scales, then offsets: mapValue(12, 10, 3, 1) gives (12-10)*3+1 = 7.
	 */
	public static float mapValue(float value, float origin, float scale, float offset)
	{
		return (value-origin) * scale + offset;
	}
	
	public static String appendNumber(int a, String b)
	{
		return b + a;
	}
	
	/**
	 * Appends the upper-cased part of s from startInclusive to endExclusive, then s from
	 * restStart, and returns everything in builder; with "name", 0, 1, an empty builder and 1, the
	 * result is "Name".
	 */
	public static String upperCaseRange(String s, int startInclusive, int endExclusive, StringBuilder builder, int restStart)
	{
		builder.append(s.substring(startInclusive, endExclusive).toUpperCase());
		builder.append(s.substring(restStart));
		return builder.toString();
	}
	
	public static void applyStyleSpan(int constant, SpannableStringBuilder ssb, int start, int end, int a)
	{
		ssb.setSpan(new StyleSpan(constant), start, end, a);
	}
	
	public static void logFile(File file, String prefix)
	{
		Logger.log(prefix + file);
	}
	
	public static void logError(String message)
	{
		Logger.error(new Throwable(message));
	}
	
	// Settings key for a per-tool value: the name followed by the MotionEvent tool type.
	public static String typedKey(int toolType, String name)
	{
		// For example, typedKey(2, "size") gives "size_2".
		return name + "_" + toolType;
	}
}
