/*
 * Computes MD5 digests as 32-character lower-case hex, both for byte arrays and, streamed in 8 KB
 * blocks, for files checked against an expected value.
 */
package com.braroto.cmf.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Utils {

    private MD5Utils() {
    }

    /**
     * The MD5 of the bytes as lower-case hex, or null when it cannot be computed.
     */
    public static String getByteMD5(byte[] bytes) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (Exception e) {
            Logger.e(e.toString());
            return null;
        }
    }

    /**
     * True only when the file's MD5 equals the given one, letter case ignored.
     */
    public static boolean checkFileMD5(File file, String md5) {
        // A missing file, a directory or an empty expected value gives false without reading
        // anything.
        if (file == null || !file.isFile() || StringUtils.isEmpty(md5)) {
            return false;
        }
        InputStream in = null;
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
            // Ignoring case lets an upper-case expected value match the lower-case hex.
            return md5.equalsIgnoreCase(toHex(digest.digest()));
        } catch (Exception e) {
            Logger.e(e.toString());
            return false;
        } finally {
            IOUtils.closeSilently(in);
        }
    }

    private static String toHex(byte[] bytes) {
        final StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF keeps the byte unsigned, so -1 prints as "ff" instead of a
            // sign-extended value, and %02x pads 10 to "0a".
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }
}
