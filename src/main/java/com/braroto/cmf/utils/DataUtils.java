package com.braroto.cmf.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class DataUtils {

    private DataUtils() {
    }

    /**
     * The asset's text in UTF-8, looked up as FileHelper.openAsset does. Null when it cannot be
     * read.
     */
    public static String getAssetsContent(Context context, String name, String resourceFilePath) {
        InputStream in = null;
        try {
            in = FileHelper.openAsset(context, name, resourceFilePath);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            Logger.e(e.toString());
            return null;
        } finally {
            IOUtils.closeSilently(in);
        }
    }
}
