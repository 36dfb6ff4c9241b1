/*
 * init reports success only when tesseract --list-langs lists chi_sim, and it also ignores the
 * asset manager and thread count. detect writes the chosen bitmap to a temporary PNG, runs
 * tesseract with TSV output, and throws IllegalStateException when tesseract exits non-zero.
 * benchmark returns the mean milliseconds per detect call. A line's score is the mean of its
 * words' confidences divided by 100, so 90 and 80 give 0.85.
 */
package com.telviza.gongwen.stubs;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import com.calrator.ocrlibrary.OcrEngine;
import com.calrator.ocrlibrary.OcrResult;
import com.calrator.ocrlibrary.Point;
import com.calrator.ocrlibrary.TextBlock;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the OCR engine's native libraries (onnxruntime and RapidOcr, built for Android
 * only): a Robolectric shadow of OcrEngine that hands the reading to Debian's tesseract with its
 * chi_sim data. Model names and tuning arguments are not read.
 */
@Implements(OcrEngine.class)
public class ShadowOcrEngine {

    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected boolean init(AssetManager assetManager, int numThread, String detPath, String clsPath,
                           String recPath, String keysPath) {
        try {
            Process process = new ProcessBuilder("tesseract", "--list-langs").redirectErrorStream(true).start();
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return process.waitFor() == 0 && out.lines().anyMatch(line -> line.trim().equals("chi_sim"));
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    /** Reads imgRed, the copy with red marks removed, or imgSrc when there is none. */
    @Implementation
    protected OcrResult detect(Bitmap imgSrc, Bitmap imgRed, int padding, int maxSideLen, float boxScoreThresh,
                               float boxThresh, float unClipRatio, boolean doAngle, boolean mostAngle) {
        Bitmap image = imgRed != null ? imgRed : imgSrc;
        File png = null;
        try {
            png = File.createTempFile("ocr", ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                image.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process process = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", "chi_sim", "tsv").start();
            String tsv = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IllegalStateException("tesseract failed");
            }
            return new OcrResult(parseLines(tsv));
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        } finally {
            if (png != null) {
                png.delete();
            }
        }
    }

    @Implementation
    protected double benchmark(Bitmap bitmap, int loopCount) {
        long start = System.nanoTime();
        for (int i = 0; i < loopCount; i++) {
            detect(bitmap, null, 0, 0, 0, 0, 0, false, false);
        }
        return (System.nanoTime() - start) / 1e6 / loopCount;
    }

    /** One block per tesseract line (level 4): its words (level 5) joined by spaces, mean confidence / 100. */
    private static List<TextBlock> parseLines(String tsv) {
        Map<String, String[]> boxes = new LinkedHashMap<>();
        Map<String, List<String>> words = new LinkedHashMap<>();
        Map<String, Float> confidence = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] f = row.split("\t", -1);
            if (f.length < 12 || !f[0].matches("\\d+")) {
                continue;
            }
            String key = f[2] + "/" + f[3] + "/" + f[4];
            if (f[0].equals("4")) {
                boxes.put(key, f);
            } else if (f[0].equals("5") && !f[11].trim().isEmpty()) {
                words.computeIfAbsent(key, k -> new ArrayList<>()).add(f[11].trim());
                confidence.merge(key, Float.parseFloat(f[10]), Float::sum);
            }
        }
        List<TextBlock> blocks = new ArrayList<>();
        for (Map.Entry<String, List<String>> line : words.entrySet()) {
            String[] box = boxes.get(line.getKey());
            int left = Integer.parseInt(box[6]);
            int top = Integer.parseInt(box[7]);
            int right = left + Integer.parseInt(box[8]);
            int bottom = top + Integer.parseInt(box[9]);
            List<Point> corners = List.of(new Point(left, top), new Point(right, top), new Point(right, bottom),
                    new Point(left, bottom));
            float score = confidence.get(line.getKey()) / line.getValue().size() / 100f;
            blocks.add(new TextBlock(corners, score, String.join(" ", line.getValue())));
        }
        return blocks;
    }
}
