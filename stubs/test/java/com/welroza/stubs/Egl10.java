package com.welroza.stubs;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/**
 * Stand-in for EGL10 (javax.microedition.khronos.egl), whose natives Robolectric lacks, where
 * GPUImage's offscreen PixelBuffer uses it. Robolectric loads javax.* outside its sandbox, so EGL10
 * cannot be shadowed itself: these Robolectric shadows, which a test registers, take the EGL10 steps
 * out of PixelBuffer (its constructor makes no display, context or pbuffer surface, destroy releases
 * none), and stand in for the one call it makes into GPUImage's native library (adjustBitmap, which
 * reads the drawn frame into the bitmap). As with Robolectric's EGL14, frames run through GLES20 and
 * pixels stay blank.
 */
public final class Egl10 {
    @Implements(className = "jp.co.cyberagent.android.gpuimage.PixelBuffer")
    public static class PixelBuffer {
        @RealObject private Object buffer;

        @Implementation
        protected void __constructor__(int width, int height) {
            ReflectionHelpers.setField(buffer, "width", width);
            ReflectionHelpers.setField(buffer, "height", height);
            // The context belongs to the thread that made the buffer.
            ReflectionHelpers.setField(buffer, "mThreadOwner", Thread.currentThread().getName());
        }

        /** The last two frames run; there is no EGL object to release. */
        @Implementation
        protected void destroy() {
            GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(buffer, "renderer");
            renderer.onDrawFrame(null);
            renderer.onDrawFrame(null);
        }
    }

    @Implements(className = "jp.co.cyberagent.android.gpuimage.GPUImageNativeLibrary")
    public static class NativeLibrary {
        /** Reads the current frame into the bitmap, top row first. */
        @Implementation
        protected static void adjustBitmap(Bitmap bitmap) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4);
            GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            byte[] bottomUp = new byte[w * h * 4];
            pixels.get(bottomUp);
            ByteBuffer topDown = ByteBuffer.allocate(bottomUp.length);
            for (int row = h - 1; row >= 0; row--) topDown.put(bottomUp, row * w * 4, w * 4);
            topDown.rewind();
            bitmap.copyPixelsFromBuffer(topDown);
        }
    }
}
