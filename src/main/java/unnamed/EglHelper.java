package unnamed;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * Thin wrappers over EGL14 with every array offset fixed at 0, except the minor version slot.
 */
public abstract class EglHelper {

    public static void terminate(EGLDisplay display) {
        EGL14.eglTerminate(display);
    }

    public static boolean initialize(EGLDisplay display, int[] major, int[] minor) {
        // The major version goes to major[0] and the minor version to minor[1], so minor needs at
        // least two elements.
        return EGL14.eglInitialize(display, major, 0, minor, 1);
    }

    public static boolean chooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int[] configCount) {
        // At most one config is returned, into configs[0], and the match count is written to
        // configCount[0]. The attribute list must end with EGL_NONE.
        return EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, configCount, 0);
    }

    public static void destroyContext(EGLDisplay display, EGLContext context) {
        EGL14.eglDestroyContext(display, context);
    }

    public static EGLDisplay getDisplay() {
        return EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    }

    public static void destroySurface(EGLDisplay display, EGLSurface surface) {
        EGL14.eglDestroySurface(display, surface);
    }

    public static EGLContext createContext(EGLDisplay display, EGLConfig config, EGLContext shareContext, int[] attributes) {
        // The attribute list is read from index 0 and must end with EGL_NONE.
        return EGL14.eglCreateContext(display, config, shareContext, attributes, 0);
    }

    public static void makeCurrent(EGLDisplay display, EGLSurface drawSurface, EGLSurface readSurface, EGLContext context) {
        EGL14.eglMakeCurrent(display, drawSurface, readSurface, context);
    }

    public static void releaseThread() {
        EGL14.eglReleaseThread();
    }

    public static EGLSurface createWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes) {
        return EGL14.eglCreateWindowSurface(display, config, window, attributes, 0);
    }
}
