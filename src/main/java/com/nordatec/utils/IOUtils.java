/*
 * Copies a file or stream into a file in 512-byte chunks and closes streams without throwing.
 * Failures are printed and reported as a false result rather than thrown.
 */
package com.nordatec.utils;

import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

    private static final String TAG = "IOUtils";
    private static final int BUFFER_SIZE = 512;

    private IOUtils() {
    }

    /**
     * Opens and closes the input itself; returns false when the input file cannot be opened.
     */
    public static boolean copyStream(File inputFile, File outputFile) {
        InputStream is = null;
        try {
            is = new FileInputStream(inputFile);
            return copyStream(is, outputFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            closeSilent(is);
        }

        return false;
    }

    /**
     * Does not close is, which stays with the caller. The output file is created or overwritten,
     * and after an IOException it may hold only the bytes copied so far.
     */
    public static boolean copyStream(InputStream is, File outputFile) {
        boolean result = false;
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(outputFile);
            byte byteBuffer[] = new byte[BUFFER_SIZE];
            while (true) {
                // read returns -1 at end of stream; each write copies only bytesRead bytes, so a
                // final partial chunk of 100 bytes writes 100, not 512.
                int bytesRead = is.read(byteBuffer, 0, byteBuffer.length);
                if (bytesRead == -1){
                    break;
                }
                fos.write(byteBuffer, 0, bytesRead);
            }
            fos.flush();
            result = true;
        } catch (IOException e){
            e.printStackTrace();
        } finally {
            closeSilent(fos);
        }

        return result;
    }

    /**
     * Accepts null and logs, rather than rethrows, any failure to close.
     */
    public static void closeSilent(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                Log.e("IOUtils", "closeSilent: ", e);
            }
        }
    }

}
