/*
 * Wraps an encoder's input Surface in an EGL display, an OpenGL ES 2 context and a window surface
 * on that Surface. The constructor builds them in order: display, initialization, a recordable
 * 8-bit RGB config, the context, then the surface. Any step that fails throws. release() tears
 * these down in reverse, releases the Surface and resets every field, so it can be called more
 * than once. Every EGL call goes through EglHelper.
 */
package unnamed;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Build;
import android.view.Surface;

public final class EglEncoderSurface {
    /**
     * Owned by this object once it is constructed: release() releases it and clears the field.
     */
    public Surface inputSurface;

    public EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    public EGLContext context = EGL14.EGL_NO_CONTEXT;
    public EGLSurface surface = EGL14.EGL_NO_SURFACE;

    public EglEncoderSurface(Surface inputSurface) {
        // EGLExt.EGL_RECORDABLE_ANDROID, used below, needs API 18, so older devices are rejected
        // before any EGL call.
        if (Build.VERSION.SDK_INT < 18) {
            SliderHandler.throwUnchecked("Encoder input surface requires Android 4.3 or newer");
            throw null;
        }
        if (inputSurface == null) {
            SliderHandler.throwUnchecked("Encoder input surface is null");
            throw null;
        }
        this.inputSurface = inputSurface;
        this.eglDisplay = EglHelper.getDisplay();
        if (this.eglDisplay == EGL14.EGL_NO_DISPLAY) {
            SliderHandler.throwUnchecked("Unable to get EGL display");
            throw null;
        }
        int[] version = new int[2];
        if (!EglHelper.initialize(this.eglDisplay, version, version)) {
            SliderHandler.throwUnchecked("Unable to initialize EGL");
            throw null;
        }
        // Asks for 8 bits each of red, green and blue, ES2 rendering and the recordable flag. Only
        // the first match is kept, because the array holds one config.
        int[] configAttributes = new int[]{EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        if (!EglHelper.chooseConfig(this.eglDisplay, configAttributes, configs, configCount)) {
            SliderHandler.throwUnchecked("Unable to choose EGL config");
            throw null;
        }
        // chooseConfig can succeed with zero matches, so the count is checked on its own.
        if (configCount[0] <= 0) {
            SliderHandler.throwUnchecked("No recordable EGL config");
            throw null;
        }
        this.context = EglHelper.createContext(this.eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE});
        // eglGetError is read right after the call, so a pending error throws even if a context
        // handle came back.
        checkEglError("eglCreateContext");
        if (this.context == null) {
            SliderHandler.throwUnchecked("Null EGL context");
            throw null;
        }
        try {
            this.surface = EglHelper.createWindowSurface(this.eglDisplay, configs[0], this.inputSurface, new int[]{EGL14.EGL_NONE});
            checkEglError("eglCreateWindowSurface");
            if (this.surface == null) {
                SliderHandler.throwUnchecked("Null EGL surface");
                throw null;
            }
        } catch (Throwable t) {
            // release() skips destroySurface only for EGL_NO_SURFACE, so a null handle is replaced
            // with it first.
            if (this.surface == null) {
                this.surface = EGL14.EGL_NO_SURFACE;
            }
            release();
            throw sneakyThrow(t);
        }
    }

    public static void checkEglError(String operation) {
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) {
            // For example, error code 0x300D after "eglCreateWindowSurface" gives
            // "eglCreateWindowSurface: EGL error 0x300d", because toHexString writes lowercase
            // digits.
            String message = new StringBuilder(operation).append(": EGL error 0x").append(Integer.toHexString(error)).toString();
            // It is thrown as a plain checked Exception, which sneakyThrow lets escape without a
            // throws clause.
            throw sneakyThrow(new Exception(message));
        }
    }

    public final void release() {
        try {
            if (this.eglDisplay != EGL14.EGL_NO_DISPLAY) {
                // The current binding is cleared first, so the surface and context are no longer
                // current when they are destroyed.
                EglHelper.makeCurrent(this.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (this.surface != EGL14.EGL_NO_SURFACE) {
                    EglHelper.destroySurface(this.eglDisplay, this.surface);
                }
                if (this.context != EGL14.EGL_NO_CONTEXT) {
                    EglHelper.destroyContext(this.eglDisplay, this.context);
                }
                EglHelper.releaseThread();
                EglHelper.terminate(this.eglDisplay);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        if (this.inputSurface != null) {
            try {
                this.inputSurface.release();
            } catch (Exception e2) {
                Logger.error(e2);
            }
        }
        // These are reset whatever happened above, so a second release() skips all EGL calls and
        // the Surface release.
        this.inputSurface = null;
        this.eglDisplay = EGL14.EGL_NO_DISPLAY;
        this.context = EGL14.EGL_NO_CONTEXT;
        this.surface = EGL14.EGL_NO_SURFACE;
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type only lets callers write throw sneakyThrow(t) so the
        // compiler sees the path end. The method never returns, and the erased cast passes any
        // Throwable through unchanged.
        throw (T) thrown;
    }
}
