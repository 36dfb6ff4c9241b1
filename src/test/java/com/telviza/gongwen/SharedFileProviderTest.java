/*
 * Checks SharedFileProvider through the app's ContentResolver. A file written in cache/shared gets
 * a Uri from getUriForFile and reads back with its display name, size, PDF MIME type and exact
 * bytes. A Uri outside shared, or one that climbs out of it with an encoded ../, is refused on
 * open with FileNotFoundException, and the outside one also gives a null query.
 */
package com.telviza.gongwen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedFileProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Test
    public void sharedFileReadsBackByNameSizeTypeAndBytes() throws Exception {
        File dir = new File(context.getCacheDir(), "shared");
        dir.mkdirs();
        // A non-ASCII name checks that the display name comes back unchanged.
        File file = new File(dir, "通知.pdf");
        byte[] bytes = "%PDF-1.4 test".getBytes("UTF-8");
        Files.write(file.toPath(), bytes);
        Uri uri = SharedFileProvider.getUriForFile(context, file);

        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("通知.pdf", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(bytes.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/pdf", resolver.getType(uri));
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    @Test
    public void pathsOutsideSharedAreRefused() throws Exception {
        Uri outside = Uri.parse("content://" + SharedFileProvider.AUTHORITY + "/other/a.pdf");
        // %2F decodes to a slash, so this path's last segment reads ../secret.pdf, which points
        // out of shared.
        Uri dotted = Uri.parse("content://" + SharedFileProvider.AUTHORITY + "/shared/..%2Fsecret.pdf");
        assertNull(resolver.query(outside, null, null, null, null));
        for (Uri uri : new Uri[]{outside, dotted}) {
            try {
                resolver.openInputStream(uri);
                fail("opened " + uri);
            } catch (FileNotFoundException expected) {
                // refused
            }
        }
    }
}
