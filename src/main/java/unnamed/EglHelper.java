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

    public static void terminate(EGLDisplay eGLDisplay) {
        EGL14.eglTerminate(eGLDisplay);
    }

    public static boolean initialize(EGLDisplay eGLDisplay, int[] iArr, int[] iArr2) {
        // The major version goes to iArr[0] and the minor version to iArr2[1], so iArr2 needs at
        // least two elements.
        return EGL14.eglInitialize(eGLDisplay, iArr, 0, iArr2, 1);
    }

    public static boolean chooseConfig(EGLDisplay eGLDisplay, int[] iArr, EGLConfig[] eGLConfigArr, int[] iArr2) {
        // At most one config is returned, into eGLConfigArr[0], and the match count is written to
        // iArr2[0]. The attribute list must end with EGL_NONE.
        return EGL14.eglChooseConfig(eGLDisplay, iArr, 0, eGLConfigArr, 0, 1, iArr2, 0);
    }

    public static void destroyContext(EGLDisplay eGLDisplay, EGLContext eGLContext) {
        EGL14.eglDestroyContext(eGLDisplay, eGLContext);
    }

    public static EGLDisplay getDisplay() {
        return EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
    }

    public static void destroySurface(EGLDisplay eGLDisplay, EGLSurface eGLSurface) {
        EGL14.eglDestroySurface(eGLDisplay, eGLSurface);
    }

    public static EGLContext createContext(EGLDisplay eGLDisplay, EGLConfig eGLConfig, EGLContext eGLContext, int[] iArr) {
        // eGLContext is the share context. The attribute list is read from index 0 and must end
        // with EGL_NONE.
        return EGL14.eglCreateContext(eGLDisplay, eGLConfig, eGLContext, iArr, 0);
    }

    public static void makeCurrent(EGLDisplay eGLDisplay, EGLSurface eGLSurface, EGLSurface eGLSurface2, EGLContext eGLContext) {
        EGL14.eglMakeCurrent(eGLDisplay, eGLSurface, eGLSurface2, eGLContext);
    }

    public static void releaseThread() {
        EGL14.eglReleaseThread();
    }

    public static EGLSurface createWindowSurface(EGLDisplay eGLDisplay, EGLConfig eGLConfig, Object obj, int[] iArr) {
        return EGL14.eglCreateWindowSurface(eGLDisplay, eGLConfig, obj, iArr, 0);
    }
}
