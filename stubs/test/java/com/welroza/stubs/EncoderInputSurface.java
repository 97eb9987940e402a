package com.welroza.stubs;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Stand-in for the hardware video encoder's input surface, which Robolectric's MediaCodec lacks
 * (createInputSurface is native and gives null). Robolectric shadows that a test registers, built
 * on Robolectric's own MediaCodec and EGL14 shadows: createInputSurface gives a surface; each
 * eglSwapBuffers on an EGL window surface made on it queues one input buffer (the frame, blank on
 * this host) at the time last set with eglPresentationTimeANDROID, which the codec gives back as
 * one output buffer.
 */
public final class EncoderInputSurface {
    /** The encoder behind each input surface, and behind each EGL surface made on one. */
    private static final Map<Object, Input> inputs = Collections.synchronizedMap(new IdentityHashMap<>());

    private static final class Input {
        final MediaCodec codec;
        long timeNs;

        Input(MediaCodec codec) {
            this.codec = codec;
        }
    }

    @Implements(MediaCodec.class)
    public static class Codec extends ShadowMediaCodec {
        @RealObject private MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            Surface surface = new Surface(new SurfaceTexture(0));
            inputs.put(surface, new Input(codec));
            return surface;
        }
    }

    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs, int offset) {
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attribs, offset);
            Input input = inputs.get(window);
            if (input != null) inputs.put(surface, input);
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            Input input = inputs.get(surface);
            if (input == null) return ShadowEGL14.eglSwapBuffers(display, surface);
            // Waits a while for the encoder to free an input buffer, as a device's surface does.
            int index = input.codec.dequeueInputBuffer(1_000_000);
            if (index < 0) return false;
            int size = input.codec.getInputBuffer(index).capacity();
            input.codec.queueInputBuffer(index, 0, size, input.timeNs / 1000, 0);
            return true;
        }
    }

    @Implements(EGLExt.class)
    public static class Ext {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
            Input input = inputs.get(surface);
            if (input != null) input.timeNs = timeNs;
            return true;
        }
    }
}
