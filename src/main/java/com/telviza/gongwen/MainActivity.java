/*
 * Wires three buttons to three jobs. Recognize opens an image picker, and onActivityResult decodes
 * the picked image on the UI thread and hands the bitmap to the single worker. The worker creates
 * the OCR engine on first use, detects text, filters and cleans it, then posts it to the editor.
 * Format parses the editor text into paragraph blocks and shows a preview and a summary. Export
 * parses the text again, writes it as a PDF into the cache's shared folder under a name taken from
 * the text's topic, and offers it through a share chooser.
 */
package com.telviza.gongwen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calrator.ocrlibrary.OcrEngine;
import com.calrator.ocrlibrary.OcrResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Joins the jobs: recognize a photo into the editor, format the editor's text, export it as a PDF
 * and share it.
 */
public final class MainActivity extends Activity {
    private static final int REQUEST_IMAGE = 1;
    private static final int NUM_THREAD = 4;
    private static final String DET_MODEL = "ch_PP-OCRv3_det_infer.onnx";
    private static final String CLS_MODEL = "ch_ppocr_mobile_v2.0_cls_infer.onnx";
    private static final String REC_MODEL = "ch_PP-OCRv3_rec_infer.onnx";
    private static final String KEYS = "ppocr_keys_v1.txt";
    private static final int PADDING = 50;
    private static final int MAX_SIDE_LEN = 1024;
    private static final float BOX_SCORE_THRESH = 0.5f;
    private static final float BOX_THRESH = 0.3f;
    private static final float UN_CLIP_RATIO = 1.6f;
    private static final String PAGE_NUMBER_STYLE = "arabic";

    // One worker thread, so the engine is created, initialised and used on it alone.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Created on the worker thread and stored only after init succeeds, so a failed init is tried
     * again on the next photo.
     */
    private OcrEngine engine;
    private EditText editor;
    private TextView summary;
    private TextView preview;
    /**
     * Its state is read only when exporting, as the last argument to PdfWriter.write.
     */
    private CheckBox singlePage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        editor = findViewById(R.id.editor);
        summary = findViewById(R.id.summary);
        preview = findViewById(R.id.preview);
        singlePage = findViewById(R.id.single_page);
        // The picked image comes back through onActivityResult with request code REQUEST_IMAGE.
        findViewById(R.id.recognize).setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_IMAGE));
        findViewById(R.id.format).setOnClickListener(v -> format());
        findViewById(R.id.export).setOnClickListener(v -> export());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, a cancelled pick, and a result that carries no content Uri.
        if (requestCode != REQUEST_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Bitmap bitmap = null;
        // Decoding runs on the UI thread; a failed open and an undecodable stream both leave
        // bitmap null, because decodeStream returns null for data it cannot read.
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception ignored) {
            // Reported below as an unreadable image.
        }
        if (bitmap == null) {
            toast(R.string.image_unreadable);
            return;
        }
        // Copied into an effectively final local so that the lambda can capture it.
        Bitmap image = bitmap;
        worker.execute(() -> recognize(image));
    }

    /**
     * Runs only on the worker thread, so every change to the UI goes through runOnUiThread.
     */
    private void recognize(Bitmap bitmap) {
        if (engine == null) {
            OcrEngine created = new OcrEngine();
            // On failure, engine stays null and the toast is posted to the UI thread.
            if (!created.init(getAssets(), NUM_THREAD, DET_MODEL, CLS_MODEL, REC_MODEL, KEYS)) {
                runOnUiThread(() -> toast(R.string.engine_failed));
                return;
            }
            engine = created;
        }
        // Passes the photo and a copy with its red pixels whitened. The photo itself stays
        // unchanged for extractCleanText, which uses it to drop blocks lying on red ink.
        OcrResult result = engine.detect(bitmap, OcrTextFilter.removeRedAnnotations(bitmap), PADDING, MAX_SIDE_LEN,
                BOX_SCORE_THRESH, BOX_THRESH, UN_CLIP_RATIO, true, true);
        // extractCleanText puts the blocks in row order and drops noise, low scores and red
        // blocks. cleanOcr then joins broken sentences and split dates.
        String text = TextCleaner.cleanOcr(OcrTextFilter.extractCleanText(result, bitmap));
        runOnUiThread(() -> editor.setText(text));
    }

    private void format() {
        // The editor is parsed afresh on each press, so the preview and summary always match the
        // current text.
        List<ParagraphBlock> blocks = DocumentParser.parse(editor.getText().toString());
        preview.setText(DocumentParser.previewText(blocks));
        summary.setText(DocumentParser.describe(blocks));
    }

    private void export() {
        String text = editor.getText().toString();
        // Files go under cache/shared, the folder SharedFileProvider serves; it refuses paths
        // outside that folder.
        File dir = new File(getCacheDir(), "shared");
        dir.mkdirs();
        // For example, a letter starting 关于开展安全检查的通知 becomes 关于开展安全检查的通知.pdf. An earlier export
        // with the same name is overwritten.
        File file = new File(dir, TextCleaner.suggestTopic(text) + ".pdf");
        try (OutputStream out = new FileOutputStream(file)) {
            // The text is parsed here on its own, so export does not depend on Format having been
            // pressed first.
            PdfWriter.write(out, DocumentParser.parse(text), PAGE_NUMBER_STYLE, singlePage.isChecked());
        } catch (Exception error) {
            // A write failure shows a toast and skips sharing.
            toast(R.string.export_failed);
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, SharedFileProvider.getUriForFile(this, file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, getString(R.string.share_pdf)));
    }

    private void toast(int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
