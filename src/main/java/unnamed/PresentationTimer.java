/*
 * Sets the presentation timestamp, in nanoseconds, that the Android EGL presentation-time
 * extension attaches to the next frame swapped on the given surface.
 */
package unnamed;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

////////////////////////////////////////////////////////////////////////////////
public abstract class PresentationTimer
{


////////////////////////////////////////////////////////////////////////////////
public static void setPresentationTime(
	EGLDisplay display,
	EGLSurface surface,
	long nanos
) {
	EGLExt.eglPresentationTimeANDROID(display, surface, nanos);
}


}
