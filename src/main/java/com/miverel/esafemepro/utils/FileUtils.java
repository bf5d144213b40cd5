/*
 * Writes a stream to a file path, creating parent folders as needed. The stream it is given is
 * always closed, whether the copy succeeds or fails.
 */
package com.miverel.esafemepro.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Copies the stream into the file, creating missing folders. False when it cannot be written
     * or the stream cannot be read.
     */
    public static boolean write(String path, InputStream inputStream, boolean append) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            // The result of mkdirs is not checked. If it fails, the IOException from opening the
            // file below reports it.
            parent.mkdirs();
        }
        try (OutputStream outputStream = new FileOutputStream(file, append)) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
            // With append false, an existing file is truncated first. If the copy fails partway,
            // the partial file is left in place.
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + path + ": " + e.getMessage());
            return false;
        } finally {
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }
    }
}
