/*
 * Checks that benchmark, after init with a null asset manager and short model names, times the
 * detection of a drawn Chinese line twice and returns a positive mean.
 */
package com.calrator.ocrlibrary;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OcrEngineTest {
    @Test
    public void benchmarkReportsMeanMillisecondsPerRun() {
        Bitmap bitmap = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(40);
        new Canvas(bitmap).drawText("安全检查", 20, 60, paint);
        OcrEngine engine = new OcrEngine();
        assertTrue(engine.init(null, 1, "det", "cls", "rec", "keys"));
        assertTrue(engine.benchmark(bitmap, 2) > 0);
    }
}
