/*
 * Loads the native ncnnbodyseg library when the class is initialized and declares two native
 * methods.
 */
package com.welroza.idphoto.tool;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

public class NcnnBodyseg {
    static {
        System.loadLibrary("ncnnbodyseg");
    }

    public native boolean loadModel(AssetManager mgr, int modelid, int cpugpu);
    public native boolean getBitmap(Bitmap bitmap);

}
