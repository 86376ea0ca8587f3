/*
 * Picks an EGL config for an OpenGL ES 3 surface with RGBA 8888 colour and 16-bit depth, trying 2x
 * MSAA first and then no multisampling. The caller passes the surface type bits.
 */
package io.github.talrolix.hyperalive;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;

final class CosmicEgl {

    /**
     * Returns the first matching config, or throws IllegalStateException when neither attempt
     * matches, so callers must handle that failure.
     */
    static EGLConfig choose(EGLDisplay display, int windowBit) {
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // 先尝试 2x MSAA，失败后退回无多重采样
        int[] msaas = {2, 0};
        for (int msaa : msaas) {
            int[] attrs = {
                EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                EGL14.EGL_SURFACE_TYPE, windowBit,
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 16,
                EGL14.EGL_SAMPLE_BUFFERS, msaa == 0 ? 0 : 1,
                EGL14.EGL_SAMPLES, msaa,
                EGL14.EGL_NONE
            };
            // count[0] is checked as well, because eglChooseConfig can return true with zero
            // matching configs.
            if (EGL14.eglChooseConfig(display, attrs, 0, configs, 0, 1, count, 0)
                    && count[0] > 0) {
                return configs[0];
            }
        }
        throw new IllegalStateException("No Cosmic GLES3 EGL config");
    }
}
