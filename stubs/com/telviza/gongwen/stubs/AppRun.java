/*
 * Builds MainActivity, then either feeds the image named by app.image through the picker and waits
 * up to five minutes for text or a toast, or loads app.text into the editor. It then formats and
 * exports, prints the text, summary, preview and shared-file details, and saves a picture of the
 * window to target/screen.png.
 */
package com.telviza.gongwen.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import com.telviza.gongwen.MainActivity;
import com.telviza.gongwen.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the phone: starts MainActivity under Robolectric and does what the user and the
 * system picker would. Run with
 * {@code mvn -q test -Dtest=AppRun -Dapp.image=FILE} or {@code -Dapp.text=FILE}, and
 * {@code -Dapp.singlePage=true} optionally.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity screen = shadowOf(activity);
        TextView editor = activity.findViewById(R.id.editor);
        String image = System.getProperty("app.image");
        if (image != null) {
            activity.findViewById(R.id.recognize).performClick();
            Intent pick = screen.getNextStartedActivityForResult().intent;
            screen.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(image))));
            long deadline = System.currentTimeMillis() + 300_000;
            while (editor.length() == 0 && ShadowToast.getLatestToast() == null
                    && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } else {
            editor.setText(new String(Files.readAllBytes(Paths.get(System.getProperty("app.text"))),
                    StandardCharsets.UTF_8));
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        ((CheckBox) activity.findViewById(R.id.single_page)).setChecked(Boolean.getBoolean("app.singlePage"));
        activity.findViewById(R.id.format).performClick();
        activity.findViewById(R.id.export).performClick();
        System.out.println("== text ==\n" + editor.getText());
        System.out.println("== summary ==\n" + ((TextView) activity.findViewById(R.id.summary)).getText());
        System.out.println("== preview ==\n" + ((TextView) activity.findViewById(R.id.preview)).getText());

        Intent chooser = screen.getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        ContentResolver resolver = activity.getContentResolver();
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            cursor.moveToFirst();
            String name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            System.out.println("== exported ==\n" + new File(new File(activity.getCacheDir(), "shared"), name));
            System.out.println("shared as " + uri + ": " + name + ", "
                    + cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)) + " bytes, " + resolver.getType(uri));
        }

        View root = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
