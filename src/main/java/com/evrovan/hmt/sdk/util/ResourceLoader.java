/*
 * Reads a whole asset or filesystem file into a byte array. For assets it can also run the bytes
 * through Encryption's decrypt and then its unzip, and decode the result as UTF-8. IO failures are
 * printed and turn into a null result.
 */
package com.evrovan.hmt.sdk.util;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.hmt.sdk.lib.Encryption;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class ResourceLoader {

    private static byte[] readAsset(Context context, String asset) {
        byte[] buffer = null;
        try {
            InputStream is = context.getAssets().open(asset);
            // The buffer is sized by available(), taken as the whole stream; readFully then fills
            // exactly that many bytes.
            int size = is.available();
            buffer = new byte[size];
            new DataInputStream(is).readFully(buffer);
            is.close();
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }

    public static String readDecodedAsset(Context context, String asset) {
        String text = null;
        byte[] buffer = readAsset(context, asset);
        // At each stage, a null or empty result stops the chain and the method returns null text.
        if (buffer != null && buffer.length != 0) {
            buffer = Encryption.wrap_decrypt(buffer);
            if (buffer != null && buffer.length != 0) {
                // unzip gives the native code an output size of ten times the decrypted length.
                buffer = Encryption.unzip(buffer);
                if (buffer != null && buffer.length != 0) {
                    try {
                        text = new String(buffer, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return text;
    }

    public static byte[] readFile(String filename) {
        byte[] buffer = null;
        // A null or empty name, or a file that does not exist, returns null; otherwise the file is
        // read in full, just as assets are.
        if (!TextUtils.isEmpty(filename)) {
            File file = new File(filename);
            if (file.exists()) {
                try {
                    FileInputStream fs = new FileInputStream(file);
                    int size = fs.available();
                    buffer = new byte[size];
                    new DataInputStream(fs).readFully(buffer);
                    fs.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer;
    }
}
