/*
 * Reads a whole asset file into a UTF-8 string, copying it in 1024-byte chunks, and returns an
 * empty string when the read fails.
 */
package com.soltavio.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    public static String ReadFileContentFromAsset(Context context, String fileName) {
        try {
            InputStream input = context.getAssets().open(fileName);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte data[] = new byte[1024];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            input.close();
            return output.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            // A missing asset and an empty one both give "", so callers cannot tell them apart.
            return "";
        }
    }
}
