package com.telviza.gongwen;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class SharedFileProvider extends ContentProvider {
    public static final String AUTHORITY = "com.telviza.gongwen.files";

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Only the file's name goes into the URI; openFile finds it only if it sits directly in the
     * cache's "shared" folder.
     */
    public static Uri getUriForFile(Context context, File file) {
        return new Uri.Builder()
                .scheme("content")
                .authority(AUTHORITY)
                .appendPath("shared")
                .appendPath(file.getName())
                .build();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = fileFor(uri);
            // A null projection yields the two OpenableColumns that callers such as share targets
            // read.
            String[] columns = projection == null
                    ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                    : projection;
            MatrixCursor cursor = new MatrixCursor(columns, 1);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                    row[i] = file.getName();
                } else if (OpenableColumns.SIZE.equals(columns[i])) {
                    row[i] = file.length();
                } else {
                    // Requested columns other than name and size are reported as null.
                    row[i] = null;
                }
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException error) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        // A null URI or missing last segment falls back to a generic binary type.
        String last = uri == null ? "" : uri.getLastPathSegment();
        if (last == null) return "application/octet-stream";
        if (last.endsWith(".pdf")) return "application/pdf";
        if (last.endsWith(".docx")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileFor(uri);
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getAbsolutePath());
        }
        // Always opened read-only, whatever mode the caller asks for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Accepts exactly two path segments, the first "shared", and a name free of "..", "/" and "\",
     * so the result stays inside cache/shared. It throws FileNotFoundException otherwise or when
     * no context exists.
     */
    private File fileFor(Uri uri) throws FileNotFoundException {
        if (uri == null || uri.getPathSegments().size() != 2 || !"shared".equals(uri.getPathSegments().get(0))) {
            throw new FileNotFoundException("无效的分享文件路径");
        }
        String name = uri.getPathSegments().get(1);
        if (name.contains("..") || name.contains("/") || name.contains("\\")) {
            throw new FileNotFoundException("无效的分享文件名");
        }
        Context context = getContext();
        if (context == null) throw new FileNotFoundException("应用上下文不可用");
        return new File(new File(context.getCacheDir(), "shared"), name);
    }
}
