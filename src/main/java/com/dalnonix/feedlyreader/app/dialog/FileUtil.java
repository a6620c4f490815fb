/*
 * Deletes single files or whole directory trees, and writes a byte array to a file. delete and
 * deleteDirectory call each other depth-first, so each directory is emptied before it is removed
 * itself; failures surface as IOException.
 */
package com.dalnonix.feedlyreader.app.dialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    /**
     * Deletes a file, or a directory with everything in it. A null or missing file is ignored.
     */
    public static void delete(File file) throws IOException {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            deleteDirectory(file);
        } else {
            deleteFile(file);
        }
    }

    public static void deleteDirectory(File dir) throws IOException {
        // listFiles returns null when the path cannot be listed; the directory delete below then
        // throws if entries remain.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
        deleteFile(dir);
    }

    public static void deleteFile(File file) throws IOException {
        // A failed delete is an error only if the file still exists, so a file removed in the
        // meantime is not reported.
        if (!file.delete() && file.exists()) {
            throw new IOException("Unable to delete " + file.getAbsolutePath());
        }
    }

    public static void writeBytes(File file, byte[] data) throws IOException {
        // FileOutputStream creates the file or replaces its content, but does not create missing
        // parent directories.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            // The finally block closes the stream whether or not write throws.
            IoUtils.closeQuietly(out);
        }
    }
}
