/*
 * Provides file helpers: recursive deletion, rename with replacement, byte writes, and assets read
 * either from the app or from an archive file. openAsset is the single lookup rule. readAsset,
 * existFileInAssets, extractFileFromAssets and DataUtils all go through it, and each closes the
 * stream it opens. The public helpers report failure as false or "" rather than throwing.
 */
package com.braroto.cmf.utils;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileHelper {

    private FileHelper() {
    }

    /**
     * Deletes a file, or a directory with everything in it. With keepRoot the directory itself
     * stays, emptied.
     */
    public static void deleteFileOrDir(File file, boolean keepRoot) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles returns null for a plain file or an unreadable directory, so the loop runs
        // only for readable directories; children are always removed with keepRoot false.
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFileOrDir(child, false);
            }
        }
        // Only the top call can keep its root: with keepRoot true a plain file is still deleted,
        // and a directory stays even if some child could not be removed.
        if (!keepRoot || !file.isDirectory()) {
            file.delete();
        }
    }

    /**
     * Opens the asset: from the archive resourceFilePath (its entry assets/NAME) when that is set,
     * otherwise from the app's assets. Closing the stream closes the archive too.
     */
    static InputStream openAsset(Context context, String name, String resourceFilePath) throws IOException {
        if (StringUtils.isEmpty(resourceFilePath)) {
            return context.getAssets().open(name);
        }
        // The archive is scanned entry by entry; once the name matches, the stream is positioned
        // at that entry, so reads return only its bytes and end where it ends.
        final ZipInputStream in = new ZipInputStream(new FileInputStream(resourceFilePath));
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            // Entries are matched by full path, so the name "a/b.txt" needs the entry
            // "assets/a/b.txt".
            if (("assets/" + name).equals(entry.getName())) {
                return in;
            }
        }
        // Closing here releases the file when no entry matched, since no caller receives the
        // stream.
        in.close();
        throw new FileNotFoundException(name);
    }

    public static boolean existFileInAssets(Context context, String name, String resourceFilePath) {
        try {
            // Opening is the whole test; the stream is closed at once and nothing is read.
            openAsset(context, name, resourceFilePath).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the whole asset, looked up as in openAsset.
     */
    static byte[] readAsset(Context context, String name, String resourceFilePath) throws IOException {
        final InputStream in = openAsset(context, name, resourceFilePath);
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            // Closed in finally so an archive file is released even when a read fails.
            in.close();
        }
    }

    /**
     * Copies the asset, looked up as in openAsset, to destPath. Returns success.
     */
    public static boolean extractFileFromAssets(Context context, String name, String destPath, String resourceFilePath) {
        try {
            // The whole asset is held in memory before it is written.
            return writeFile(readAsset(context, name, resourceFilePath), destPath);
        } catch (Exception e) {
            Logger.e(e.toString());
            return false;
        }
    }

    public static String getExternalStoragePath() {
        final File dir = Environment.getExternalStorageDirectory();
        return dir == null ? "" : dir.getAbsolutePath();
    }

    /**
     * Renames from to to, replacing an existing target. Returns success.
     */
    public static boolean renameFile(File from, File to) {
        if (from == null || to == null || !from.exists()) {
            return false;
        }
        if (to.exists()) {
            // The target is removed first because File.renameTo may refuse to overwrite an
            // existing destination.
            to.delete();
        }
        return from.renameTo(to);
    }

    /**
     * Writes the bytes to path, replacing any file there. Returns success.
     */
    public static boolean writeFile(byte[] data, String path) {
        OutputStream out = null;
        try {
            final File file = new File(path);
            // Missing parent directories are created; a path with no parent makes getParentFile
            // null, which lands in the catch and returns false.
            file.getParentFile().mkdirs();
            // FileOutputStream truncates an existing file, so no old content survives past the new
            // bytes.
            out = new FileOutputStream(file);
            out.write(data);
            out.flush();
            return true;
        } catch (Exception e) {
            Logger.e(e.toString());
            return false;
        } finally {
            IOUtils.closeSilently(out);
        }
    }
}
