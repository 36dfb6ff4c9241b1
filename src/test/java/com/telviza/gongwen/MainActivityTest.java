/*
 * Drives MainActivity under Robolectric through its three buttons. For recognition, a PNG is fed
 * through a simulated picker result, and the test polls until the worker's text reaches the
 * editor. A three-byte file checks the unreadable-image toast. Format is checked through the
 * preview and summary views. Export is checked through the chooser intent, whose content Uri must
 * read back as a PDF.
 */
package com.telviza.gongwen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String LETTER = "关于开展安全检查的通知\n各科室：\n请认真落实。\n市安全生产委员会办公室\n2024年5月20日";

    /**
     * JUnit makes a new instance for each test method, so each test gets its own freshly set-up
     * activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ShadowActivity screen = shadowOf(activity);
    private final TextView editor = activity.findViewById(R.id.editor);

    @Test
    public void recognizedPhotoLandsInEditorWithoutRedNote() throws Exception {
        Bitmap photo = Bitmap.createBitmap(900, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(photo);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(48);
        canvas.drawText("关于开展安全检查的通知", 60, 100, paint);
        canvas.drawText("请各单位认真落实。", 60, 200, paint);
        paint.setColor(Color.rgb(220, 30, 30));
        // This red note, drawn in (220,30,30), must not reach the editor.
        canvas.drawText("同意照办", 60, 320, paint);
        File file = File.createTempFile("photo", ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        pick(Uri.fromFile(file));
        // Recognition runs on the activity's worker thread, so the test sleeps and drains the main
        // looper, where runOnUiThread posted setText, for up to 60 seconds.
        long deadline = System.currentTimeMillis() + 60_000;
        while (editor.length() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String text = editor.getText().toString();
        // Passing the text as the message shows what was recognized when the assertion fails.
        assertTrue(text, text.contains("安全检查") && text.contains("认真"));
        assertFalse(text, text.contains("同意") || text.contains("照办"));
    }

    @Test
    public void undecodableImageGivesToast() throws Exception {
        File file = File.createTempFile("photo", ".png");
        // Three bytes are not an image, so decodeStream yields null and the toast appears before
        // any work is queued.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        pick(Uri.fromFile(file));
        assertEquals(activity.getString(R.string.image_unreadable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formatShowsPreviewAndSummary() {
        editor.setText(LETTER);
        activity.findViewById(R.id.format).performClick();
        // Only the body line gets the two U+3000 indents; the sender and date lines do not.
        assertEquals("关于开展安全检查的通知\n各科室：\n\u3000\u3000请认真落实。\n市安全生产委员会办公室\n2024年5月20日",
                ((TextView) activity.findViewById(R.id.preview)).getText().toString());
        assertEquals("标题 1，主送机关 1，小标题 0，落款 2",
                ((TextView) activity.findViewById(R.id.summary)).getText().toString());
    }

    @Test
    public void exportSharesReadablePdfThroughChooser() throws Exception {
        editor.setText(LETTER);
        activity.findViewById(R.id.export).performClick();
        Intent chooser = screen.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // getParcelableExtra with a class argument is the form added in API 33.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("application/pdf", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The file name is the letter's first line, its topic, plus .pdf.
        assertEquals("关于开展安全检查的通知.pdf", uri.getLastPathSegment());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // Reading the first four bytes through the resolver shows that the provider serves the
            // file that was written.
            assertEquals("%PDF", new String(in.readNBytes(4), "US-ASCII"));
        }
    }

    /**
     * Clicks Recognize and checks the picker intent. It then replies as the picker would, with
     * RESULT_OK and the image Uri, which reaches onActivityResult before this method returns.
     */
    private void pick(Uri image) {
        activity.findViewById(R.id.recognize).performClick();
        Intent request = screen.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        screen.receiveResult(request, Activity.RESULT_OK, new Intent().setData(image));
    }
}
