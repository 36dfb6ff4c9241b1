/*
 * Cleans recognized text before parsing. removeRedAnnotations whitens reddish pixels in a copy of
 * an image. extractCleanText puts detected text blocks into reading order, with rows top to bottom
 * and left to right within a row. It drops noise, low-score blocks and blocks whose box area in
 * the given bitmap is noticeably red, then joins the rest with newlines. Both paths use the same
 * red-pixel test.
 */
package com.telviza.gongwen;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.calrator.ocrlibrary.OcrResult;
import com.calrator.ocrlibrary.Point;
import com.calrator.ocrlibrary.TextBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class OcrTextFilter {

    /**
     * Whole strings made only of rule, dot or bar characters, or a seal placeholder with optional
     * parentheses.
     */
    private static final Pattern LINE_NOISE = Pattern.compile(
            "^(?:[\\s_＿—–\\-─━=＝*＊·•.。…|│]+|[（(]?(?:盖章|公章|印章|手印)[）)]?)$");
    private static final Pattern PUNCT_ONLY = Pattern.compile("^[\\p{P}\\p{S}\\s]+$");

    private OcrTextFilter() {}

    public static Bitmap removeRedAnnotations(Bitmap source) {
        if (source == null) {
            return null;
        }
        // The source bitmap is left untouched; all edits go to this mutable ARGB_8888 copy.
        Bitmap copy = source.copy(Bitmap.Config.ARGB_8888, true);
        int w = copy.getWidth();
        int h = copy.getHeight();
        int[] pixels = new int[w * h];
        copy.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            // Red test example: (200,100,100) passes every bound and is whitened; (120,100,100)
            // fails r > 1.22·g and is kept.
            if (r > 95 && r > g * 1.22f && r > b * 1.18f && r - g > 24) {
                pixels[i] = Color.WHITE;
            }
        }
        copy.setPixels(pixels, 0, w, 0, 0, w, h);
        return copy;
    }

    public static String extractCleanText(OcrResult result, Bitmap bitmap) {
        if (result == null || result.textBlocks == null || result.textBlocks.isEmpty()) {
            return "";
        }
        List<TextBlock> blocks = new ArrayList<>(result.textBlocks);
        // Rows are fixed top to bottom before the sort, so the comparator stays transitive: a block
        // whose vertical center lies at most 12 px below the first center of the current row joins
        // that row.
        Collections.sort(blocks, Comparator.comparingInt(OcrTextFilter::centerY));
        Map<TextBlock, Integer> rows = new IdentityHashMap<>();
        // The row anchor is the first center of a row and does not move as blocks join. With
        // centers 100, 108, 113 and 130, the rows start at 100 (100, 108), 113 and 130.
        int rowY = centerY(blocks.get(0));
        for (TextBlock block : blocks) {
            if (centerY(block) - rowY > 12) {
                rowY = centerY(block);
            }
            rows.put(block, rowY);
        }
        Collections.sort(blocks, new Comparator<TextBlock>() {
            @Override
            public int compare(TextBlock a, TextBlock b) {
                // Blocks of one row are ordered left to right.
                int row = Integer.compare(rows.get(a), rows.get(b));
                return row != 0 ? row : Integer.compare(left(a), left(b));
            }
        });

        StringBuilder sb = new StringBuilder();
        for (TextBlock block : blocks) {
            String text = block.text == null ? "" : block.text.trim();
            // Cheap text checks run before pixel sampling; a box score below 0.28 also drops the
            // block.
            if (isNoise(text) || hasRedAnnotation(bitmap, block) || block.boxScore < 0.28f) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(text);
        }
        return sb.toString();
    }

    /**
     * Whitespace is removed first, so " — — " counts as a separator run. Strings of three or more
     * characters made of one repeated code point are noise; two repeats are kept.
     */
    private static boolean isNoise(String text) {
        String compact = text.replaceAll("\\s+", "").trim();
        if (compact.isEmpty() || LINE_NOISE.matcher(compact).matches() || PUNCT_ONLY.matcher(compact).matches()) {
            return true;
        }
        if (compact.length() >= 3) {
            Set<Integer> codePoints = new HashSet<>();
            for (int i = 0; i < compact.length(); i++) {
                codePoints.add(compact.codePointAt(i));
            }
            return codePoints.size() == 1;
        }
        return false;
    }

    /**
     * The box is clamped to the bitmap and sampled on a grid of about 24 by 12 points. Example: a
     * 240×36 box gives steps 10 and 3 and 288 samples. Integer division means at least 21 red
     * samples (over 6%) are needed.
     */
    private static boolean hasRedAnnotation(Bitmap bitmap, TextBlock block) {
        if (bitmap == null || block.boxPoint == null || block.boxPoint.isEmpty()) {
            return false;
        }
        int x0 = Math.max(0, left(block));
        int y0 = Math.max(0, top(block));
        int x1 = Math.min(bitmap.getWidth(), right(block));
        int y1 = Math.min(bitmap.getHeight(), bottom(block));
        if (x1 <= x0 || y1 <= y0) {
            return false;
        }
        int xStep = Math.max(1, (x1 - x0) / 24);
        int yStep = Math.max(1, (y1 - y0) / 12);
        int red = 0;
        int total = 0;
        for (int y = y0; y < y1; y += yStep) {
            for (int x = x0; x < x1; x += xStep) {
                int c = bitmap.getPixel(x, y);
                int r = Color.red(c);
                int g = Color.green(c);
                int b = Color.blue(c);
                total++;
                if (r > 95 && r > g * 1.22f && r > b * 1.18f && r - g > 24) {
                    red++;
                }
            }
        }
        return total > 0 && red * 100 / total > 6;
    }

    /**
     * Bounds are the min or max over the box points; an empty point list yields 0.
     */
    private static int left(TextBlock block) {
        int v = Integer.MAX_VALUE;
        for (Point p : block.boxPoint) {
            v = Math.min(v, p.x);
        }
        return v == Integer.MAX_VALUE ? 0 : v;
    }

    private static int right(TextBlock block) {
        int v = Integer.MIN_VALUE;
        for (Point p : block.boxPoint) {
            v = Math.max(v, p.x);
        }
        return v == Integer.MIN_VALUE ? 0 : v;
    }

    private static int top(TextBlock block) {
        int v = Integer.MAX_VALUE;
        for (Point p : block.boxPoint) {
            v = Math.min(v, p.y);
        }
        return v == Integer.MAX_VALUE ? 0 : v;
    }

    private static int bottom(TextBlock block) {
        int v = Integer.MIN_VALUE;
        for (Point p : block.boxPoint) {
            v = Math.max(v, p.y);
        }
        return v == Integer.MIN_VALUE ? 0 : v;
    }

    /**
     * Integer average of top and bottom, truncated toward zero.
     */
    private static int centerY(TextBlock block) {
        return (top(block) + bottom(block)) / 2;
    }
}
