/*
 * Resolves a Uri to a usable path in stages: file Uris give their own path, content Uris are
 * mapped to a path through DocumentsContract ids or the MediaStore _data column, and only if that
 * path names a readable file is it used; otherwise the bytes are streamed into the cache
 * directory. Beside this sit asset reading and recursive size and delete helpers. Most failures
 * end as null, "" or 0 rather than exceptions, some logged through KLog.
 */
package io.galvafen.library.mvp.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.format.Formatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import io.galvafen.library.klog.KLog;

/**
 * File helpers: resolve a content Uri to a readable file path, read assets, size and delete
 * directories.
 */
public final class FileUtils {

    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    /**
     * A readable file path for {@code uri}: file Uris and media/document Uris whose file can be
     * read directly give that path; otherwise the content is copied into the app cache and the
     * copy's path is returned. Null if nothing can be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        // Scheme checks ignore case, and a file Uri's path is returned without checking that the
        // file exists.
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Schemes other than file and content, such as http, are not fetched and give null.
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        String path = findDataPath(context, uri);
        if (path != null) {
            File file = new File(path);
            // A _data path may name a file that is gone or that this app may not read; such cases
            // fall through to copying instead of returning a path that fails to open.
            if (file.isFile() && file.canRead()) {
                return path;
            }
        }
        // Each call copies again, overwriting the earlier copy of the same Uri because the target
        // name depends only on the Uri and its display name.
        return copyToCache(context, uri);
    }

    /** True if {@code path} is non-empty and a file or directory exists there. */
    public static boolean checkFilePathExists(String path) {
        return path != null && !path.isEmpty() && new File(path).exists();
    }

    /** Size as short localized text, for example "1.5 MB". */
    public static String formatFileSize(Context context, long size) {
        return Formatter.formatFileSize(context, size);
    }

    /** The whole asset file as UTF-8 text, "" if it cannot be read. */
    public static String getAssetsToString(Context context, String fileName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Bytes are decoded only after all are read, so a multi-byte character split across
            // two 8192-byte reads still decodes correctly.
            return out.toString("UTF-8");
        } catch (IOException e) {
            // A missing asset lands here as well as a read error, so callers cannot tell an empty
            // asset from a failed read.
            KLog.e(TAG, "cannot read asset " + fileName, e);
            return "";
        } finally {
            // Runs on success and failure; in is still null if open threw, which closeQuietly
            // accepts.
            closeQuietly(in);
        }
    }

    /** Total bytes of the files under {@code dir} (or of the file itself); 0 if it does not exist. */
    public static long getDirSize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        // A plain file gives its own length, which ends the recursion; a directory with files of
        // 100 and 250 bytes and an empty subdirectory sums to 350.
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        // listFiles gives null on an I/O error or missing permission, and that directory then
        // counts as 0.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getDirSize(child);
            }
        }
        return size;
    }

    /**
     * Deletes everything under the directory at {@code path} (the directory itself stays); a file
     * path deletes that file.
     */
    public static void deleteAllFile(String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        if (file.isFile()) {
            // The result of delete is not checked, so a file that cannot be removed stays without
            // any signal.
            file.delete();
            return;
        }
        File[] children = file.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteRecursively(child);
        }
    }

    private static void deleteRecursively(File file) {
        // Children go first because File.delete removes a directory only when it is empty; a child
        // that cannot be deleted leaves its parent in place too.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
    }

    /** The file path a content Uri stands for, from DocumentsContract ids or the _data column. */
    private static String findDataPath(Context context, Uri uri) {
        try {
            // Document ids have a form that depends on the provider authority, so each known
            // authority is decoded separately; unknown authorities give null, and non-document
            // Uris go straight to the _data query.
            if (DocumentsContract.isDocumentUri(context, uri)) {
                String authority = uri.getAuthority();
                String docId = DocumentsContract.getDocumentId(uri);
                if ("com.android.externalstorage.documents".equals(authority)) {
                    // The id has the form volume:relative path, and limit 2 keeps colons inside
                    // the path; "primary:Download/a.txt" becomes the external storage directory
                    // plus "/Download/a.txt", while other volumes give null and thus a copy.
                    String[] split = docId.split(":", 2);
                    if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                    return null;
                }
                if ("com.android.providers.downloads.documents".equals(authority)) {
                    // Ids prefixed "raw:" already hold the absolute path after the four-character
                    // prefix.
                    if (docId.startsWith("raw:")) {
                        return docId.substring(4);
                    }
                    try {
                        // Otherwise the id is parsed as a numeric download row id appended to the
                        // public downloads Uri; a non-numeric id gives null.
                        Uri contentUri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                        return queryDataColumn(context, contentUri, null, null);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }
                if ("com.android.providers.media.documents".equals(authority)) {
                    // Media ids have the form type:row id, so "image:42" becomes a query for _id
                    // 42 in the external images table.
                    String[] split = docId.split(":", 2);
                    if (split.length < 2) {
                        return null;
                    }
                    Uri contentUri;
                    if ("image".equals(split[0])) {
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(split[0])) {
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(split[0])) {
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    } else {
                        return null;
                    }
                    return queryDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                }
                return null;
            }
            return queryDataColumn(context, uri, null, null);
        } catch (RuntimeException e) {
            KLog.w(TAG, "cannot resolve path of " + uri, e);
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        // The _data column is deprecated and may be empty or absent; an absent column gives index
        // -1 and thus null.
        String column = MediaStore.MediaColumns.DATA;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                return index >= 0 ? cursor.getString(index) : null;
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The cursor is closed on every path, including after a value has been returned.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /** Copies the Uri's content to cacheDir/uri_files/<hash>_<display name>; null on failure. */
    private static String copyToCache(Context context, Uri uri) {
        // Without a display name a timestamp name is used, which differs per call, so such a Uri
        // gets a new file each time instead of overwriting.
        String name = queryDisplayName(context, uri);
        if (name == null || name.isEmpty()) {
            name = "file_" + System.currentTimeMillis();
        }
        // The Uri's hash keeps copies of different Uris with the same display name apart.
        name = Integer.toHexString(uri.toString().hashCode()) + "_" + name.replace('/', '_');
        // Copies go to a uri_files subdirectory of the app's cache directory, which the system may
        // clear when storage runs low.
        File dir = new File(context.getCacheDir(), "uri_files");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // The name has had '/' replaced, so the target always sits directly inside dir.
        File target = new File(dir, name);
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // A null stream gives null before the target file is created.
            if (in == null) {
                return null;
            }
            // Opening the output creates or truncates the target, so an older copy under the same
            // name is overwritten.
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return target.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            KLog.w(TAG, "cannot copy " + uri, e);
            // The partial copy is removed so no truncated file is left under this name.
            target.delete();
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static String queryDisplayName(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            // Only DISPLAY_NAME is requested; a provider lacking it yields null here and the
            // timestamp name in copyToCache.
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                return index >= 0 ? cursor.getString(index) : null;
            }
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Close errors are swallowed so they do not replace the result or exception of the calling try
     * block.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
