/*
 * Java side of a native OCR library: loading the class loads the shared libraries, and its three
 * native methods hand an asset manager, model paths, bitmaps and tuning values to that code.
 */
package com.calrator.ocrlibrary;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

public class OcrEngine {
    static {
        // A failed onnxruntime load is swallowed so that RapidOcr is still attempted; an error
        // from that second load is not caught, so class initialization fails.
        try {
            System.loadLibrary("onnxruntime");
        } catch (Throwable ignored) {}

        System.loadLibrary("RapidOcr");
    }

    public native boolean init(AssetManager assetManager,
                               int numThread,
                               String detPath,
                               String clsPath,
                               String recPath,
                               String keysPath);

    public native OcrResult detect(Bitmap imgSrc,
                                   Bitmap imgRed,
                                   int padding,
                                   int maxSideLen,
                                   float boxScoreThresh,
                                   float boxThresh,
                                   float unClipRatio,
                                   boolean doAngle,
                                   boolean mostAngle);

    public native double benchmark(Bitmap bitmap, int loopCount);
}
