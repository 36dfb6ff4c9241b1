/*
 * Checks OcrTextFilter with hand-built bitmaps and text blocks. Red pixels must be whitened on a
 * copy only. extractCleanText must put blocks in reading order, by rows and then left to right,
 * while dropping line-only noise, low-scored blocks and blocks lying on red ink.
 */
package com.telviza.gongwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import com.calrator.ocrlibrary.OcrResult;
import com.calrator.ocrlibrary.Point;
import com.calrator.ocrlibrary.TextBlock;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OcrTextFilterTest {
    @Test
    public void removeRedAnnotationsWhitensRedOnACopy() {
        Bitmap source = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        // (200,120,120) counts as red and turns white; the darker (120,100,100) is kept as it is.
        source.setPixel(0, 0, Color.rgb(200, 120, 120));
        source.setPixel(1, 0, Color.rgb(120, 100, 100));
        Bitmap clean = OcrTextFilter.removeRedAnnotations(source);
        assertEquals(Color.WHITE, clean.getPixel(0, 0));
        assertEquals(Color.rgb(120, 100, 100), clean.getPixel(1, 0));
        assertEquals(Color.rgb(200, 120, 120), source.getPixel(0, 0));
    }

    @Test
    public void extractCleanTextOrdersRowsAndDropsNoiseLowScoreAndRed() {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // This red band, at x 0–199 and y 200–229, covers the 红色批注 block (x 0–180, y 200–230),
        // which is the one dropped for its colour.
        for (int y = 200; y < 230; y++) {
            for (int x = 0; x < 200; x++) {
                bitmap.setPixel(x, y, Color.RED);
            }
        }
        OcrResult result = new OcrResult(List.of(
                block("第二行", 0, 100, 0.9f),
                block("右边", 200, 15, 0.9f),
                block("左边", 0, 10, 0.9f),
                block("————", 0, 150, 0.9f),
                block("分数低", 0, 170, 0.2f),
                block("红色批注", 0, 200, 0.9f)));
        // 左边 (top 10) and 右边 (top 15) share a row and sort by x, and 第二行 at top 100 follows them.
        // ————, the 0.2 score and the red block are left out.
        assertEquals("左边\n右边\n第二行", OcrTextFilter.extractCleanText(result, bitmap));
        // A null result gives an empty string.
        assertEquals("", OcrTextFilter.extractCleanText(null, bitmap));
    }

    @Test
    public void extractCleanTextSortsManyStaggeredBlocksIntoRows() {
        List<TextBlock> blocks = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            // Block i sits at x = (i % 6)·100 with top = i, so no two tops are equal and six
            // columns repeat.
            blocks.add(block("块" + i, i % 6 * 100, i, 0.9f));
        }
        String text = OcrTextFilter.extractCleanText(new OcrResult(blocks), null);
        // Tops 0 to 12 form the first row in x order (块0, 块6 and 块12 at x 0, then 块1 and 块7, and
        // so on). 块18, at x 0, opens the next row. A null bitmap is accepted here.
        assertTrue(text, text.startsWith("块0\n块6\n块12\n块1\n块7\n块2\n块8\n块3\n块9\n块4\n块10\n块5\n块11\n块18\n"));
    }

    private static TextBlock block(String text, int left, int top, float score) {
        // Four corners of a 180 × 30 box, going clockwise on screen from the top-left.
        return new TextBlock(List.of(new Point(left, top), new Point(left + 180, top), new Point(left + 180, top + 30),
                new Point(left, top + 30)), score, text);
    }
}
